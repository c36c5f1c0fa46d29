/*
 * Starts two servers: a remote one as a separate JVM that serves a yellow parcel, and a host whose
 * PROXY polygon points at the remote's URL. The tests then check link lookups and the merged
 * image. The remote must accept connections before any test runs, and start waits for that.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Links at a point, and a PROXY polygon whose area a second server, started as its own process,
 * answers for: a yellow parcel (20) at 800..950 / 550..650.
 */
public class LinkTest {

    static TestHost host;
    static TestHost remote;
    static Process remoteProcess;

    @BeforeClass
    public static void start() throws Exception {
        remote = new TestHost();
        IndexFile r = new IndexFile("Base", 0, 0, 1000, 1, 1);
        // The class parcel and this URL are what the link tests expect back from the remote.
        r.object(6, 20, 0xffff00, 1.0, "parcel", "http://127.0.0.1/remote/20").ring(800, 550, 950, 550, 950, 650, 800, 650).i(0).at(800, 550, 950, 650);
        remote.index(r, "streets", "Base", "remote", false);
        // The remote runs from target/classes, so the classes must be compiled there; its output
        // goes to server.log in its own directory.
        remoteProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", new File("target/classes").getAbsolutePath(),
                                           "ch.tormelia.appserver.module.AppServer", remote.writeOptions())
            .redirectErrorStream(true).redirectOutput(new File(remote.dir, "server.log")).start();

        host = new TestHost();
        host.streets();
        IndexFile p = new IndexFile("Base", 0, 0, 1000, 1, 1);
        // The PROXY record's URL is the remote's address, and its box 750..1000 by 500..1000
        // encloses the remote parcel.
        p.object(6, 21, 0, 1.0, "PROXY", remote.url()).ring(750, 500, 1000, 500, 1000, 1000, 750, 1000).i(0).at(750, 500, 1000, 1000);
        host.index(p, "streets", "Base", "proxy", false);
        host.start();

        // Polls the remote's port every 100 ms for up to 200 tries, about 20 seconds, and returns
        // on the first connection.
        for (int i = 0; i < 200; i++) {
            try {
                new Socket("127.0.0.1", remote.port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        fail("second server did not start");
    }

    @AfterClass
    public static void stop() {
        // Without destroy the second JVM would outlive the tests.
        remoteProcess.destroy();
    }

    static Vector links(Vector result) {
        Vector links = new Vector();
        for (int i = 0; i < result.size(); i++) links.addElement(((Hashtable)result.elementAt(i)).get("link"));
        return links;
    }

    @Test
    public void firstLinkIsTheLinkOfTheClassAtThePoint() throws Exception {
        // Call 2 takes selection, x, y and class. Here "*" finds the poi link, and "poi" finds
        // nothing at 250/250, giving an empty string.
        assertEquals("http://127.0.0.1/parcel/3", host.call("Vector", 2, TestHost.selection(0, 0, 1000, 1000, "streets"), 250.0, 250.0, "parcel").elementAt(0));
        assertEquals("http://127.0.0.1/poi/4", host.call("Vector", 2, TestHost.selection(0, 0, 1000, 1000, "streets"), 710.0, 690.0, "*").elementAt(0));
        assertEquals("", host.call("Vector", 2, TestHost.selection(0, 0, 1000, 1000, "streets"), 250.0, 250.0, "poi").elementAt(0));
    }

    @Test
    public void allLinksAreTheLinksAtThePoint() throws Exception {
        // Call 6 takes selection, x and y, and answers one Hashtable per object with class, id and
        // link.
        Vector r = host.call("Vector", 6, TestHost.selection(0, 0, 1000, 1000, "streets"), 250.0, 250.0);
        assertEquals(1, r.size());
        Hashtable h = (Hashtable)r.elementAt(0);
        assertEquals("parcel", h.get("class"));
        assertEquals(new Long(3), h.get("id"));
        assertEquals("http://127.0.0.1/parcel/3", h.get("link"));
    }

    @Test
    public void proxyPolygonIsAnsweredByTheSecondServer() throws Exception {
        Hashtable ips = new Hashtable();
        ips.put("image_format", "png");
        BufferedImage im = ImageTest.read(host.mapImage(TestHost.selection(0, 0, 1000, 1000, "streets"), ips, "streets"));
        // Pixel 175/80 is model point 875/600, inside the remote parcel; pixel 180/150 is model
        // point 900/250, outside the PROXY area and left white.
        assertTrue(ImageTest.near(im.getRGB(175, 80), Color.yellow));
        assertTrue(ImageTest.near(im.getRGB(140, 60), Color.blue));
        assertTrue(ImageTest.near(im.getRGB(180, 150), Color.white));

        // The lookup at 875/600 is answered with the remote record's link and id.
        assertEquals("http://127.0.0.1/remote/20", host.call("Vector", 2, TestHost.selection(0, 0, 1000, 1000, "streets"), 875.0, 600.0, "parcel").elementAt(0));
        Vector all = host.call("Vector", 6, TestHost.selection(0, 0, 1000, 1000, "streets"), 875.0, 600.0);
        assertEquals(1, all.size());
        assertEquals(new Long(20), ((Hashtable)all.elementAt(0)).get("id"));
    }
}
