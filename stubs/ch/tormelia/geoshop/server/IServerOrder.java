/*
 * Stand-in for the shop server's order data object: the product, the user definition and the
 * user's name.
 */
package ch.tormelia.geoshop.server;

import java.io.Serializable;

public class IServerOrder implements Serializable {

    private IServerProduct product;
    private IServerUserDef userDef;
    private String user;

    public IServerOrder(IServerProduct product, IServerUserDef userDef, String user) {
        this.product = product;
        this.userDef = userDef;
        this.user = user;
    }

    public IServerProduct getProduct() { return product; }
    public IServerUserDef getUserDef() { return userDef; }
    public String getUser() { return user; }
}
