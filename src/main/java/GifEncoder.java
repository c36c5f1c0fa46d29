/*
 * Converts the image to a BufferedImage and rewrites every pixel so it is either fully opaque or,
 * when it matches the transparent colour, fully transparent. It then hands the result to ImageIO's
 * GIF writer. The pixel pass must come first so the writer sees only alpha 0 or 255.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image as GIF; with a transparent colour, the pixels of that colour (RGB bits) are
 * transparent.
 */
public class GifEncoder {

    private Image image;
    private OutputStream out;
    private int transparentRgb;
    private boolean transparent;

    public GifEncoder(Image image, OutputStream out) {
        this.image = image;
        this.out = out;
        this.transparent = false;
    }

    public GifEncoder(Image image, OutputStream out, int transparentRgb) {
        this.image = image;
        this.out = out;
        this.transparentRgb = transparentRgb;
        this.transparent = true;
    }

    public void encode() throws IOException {
        BufferedImage bi = RasterUtil.imageToBufferedImage(image);
        int width = bi.getWidth();
        int height = bi.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = bi.getRGB(x, y);
                // Only the low 24 bits are compared, so a pixel's alpha never affects the match;
                // e.g. 0x80FFFFFF matches transparentRgb 0xFFFFFF.
                if (transparent && (rgb & 0xFFFFFF) == (transparentRgb & 0xFFFFFF)) {
                    // The value 0 is alpha 0 with black RGB.
                    bi.setRGB(x, y, 0);
                } else {
                    // Every other pixel gets alpha 255, so partly transparent pixels become
                    // opaque.
                    bi.setRGB(x, y, rgb | 0xFF000000);
                }
            }
        }
        // the JDK's GIF writer builds the palette, with a transparent entry where alpha is 0
        if (!ImageIO.write(bi, "gif", out)) {
            // ImageIO.write returns false when no writer handles the format, and that is turned
            // into an exception here.
            throw new IOException("no GIF writer");
        }
    }
}
