/*
 * Stand-in for the shop server's model data object: the names of its topics.
 */
package ch.tormelia.geoshop.server;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class IServerModel implements Serializable {

    private Vector topicNames;

    public IServerModel(Vector topicNames) {
        this.topicNames = topicNames;
    }

    public Enumeration getTopicNames() { return topicNames.elements(); }
}
