/*
 * Starts one host for the whole class, with the streets layer and two extra data files: park
 * (object 6) and old (object 7). It then checks the master index through static MasterIndex calls
 * and Query reads, and changes it through Vector requests sent over HTTP. All tests share this one
 * static host and its index, and JUnit 4 runs them in no fixed order. So each test relies only on
 * data files that the others leave alone or that it makes itself: mount uses newfile, dismount
 * takes park, delete takes old, and the query tests read city and far.
 */
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The master index as the module starts it, the queries that read it, and the Vector requests
 * that change or measure it.
 */
public class MasterIndexTest {

    static TestHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = new TestHost();
        host.streets();
        // Park and old are written before start, so the master index finds them when it loads;
        // newfile, written later by the mount test, must be mounted by request.
        IndexFile park = new IndexFile("Base", 0, 0, 500, 2, 2);
        park.object(6, 6, 0x00ff00, 1.0, "park", "http://127.0.0.1/park/6").ring(450, 450, 550, 450, 550, 550).i(0).at(450, 450, 550, 550);
        host.index(park, "streets", "Base", "park", false);
        IndexFile old = new IndexFile("Base", 0, 0, 500, 2, 2);
        old.object(6, 7, 0x00ff00, 1.0, "old", "http://127.0.0.1/old/7").ring(200, 200, 300, 200, 300, 300).i(0).at(200, 200, 300, 300);
        host.index(old, "streets", "Base", "old", false);
        // The host runs in this JVM, so MasterIndex and Index read the same index that the HTTP
        // requests change.
        host.start();
    }

    /**
     * Reads objects until readNextObject gives null and boxes each id as Integer, so contains and
     * containsAll with autoboxed int literals compare by equals.
     */
    static Vector ids(IServerSelection s) {
        Query q = new Query(s);
        Vector ids = new Vector();
        ClientGraphics g;
        while ((g = q.readNextObject()) != null) ids.addElement(new Integer(g.getId()));
        return ids;
    }

    /**
     * Exact name match among the layer's indexes; null means the master index holds no index for
     * that data file, as the orphan and delete checks expect.
     */
    static Index index(String layer, String dataFile) {
        Vector indexes = MasterIndex.getIndexes(layer);
        for (int i = 0; i < indexes.size(); i++) {
            Index ind = (Index)indexes.elementAt(i);
            if (ind.getDataFile().equals(dataFile)) return ind;
        }
        return null;
    }

    @Test
    public void startMountsTheLayersIndexesAndLeavesOrphansOut() {
        assertTrue(host.logged("loading master index"));
        assertTrue(index("streets", "city").isMounted());
        assertEquals("streets", index("streets", "city").getLayer());
        assertNull(index("streets", "orphan"));
        assertTrue(host.logged("orphan index streets/Base/orphan_1.geo"));
        // TestHost does not create tmp, so its existence shows that the module made it at start.
        assertTrue(new File(host.path("tmp")).isDirectory());
    }

    @Test
    public void queryReturnsTheObjectsInRangeWithTheirAttributes() {
        // The box 0..1000 has an area of 1000000, above the 10000 limit of object 5, so only ids 1
        // to 4 come back.
        Query q = new Query(TestHost.selection(0, 0, 1000, 1000, "streets:city"));
        Vector ids = new Vector();
        ClientGraphics g;
        while ((g = q.readNextObject()) != null) {
            ids.addElement(new Integer(g.getId()));
            if (g.getId() == 3) {
                assertTrue(g instanceof ClientPolygon);
                assertEquals("parcel", g.getOClass());
                assertEquals("http://127.0.0.1/parcel/3", g.getURL());
                assertEquals("streets", g.getLayer());
                assertEquals("Base", g.getModel());
                assertEquals("city", q.getDataFile());
            }
        }
        // 5 is visible only up to an area of 10000
        assertEquals(4, ids.size());
        assertTrue(ids.containsAll(java.util.Arrays.asList(1, 2, 3, 4)));
        // only the page at the lower left: the text and the icon are out of range
        Vector low = ids(TestHost.selection(0, 0, 500, 500, "streets:city"));
        // Polyline 2 lies on y = 500, the top edge of this box, and still counts as in range.
        assertEquals(2, low.size());
        assertTrue(low.containsAll(java.util.Arrays.asList(2, 3)));
        // 600,100 to 700,200 gives 100 x 100 = 10000, which is still within the limit of object 5.
        assertTrue(ids(TestHost.selection(600, 100, 700, 200, "streets:city")).contains(5));
        // far lies outside the map, the orphan isn't mounted
        Vector all = ids(TestHost.selection(0, 0, 1000, 1000, "streets"));
        assertFalse(all.contains(8));
        assertFalse(all.contains(9));
    }

    @Test
    public void prefixAndFileFilterSelectTheDataFiles() {
        IServerSelection s = TestHost.selection(0, 0, 1000, 1000, "streets");
        // The file is named city in lower case, yet prefix Ci yields exactly its 4 ids, so the
        // test expects the prefix to match without regard to case.
        s.setPrefix("Ci");
        assertEquals(4, ids(s).size());
        Hashtable filter = new Hashtable();
        // For model Base the filter takes every file, then excludes those starting with ci, so
        // parcel 3 of city drops out.
        filter.put("Base", "*,-ci*");
        s.setFileFilter(filter);
        assertFalse(ids(s).contains(3));
    }

    @Test
    public void mountAddsTheIndexesOfADataFile() throws Exception {
        IndexFile f = new IndexFile("Base", 0, 0, 500, 2, 2);
        f.object(6, 11, 0x00ff00, 1.0, "new", "http://127.0.0.1/new/11").ring(200, 600, 300, 600, 300, 700).i(0).at(200, 600, 300, 700);
        host.index(f, "streets", "Base", "newfile", false);
        assertFalse(ids(TestHost.selection(0, 0, 1000, 1000, "streets")).contains(11));
        // Request 3 mounts by model and index file name; until then the file on disk is not seen.
        host.call("Vector", 3, "Base", "newfile.itf");
        assertTrue(ids(TestHost.selection(0, 0, 1000, 1000, "streets")).contains(11));
    }

    /**
     * The second mount fails on the overwritten .geo. The last request, a dismount, must return
     * within the timeout, which it could not do if the failed mount had kept the index locked.
     */
    @Test(timeout = 20000)
    public void aCorruptIndexIsLoggedAndFreesItsLock() throws Exception {
        host.index(new IndexFile("Base", 0, 0, 500, 2, 2), "cracked", "Base", "broken", false);
        host.call("Vector", 3, "Base", "broken.itf");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(host.path("data/layers/cracked/Base/broken_1.geo")));
        out.writeInt(-1);
        out.writeInt(1);
        out.close();
        host.call("Vector", 3, "Base", "broken.itf");
        assertTrue(host.logged("unable to mount index"));
        host.call("Vector", 4, "Base", "broken.itf");
    }

    @Test
    public void dismountTakesTheDataFilesObjectsOut() throws Exception {
        assertTrue(ids(TestHost.selection(0, 0, 1000, 1000, "streets")).contains(6));
        // The model is given as base in lower case, and the test expects the request to find Base
        // anyway.
        host.call("Vector", 4, "base", "park.itf");
        assertFalse(index("streets", "park").isMounted());
        assertFalse(ids(TestHost.selection(0, 0, 1000, 1000, "streets")).contains(6));
    }

    @Test
    public void deleteRemovesTheIndexAndItsFile() throws Exception {
        File f = new File(host.path("data/layers/streets/Base/old_1.geo"));
        assertTrue(f.exists());
        // Request 5 removes the index from the master index and also deletes its .geo file.
        host.call("Vector", 5, "Base", "old.itf");
        assertNull(index("streets", "old"));
        assertFalse(f.exists());
    }

    @Test
    public void fitRangeIsTheExtentOfTheLayers() throws Exception {
        Vector layers = new Vector();
        layers.addElement("streets");
        // Taken from the object boxes: minX 0 from polyline 2, minY 100 from parcels 3 and 5, and
        // both maxima 5100 from far. Park, old and newfile lie inside this box, so the result
        // holds whichever other tests have run.
        assertEquals(java.util.Arrays.asList(0.0, 100.0, 5100.0, 5100.0), host.call("Vector", 7, layers));
    }

    @Test
    public void rangeFromFilesIsTheExtentOfTheListedFiles() {
        IServerSelection s = new IServerSelection();
        Vector files = new Vector();
        // Entries have the form model\file; base and FAR still find far, whose object box gives
        // minX 5000 and maxY 5100.
        files.addElement("base\\FAR");
        assertTrue(MasterIndex.setRangeFromFiles(s, files));
        assertEquals(5000.0, s.getMinX(), 0);
        assertEquals(5100.0, s.getMaxY(), 0);
        files.setElementAt("Base\\none", 0);
        assertFalse(MasterIndex.setRangeFromFiles(s, files));
    }

    @Test
    public void unknownPortRequestAndLayerAnswerError3() throws Exception {
        Vector layers = new Vector();
        layers.addElement("nolayer");
        Object[][] calls = {{"Map", 1, new Object[0]}, {"Image", 9, new Object[0]},
                            {"Vector", 9, new Object[0]}, {"Vector", 7, new Object[]{layers}}};
        for (Object[] c : calls) {
            // fail throws an AssertionError, which this catch for HTTPCallException does not take,
            // so a call that succeeds fails the test.
            try {
                // The Object[] is passed as the varargs array itself, so Vector 7 gets the layers
                // Vector as its only argument.
                host.call((String)c[0], (Integer)c[1], (Object[])c[2]);
                fail(c[0] + "/" + c[1]);
            } catch (HTTPCallException e) {
                assertEquals(3, e.getErrorCode());
            }
        }
    }
}
