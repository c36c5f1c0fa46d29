/*
 * Serves geomap server requests. execute stores the Request, its arguments and its environment in
 * fields, then dispatches on the request id to one handler, which reads typed arguments from the
 * shared arguments Vector and answers through r.setResults or r.setError. Handlers price an order,
 * find links under a map point among polygons and icons read by a Query (forwarding PROXY polygons
 * to remote servers), mount, dismount or delete indexes through MasterIndex, and compute the
 * combined extent of layers. The handlers depend on fields that execute fills, so execute must run
 * first.
 */
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geomap.vector.VectorSession;

import java.util.Hashtable;
import java.util.Vector;

public class VectorImpl {
    //---------------------------- constants ----------------------------

    /** Error codes */
    public final static int INVALID_USER_PASSWORD = 1000;
    public final static int INSUFFICIENT_PRIVILEGE = 1001;
    public final static int NO_ACTIVE_SESSION = 1002;
    public final static int NO_ACTIVE_GRAPHIC_VIEW = 1003;
    public final static int INVALID_ARGUMENTS = 1004;
    public final static int INVALID_USER = 1005;
    public final static int INTERNAL_ERROR = 1006;

    //---------------------------- variables ----------------------------

    private Request             r;
    private Vector              arguments;
    private Vector              results;
    private Hashtable           env;

    //---------------------------- PUBLIC execute -----------------------

    public void execute(Request r) {
        this.r = r;
        int reqid = r.getRequestId();
        r.getSessionId();
        arguments = r.getArguments();
        env = r.getEnv();

        // Ids 1 to 7 map to the handlers below; any other id is logged and answered with error
        // code 3.
        switch (reqid) {
            case 1: calculatePrice(); break;
            case 2: getFirstLink(); break;
            case 3: mountIndexes(); break;
            case 4: dismountIndexes(); break;
            case 5: deleteIndexes(); break;
            case 6: getAllLinks(); break;
            case 7: getFitRange(); break;
            default: Log.error("PriceImpl(): unknown or depricated function " + reqid);
                     r.setError(3, "unknown or depricated function"); break;
        }
    }

    //******************************** order / price ****************************

    public void calculatePrice() {
        // Expects an IServerOrder as the first argument; PriceFunction's result is passed to the
        // request unchanged.
        IServerOrder o = (IServerOrder)arguments.elementAt(0);
        PriceFunction f = new PriceFunction();
        r.setResults(f.calculatePrice(o));
        Log.message("price for " + o.getProduct().getName() + " calculated on " + GeoMapServer.app.getHost() + ".");
    }

    //******************************** links ************************************

    public void getFirstLink() {
        IServerSelection s = (IServerSelection)arguments.elementAt(0);
        double x = ((Double)arguments.elementAt(1)).doubleValue();
        double y = ((Double)arguments.elementAt(2)).doubleValue();
        String oclass = ((String)arguments.elementAt(3)).trim();
        // The arguments are a selection, x, y and an object class, optionally followed by the view
        // width and height in pixels. These default to 600 by 500 and only set the icon hit
        // tolerance.
        int width = 600, height = 500;
        if (arguments.size() > 4) {
            width = ((Integer)arguments.elementAt(4)).intValue();
            height = ((Integer)arguments.elementAt(5)).intValue();
        }

        Query q = new Query(s);
        ClientGraphics g;
        String ocl = null;
        String link = "";
        // Reads every object of the selection until readNextObject returns null. Each hit
        // overwrites link, so the last matching object in read order wins, and an empty string is
        // returned when nothing matches.
        while (true) {
            g = q.readNextObject();
            if (g == null) {
                if (link.equals("")) Log.debug("no link " + oclass + " found on " + GeoMapServer.app.getHost() + ".");
                else Log.debug("link(" + oclass + ") generated on " + GeoMapServer.app.getHost() + ".");
                results = new Vector(1);
                results.addElement(link);
                r.setResults(results);
                return;
            }
            if (g instanceof ClientPolygon) {
                ClientPolygon p = (ClientPolygon)g;
                ocl = p.getOClass().trim();
                // A polygon of another class is skipped if its class is empty. A PROXY polygon
                // that contains the point sends the same query to the server at its URL and takes
                // that answer as the link, with failures only logged. Any other class matches only
                // when oclass is the wildcard "*".
                if (!ocl.equals(oclass)) {
                    if (ocl.equals("")) continue;
                    else if (ocl.equals("PROXY")) {
                        if (p.isInside(x, y)) {
                            try {
                                String remote_server = p.getURL();
                                VectorSession session = new VectorSession(remote_server);
                                link = session.getFirstLink(s, x, y, oclass);
                            } catch (Exception e) { Log.error("unable to get the link from " + p.getURL() + ": " + e); }
                        }
                        continue;
                    } else {
                        if (!oclass.equals("*")) continue;
                    }
                }
                if (p.isInside(x, y)) {
                    link = p.getURL();
                }
            } else if (g instanceof ClientIcon) {
            ClientIcon i = (ClientIcon)g;
                ocl = i.getOClass().trim();
                if (!ocl.equals(oclass)) {
                    // An icon of another class counts only if its class is non-empty and oclass is
                    // "*"; the empty statement lets those icons fall through to the hit test.
                    if (!ocl.equals("") && oclass.equals("*")) ;
                    else continue;
                }
                // hit tolerance of 16 pixels around the icon
                double dx = (s.getMaxX() - s.getMinX()) / width * 16;
                double dy = (s.getMaxY() - s.getMinY()) / height * 16;
                // The tolerance turns 16 pixels into map units on each axis. A selection 1200
                // units wide shown 600 pixels wide gives 2 units per pixel, so dx is 32 and the
                // point must lie within 32 units of the icon in x.
                if ((Math.abs(x-i.getX()) <= dx) && (Math.abs(y-i.getY()) <= dy)) {
                    link = i.getURL();
                }
            }
        }
    }

