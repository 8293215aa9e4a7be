/*
 * Raises a cluster-state notification when the number of running nodes differs from the configured
 * node count. compute first removes stale notifications through clean, then adds one only while
 * the counts disagree, and noMoreValid drops a CLUSTER_STATE notification once the counts match
 * again.
 */
package io.lornelix.server.events;

import io.lornelix.server.Cluster;

public class ClusterStateNotification implements INotification<Cluster> {


    @Override
    public void compute() {
        clean();
        if (!isWellConfigured()) {
            notifyEvent(Cluster.getInstance());
        }
    }

    @Override
    public void notifyEvent(Cluster cluster) {
        Notification n = NotificationList.create(Notification.NotificationType.CLUSTER_STATE);
        if (n == null) {
            return;
        }

        int runningNodeCount = Cluster.getInstance().getNodes().getRunningNodeCount();
        int configuredCount = Cluster.getInstance().getNodes().getConfiguredCount();

        // Trigger holds the running count and threshold the configured count, for example 2
        // running of 3 configured.
        n.setTrigger(runningNodeCount);
        n.setThreshold(configuredCount);

        NotificationList.add(n);
    }


    @Override
    public boolean noMoreValid(Notification n) {
        if (n.getType() != Notification.NotificationType.CLUSTER_STATE) {
            return false;
        }

        return isWellConfigured();
    }

    private boolean isWellConfigured() {
        Cluster cluster = Cluster.getInstance();
        return cluster.getNodes().getConfiguredCount() == cluster.getNodes().getRunningNodeCount();

    }
}
