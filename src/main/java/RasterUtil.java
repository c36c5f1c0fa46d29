/*
 * Encodes AWT images into in-memory JPEG, PNG, GIF and TIFF byte arrays, and loads images from
 * files or HTTP(S) URLs into ARGB BufferedImages. The JPEG and PNG paths work the same way: they
 * take the first ImageIO writer for the format, point it at an ImageOutputStream over a
 * ByteArrayOutputStream, write with explicit compression, close the stream and copy out the bytes,
 * returning null on any failure. Loading runs from blockingLoad through waitForImage, which blocks
 * on a MediaTracker, to makeBufferedImage, which redraws the loaded image into a new buffer.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

class RasterUtil {
	/**
	 * Never shown on screen; MediaTracker requires a Component, and every tracker created in
	 * waitForImage uses this one shared instance.
	 */
	private static final Component sComponent = new Component() {
    };

    //-------------------------- saveJPEG -----------------------------

	public static byte[] saveJPEG(Image image, float quality) {
		ByteArrayOutputStream baos = null;
		ImageWriter imgWrtr = null;
		ImageOutputStream imgOutStrm = null;
	
	    try {
      		// Only BufferedImage input works; any other Image throws ClassCastException here, and
      		// the catch below turns that into a null return.
      		BufferedImage bi = (BufferedImage) image;
	  		baos = new ByteArrayOutputStream(100000);
    		//specifies where the jpg image has to be written
    		imgWrtr = ImageIO.getImageWritersByFormatName("jpg").next();
        	imgOutStrm = ImageIO.createImageOutputStream(baos);
		    imgWrtr.setOutput(imgOutStrm);

	        ImageWriteParam jpgWrtPrm = imgWrtr.getDefaultWriteParam();
    		jpgWrtPrm.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);/*this one performs compression*/
	        // Quality uses the ImageWriteParam scale from 0.0, the smallest file, to 1.0, the best
	        // quality; a value outside that range makes this call throw, so the method returns
	        // null.
	        jpgWrtPrm.setCompressionQuality(quality);
			imgWrtr.write(null,new IIOImage(bi,null,null),jpgWrtPrm);
			// The output stream is closed before the buffer is read so that anything it still
			// holds is flushed into baos; reading first could give a truncated file.
			imgOutStrm.close();
			byte[] b = baos.toByteArray();
			baos.close();
			baos = null;
			return b;
	    } catch (Exception e) { 
            // Any failure is logged, both streams are closed quietly and null is returned. This
            // includes having no JPEG writer, because next() then throws.
            Log.error("unable to save jpeg image", e);
            try {
                if (imgOutStrm != null) imgOutStrm.close();
                if (baos != null) baos.close();
            } catch (Exception ee) {}
		return null;} 	
	    finally { if (imgWrtr != null) imgWrtr.dispose(); }
	}
 
    //-------------------------- saveGIF -----------------------------

	public static byte[] saveGIF(Image image, Color transparent_color) {
        ByteArrayOutputStream fo = null;

		try {
            fo = new ByteArrayOutputStream(100000);
            GifEncoder genc = null;
            // A non-null color reaches the encoder as its packed ARGB int from getRGB; without
            // one, the two-argument constructor is used.
            if (transparent_color != null) {
                genc = new GifEncoder (image, fo, transparent_color.getRGB());
            } else {
                genc = new GifEncoder (image, fo);
            }
            genc.encode();  
            byte[] b = fo.toByteArray();
            fo.close();
            fo = null;
            return b;
		} catch (Exception e) {
            // Any encoding failure gives null, after the buffer is closed quietly.
            try {
                if (fo != null) fo.close();
            } catch (Exception ee) {}
            return null;
        }
	}

    //-------------------------- savePNG -----------------------------

    // Converts an Image into a BufferedImage
    static BufferedImage imageToBufferedImage(Image image) {
    	// The size comes from getWidth(null) and getHeight(null), so the image must already report
    	// its dimensions; the ARGB type keeps the alpha produced by makeColorTransparent.
    	BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), 
    	                                                image.getHeight(null), 
    	                                                BufferedImage.TYPE_INT_ARGB);
    	Graphics2D g2 = bufferedImage.createGraphics();
    	g2.drawImage(image, 0, 0, null);
    	g2.dispose();

    	return bufferedImage;
	}

	// Image must be BufferedImage
    // Color specifies, which color should be turned into a 0th transparency percentage. 
	public static Image makeColorTransparent(BufferedImage im, final Color color) {
        // Both sides are compared with alpha forced to opaque, so only RGB decides a match. For
        // example, color 0x00FF00 gives the marker 0xFF00FF00; a pixel 0x8000FF00 matches and
        // becomes 0x0000FF00, which keeps its RGB with alpha zero.
        ImageFilter filter = new RGBImageFilter() {

            // the color we are looking for. Alpha bits are set to opaque
            public int markerRGB = color.getRGB() | 0xFF000000;

            @Override
            public final int filterRGB(int x, int y, int rgb) {
                if ((rgb | 0xFF000000) == markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0x00FFFFFF & rgb;
                } else {
                    // nothing to do
                    return rgb;
                }
                }
            }; 
        // The result is a Toolkit image produced from the filtered source, not a BufferedImage,
        // which is why savePNG redraws it with imageToBufferedImage.
        ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
        return Toolkit.getDefaultToolkit().createImage(ip);
	}
 
	public static byte[] savePNG(Image image, Color transparent_color, boolean encode8bit) {
		ByteArrayOutputStream baos = null;
		ImageWriter imgWrtr = null;
		ImageOutputStream imgOutStrm = null;
	
		try {
			BufferedImage bi = (BufferedImage) image;
			// With a transparent color, the image is filtered and copied into a new ARGB buffer;
			// otherwise the caller's BufferedImage is written as it is.
			if (transparent_color != null) {	
				Image filteredImage = makeColorTransparent(bi, transparent_color);
				bi = imageToBufferedImage(filteredImage);
			}
			baos = new ByteArrayOutputStream(100000);
			imgWrtr = ImageIO.getImageWritersByFormatName("png").next();
			imgOutStrm = ImageIO.createImageOutputStream(baos);
			imgWrtr.setOutput(imgOutStrm);
			
			ImageWriteParam pngWrtPrm = imgWrtr.getDefaultWriteParam();
			pngWrtPrm.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);/*this one performs compression*/
			// The quality is fixed at 0.9 on the ImageWriteParam scale.
			pngWrtPrm.setCompressionQuality(0.9f);
			imgWrtr.write(null,new IIOImage(bi,null,null),pngWrtPrm);
			imgOutStrm.close();
			byte[] b = baos.toByteArray();
			baos.close();
			baos = null;
			return b;
		} catch (Exception e) {
			Log.error("unable to save png image", e);
			try {
				if (imgOutStrm != null) imgOutStrm.close();
				if (baos != null) baos.close();
			} catch (Exception ee) {}
			return null;
		} finally {
			if (imgWrtr != null) imgWrtr.dispose();
		}
	}
 
    //-------------------------- saveTIFF -----------------------------
	public static byte[] saveTIFF(Image image, int dpi) {
        TiffEncoder tenc = new TiffEncoder(image, dpi);
        return tenc.encode();
	}
 
	public static byte[] saveGeoTIFF(Image image, double x1, double y1, double x2, double y2, int dpi) {
		// Works like saveTIFF but also passes the two coordinate pairs to TiffEncoder.
		TiffEncoder tenc = new TiffEncoder(image, x1, y1, x2, y2, dpi);
    	return tenc.encode();
	}

    //----------------------- image interface -------------------------

    /** 
     * Converts the Image to a BufferedImage of the given type.
     */
    private static BufferedImage makeBufferedImage(Image image, int imageType) {
    	// Loading is awaited first because the width and height are needed for the new buffer; a
    	// failed or interrupted load gives null.
    	if (!waitForImage(image)) return null;
    	BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
    
    	Graphics2D g2 = bimage.createGraphics();
    	g2.drawImage(image, null, null);
    	g2.dispose();
  
    	return bimage;
	}

  	/**
     * Waits for the given Image to load.  This should not be
     * called on the event dispatching thread.
     */
    private static boolean waitForImage(Image image) {
    	// The image is registered under id 0, so waitForID and isErrorID below refer to it alone.
    	MediaTracker sTracker = new MediaTracker(sComponent);
    	sTracker.addImage(image, 0);
    	try {
      	// Wait on the Image
      		sTracker.waitForID(0);
    	} catch (InterruptedException e) {
      		Log.debug("waitForImage: " + e);
      		// Restores the interrupt flag that the catch consumed, so callers further up can still
      		// see the interruption.
      		Thread.currentThread().interrupt();
      		return false;
    	}
    	// waitForID also returns when loading has failed, so the error status is checked
    	// separately and reported as false.
    	if (sTracker.isErrorID(0)) {
      		Log.debug("waitForImage: errorID");
      		return false;
    	}
    	return true;
  	}

  	/** 
   	 * Creates an Image from a file or an URL.
     * This method returns null if an error occurs.
     */
    public static BufferedImage blockingLoad(String url) { 
    	Image image;
    	// Only strings starting with http: or https: are treated as URLs; anything else is a file
    	// path, checked first so that a missing file returns null with its own log message.
    	if (url.startsWith("http:") || url.startsWith("https:")) {
      		try {
        		image = Toolkit.getDefaultToolkit().getImage(new URL(url));
     		} catch (Exception e) {
        		Log.debug("blockingLoad: " + e);
        		return null;
     		}
    	} else {
      		if (!FileUtil.fileExists(url)) {
        		Log.debug("blockingLoad: file " + url + " does not exist");
        		return null;
      		}
      		image = Toolkit.getDefaultToolkit().getImage(url);
    	}
    	if (!waitForImage(image)) return null;
    		BufferedImage result = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    		// The ARGB copy is separate from the source image, so the source's resources are
    		// released with flush before returning.
    		image.flush();
    		return result;
  	}
}
