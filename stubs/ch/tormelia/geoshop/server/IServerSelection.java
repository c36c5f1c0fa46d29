/*
 * Stand-in for the shop server's selection data object, handed in by the callers: the map box,
 * the layer parameters, the file filters and prefix, the selected ids and the query values.
 */
package ch.tormelia.geoshop.server;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class IServerSelection implements Serializable {

    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private String prefix;
    private Hashtable fileFilter;
    private Vector params = new Vector();
    private Vector ids;
    private Hashtable query;

    public IServerSelection() {
    }

    public void setRange(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }

    public double getArea() {
        return (maxX - minX) * (maxY - minY);
    }

    public void setPrefix(String prefix) { this.prefix = prefix; }
    public String getPrefix() { return prefix; }

    public void setFileFilter(Hashtable fileFilter) { this.fileFilter = fileFilter; }
    public Hashtable getFileFilter() { return fileFilter; }

    public void setParams(Vector params) { this.params = params; }
    public Vector getParams() { return params; }

    public void setIds(Vector ids) { this.ids = ids; }
    public Vector getIds() { return ids; }

    public void setQuery(Hashtable query) { this.query = query; }
    public Hashtable getQuery() { return query; }
}
