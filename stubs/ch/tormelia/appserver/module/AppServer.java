/*
 * Stand-in for the host application server, the program's start. It reads an options file
 * (properties, keys "<section>.<OPTION>"), serves HTTP POST requests on 127.0.0.1 at
 * AppServer.HTTP_PORT, and loads the modules that AppServer.MODULES lists, calling init in
 * getLoadOrder order. A POST to /<service> carries a call in the format of
 * ch.tormelia.net.HTTPCallClient and is handed to the module registered for that service.
 *
 *   java -cp target/classes ch.tormelia.appserver.module.AppServer examples/geomap.properties
 */
package ch.tormelia.appserver.module;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class AppServer {

    private Properties options;
    private HttpServer http;

    public AppServer(Properties options) throws Exception {
        this.options = options;
        int port = Integer.parseInt(getOptionNVL("AppServer", "HTTP_PORT", "3501"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(args[0]);
        p.load(in);
        in.close();
        AppServer app = new AppServer(p);

        Vector modules = new Vector();
        Enumeration e = new java.util.StringTokenizer(app.getOptionNVL("AppServer", "MODULES", ""), ", ");
        while (e.hasMoreElements()) {
            RequestServer m = (RequestServer)Class.forName((String)e.nextElement()).getDeclaredConstructor().newInstance();
            int i = 0;
            while (i < modules.size() && ((RequestServer)modules.elementAt(i)).getLoadOrder() <= m.getLoadOrder()) i++;
            modules.insertElementAt(m, i);
        }
        for (int i = 0; i < modules.size(); i++) {
            RequestServer m = (RequestServer)modules.elementAt(i);
            app.getLogger("APP").info("loading " + m.getName() + " " + m.getVersion());
            m.init(app);
        }
    }

    public String getOption(String section, String option) {
        return options.getProperty(section + "." + option);
    }

    public String getOptionNVL(String section, String option, String nvl) {
        return options.getProperty(section + "." + option, nvl);
    }

    public Hashtable getOptions(String section) {
        Hashtable h = new Hashtable();
        Enumeration e = options.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key.startsWith(section + ".")) h.put(key.substring(section.length() + 1), options.getProperty(key));
        }
        return h;
    }

    public void setOption(String section, String option, String value) {
        options.setProperty(section + "." + option, value);
    }

    public String getSystemDir() { return getOption("AppServer", "SYSTEM_DIR"); }
    public String getUserDir() { return getOption("AppServer", "USER_DIR"); }
    public String getDataDir() { return getOption("AppServer", "DATA_DIR"); }
    public String getTempDir() { return getOption("AppServer", "TEMP_DIR"); }
    public String getICSCommand() { return getOption("AppServer", "ICS_COMMAND"); }
    public String getHost() { return getOptionNVL("AppServer", "HOST", "127.0.0.1"); }

    public Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public void logStatistics(String group, String type, String text) {
        getLogger("STAT").info(group + " " + type + " " + text);
    }

    public void registerHttpPOSTServer(final RequestServer module, final String service) {
        http.createContext("/" + service, (HttpExchange x) -> {
            Request r;
            try {
                ObjectInputStream in = new ObjectInputStream(x.getRequestBody());
                String port = (String)in.readObject();
                int requestId = in.readInt();
                int sessionId = in.readInt();
                r = new Request(service, port, requestId, sessionId, (Vector)in.readObject(), new Hashtable());
                try {
                    module.execute(r);
                } catch (Exception e) {
                    r.setError(1, e.toString());
                }
            } catch (Exception e) {
                x.sendResponseHeaders(400, -1);
                x.close();
                return;
            }
            x.sendResponseHeaders(200, 0);
            ObjectOutputStream out = new ObjectOutputStream(x.getResponseBody());
            out.writeInt(r.getErrorCode());
            out.writeObject(r.getErrorMessage());
            out.writeObject(r.getErrorCode() == 0 ? r.getResults() : null);
            out.close();
            x.close();
        });
        getLogger("APP").info("service " + service + " of " + module.getName() + " registered on port " + http.getAddress().getPort());
    }
}
