/*
 * Serves a small REST API on the embedded Spark server to inspect and control the running
 * application. Node routes find a NodeServerLaunchContext from GaYarnApplication by numeric id and
 * either return its JSON or record a requested start or stop status on it. Option routes read or
 * override only the ConfOption values held in a static whitelist. One instance is created lazily
 * by get(), and start() must be called before any route answers. Request bodies are JSON and are
 * scanned key by key with a streaming parser.
 */
package io.lornelix.yarn;

import io.lornelix.conf.ConfOption;
import io.lornelix.conf.ConfYarnOptions;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.stream.JsonParser;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Spark;

/**
 * GaYarn REST API to manage this application.
 */
public class GaYarnWebServer {

    private static final Logger LOGGER = LogManager.getLogger(GaYarnWebServer.class);

    private static final String API_PREFIX = "/api/v1/";
    private static GaYarnWebServer INSTANCE;
    /**
     * Whitelist of the options that /options can show or change; any other key in a request body
     * is ignored. The constructor fills it, so it stays empty until get() has built the instance.
     */
    private static final Set<ConfOption> availableOptions = new HashSet<>();

    private GaYarnWebServer(){
        availableOptions.add(ConfYarnOptions.GAYARN_RESTART_NODES);
        availableOptions.add(ConfYarnOptions.GAYARN_STAY_ALONE);
    }

    /**
     * Paths are relative because start() calls this inside Spark.path, so "/nodes/:id" answers at
     * /api/v1/nodes/3.
     */
    private void routes(){
        Spark.get("/nodes", (req, res)
                -> getNodes());

        Spark.get("/nodes/:id", (req, res)
                -> getNode(res, req.params(":id")));

        Spark.put("/nodes/:id", (req, res)
                -> updateNode(req, res, req.params(":id")));


        Spark.get("/options", (req, res)
                -> getGaYarn());

        Spark.put("/options", (req, res)
                -> updateGaYarn(req));
    }

    public void start(){
        Spark.port(ConfYarnOptions.GAYARN_API_PORT.getInt());
        // This filter runs before every route and sets the Server and SameSite response headers.
        Spark.before((request, response) -> {
            response.header("Server", "");
            response.header("SameSite", "Lax");
        });
        // Routes are registered inside the prefix so that every route is served under API_PREFIX.
        Spark.path(API_PREFIX, this::routes);
        // Blocks until the server is initialized, so the next line logs the port that was actually
        // bound.
        Spark.awaitInitialization();
        LOGGER.info("API server is running on " + Spark.port());
    }

    public void stop(){
        Spark.stop();
    }

    /**
     * Synchronized so that two threads calling get() for the first time still create a single
     * instance.
     */
    public static synchronized GaYarnWebServer get(){
        if(INSTANCE == null){
            INSTANCE = new GaYarnWebServer();
        }
        return INSTANCE;
    }

    /**
     * Requests a state change ('start' or 'stop') for a node.
     * @param req
     * @param res
     * @param id
     * @return
     */
    private Object updateNode(Request req, Response res, String id) {
        // An unknown or non-numeric id gives a 404 with an empty JSON body.
        NodeServerLaunchContext nodeServer = getNodeById(id);

        if(nodeServer == null){
            res.status(404);
            return "{}";
        }

        // If the body is empty, getValueInBody throws before the state is checked; if the body has
        // no "state" key, the exception below is thrown.
        String value = getValueInBody(req, "state");
        if(value == null){
            throw new IllegalArgumentException("State property isn't found in request body.");
        }

        // The match ignores case, so "Stop" or "STOP" is accepted. A request that matches the
        // node's current running state is refused with a 400.
        switch (value.toLowerCase()){
            case "start":
                if(nodeServer.isRunning()){
                    res.status(400);
                    return "This node is already running.";
                }

                // Only the requested status is recorded on the node context; the node is not
                // started from this method.
                nodeServer.setStatusRequest(NodeServerLaunchContext.StatusRequest.STARTING);
                LOGGER.info("Updated to "+ nodeServer.getStatusRequest());
                break;

            case "stop":
                if(!nodeServer.isRunning()){
                    res.status(400);
                    return "This node is already stopped.";
                }

                nodeServer.setStatusRequest(NodeServerLaunchContext.StatusRequest.STOPPING);
                break;

            default:
                res.status(400);
                return "Unknown state. Available states: 'start', 'stop'.";
        }
        return "{}";
    }

