/*
 * Serves the "Image" port. execute keeps the request, its arguments and its environment in fields,
 * then runs the handler for the request id; only id 1, getImage, exists. getImage reads seven
 * positional arguments and may log one usage-statistics record. It then hands the selection box,
 * image size and layers to GraphicView.getImage, and execute sends the returned vector back as the
 * request's results.
 */
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerSelection;

import java.util.Hashtable;
import java.util.Vector;

public class ImageImpl {
    // map image errors
    public static final int INVALID_USER_PASSWORD = 1000;
    public static final int INSUFFICIENT_PRIVILEGE = 1001;
    public static final int NO_ACTIVE_SESSION = 1002;
    public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;
    public static final int INVALID_ARGUMENTS = 1004;
    public static final int INVALID_USER = 1005;
    public static final int INTERNAL_ERROR = 1006;

    /**
    * Thread-save by use of local data only.
    */
    private Request r;
    private Vector arguments;
    private Vector results;
    private Hashtable env;

    /**
    * Multiple threads may access this concurrently.
    */
    public void execute(Request r) {
        // These fields are per instance, and GeoMapServer creates a new ImageImpl for each
        // request, so concurrent requests do not share them.
        this.r = r;

        int reqid = r.getRequestId();

        arguments = r.getArguments(); // for all routines
        env = r.getEnv(); // for all routines

        try {
            switch (reqid) {
            case 1:
                getImage();
                r.setResults(results);
                break;
            default:
                Log.error("ImageImpl(): unknown or depricated function " + reqid);
                r.setError(3, "unknown or depricated function");
                break;
            }
        } catch (Exception e) {
            Log.error("unable to execute geomap request " + reqid, e);
            r.setError(1, e.toString());
        }
    }

    /**
     * Arguments by position: 0 the selection box, 1 width and 2 height as Integer, 3 a Hashtable
     * ips, 4 the view Hashtable (may be null), 5 a Vector of layer Hashtables keyed by "name", 6
     * the user name.
     */
    public void getImage() {
        IServerSelection sel = (IServerSelection)arguments.elementAt(0);
        int width = ((Integer)arguments.elementAt(1)).intValue();
        int height = ((Integer)arguments.elementAt(2)).intValue();
        Hashtable ips = (Hashtable)arguments.elementAt(3);
        Hashtable view = (Hashtable)arguments.elementAt(4);
        Vector layers = (Vector)arguments.elementAt(5);
        String user = (String)arguments.elementAt(6);

        if (ConfigDB.getStatLayers() != null) {
            // interest in this layer ?
            String view_name = null;
            // Without a view, the name falls back to the GeoShopServer DEFAULT_VIEW option, and
            // then to "unknown".
            if (view == null) {
                view_name = GeoMapServer.app.getOption("GeoShopServer", "DEFAULT_VIEW");
                if (view_name == null) {
                    view_name = "unknown";
                }
            } else {
                view_name = (String)view.get("name");
            }
            Vector stat_layers = ConfigDB.getStatLayers();
            for (int i = 0; i < layers.size(); i++) {
                Hashtable layer = (Hashtable)layers.elementAt(i);

                boolean found = false;
                for (int j = 0; j < stat_layers.size(); j++) {
                    String stat_layer = (String)stat_layers.elementAt(j);
                    // A statistics entry of "*" matches every layer; otherwise it must equal the
                    // layer's name exactly.
                    if (stat_layer.equals("*") || stat_layer.equals(layer.get("name"))) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    String ls = "";
                    // Once one layer matches, the record lists all requested layers, not only the
                    // matched one. For example, roads and rivers give ";roads;rivers", and
                    // substring(1) strips the leading separator.
                    for (int k = 0; k < layers.size(); k++) {
                        layer = (Hashtable)layers.elementAt(k);
                        ls += ";" + layer.get("name");
                    }

                    // The area is the width times the height of the selection box; for example, x
                    // 0..100 and y 0..50 give 5000. With an empty layer list the outer loop never
                    // runs, so nothing is logged.
                    GeoMapServer.app.logStatistics("MAP", "LAYER",
                                                   "user=" + user + ",view=" + view_name +
                                                   ",layer=" + ls.substring(1) +
                                                   ",width=" + width + ",height=" + height +
                                                   ",min=" + sel.getMinX() + "/" + sel.getMinY() +
                                                   ",max=" + sel.getMaxX() + "/" + sel.getMaxY() +
                                                   ",area=" + (sel.getMaxX() - sel.getMinX()) * (sel.getMaxY() - sel.getMinY())
                                                   );
                    break; // only one record per query
                }
            }
        }

        results = GraphicView.getImage(sel, width, height, ips, view, layers);
    }

}
