/*
 * Builds records in memory through a fluent chain: object starts a record, i, d, s and ring append
 * its fields, and at closes it with its box and visibility range. write then lays out the file in
 * one pass. It computes every page and record offset before writing, so the offsets it stores
 * point at bytes written later.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Test helper: writes an index file in the layout that Index reads. A header with the page table
 * and the extents, one position page for each grid cell (offset, minRange, maxRange of the objects
 * that overlap it), then the records (length, type, id, color, alpha, class and url for types > 3,
 * then the fields of the type, written with i, d, s and ring).
 */
public class IndexFile {

    private String model;
    private double minX, minY, rasterSize;
    private int maxI, maxJ;
    /**
     * records and boxes grow together in at, so index k in one matches index k in the other.
     */
    private Vector records = new Vector();   // byte[]
    private Vector boxes = new Vector();     // double[]{x1, y1, x2, y2, minRange, maxRange}
    /**
     * The record being built. object replaces both, so i, d, s and ring must come after an object
     * call.
     */
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    public IndexFile(String model, double minX, double minY, double rasterSize, int maxI, int maxJ) {
        this.model = model;
        this.minX = minX;
        this.minY = minY;
        this.rasterSize = rasterSize;
        this.maxI = maxI;
        this.maxJ = maxJ;
    }

    public IndexFile object(int type, int id, int color, double alpha, String oclass, String url) throws IOException {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.writeInt(type);
        out.writeInt(id);
        out.writeInt(color);
        out.writeDouble(alpha);
        // Only types above 3 carry a class and a URL.
        if (type > 3) {
            s(oclass);
            s(url);
        }
        return this;
    }

    public IndexFile i(int v) throws IOException { out.writeInt(v); return this; }

    public IndexFile d(double v) throws IOException { out.writeDouble(v); return this; }

    public IndexFile s(String v) throws IOException { string(out, v); return this; }

    /** A point count and the x/y pairs. */
    public IndexFile ring(double... xy) throws IOException {
        // The count is in pairs, e.g. eight values write 4.
        out.writeInt(xy.length / 2);
        for (double v : xy) out.writeDouble(v);
        return this;
    }

    /** Ends the record: its box, and the areas between which it is visible. */
    public IndexFile at(double x1, double y1, double x2, double y2, double minRange, double maxRange) {
        records.addElement(bytes.toByteArray());
        boxes.addElement(new double[]{x1, y1, x2, y2, minRange, maxRange});
        return this;
    }

    public IndexFile at(double x1, double y1, double x2, double y2) {
        // The default range is 0..1e15, the same range the header writes.
        return at(x1, y1, x2, y2, 0, 1e15);
    }

    private static void string(DataOutputStream o, String v) throws IOException {
        // The length is in chars, and writeBytes writes one byte per char (its low eight bits), so
        // it matches the byte count for plain ASCII.
        o.writeInt(v.length());
        o.writeBytes(v);
    }

    public void write(File f) throws IOException {
        double[] ext = null;
        for (int k = 0; k < boxes.size(); k++) {
            double[] b = (double[])boxes.elementAt(k);
            // The first box starts the union; its range values come along in the clone, but only
            // positions 0 to 3 are used.
            if (ext == null) ext = b.clone();
            ext[0] = Math.min(ext[0], b[0]);
            ext[1] = Math.min(ext[1], b[1]);
            ext[2] = Math.max(ext[2], b[2]);
            ext[3] = Math.max(ext[3], b[3]);
        }
        // With no records the extent is the single point minX/minY.
        if (ext == null) ext = new double[]{minX, minY, minX, minY};

        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(tail);
        string(o, "");
        string(o, model);
        string(o, "topic");
        for (int k = 0; k < 4; k++) o.writeDouble(ext[k]);
        o.writeInt(records.size());
        o.writeDouble(0);
        o.writeDouble(1e15);
        o.writeDouble(rasterSize);
        o.writeDouble(minX);
        o.writeDouble(minY);
        // The grid's far corner, e.g. 0 + 1 * 1000 = 1000 for one 1000-unit cell.
        o.writeDouble(minX + maxI * rasterSize);
        o.writeDouble(minY + maxJ * rasterSize);
        // The header is 8 bytes for maxI and maxJ plus one 4-byte offset per page, then the tail.
        // For model Base with one cell: tail = 21 for the strings + 32 extent + 4 count + 56 for
        // seven doubles = 113, so header = 8 + 4 + 113 = 125.
        int header = 8 + 4 * maxI * maxJ + tail.size();

        // the pages, each listing the records whose box overlaps its cell
        Vector[][] cells = new Vector[maxI][maxJ];
        int pagesSize = 0;
        for (int i = 0; i < maxI; i++) {
            for (int j = 0; j < maxJ; j++) {
                cells[i][j] = new Vector();
                double x1 = minX + i * rasterSize, y1 = minY + j * rasterSize;
                for (int k = 0; k < boxes.size(); k++) {
                    double[] b = (double[])boxes.elementAt(k);
                    // Edges count as overlap, so a box touching a cell border is listed in both
                    // cells.
                    if (b[0] <= x1 + rasterSize && b[2] >= x1 && b[1] <= y1 + rasterSize && b[3] >= y1) {
                        cells[i][j].addElement(new Integer(k));
                    }
                }
                // Each page is a 4-byte count plus 20 bytes per entry: an int offset and two
                // doubles.
                pagesSize += 4 + 20 * cells[i][j].size();
            }
        }
        int[] recordPos = new int[records.size()];
        // Records follow all pages; e.g. a header of 125 and one page with two entries (44 bytes)
        // put the first record at 169.
        int pos = header + pagesSize;
        for (int k = 0; k < records.size(); k++) {
            recordPos[k] = pos;
            // Each record takes a 4-byte length before its bytes.
            pos += 4 + ((byte[])records.elementAt(k)).length;
        }

        // The path must have a parent directory; missing directories are created.
        f.getParentFile().mkdirs();
        DataOutputStream w = new DataOutputStream(new FileOutputStream(f));
        w.writeInt(maxI);
        w.writeInt(maxJ);
        // Offsets are handed out in the same i, j order as the pages are written below, so both
        // loops must stay in step.
        int page = header;
        for (int i = 0; i < maxI; i++) {
            for (int j = 0; j < maxJ; j++) {
                w.writeInt(page);
                page += 4 + 20 * cells[i][j].size();
            }
        }
        w.write(tail.toByteArray());
        for (int i = 0; i < maxI; i++) {
            for (int j = 0; j < maxJ; j++) {
                w.writeInt(cells[i][j].size());
                for (int n = 0; n < cells[i][j].size(); n++) {
                    int k = ((Integer)cells[i][j].elementAt(n)).intValue();
                    double[] b = (double[])boxes.elementAt(k);
                    w.writeInt(recordPos[k]);
                    w.writeDouble(b[4]);
                    w.writeDouble(b[5]);
                }
            }
        }
        for (int k = 0; k < records.size(); k++) {
            byte[] r = (byte[])records.elementAt(k);
            w.writeInt(r.length);
            w.write(r);
        }
        w.close();
    }
}