    /**
     * Works like getFirstLink but collects every hit as a Hashtable with the keys class, id and
     * link; the arguments are a selection, x, y and an optional pixel width and height.
     */
    public void getAllLinks() {
        IServerSelection s = (IServerSelection)arguments.elementAt(0);
        double x = ((Double)arguments.elementAt(1)).doubleValue();
        double y = ((Double)arguments.elementAt(2)).doubleValue();
        int width = 600, height = 500;
        if (arguments.size() > 3) {
            width = ((Integer)arguments.elementAt(3)).intValue();
            height = ((Integer)arguments.elementAt(4)).intValue();
        }

        Query q = new Query(s);
        ClientGraphics g;
        // The request receives this local Vector, not the results field.
        Vector results = new Vector(10);
        String ocl = null;
        String link = "";
        int oid;
        while (true) {
            g = q.readNextObject();
            if (g == null) {
                if (results.size() == 0) Log.message("no links found at " + x + "/" + y + " on " + GeoMapServer.app.getHost() + ".");
                else Log.debug(results.size() + " links generated at " + x + "/" + y + " on " + GeoMapServer.app.getHost() + ".");
                this.r.setResults(results);
                return;
            }
            if (g instanceof ClientPolygon) {
                ClientPolygon p = (ClientPolygon)g;
                ocl = p.getOClass().trim();
                oid = p.getId();
                // Objects with an empty class or an empty URL are skipped before any hit test, so
                // a PROXY polygon also needs a URL, which names the remote server.
                if (ocl.equals("")) continue;
                link = p.getURL();
                if (link.equals("")) continue;
                if (ocl.equals("PROXY")) {
                    if (p.isInside(x, y)) {
                        // Starts empty, so a failed remote call leaves nothing to add.
                        Vector remote_results = new Vector(10);
                        try {
                            String remote_server = p.getURL();
                            VectorSession session = new VectorSession(remote_server);
                            remote_results = session.getAllLinks(s, x, y);
                        } catch (Exception e) { Log.error("unable to get the links from " + p.getURL() + ": " + e); }
                        if (remote_results.size() > 0) {
                            // remote results given as flat class/link string pairs
                            if (remote_results.elementAt(0).getClass().getName().toUpperCase().indexOf("STRING") > 0) {

                                // The type test looks only at the first element. For a String, the
                                // uppercased class name is JAVA.LANG.STRING, where STRING is found
                                // at index 10, so the elements are read as class/link pairs, each
                                // given a new plain Object as id; otherwise each element is copied
                                // as it is.
                                for (int i=0; i<remote_results.size(); i+=2) {
                                    Hashtable h = new Hashtable(3);
                                    h.put("class", remote_results.elementAt(i));
                                    h.put("id", new Object());
                                    h.put("link", remote_results.elementAt(i+1));
                                    results.add(h);
                                }

                            } else {
                                for (int i=0; i<remote_results.size(); i++) {
                                    results.add(remote_results.elementAt(i));                           
                                }
                            }
                        }
                    }
                } else {
                    // Non-proxy polygons are reported only when they contain the point, with the
                    // numeric id boxed as a Long.
                    if (p.isInside(x, y)) {
                        Hashtable h = new Hashtable(3);
                        h.put("class", ocl);
                        h.put("id", new Long(oid));
                        h.put("link", link);
                        results.add(h);
                    }
                }
            } else if (g instanceof ClientIcon) {
                ClientIcon i = (ClientIcon)g;
                ocl = i.getOClass().trim();
                oid = i.getId();
                if (ocl.equals("")) continue;
                link = i.getURL();
                if (link.equals("")) continue;
                // hit tolerance of 16 pixels around the icon
                double dx = (s.getMaxX() - s.getMinX()) / width * 16;
                double dy = (s.getMaxY() - s.getMinY()) / height * 16;
                // Uses the same 16-pixel tolerance box as getFirstLink.
                if ((Math.abs(x-i.getX()) <= dx) && (Math.abs(y-i.getY()) <= dy)) {
                    Hashtable h = new Hashtable(3);
                    h.put("class", ocl);
                    h.put("id", new Long(oid));
                    h.put("link", link);
                    results.add(h);
                }
            }
        }
    }

