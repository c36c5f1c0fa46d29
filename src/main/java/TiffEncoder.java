/*
 * Redraws the image onto an RGB BufferedImage and takes the TIFF writer's default metadata. It
 * adds the resolution fields and, for the GeoTIFF constructor, the pixel scale and tie point, then
 * writes everything to a byte array. The constructor chosen sets geo, which alone decides whether
 * the map box is used. Any failure along the way is logged and turns into a null result.
 */
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as TIFF with its resolution in dots per inch; given the map box, as GeoTIFF
 * with the ModelPixelScale and ModelTiepoint tags.
 */
public class TiffEncoder {

    private Image image;
    private int dpi;
    private boolean geo;
    private double x1, y1, x2, y2;

    public TiffEncoder(Image image, int dpi) {
        this.image = image;
        this.dpi = dpi;
        this.geo = false;
    }

    public TiffEncoder(Image image, double x1, double y1, double x2, double y2, int dpi) {
        this.image = image;
        this.dpi = dpi;
        this.geo = true;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * Returns the TIFF's bytes, or null when it can't be written.
     */
    public byte[] encode() {
        try {
            // getWidth(null) gives -1 for an image not yet loaded; the BufferedImage constructor
            // then throws, which ends in null.
            int width = image.getWidth(null);
            int height = image.getHeight(null);
            // TYPE_INT_RGB has no alpha channel, so transparency is dropped.
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();

            // next() throws when no TIFF writer is present, and that is caught below.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bi), param);
            TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);
            BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
            // A TIFF rational is a numerator and a denominator, so 300 dpi is stored as 300/1; the
            // same array serves both axes.
            long[][] resolution = new long[][]{{dpi, 1}};
            dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, resolution));
            dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, resolution));
            dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT),
                                           BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
            if (geo) {
                // pixel size, and the upper left corner of the image at x1/y2
                double[] scale = new double[]{(x2 - x1) / width, (y2 - y1) / height, 0.0};
                // The first three values are the raster point and the last three the model point.
                double[] tiepoint = new double[]{0.0, 0.0, 0.0, x1, y2, 0.0};
                GeoTIFFTagSet geotiff = GeoTIFFTagSet.getInstance();
                dir.addTIFFField(new TIFFField(geotiff.getTag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE),
                                               TIFFTag.TIFF_DOUBLE, scale.length, scale));
                dir.addTIFFField(new TIFFField(geotiff.getTag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT),
                                               TIFFTag.TIFF_DOUBLE, tiepoint.length, tiepoint));
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(100000);
            ImageOutputStream out = ImageIO.createImageOutputStream(baos);
            writer.setOutput(out);
            // getAsMetadata turns the directory, with the fields added above, into the metadata
            // the writer uses in place of its default.
            writer.write(null, new IIOImage(bi, null, dir.getAsMetadata()), param);
            // The stream is closed before toByteArray so its buffered bytes reach baos.
            out.close();
            writer.dispose();
            return baos.toByteArray();
        } catch (Exception e) {
            Log.error("unable to encode TIFF", e);
            return null;
        }
    }
}
