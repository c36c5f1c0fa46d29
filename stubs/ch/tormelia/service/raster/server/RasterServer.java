/*
 * Stand-in for a raster service module of the host, which GeoMap asks for adapter rasters
 * (ch.tormelia.service.raster.client.ClientSession). It registers under the service name of the
 * option RasterServer.SERVICE (the raster objects' model). Port Client, request 1 writes an image
 * of the width and height asked for into the temp dir, filled with the colour of the raster's
 * params ("r,g,b"), and answers [file name]; request 2 answers the same.
 */
package ch.tormelia.service.raster.server;

import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

public class RasterServer implements RequestServer {

    private AppServer app;

    public void init(AppServer app) {
        this.app = app;
        app.registerHttpPOSTServer(this, app.getOptionNVL("RasterServer", "SERVICE", "RasterServer"));
    }

    public void terminate() {
    }

    public String getName() {
        return "RasterServer";
    }

    public String getVersion() {
        return "stand-in";
    }

    public int getLoadOrder() {
        return 3;
    }

    public void execute(Request r) {
        if (!r.getPort().equals("Client") || r.getRequestId() < 1 || r.getRequestId() > 2) {
            r.setError(3, "unknown function " + r.getPort() + "/" + r.getRequestId());
            return;
        }
        Vector args = r.getArguments();
        int width = ((Integer)args.elementAt(3)).intValue();
        int height = ((Integer)args.elementAt(4)).intValue();
        StringTokenizer rgb = new StringTokenizer((String)args.elementAt(9), ",");
        Color c = new Color(Integer.parseInt(rgb.nextToken().trim()),
                            Integer.parseInt(rgb.nextToken().trim()),
                            Integer.parseInt(rgb.nextToken().trim()));
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, width, height);
            g.dispose();
            File f = File.createTempFile("raster", ".png", new File(app.getTempDir()));
            ImageIO.write(image, "png", f);
            Vector results = new Vector(1);
            results.addElement(f.getPath());
            r.setResults(results);
        } catch (Exception e) {
            r.setError(1, e.toString());
        }
    }
}
