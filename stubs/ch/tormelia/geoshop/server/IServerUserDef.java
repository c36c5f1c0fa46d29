/*
 * Stand-in for the shop server's user definition of an order: the data file prefix and the file
 * filter (model -> pattern list) that the user may see.
 */
package ch.tormelia.geoshop.server;

import java.io.Serializable;
import java.util.Hashtable;

public class IServerUserDef implements Serializable {

    private String prefix;
    private Hashtable fileFilter;

    public IServerUserDef(String prefix, Hashtable fileFilter) {
        this.prefix = prefix;
        this.fileFilter = fileFilter;
    }

    public String getPrefix() { return prefix; }
    public Hashtable getFileFilter() { return fileFilter; }
}