    /**
     * Updates some properties.
     * @param req
     * @return success message
     */
    private Object updateGaYarn(Request req) {
        Json.createParser(new StringReader(req.body()));
        // Every option whose key appears in the body is overridden with the text of its value. For
        // example, a JSON true becomes "true". Each check and each read parses the body again.
        availableOptions.stream()
                .filter(option -> hasKeyInBody(req, option.getKey()))
                .forEach(option -> {
                    String newValue = getValueInBody(req, option.getKey());
                    if(newValue != null) {
                        option.setOverride(newValue);
                        LOGGER.info(option.getKey() + " has changed to " + newValue);
                    }
                });

        return "{}";
    }

    /**
     * Check if specific key exists.
     * @param req
     * @param key
     * @return true if exists otherwise false.
     */
    private boolean hasKeyInBody(Request req, String key){
        return getValueInBody(req, key)!=null;
    }

    /**
     * Search the value of a specified key in request body.
     * @param req
     * @param key
     * @return String representing the json value.
     */
    private String getValueInBody(Request req, String key){
        String data = req.body();
        if(StringUtils.isEmpty(data)){
            throw new IllegalArgumentException("Body is empty.");
        }
        // Keys are matched at any nesting depth, and the first key that matches wins.
        JsonParser jsonParser = Json.createParser(new StringReader(req.body()));
        while (jsonParser.hasNext()) {
            JsonParser.Event event = jsonParser.next();
            if(event == JsonParser.Event.KEY_NAME){
                String currentKey = jsonParser.getString();
                // Move to the value of this key.
                JsonParser.Event valueEvent = jsonParser.next();
                if(currentKey.equals(key)){
                    if(valueEvent == JsonParser.Event.VALUE_TRUE || valueEvent == JsonParser.Event.VALUE_FALSE){
                        return String.valueOf(valueEvent == JsonParser.Event.VALUE_TRUE);
                    }
                    return jsonParser.getString();
                }
            }
        }
        return null;
    }

    /**
     * Gets node server by id. An id that is not a number finds none.
     * @param id
     * @return NodeServerLaunchContext searched if exist otherwise null.
     */
    private NodeServerLaunchContext getNodeById(String id){
        long nodeId;
        try {
            // A non-numeric id such as "abc" makes this method return null, which the callers turn
            // into a 404.
            nodeId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
        // Null entries are skipped, and the first node whose id matches is returned.
        return GaYarnApplication.get().getNodeServers().stream()
                .filter(Objects::nonNull)
                .filter(n -> nodeId == n.getId())
                .findFirst()
                .orElse(null);
    }
    /**
     * Returns current config.
     * @return configuration
     */
    private Object getGaYarn() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Builds a JSON object that maps each whitelisted key to its current string value.
        availableOptions
                .forEach(option -> builder.add(option.getKey(), option.getString()));
        return builder.build();
    }

    /**
     * Returns an overall status of nodes.
     * @return nodes status list.
     */
    private Object getNodes() {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        // Returns a JSON array with one toJson() entry for each node server.
        GaYarnApplication.get().getNodeServers().forEach(node -> builder.add(node.toJson()));
        return builder.build();
    }

    /**
     * Returns node information.
     * @param res
     * @param id
     * @return node overall information
     */
    private Object getNode(Response res, String id) {
        NodeServerLaunchContext nodeServer = getNodeById(id);
        if(nodeServer == null){
            res.status(404);
            return "{}";
        }
        return nodeServer.toJson();
    }

}
