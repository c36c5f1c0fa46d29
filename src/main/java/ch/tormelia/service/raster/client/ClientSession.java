/*
 * Sends raster requests for a file, layer and bounding box to a server script through two
 * preconfigured HTTP call clients. The constructor builds both clients once. Each request method
 * then packs its ten parameters into a Vector in a fixed order and executes the matching client.
 * getRaster returns only the first result as a String, while getRaster2 returns the whole result
 * Vector, and both turn any failure into a ClientException.
 */
package ch.tormelia.service.raster.client;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public class ClientSession {
    static final String port = "Client";
    // Calls
    private HTTPCallClient getRasterCall;
    /**
     * Uses the same server, service and port as getRasterCall; only the fourth constructor
     * argument differs (2 instead of 1).
     */
    private HTTPCallClient getRaster2Call;
    /**
     * Shared by both request methods and replaced on every call, so each request starts from a
     * fresh argument list.
     */
    private Vector args;
    private Vector results;
    private boolean has_info = true;

    /**
     * @param server Hostname oder IP-Adresse des Servers
     * @param service Pfadname des Browser-Scripts auf dem Server
     */
    public ClientSession(String server, String service) {
        getRasterCall = new HTTPCallClient(server, service, port, 1, 0);
        getRaster2Call = new HTTPCallClient(server, service, port, 2, 0);
    }

    public String getRaster(String fname, String layer, int gsize, int width, int height, double minX, double minY, double maxX, double maxY, String params)
      throws ClientException {
        try {
            // Capacity 10 matches the ten values added. Position alone carries each value's
            // meaning, e.g. indexes 5 to 8 hold minX, minY, maxX, maxY in that order.
            args = new Vector(10);
            args.addElement(fname);
            args.addElement(layer);
            args.addElement(new Integer(gsize));
            args.addElement(new Integer(width));
            args.addElement(new Integer(height));
            args.addElement(new Double(minX));
            args.addElement(new Double(minY));
            args.addElement(new Double(maxX));
            args.addElement(new Double(maxY));
            args.addElement(params);

            results = getRasterCall.execute(args);

            // An empty or null result, or a first element that is not a String, throws here and is
            // reported as error code 1 below.
            return (String)results.elementAt(0);
        }
        catch (HTTPCallException e) {
            // Passes the call's own error code through unchanged.
            throw new ClientException(e.getErrorCode());
        }
        catch (Exception e) {
            throw new ClientException(1);
        }
    }

    public Vector getRaster2(String fname, String layer, int gsize, int width, int height, double minX, double minY, double maxX, double maxY, String params)
      throws ClientException {
        try {
            args = new Vector(10);
            args.addElement(fname);
            args.addElement(layer);
            args.addElement(new Integer(gsize));
            args.addElement(new Integer(width));
            args.addElement(new Integer(height));
            args.addElement(new Double(minX));
            args.addElement(new Double(minY));
            args.addElement(new Double(maxX));
            args.addElement(new Double(maxY));
            args.addElement(params);

            return getRaster2Call.execute(args);
        }
        catch (HTTPCallException e) {
            throw new ClientException(e.getErrorCode());
        }
        catch (Exception e) {
            // Any other exception, including runtime ones, collapses to the generic code 1.
            throw new ClientException(1);
        }
    }
}
