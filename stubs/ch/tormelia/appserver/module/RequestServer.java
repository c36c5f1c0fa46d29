/*
 * Stand-in for the host application server's module interface: a request module that the host
 * loads, initialises and hands its requests to.
 */
package ch.tormelia.appserver.module;

public interface RequestServer {

    public void init(AppServer app);

    public void terminate();

    public String getName();

    public String getVersion();

    public int getLoadOrder();

    public void execute(Request r);
}
