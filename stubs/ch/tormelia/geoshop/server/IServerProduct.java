/*
 * Stand-in for the shop server's product data object: name, parameters, box, price function
 * ("script" or "script,layer") and models.
 */
package ch.tormelia.geoshop.server;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class IServerProduct implements Serializable {

    private String name;
    private String priceFunction;
    private Hashtable params;
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private Vector models;

    public IServerProduct(String name, String priceFunction, Hashtable params,
                          double minX, double minY, double maxX, double maxY, Vector models) {
        this.name = name;
        this.priceFunction = priceFunction;
        this.params = params;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.models = models;
    }

    public String getName() { return name; }
    public String getPriceFunction() { return priceFunction; }
    public Hashtable getParams() { return params; }
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public Vector getModels() { return models; }
}