    //================= methods for geomap administration =============================

    public void mountIndexes() {
        // The arguments are a model and a name, passed straight to MasterIndex; no result is set.
        String model = (String)arguments.elementAt(0);
        String dname = (String)arguments.elementAt(1);
        MasterIndex.mountIndexes(model, dname);
    }

    public void dismountIndexes() {
        String model = (String)arguments.elementAt(0);
        String dname = (String)arguments.elementAt(1);
        MasterIndex.dismountIndexes(model, dname);
    }

    public void deleteIndexes() {
        String model = (String)arguments.elementAt(0);
        String dname = (String)arguments.elementAt(1);
        MasterIndex.deleteIndexes(model, dname);
    }

    //********************************** GetFitRange *****************************

    public void getFitRange() {
        // The single argument is a Vector of layer names; the result is the union of the bounding
        // boxes of all their indexes.
        Vector layers = (Vector)arguments.elementAt(0);
        double minX = 0.0, minY = 0.0, maxX = 0.0, maxY = 0.0;
        boolean first = true;

        for (int i=0; i<layers.size(); i++) {
            String layer = (String)layers.elementAt(i);
            Vector indexes = MasterIndex.getIndexes(layer);
            // An unknown layer aborts the whole request with error 3, even if earlier layers were
            // fine.
            if (indexes == null) {
		Log.error("getFitRange(): unknown layer " + layer);
                r.setError(3, "unknown layer " + layer);
		return;
            }
            for (int j=0; j<indexes.size(); j++) {
		Index ind = (Index)indexes.elementAt(j);
		// The first index seeds the box, so no sentinel values are needed, and first stays true
		// only if no index was seen at all.
		if (first) {
                    minX = ind.getMinX();
                    minY = ind.getMinY();
                    maxX = ind.getMaxX();
                    maxY = ind.getMaxY();
                    first = false;
		} else {
                    if (ind.getMinX() < minX) minX = ind.getMinX();
                    if (ind.getMinY() < minY) minY = ind.getMinY();
                    if (ind.getMaxX() > maxX) maxX = ind.getMaxX();
                    if (ind.getMaxY() > maxY) maxY = ind.getMaxY();
		}
            }
        }

        if (first) {
            Log.error("getFitRange(): no indexes found for " + layers);
            r.setError(3, "no indexes found for " + layers);
            return;
	}
        // A zero-width or zero-height extent is widened by 5 units each way, so the range is never
        // empty; for example, a single point at x = 100 gives 95 to 105.
        if (minX == maxX) {
            minX = minX - 5;
            maxX = maxX + 5;
        }
        if (minY == maxY) {
            minY = minY - 5;
            maxY = maxY + 5;
        }

        // The results are minX, minY, maxX and maxY as Doubles, in that order.
        results = new Vector(4);
        results.add(new Double(minX));
        results.add(new Double(minY));
        results.add(new Double(maxX));
        results.add(new Double(maxY));
        r.setResults(results);
    }
}
