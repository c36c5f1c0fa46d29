/*
 * Client for two link lookups on another server's Vector port: the first link of a class at a
 * point, and all links at a point. Each method packs the selection and coordinates into a Vector
 * and runs its prebuilt call. A call failure becomes a ClientException carrying the server's error
 * code.
 */
package ch.tormelia.service.geomap.vector;

import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.raster.client.ClientException;

import java.util.Vector;

/**
 * Client of another GeoMap server's Vector port, for links.
 */
public class VectorSession {
    static final String service = "GeoMap";
    static final String port = "Vector";
    // Calls
    private HTTPCallClient getFirstLinkCall;
    private HTTPCallClient getAllLinksCall;

    /**
     * @param server URL of the GeoMap server, e.g. http://localhost:3501
     */
    public VectorSession(String server) {
        // LinkTest calls the same port with 2 and four arguments for the first link, and with 6
        // and three arguments for all links.
        getFirstLinkCall = new HTTPCallClient(server, service, port, 2, 0);
        getAllLinksCall = new HTTPCallClient(server, service, port, 6, 0);
    }

    public String getFirstLink(IServerSelection s, double x, double y, String oclass)
      throws ClientException {
        try {
            Vector args = new Vector(4);
            args.addElement(s);
            args.addElement(new Double(x));
            args.addElement(new Double(y));
            args.addElement(oclass);

            // Only the first element is used; LinkTest expects an empty string when no object of
            // the class is at the point.
            return (String)getFirstLinkCall.execute(args).elementAt(0);
        }
        catch (HTTPCallException e) {
            throw new ClientException(e.getErrorCode());
        }
    }

    public Vector getAllLinks(IServerSelection s, double x, double y)
      throws ClientException {
        try {
            Vector args = new Vector(3);
            args.addElement(s);
            args.addElement(new Double(x));
            args.addElement(new Double(y));

            // LinkTest reads each element of this answer as a Hashtable with class, id and link.
            return getAllLinksCall.execute(args);
        }
        catch (HTTPCallException e) {
            throw new ClientException(e.getErrorCode());
        }
    }
}
