/*
 * Integration tests that build index files for several layers, start one host, ask it for map
 * images and check single pixels. Pixels map to model units as x = px*5 and y = 1000 - py*5, since
 * the 200-pixel image spans the box 0..1000 with its top at y 1000. The host and its files are
 * built once in start and shared by all tests, so a test that changes a global option must restore
 * it.
 */
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.raster.client.ClientException;
import ch.tormelia.service.raster.client.ClientSession;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Map images of 200 x 200 pixels over the box 0..1000, one pixel for 5 units, through the host
 * with the raster service stand-in beside GeoMap.
 */
public class ImageTest {

    static TestHost host;

    @BeforeClass
    public static void start() throws Exception {
        host = new TestHost();
        host.streets();
        // One grid cell of 1000 units starting at 0/0, so every record lands on the single page.
        IndexFile ortho = new IndexFile("Ortho", 0, 0, 1000, 1, 1);
        // The record's box is the whole 0..1000 square, so every pixel of an ortho image lies over
        // it.
        ortho.object(7, 30, 0, 1.0, "", "").i(100).s("0,0,255").ring(0, 0, 1000, 0, 1000, 1000, 0, 1000).i(0).at(0, 0, 1000, 1000);
        host.index(ortho, "ortho", "Ortho", "ortho", false);
        IndexFile tiles = new IndexFile("Raster", 0, 0, 1000, 1, 1);
        // This tile covers only the quarter 0..500 by 0..500, which localRasterDrawsItsTiles uses
        // to tell tile pixels from background.
        tiles.object(7, 31, 0, 1.0, "", "").i(500).s("").ring(0, 0, 500, 0, 500, 500, 0, 500).i(0).at(0, 0, 500, 500);
        host.index(tiles, "tiles", "Raster", "photo", false);
        IndexFile fills = new IndexFile("Base", 0, 0, 1000, 1, 1);
        fills.object(6, 40, 0x00ff00, 1.0, "", "").ring(100, 100, 400, 100, 400, 400, 100, 400).i(0).at(100, 100, 400, 400);
        // A two-point line along y 800 from x 0 to x 1000.
        fills.object(5, 41, 0xff0000, 1.0, "", "").i(0).d(-5).ring(0, 800, 1000, 800).at(0, 800, 1000, 800);
        host.index(fills, "fills", "Base", "fills", false);
        // The tiles layer draws from this orange PNG, and localRasterDrawsItsTiles checks for its
        // colour.
        TestHost.image(new File(host.dir, "data/layers/tiles/Raster/photo_0_0.png"), 50, Color.orange, "png");
        host.options.setProperty("AppServer.MODULES", "GeoMapServer, ch.tormelia.service.raster.server.RasterServer");
        host.options.setProperty("RasterServer.SERVICE", "Ortho");
        host.options.setProperty("GeoMapServer.STAT_LAYERS", "other,*");
        host.start();
    }

    static BufferedImage read(Vector result) throws Exception {
        return ImageIO.read(new ByteArrayInputStream((byte[])result.elementAt(0)));
    }

    /**
     * Compares only red, green and blue, each within 29, and ignores alpha, so small colour shifts
     * still pass.
     */
    static boolean near(int rgb, Color c) {
        Color p = new Color(rgb, true);
        return Math.abs(p.getRed() - c.getRed()) < 30 && Math.abs(p.getGreen() - c.getGreen()) < 30
            && Math.abs(p.getBlue() - c.getBlue()) < 30;
    }

