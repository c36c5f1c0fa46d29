/*
 * Builds a fresh temporary directory tree and an options file for one server, writes index and
 * image files into it, starts the host in the same JVM and sends it requests over HTTP. The order
 * of use is: construct, add data through index, streets or image, then start. start writes the
 * options file and the host loads its data only then, and calls work only after start. Messages of
 * the MAP and STAT loggers collect in log, which logged searches.
 */
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Test helper: a directory tree for one server (system, user, data with layers and pool, temp),
 * its options file, the start of the host stand-in, and calls over HTTP as a caller makes them.
 */
public class TestHost {

    public File dir;
    /**
     * A port that was free when the constructor ran; the server binds it at start.
     */
    public int port;
    /**
     * Filled by the constructor; changes made before start are stored in the options file that
     * start writes.
     */
    public Properties options = new Properties();
    /**
     * Vector is synchronized, so HTTP worker threads can add messages while a test reads them.
     */
    public Vector log = new Vector();

    public TestHost() throws Exception {
        dir = Files.createTempDirectory("geomap").toFile();
        // Binding port 0 makes the system pick a free port, which is released again so the server
        // can take it.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        // tmp is left out here; the module creates it at start, as MasterIndexTest checks.
        for (String d : new String[]{"system", "user", "data", "data/layers"}) new File(dir, d).mkdirs();
        options.setProperty("AppServer.SYSTEM_DIR", path("system"));
        options.setProperty("AppServer.USER_DIR", path("user"));
        options.setProperty("AppServer.DATA_DIR", path("data"));
        options.setProperty("AppServer.TEMP_DIR", path("tmp"));
        options.setProperty("AppServer.HTTP_PORT", "" + port);
        options.setProperty("AppServer.MODULES", "GeoMapServer");
        // This path and BIN_DIR are made absolute from the working directory, so they point into
        // its stubs folder.
        options.setProperty("AppServer.ICS_COMMAND", "sh " + new File("stubs/ics").getAbsolutePath());
        options.setProperty("GeoMapServer.HOST_URL", url());
        options.setProperty("GeoMapServer.BIN_DIR", new File("stubs/bin").getAbsolutePath());
    }

