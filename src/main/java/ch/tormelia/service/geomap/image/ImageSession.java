/*
 * Wraps one remote call. The constructor builds the call object once for the server, and each
 * getImage packs its arguments into a Vector, sends them and hands back the answer unchanged. A
 * call failure is turned into a ClientException.
 */
package ch.tormelia.service.geomap.image;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.raster.client.ClientException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Client of another GeoMap server's Image port.
 */
public class ImageSession {
    static final String service = "GeoMap";
    static final String port = "Image";
    // Calls
    private HTTPCallClient getImageCall;

    /**
     * @param server URL of the GeoMap server, e.g. http://localhost:3501
     */
    public ImageSession(String server) {
        // The call is made once here and reused by every getImage on this session.
        getImageCall = new HTTPCallClient(server, service, port, 1, 0);
    }

    /**
     * Returns the server's result Vector: image bytes, format, has_info.
     */
    public Vector getImage(IServerSelection sel, int width, int height, Hashtable ips, Hashtable view, Vector layers, String user)
      throws ClientException {
        try {
            // ImageImpl.getImage reads these seven values by position.
            Vector args = new Vector(7);
            args.addElement(sel);
            // Width and height are boxed because a Vector holds only objects.
            args.addElement(new Integer(width));
            args.addElement(new Integer(height));
            args.addElement(ips);
            args.addElement(view);
            args.addElement(layers);
            args.addElement(user);

            // No check of the answer's size or element types is made here.
            return getImageCall.execute(args);
        }
        catch (HTTPCallException e) {
            // Passes on the server's own error code.
            throw new ClientException(e.getErrorCode());
        }
    }
}