    /**
     * Bounds are inclusive; the method returns true as soon as one pixel in the rectangle is near
     * black.
     */
    static boolean dark(BufferedImage im, int x1, int y1, int x2, int y2) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) if (near(im.getRGB(x, y), Color.black)) return true;
        return false;
    }

    @Test
    public void mapImageDrawsTheLayerTheSelectionAndTheAnnotations() throws Exception {
        IServerSelection s = TestHost.selection(0, 0, 1000, 1000, "streets");
        Vector ids = new Vector();
        ids.addElement(new Long(3));
        // Selecting id 3 makes parcel 3 appear in the highlight colour checked below.
        s.setIds(ids);
        Vector r = host.mapImage(s, new Hashtable(), "streets");
        // The answer holds image bytes, format and has_info at positions 0, 1 and 2.
        assertEquals("png", r.elementAt(1));
        assertEquals(Boolean.TRUE, r.elementAt(2));
        BufferedImage im = read(r);
        // Pixel 150/100 is model point 750/500.
        assertTrue(near(im.getRGB(150, 100), Color.red));                // polyline
        assertTrue(near(im.getRGB(140, 60), Color.blue));                // icon
        assertTrue(near(im.getRGB(50, 150), new Color(255, 191, 255)));  // parcel 3, highlighted
        assertTrue(dark(im, 20, 22, 45, 30));                            // text "Main"
        assertTrue(dark(im, 0, 188, 30, 199));                           // coordinates "0 / 0"
        // area is the width times the height of the box: 1000 * 1000 = 1000000.
        assertTrue(host.logged("MAP LAYER user=tester,view=unknown,layer=streets,width=200,height=200,min=0.0/0.0,max=1000.0/1000.0,area=1000000.0"));
    }

    @Test
    public void polylineAfterAnOutlinedPolygonKeepsItsOwnPlace() throws Exception {
        Hashtable l = new Hashtable();
        l.put("name", "fills");
        l.put("fill_line", "ON");
        BufferedImage im = read(host.mapImage(TestHost.selection(0, 0, 1000, 1000, "fills"), new Hashtable(), l));
        // Pixel 100/40 is model point 500/800, which lies on the red line along y 800.
        assertTrue(near(im.getRGB(100, 40), Color.red));
    }

    @Test
    public void scaleAfterTheWatermarkKeepsItsSize() throws Exception {
        // ConfigDB options are static and shared by all tests, hence the reset in finally.
        ConfigDB.setOption("WATERMARK", "DRAFT");
        try {
            BufferedImage im = read(host.mapImage(TestHost.selection(0, 0, 1000, 1000, "ortho"), new Hashtable(), "ortho"));
            // Pixel 5/40 is model point 25/800, inside the blue ortho area.
            assertTrue(near(im.getRGB(5, 40), Color.blue));
        } finally {
            ConfigDB.setOption("WATERMARK", "");
        }
    }

    @Test
    public void gifTiffAndGeoTiffCarryTheImage() throws Exception {
        IServerSelection s = TestHost.selection(0, 0, 1000, 1000, "streets");
        Hashtable ips = new Hashtable();
        ips.put("image_format", "gif");
        ips.put("transparent_color", "255,255,255");
        BufferedImage gif = read(host.mapImage(s, ips, "streets"));
        assertTrue(near(gif.getRGB(150, 100), Color.red));
        // Alpha 0 here shows that pixels of the transparent colour 255,255,255 became transparent.
        assertEquals(0, gif.getRGB(100, 50) >>> 24);

        ips.put("image_format", "tiff");
        ips.put("dpi", new Integer(300));
        Vector r = host.mapImage(s, ips, "streets");
        // The format comes back as tif even though tiff was asked for.
        assertEquals("tif", r.elementAt(1));
        assertTrue(near(read(r).getRGB(150, 100), Color.red));
        // Tag 282 is XResolution; the numerator of its first rational is the dpi.
        assertEquals(300, tiff(r).getTIFFField(282).getAsRational(0)[0]);

        ips.put("image_format", "geotiff");
        TIFFDirectory geo = tiff(host.mapImage(s, ips, "streets"));
        // Tag 33550 holds the pixel scale: 1000 units over 200 pixels is 5 on both axes.
        assertArrayEquals(new double[]{5, 5, 0}, geo.getTIFFField(33550).getAsDoubles(), 0);
        // Tag 33922 ties raster point 0/0/0 to model point 0/1000/0, the box's upper left corner.
        assertArrayEquals(new double[]{0, 0, 0, 0, 1000, 0}, geo.getTIFFField(33922).getAsDoubles(), 0);
    }

    static TIFFDirectory tiff(Vector r) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream((byte[])r.elementAt(0)));
        reader.setInput(in);
        return TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
    }

    @Test
    public void adapterRasterIsFetchedFromTheRasterService() throws Exception {
        BufferedImage im = read(host.mapImage(TestHost.selection(0, 0, 1000, 1000, "ortho"), new Hashtable(), "ortho"));
        // Pixel 100/150 is model point 500/250, inside the ortho record's square.
        assertTrue(near(im.getRGB(100, 150), Color.blue));
    }

    @Test
    public void localRasterDrawsItsTiles() throws Exception {
        BufferedImage im = read(host.mapImage(TestHost.selection(0, 0, 1000, 1000, "tiles"), new Hashtable(), "tiles"));
        // Pixel 50/150 is model point 250/250, inside the tile; pixel 150/50 is model point
        // 750/750, outside it and left white.
        assertTrue(near(im.getRGB(50, 150), Color.orange));
        assertTrue(near(im.getRGB(150, 50), Color.white));
    }

    @Test
    public void rasterClientAnswersTheFileOrAClientException() throws Exception {
        ClientSession cs = new ClientSession(host.url(), "Ortho");
        // getRaster answers with a file name; the file holds a 20-pixel-wide image whose pixel 5/5
        // is red.
        BufferedImage im = ImageIO.read(new File(cs.getRaster("photo", "ortho", 100, 20, 10, 0, 0, 100, 100, "255,0,0")));
        assertEquals(20, im.getWidth());
        assertTrue(near(im.getRGB(5, 5), Color.red));
        // getRaster2 answers with a Vector whose first element is the file name.
        Vector r = cs.getRaster2("photo", "ortho", 100, 20, 10, 0, 0, 100, 100, "0,255,0");
        assertTrue(near(ImageIO.read(new File((String)r.elementAt(0))).getRGB(5, 5), Color.green));
        try {
            // An unknown service name must end in a ClientException rather than a result.
            new ClientSession(host.url(), "NoRaster").getRaster("photo", "ortho", 100, 20, 10, 0, 0, 100, 100, "0,0,0");
            fail();
        } catch (ClientException e) {
        }
    }
}
