/*
 * Reads one tiled spatial index file that holds both a grid of pages and the graphic records those
 * pages point to. mount reads the header, which holds the grid size, the page offsets, the model,
 * the topics, the bounding boxes and the scale range; dismount and delete drop the page table
 * again. readObjects finds the grid pages that overlap a query box and keeps the object positions
 * whose visible range contains the query's area. It sorts and dedups them, then reads each record
 * into a ClientGraphics subclass chosen by its type code. mount and dismount are serialized
 * through a polled write-lock flag on the instance.
 */
import ch.tormelia.io.BufferedRandomAccessFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class Index {

    /**
     * A single interned literal shared by all Index instances, so the two log lines of one mount
     * or dismount message are never interleaved with those of another index.
     */
    private static String messageLock = "lock";

    private String model;
    private String topics;
    private String dname;
    private String iname;
    private boolean mounted;
    /**
     * Grid dimensions: the number of pages along x (i) and along y (j).
     */
    private int maxI;
    private int maxJ;
    /**
     * Bounding box of the indexed data, returned by getMinX/getMaxX/getMinY/getMaxY.
     */
    private double minCoordX;
    private double minCoordY;
    private double maxCoordX;
    private double maxCoordY;
    /**
     * Grid bounds; minX and minY are the origin that testPage measures pages from, and the *2
     * getters return these.
     */
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private double rasterSize;
    /**
     * File offset of each page's position list, indexed [i][j]; null before mount and after
     * dismount or delete.
     */
    private long[][] indexPages;
    /**
     * Scale range of the whole index, read from the header and shown only in log messages.
     */
    private double minRange;
    private double maxRange;
    private int objCount;
    /**
     * -1 means not yet read; readObjects loads the limit from ConfigDB on its first call.
     */
    private int maxObjects = -1;

    /**
     * dname is the file name up to its last underscore. A name without an underscore makes
     * substring(0, -1) throw.
     */
    public Index(String iname) {
        this.iname = iname;

        dname = FileUtil.getFileNameKeepCase(iname);
        dname = dname.substring(0, dname.lastIndexOf("_"));

        mounted = false;
    }

    /**
     * Header layout: maxI and maxJ ints, maxI*maxJ page offsets, one skipped string, the model and
     * topic strings, the data box, the object count, min and max range, the raster size, and the
     * grid box.
     */
    private void readHeader() throws IOException {
        BufferedRandomAccessFile f = new BufferedRandomAccessFile(new File(iname), "r", 8096);
        try {
            f.seek(0);

            maxI = f.readInt();
            maxJ = f.readInt();

            indexPages = new long[maxI][maxJ];

            for (int i = 0; i < maxI; i++) {
                for (int j = 0; j < maxJ; j++) {
                    // Offsets are stored as 32-bit ints and read as unsigned, so an int of -1
                    // becomes 4294967295 instead of a negative seek.
                    indexPages[i][j] = f.readInt() & 0xFFFFFFFFl;
                }
            }

            // This string is read only to move past it; its value is dropped.
            IndexUtil.readString(f);
            model = IndexUtil.readString(f);
            topics = IndexUtil.readString(f);
            minCoordX = f.readDouble();
            minCoordY = f.readDouble();
            maxCoordX = f.readDouble();
            maxCoordY = f.readDouble();
            objCount = f.readInt();
            minRange = f.readDouble();
            maxRange = f.readDouble();
            rasterSize = f.readDouble();
            minX = f.readDouble();
            minY = f.readDouble();
            maxX = f.readDouble();
            maxY = f.readDouble();
        } finally {
            f.close();
        }
    }

    public String getTopicString() {
        return topics;
    }

    public boolean containsTopic(String topic) {
        return StringUtil.isInStringList(topic, topics);
    }

    public String getDataFile() {
        return dname;
    }

    /**
     * Same cut as dname, at the last underscore, with ".idx" added.
     */
    public String getDataIndexFile() {
        String diname = FileUtil.getFileNameKeepCase(iname);
        diname = diname.substring(0, diname.lastIndexOf("_")) + ".idx";
        return diname;
    }

    public String getModel() {
        return model;
    }

    /**
     * The index path must look like .../layer/stratum/file, separated by File.separator. For
     * example, "L/roads/10/a_1.geo" gives "roads". With fewer than two separators, substring
     * throws.
     */
    public String getLayer() {
        // get layer name
        int ind = iname.lastIndexOf(File.separator);
        String dir = iname.substring(0, ind);
        ind = dir.lastIndexOf(File.separator); // now at stratum level
        String dir2 = dir.substring(0, ind);
        ind = dir2.lastIndexOf(File.separator); // now at layer name level
        String layer = dir2.substring(ind + 1);
        return layer;
    }

    public int getObjCount() {
        return objCount;
    }

    public double getMinRange() {
        return minRange;
    }

    public double getMaxRange() {
        return maxRange;
    }

    public double getMinX() {
        return minCoordX;
    }

    public double getMaxX() {
        return maxCoordX;
    }

    public double getMinY() {
        return minCoordY;
    }

    public double getMaxY() {
        return maxCoordY;
    }

    public double getMinX2() {
        return minX;
    }

    public double getMaxX2() {
        return maxX;
    }

    public double getMinY2() {
        return minY;
    }

    public double getMaxY2() {
        return maxY;
    }

    public String getFileName() {
        return iname;
    }

    /**
     * The write lock is released in finally, so a failed read still frees it; a failure leaves the
     * index unmounted.
     */
    public void mount(boolean verbose) {
        setWriteLock();
        try {
            readHeader();
            mounted = true;
            if (verbose) {
                synchronized (messageLock) {
                    Log.message(getLayer() + "/" + model + "/" +
                                FileUtil.getFileName(iname) + ".geo " +
                                minRange + " .. " + maxRange + " " + rasterSize);
                    Log.message("   " + minX + "/" + minY + " .. " + maxX + "/" + maxY + " mounted.");
                }
            }
        } catch (Exception e) {
            Log.error("unable to mount index " + iname);
            Log.error(e.toString());
            mounted = false;
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Does nothing but lock and unlock when not mounted; otherwise it frees the page table so
     * readObjects returns empty results.
     */
    public void dismount() {
        setWriteLock();
        if (mounted) {
            indexPages = null;
            mounted = false;
            synchronized (messageLock) {
                Log.message(getLayer() + "/" + model + "/" +
                            FileUtil.getFileName(iname) + ".geo " +
                            minRange + " .. " + maxRange + " " + rasterSize);
                Log.message("   " + minX + "/" + minY + " .. " + maxX + "/" + maxY + " dismounted.");
            }
        }
        releaseWriteLock();
    }

    public boolean isMounted() {
        return mounted;
    }

    public void display() {
        synchronized (messageLock) {
            Log.message("index information for " + iname);
            Log.message("datafile   = " + dname);
            Log.message("model      = " + model);
            Log.message("rastersize = " + rasterSize);
            Log.message("maxi       = " + maxI);
            Log.message("maxj       = " + maxJ);
            Log.message("range      = " + minX + "/" + minY + " .. " + maxX + "/" + maxY);
        }
    }

    /**
     * Page (i, j) covers rasterSize squares from the grid origin; for example, minX 1000,
     * rasterSize 500 and i 2 give x 2000..2500.
     */
    private boolean testPage(int i, int j, double x1, double y1, double x2, double y2) {

        // build pages coords
        double xx1 = minX + i * rasterSize;
        double yy1 = minY + j * rasterSize;
        double xx2 = xx1 + rasterSize;
        double yy2 = yy1 + rasterSize;

        if (IndexUtil.boxOverlap(x1, y1, x2, y2,
                                 xx1, yy1, xx2, yy2)) {
            return true;
        } else {
            return false;
        }
    }

    // No Pattern Rate

    private ClientText readText(IndexBuffer b) throws IOException {
        String txt = b.readString();
        String font = b.readString();
        double height = b.readDouble();
        double slant = b.readDouble();
        double xscale = b.readDouble();
        // alignment is stored as hali * 10 + vali
        int hali = b.readInt();
        int vali = hali % 10;
        hali = (hali - vali) / 10;
        double x = b.readDouble();
        double y = b.readDouble();
        double rot = b.readDouble();
        return new ClientText(txt, font, height, slant, xscale, hali, vali, x, y, rot, -1);
    }

    /**
     * Same layout as readText plus a trailing sattr int; plain text objects get sattr -1.
     */
    private ClientText readText12(IndexBuffer b) throws IOException {
        String txt = b.readString();
        String font = b.readString();
        double height = b.readDouble();
        double slant = b.readDouble();
        double xscale = b.readDouble();
        int hali = b.readInt();
        int vali = hali % 10;
        hali = (hali - vali) / 10;
        double x = b.readDouble();
        double y = b.readDouble();
        double rot = b.readDouble();
        int sattr = b.readInt();
        return new ClientText(txt, font, height, slant, xscale, hali, vali, x, y, rot, sattr);
    }

    private ClientPolyline readPolyline(IndexBuffer b) throws IOException {
        int lstyle = b.readInt();
        double width = b.readDouble();
        int pcount = b.readInt();
        double[] x = new double[pcount];
        double[] y = new double[pcount];

        for (int i = 0; i < pcount; i++) {
            x[i] = b.readDouble();
            y[i] = b.readDouble();
        }
        return new ClientPolyline(lstyle, (float)width, x, y, -1);
    }

    /**
     * Unlike readPolyline, sattr sits between the width and the point count.
     */
    private ClientPolyline readPolyline13(IndexBuffer b) throws IOException {
        int lstyle = b.readInt();
        double width = b.readDouble();
        int sattr = b.readInt();
        int pcount = b.readInt();
        double[] x = new double[pcount];
        double[] y = new double[pcount];

        for (int i = 0; i < pcount; i++) {
            x[i] = b.readDouble();
            y[i] = b.readDouble();
        }
        return new ClientPolyline(lstyle, (float)width, x, y, sattr);
    }

    /**
     * A raster record holds a grid size, a parameter string, then outline rings, each a point
     * count and its x/y pairs, ending with a count of 0. The raster is bound to the data file's
     * name.
     */
    private ClientRaster readRaster(IndexBuffer b) throws IOException {
        ClientRaster r = new ClientRaster();
        int gsize = b.readInt();
        String params = b.readString();
        while (true) {
            int pcount = b.readInt();
            if (pcount == 0) {
                break;
            }
            double x[] = new double[pcount];
            double y[] = new double[pcount];
            for (int k = 0; k < pcount; k++) {
                x[k] = b.readDouble();
                y[k] = b.readDouble();
            }
            r.append(x, y);
        }
        r.setParams(params);
        r.setFName(FileUtil.getFileName(getDataFile()));
        r.setGridSize(gsize);
        return r;
    }

    /**
     * Types 10 and 11 are read the same way.
     */
    private ClientIcon readIcon(IndexBuffer b) throws IOException {
        ClientIcon i = new ClientIcon();
        String iconset = b.readString();
        String icon = b.readString();
        // The icon file is resolved under symb/<iconset>/<icon>, joined with File.separator.
        String iconfile = FileUtil.expandPath("symb" + File.separator + iconset + File.separator + icon);
        i.setIconFile(iconfile);
        double x = b.readDouble();
        i.setX(x);
        double y = b.readDouble();
        i.setY(y);
        return i;
    }

    // Pattern Rate

    private ClientPointRate readPointRate(IndexBuffer b) throws IOException {
        double x = b.readDouble();
        double y = b.readDouble();
        return new ClientPointRate(x, y);
    }

    /**
     * Rings are read like readPolygon's: count-prefixed x/y pairs until a count of 0.
     */
    private ClientPolygonRate readPolygonRate(IndexBuffer b) throws IOException {
        ClientPolygonRate pr = new ClientPolygonRate();
        while (true) {
            int pcount = b.readInt();
            if (pcount == 0) {
                break;
            }
            double x[] = new double[pcount];
            double y[] = new double[pcount];
            for (int k = 0; k < pcount; k++) {
                x[k] = b.readDouble();
                y[k] = b.readDouble();
            }
            pr.append(x, y);
        }
        return pr;
    }

    private ClientPolygon readPolygon(IndexBuffer b) throws IOException {
        ClientPolygon p = new ClientPolygon(-1);
        while (true) {
            int pcount = b.readInt();
            if (pcount == 0) {
                break;
            }
            double x[] = new double[pcount];
            double y[] = new double[pcount];
            for (int k = 0; k < pcount; k++) {
                x[k] = b.readDouble();
                y[k] = b.readDouble();
            }
            p.append(x, y);
        }
        return p;
    }

    /**
     * The sattr int comes first, before the ring list.
     */
    private ClientPolygon readPolygon14(IndexBuffer b) throws IOException {
        int sattr = b.readInt();
        ClientPolygon p = new ClientPolygon(sattr);
        while (true) {
            int pcount = b.readInt();
            if (pcount == 0) {
                break;
            }
            double x[] = new double[pcount];
            double y[] = new double[pcount];
            for (int k = 0; k < pcount; k++) {
                x[k] = b.readDouble();
                y[k] = b.readDouble();
            }
            p.append(x, y);
        }
        return p;
    }

    /**
     * A record starts with its byte length, which IndexBuffer reads in one go. Then come the type,
     * id, color and alpha, and for types above 3 a class string and a URL string, then the
     * type-specific body.
     */
    private ClientGraphics readObject(BufferedRandomAccessFile f, long fpos) throws IOException {
        f.seek(fpos);
        IndexBuffer b = new IndexBuffer(f, f.readInt());

        int type = b.readInt();
        // Types outside 1..14 give null, which readObjects skips.
        if (type < 1 || type > 14) {
            Log.error("unknown graphic type " + type);
            return null;
        }
        int id = b.readInt();
        int color = b.readInt();
        float alpha = (float)b.readDouble();
        String oclass;
        String url;
        if (type > 3) {
            oclass = b.readString();
            url = b.readString();
        } else {
            oclass = "";
            url = "";
        }

        ClientGraphics g = null;

        // Types 1/4, 2/5 and 3/6 share a reader and differ only in the class and URL header; 12,
        // 13 and 14 are the sattr variants of text, polyline and polygon.
        switch (type) {
        case 1:
        case 4:
            g = readText(b);
            break;
        case 2:
        case 5:
            g = readPolyline(b);
            break;
        case 3:
        case 6:
            g = readPolygon(b);
            break;
        case 7:
            g = readRaster(b);
            break;
        case 8:
            g = readPointRate(b);
            break;
        case 9:
            g = readPolygonRate(b);
            break;
        case 10:
            g = readIcon(b);
            break;
        case 11:
            g = readIcon(b);
            break;
        case 12:
            g = readText12(b);
            break;
        case 13:
            g = readPolyline13(b);
            break;
        case 14:
            g = readPolygon14(b);
            break;
        default:
            Log.error("unknown graphic type " + type);
            break;
        }

        // The shared header fields, plus this index's layer and model, are set on every object
        // after its body is read.
        g.setId(id);
        g.setColor(color);
        g.setAlpha(alpha);
        g.setOClass(oclass);
        g.setURL(url);
        g.setLayer(getLayer());
        g.setModel(getModel());

        return g;
    }

    /**
     * Returns the positions of page (i, j) whose [min, max] range contains area, ending with -1.
     * Returns null for an empty page or a size that is negative or not below the file length.
     */
    private long[] readPositions(BufferedRandomAccessFile f, int i, int j, double area) throws IOException {

        f.seek(indexPages[i][j]);
        int size = f.readInt();
        if (size == 0) {
            return null;
        }
        if (size < 0 || size >= f.length()) {
            Log.error("invalid position size " + size + " in " + getFileName());
            return null;
        }

        // Each entry is 20 bytes: a 4-byte position and two 8-byte range doubles.
        IndexBuffer b = new IndexBuffer(f, 20 * size); // position are 20 bytes each

        // One extra slot so the -1 end flag fits even when every entry passes the filter.
        long positions[] = new long[size + 1];

        int l = 0;
        for (int k = 0; k < size; k++) {
            positions[l] = b.readInt() & 0xFFFFFFFFl;
            double mir = b.readDouble();
            double mar = b.readDouble();

            // ignore objects outside the visible range
            if (area < mir || area > mar) {
                continue;
            }

            l++;
        }

        positions[l] = -1; // end flag

        return positions;
    }

    /**
     * Returns an empty vector if the index is not mounted or if any error occurs; the file is
     * closed on both paths.
     */
    public Vector readObjects(double x1, double y1, double x2, double y2) {
        if (!mounted) {
            return new Vector(1);
        }

        Vector objects = null;
        BufferedRandomAccessFile f = null;

        if (maxObjects < 0) {
            maxObjects = ConfigDB.getMaxObjects();
        }

        try {
            f = new BufferedRandomAccessFile(getFileName(),
                                             "r", 8096); // page size for random access

            // Holds at most maxObjects positions from all pages together; collection stops as soon
            // as the limit is reached.
            long[] positions = new long[maxObjects];

            // The query's area selects objects by scale; for example, a 200 by 50 box gives 10000,
            // and an entry with range 5000..20000 is kept.
            double area = Math.abs((x2 - x1) * (y2 - y1));

            // read positions (sequential)
            int p = 0;
            for (int i = 0; i < maxI; i++) {
                for (int j = 0; j < maxJ; j++) {
                    if (testPage(i, j, x1, y1, x2, y2)) {
                        long pos[] = readPositions(f, i, j, area);
                        if (pos == null) {
                            continue;
                        }
                        for (int k = 0; k < pos.length; k++) {
                            if (pos[k] == -1) {
                                break;
                            }
                            positions[p] = pos[k];
                            p++;
                            if (p >= maxObjects) {
                                break;
                            }
                        }
                    }
                    if (p >= maxObjects) {
                        break;
                    }
                }
                if (p >= maxObjects) {
                    break;
                }
            }

            // Logged whenever the count reaches the limit.
            if (p >= maxObjects) {
                Log.warning(getLayer() + "/" + dname + "/" + rasterSize + " truncated to " + p + ", you may increase GeoMapServer.MAX_OBJECTS");
            }

            // quick sort
            QuickSort.sort(positions, 0, p - 1);

            // Sorting makes repeats adjacent, because an object that spans several pages appears
            // in each page's list. Records are also then read in file order.
            objects = new Vector(p);
            long lastpos = -1;

            for (int i = 0; i < p; i++) {
                if (positions[i] == lastpos) {
                    continue; // skip duplicates
                }
                ClientGraphics g = readObject(f, positions[i]);
                if (g != null) {
                    objects.addElement(g);
                }
                lastpos = positions[i];
            }

            f.close();
            positions = null;

        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                Log.error("Index.readObjects():" + e);
            } else {
                Log.error("Index.readObjects():", e);
            }
            objects = new Vector(1);
            try {
                if (f != null) f.close();
            } catch (IOException ee) {}
        }

        return objects;
    }

    /**
     * 1 while mount or dismount runs. It is volatile so releaseWriteLock's plain store is seen by
     * pollers in setWriteLock.
     */
    private volatile int writeLock = 0;

    /**
     * This polls every second, and its wait gives up this object's monitor meanwhile, so delete can
     * run. An interrupt does not end the wait, since callers go on holding the lock; it is set
     * again once the lock is taken.
     */
    synchronized private void setWriteLock() {
        boolean interrupted = false;
        while (writeLock == 1) {
            try {
                wait(1000);
            } catch (InterruptedException e) {
                Log.error("setWriteLock() exception " + e);
                interrupted = true;
            }
        }
        writeLock = 1;
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Sends no notify; a waiting thread sees the cleared flag at its next poll, within one second.
     */
    private void releaseWriteLock() {
        writeLock = 0;
    }

    /**
     * Holds this object's monitor, which setWriteLock gives up while it waits. It clears the lock
     * flag and the page table before deleting the file.
     */
    synchronized public void delete() {
        writeLock = 0;
        indexPages = null;
        FileUtil.deleteFile(getFileName());
        synchronized (messageLock) {
            Log.message(getLayer() + "/" + getModel() + "/" +
                        FileUtil.getFileName(iname) + ".geo deleted.");
        }
    }

}
