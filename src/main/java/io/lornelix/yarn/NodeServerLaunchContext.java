/*
 * Holds the state of one YARN-hosted node server, keyed by a numeric id: its container request,
 * launch context, allocated container, running flag and any pending STARTING or STOPPING request.
 * Host and container id are copied out of the container when setContainer receives a non-null one,
 * and stay null before that. toJson turns this state into a flat JSON object.
 */
package io.lornelix.yarn;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.client.api.AMRMClient.ContainerRequest;

public class NodeServerLaunchContext {

    public enum StatusRequest {
        STOPPING, STARTING
    }

    private long id;
    private String host;
    private String containerId;
    /**
     * Null means no request is pending; removeStatusRequest puts it back to null.
     */
    private StatusRequest statusRequest = null;

    private boolean running;

    private Container container;
    private ContainerRequest containerRequest;
    private ContainerLaunchContext context;

    NodeServerLaunchContext(long id) {
        this.id = id;
    }

    void setContainerRequest(ContainerRequest containerRequest) {
        this.containerRequest = containerRequest;
    }

    void setContainerLaunchContext(ContainerLaunchContext context) {
        this.context = context;
    }

    void setContainer(Container container) {
        // A null argument is ignored, so an earlier container, host and containerId are kept.
        if (container != null) {
            this.container = container;
            host = this.container.getNodeId().getHost();
            // Read through getContainer(), which only works because this.container was assigned
            // two lines above.
            containerId = getContainer().getId().toString();
        }
    }

    void setStatusRequest(StatusRequest statusRequest) {
        this.statusRequest = statusRequest;
    }

    public boolean hasStatusRequest() {
        return statusRequest != null;
    }

    boolean hasStatusRequest(StatusRequest request) {
        // If a request is pending, a null argument throws NullPointerException, since equals is
        // called on it; with nothing pending the result is false without touching the argument.
        return hasStatusRequest() && request.equals(statusRequest);
    }

    void removeStatusRequest() {
        this.statusRequest = null;
    }

    public StatusRequest getStatusRequest() {
        return statusRequest;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    boolean isRunning() {
        return running;
    }

    ContainerLaunchContext getContainerLaunchContext() {
        return context;
    }

    public ContainerRequest getContainerRequest() {
        return containerRequest;
    }

    Container getContainer() {
        return container;
    }

    public long getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public String getContainerId() {
        return containerId;
    }

    /**
     * javax.json rejects null values, so containerId and host are written as JSON null until
     * setContainer has received a non-null container and filled them.
     */
    public JsonObject toJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("id", getId());
        if (getContainerId() != null) {
            builder.add("containerId", getContainerId());
        } else {
            builder.addNull("containerId");
        }
        builder.add("running", isRunning());
        // With nothing pending this writes an empty string rather than JSON null; a STOPPING
        // request writes "STOPPING".
        builder.add("statusRequest", hasStatusRequest() ? getStatusRequest().name() : "");
        if (getHost() != null) {
            builder.add("host", getHost());
        } else {
            builder.addNull("host");
        }
        return builder.build();
    }

}
