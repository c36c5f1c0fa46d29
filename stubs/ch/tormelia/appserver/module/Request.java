/*
 * Stand-in for the host application server's request: service, port, request id, session id,
 * arguments and environment in; results or an error code and message out.
 */
package ch.tormelia.appserver.module;

import java.util.Hashtable;
import java.util.Vector;

public class Request {

    private String service;
    private String port;
    private int requestId;
    private int sessionId;
    private Vector arguments;
    private Hashtable env;
    private Vector results = new Vector(0);
    private int errorCode = 0;
    private String errorMessage = "";

    public Request(String service, String port, int requestId, int sessionId, Vector arguments, Hashtable env) {
        this.service = service;
        this.port = port;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.arguments = arguments;
        this.env = env;
    }

    public String getService() { return service; }
    public String getPort() { return port; }
    public int getRequestId() { return requestId; }
    public int getSessionId() { return sessionId; }
    public Vector getArguments() { return arguments; }
    public Hashtable getEnv() { return env; }

    public void setResults(Vector results) { this.results = results; }
    public Vector getResults() { return results; }

    public void setError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}
