/*
 * Polls the local node's cluster state until it reaches SERVE and returns a one-element row "OK",
 * or "KO" once more than timeout milliseconds have passed. The 250 ms pause runs before each
 * check, so even a ready node answers after at least 250 ms. With a timeout of 0 the state is
 * still checked once.
 */
package io.lornelix.server;

import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.exec.Executor;
import io.lornelix.server.clustering.ClusteringService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestWaitInit {

    private static final Logger LOGGER = LogManager.getLogger(RequestWaitInit.class);

    private final int timeout;

    public RequestWaitInit(final int timeout) {
        this.timeout = timeout;
    }

    public Object[] execute() {
        LOGGER.info("waitinit start");
        long start = System.currentTimeMillis();
        do {
            Executor.pause(250);
            if (NodeStateName.SERVE == ClusteringService.instance().nodeManager().currentState().nodeState()) {
                LOGGER.info("cluster is ready to receive commands");
                return new Object[]{"OK"};
            }
        }
        while ((System.currentTimeMillis() - start) <= timeout);
        LOGGER.info("waitinit timeout ({})", timeout);
        return new Object[]{"KO"};
    }

}
