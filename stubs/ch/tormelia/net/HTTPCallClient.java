/*
 * Stand-in for the RPC client over HTTP. A call is an HTTP POST to <server>/<service>; the body
 * holds port, request id, session id and the argument Vector in Java serialization, and the answer
 * holds error code, message and result Vector the same way (code 0 is success). The host
 * stand-in ch.tormelia.appserver.module.AppServer reads and answers this format.
 */
package ch.tormelia.net;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class HTTPCallClient {

    private String server;
    private String service;
    private String port;
    private int requestId;
    private int sessionId;

    public HTTPCallClient(String server, String service, String port, int requestId, int sessionId) {
        this.server = server;
        this.service = service;
        this.port = port;
        this.requestId = requestId;
        this.sessionId = sessionId;
    }

    public Vector execute(Vector args) throws HTTPCallException {
        int code;
        String message;
        Vector results;
        try {
            HttpURLConnection c = (HttpURLConnection)new URL(server + "/" + service).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream());
            out.writeObject(port);
            out.writeInt(requestId);
            out.writeInt(sessionId);
            out.writeObject(args);
            out.close();
            ObjectInputStream in = new ObjectInputStream(c.getInputStream());
            code = in.readInt();
            message = (String)in.readObject();
            results = (Vector)in.readObject();
            in.close();
        } catch (Exception e) {
            throw new HTTPCallException(-1, server + "/" + service + ": " + e);
        }
        if (code != 0) {
            throw new HTTPCallException(code, message);
        }
        return results;
    }
}
