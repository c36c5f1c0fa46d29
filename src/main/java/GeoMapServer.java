/*
 * Plugs a map module into an AppServer host and sends each posted "GeoMap" request to an image or
 * a vector handler, chosen by the request's port. init must run first: it stores the host in the
 * static app field, which ICS and ImageImpl read as GeoMapServer.app. It then sets the logger,
 * loads ConfigDB, registers this object as the POST handler, and finally calls initialize.
 * initialize checks the temp and layer directories, which come from ConfigDB, before it starts
 * GraphicView and MasterIndex.
 */
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

import java.io.File;

public class GeoMapServer implements RequestServer {

    /**
     * Module name.
     */
    public static final String ModuleName = "GeoMapServer";

    /**
     * Module version.
     */
    public static final String ModuleVersion = "2025.0a";

    /**
     * Application Name.
     */
    public static final String APPLI = ModuleName + " " + ModuleVersion;

    /**
     * Name of geomap service.
     */
    public static final String GeoMapService = "GeoMap";

    /**
     * Name of image port.
     */
    public static final String ImagePort = "Image";

    /**
     * Name of vector port.
     */
    public static final String VectorPort = "Vector";


    /**
     * Application object.
     */
    public static AppServer app = null;

    public GeoMapServer() {
    }

    /**
     * Initialize module.
     */
    public void init(AppServer app) {
        // app is static, so this assignment sets the host for every class that reads
        // GeoMapServer.app, not only for this instance.
        this.app = app;
        Log.setLogger(app.getLogger("MAP"));
        // ConfigDB has to be loaded before initialize, because the directory checks read their
        // paths from it.
        ConfigDB.initialize();
        app.registerHttpPOSTServer(this, GeoMapService);
        initialize();
    }

    /**
     * Terminate module.
     */
    public void terminate() {

    }

    /**
     * Return the groups name.
     */
    public String getName() {
        return ModuleName;
    }

    /**
     * Return the groups version.
     */
    public String getVersion() {
        return ModuleVersion;
    }

    /**
     * Return the load order of this module.
     */
    public int getLoadOrder() {
        return 2;
    }

    /**
     * Execute request.
     */
    public void execute(Request r) {

        // Each request gets a new handler object, so per-request fields such as those in ImageImpl
        // are never shared between requests.
        if (r.getPort().equals(ImagePort)) {
            new ImageImpl().execute(r);
        } else if (r.getPort().equals(VectorPort)) {
            new VectorImpl().execute(r);
        } else {
            // The error text names the service, although the choice of handler was made on the
            // port.
            r.setError(3, "unknown service " + r.getService());
        }
    }

    /**
     * The directory must already exist. Unlike testOrCreateDirectory, this method never creates it.
     * Write access is only checked when ConfigDB is not read-only.
     */
    private static void testDirectory(String dir, String message) {
        if (dir == null) {
            Log.syserr(message + " is null");
            SysUtil.exit();
        }
        File f = new File(dir);
        if (!f.isDirectory()) {
            Log.syserr("directory " + dir + " not found.");
            SysUtil.exit();
        }
        if (!ConfigDB.readOnly()) {
            if (!f.canWrite()) {
                Log.error("directory " + dir + " is write protected");
                SysUtil.exit();
            }
        }
        Log.message(message + " is " + dir);
    }

    /**
     * Only the last path component is created, because File.mkdir creates no missing parents. A
     * null path, a failed mkdir, or, when ConfigDB is not read-only, an unwritable directory each
     * logs an error and calls SysUtil.exit.
     */
    private static void testOrCreateDirectory(String dir, String message) {
        if (dir == null) {
            Log.syserr(message + " is null");
            SysUtil.exit();
        }
        File f = new File(dir);
        if (!f.exists()) {
            if (f.mkdir()) {
                Log.message("directory " + dir + " created.");
            } else {
                Log.syserr("unable to create directory " + dir + ".");
                SysUtil.exit();
            }
        }
        if (!ConfigDB.readOnly()) {
            if (!f.canWrite()) {
                Log.error("directory " + dir + " is write protected");
                SysUtil.exit();
            }
        }
        Log.message(message + " is " + dir);
    }

    private static void testEnvironment() {
        // The nest-level calls bracket the directory checks, so their log lines group under
        // "testing environment ...".
        Log.incNestLevel();

        testOrCreateDirectory(ConfigDB.getTempDir(), "TEMP_DIR");
        testOrCreateDirectory(ConfigDB.getLayersDir(), "LAYERS_DIR");

        Log.decNestLevel();
    }

    /**
     * The order matters: directories first, then GraphicView, then MasterIndex. Any exception is
     * only logged, so init still returns normally and the handler stays registered.
     */
    public static void initialize() {
        try {
            Log.message("testing environment ...");
            testEnvironment();

            GraphicView.initialize();

            MasterIndex.initialize();

        } catch (Exception e) {
            Log.syserr(e.toString());
        }
    }
}