    public String path(String name) {
        return new File(dir, name).getPath();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** The index file of a data file in a layer, and its pool file unless orphan. */
    public void index(IndexFile f, String layer, String model, String name, boolean orphan) throws Exception {
        // An empty pool file is enough for the master index to take the index in; without it
        // MasterIndexTest sees the index logged as an orphan and left out.
        f.write(new File(dir, "data/layers/" + layer + "/" + model + "/" + name + "_1.geo"));
        if (!orphan) {
            new File(dir, "data/pool/" + model).mkdirs();
            new FileOutputStream(new File(dir, "data/pool/" + model + "/" + name + ".idx")).close();
        }
    }

    /**
     * The layer "streets" (model Base): data file "city" with a text (1), a red polyline (2), a
     * green parcel (3), a poi icon (4) and a blue parcel (5) visible only up to an area of 10000;
     * "far" (9) away from the map; "orphan" (8) without pool file; the icon under symb/set.
     */
    public void streets() throws Exception {
        IndexFile city = new IndexFile("Base", 0, 0, 500, 2, 2);
        city.object(4, 1, 0x000000, 1.0, "", "").s("Main").s("Dialog").d(40).d(0).d(1).i(3).d(100).d(850).d(0).at(100, 850, 300, 890);
        city.object(5, 2, 0xff0000, 1.0, "", "").i(0).d(-5).ring(0, 500, 1000, 500).at(0, 500, 1000, 500);
        city.object(6, 3, 0x00ff00, 1.0, "parcel", "http://127.0.0.1/parcel/3").ring(100, 100, 400, 100, 400, 400, 100, 400).i(0).at(100, 100, 400, 400);
        city.object(10, 4, 0, 1.0, "poi", "http://127.0.0.1/poi/4").s("set").s("pin.png").d(700).d(700).at(700, 700, 700, 700);
        city.object(6, 5, 0x0000ff, 1.0, "parcel", "http://127.0.0.1/parcel/5").ring(600, 100, 900, 100, 900, 400, 600, 400).i(0).at(600, 100, 900, 400, 0, 10000);
        index(city, "streets", "Base", "city", false);
        IndexFile far = new IndexFile("Base", 5000, 5000, 500, 1, 1);
        far.object(6, 9, 0x0000ff, 1.0, "parcel", "http://127.0.0.1/parcel/9").ring(5000, 5000, 5100, 5000, 5100, 5100).i(0).at(5000, 5000, 5100, 5100);
        index(far, "streets", "Base", "far", false);
        IndexFile orphan = new IndexFile("Base", 0, 0, 500, 2, 2);
        orphan.object(6, 8, 0x0000ff, 1.0, "parcel", "http://127.0.0.1/parcel/8").ring(100, 100, 400, 100, 400, 400).i(0).at(100, 100, 400, 400);
        index(orphan, "streets", "Base", "orphan", true);
        // Placed at user/symb/set/pin.png to match the set and pin.png strings of object 4.
        image(new File(dir, "user/symb/set/pin.png"), 10, Color.blue, "png");
    }

    /** A square image of one colour. */
    public static void image(File f, int size, Color c, String format) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, c.getRGB());
        // mkdirs lets callers name a file in a tree that does not exist yet.
        f.getParentFile().mkdirs();
        ImageIO.write(image, format, f);
    }

    /** Writes the options file and starts the host in this JVM, its log kept in log. */
    public void start() throws Exception {
        // Handlers are attached before main, so messages from module loading, such as loading the
        // master index, are caught. Logger.getLogger returns the same logger JVM-wide, so a second
        // started host adds a second handler to it.
        Logger.getLogger("MAP").addHandler(handler());
        Logger.getLogger("STAT").addHandler(handler());
        // Running the host in this JVM lets tests read the module's static state, as
        // MasterIndexTest does through MasterIndex.
        AppServer.main(new String[]{writeOptions()});
    }

    public String writeOptions() throws Exception {
        File f = new File(dir, "geomap.properties");
        FileOutputStream out = new FileOutputStream(f);
        options.store(out, null);
        out.close();
        return f.getPath();
    }

    private Handler handler() {
        return new Handler() {
            // Only the raw message is kept, without level, logger name or parameter formatting.
            public void publish(LogRecord r) { log.addElement(r.getMessage()); }
            public void flush() {}
            public void close() {}
        };
    }

    public boolean logged(String part) {
        for (int i = 0; i < log.size(); i++) {
            // Case-sensitive substring match over every message so far; true on the first hit.
            if (((String)log.elementAt(i)).indexOf(part) >= 0) return true;
        }
        return false;
    }

    /**
     * Layer strings go into params unchanged; the form layer:file, as in streets:city, limits the
     * query to one data file.
     */
    public static IServerSelection selection(double x1, double y1, double x2, double y2, String... layers) {
        IServerSelection s = new IServerSelection();
        s.setRange(x1, y1, x2, y2);
        Vector params = new Vector();
        for (String l : layers) params.addElement(l);
        s.setParams(params);
        return s;
    }

    /** Image request 1 of 200 x 200 pixels for one layer. */
    public Vector mapImage(IServerSelection s, Hashtable ips, String layer) throws Exception {
        Hashtable l = new Hashtable();
        l.put("name", layer);
        return mapImage(s, ips, l);
    }

    /** Image request 1 of 200 x 200 pixels for one layer with its style. */
    public Vector mapImage(IServerSelection s, Hashtable ips, Hashtable layer) throws Exception {
        Vector layers = new Vector();
        layers.addElement(layer);
        // Arguments in order: the selection, 200 x 200, ips, null, the layer list and the string
        // tester.
        return call("Image", 1, s, 200, 200, ips, null, layers, "tester");
    }

    public Vector call(String port, int requestId, Object... args) throws Exception {
        Vector v = new Vector();
        for (Object a : args) v.addElement(a);
        // Each argument becomes one element of the request Vector sent to service GeoMap; an error
        // code from the server comes back as HTTPCallException, as the error tests show.
        return new HTTPCallClient(url(), "GeoMap", port, requestId, 0).execute(v);
    }
}
