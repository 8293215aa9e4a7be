package io.lornelix.server.operation.show_config;

import io.lornelix.server.operation.ShowHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Used by the ShowConfigMasterOperation to aggregate the configuration options from
 * each node until all responses has been received.
 */
class ShowConfigContext {

    /**
     * The key to store the ShowConfigContext in the request.
     */
    static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.show_config.ShowConfigContext";

    /**
     * Comparator to use to sort the result on NODE column.
     */
    private static final Comparator<String[]> NODE_COMPARATOR = Comparator.comparing(line -> line[0]);

    /**
     * Comparator to use to sort the result on OPTION column.
     */
    private static final Comparator<String[]> KEY_COMPARATOR = Comparator.comparing(line -> line[1]);

    /**
     * Comparator to use to sort the rows.
     */
    private static final Comparator<String[]> LINE_COMPARATOR = NODE_COMPARATOR.thenComparing(KEY_COMPARATOR);

    /**
     * The results received from each node-server concatenated.
     */
    private final List<String[]> receivedResults = Collections.synchronizedList(new ArrayList<>());

    /**
     * Stores the configuration retrieved on nodeId into this context.
     *
     * @param nodeId     The node-server identifier.
     * @param confOptions The results received from node-server.
     */
    void addNodeResponse(int nodeId, Map<String, String> confOptions) {
        // Every row from this node carries the same NODE title, one row per option.
        String nodeName = ShowHelper.nodeTitle(nodeId);
        // Responses from several nodes can be added from different threads, which is why the list
        // is synchronized.
        confOptions.entrySet().stream()
                .map(entry -> new String[]{nodeName, entry.getKey(), entry.getValue()})
                .forEach(receivedResults::add);
    }

    /**
     * Returns the list of results received from each node sorted by NODE and KEY.
     */
    List<Object[]> getSortedResults() {
        // Rows are compared as strings, first on the node title, then on the option key. Streaming
        // is not synchronized, so this is only called once all responses are in.
        return receivedResults.stream().sorted(LINE_COMPARATOR).collect(Collectors.toList());
    }

}
