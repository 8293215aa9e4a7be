package io.lornelix.server.spill.jcscache;

import io.lornelix.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.jcs.engine.AbstractCacheEventQueue;
import org.apache.commons.jcs.engine.behavior.ICacheEventQueue;
import org.apache.commons.jcs.engine.behavior.ICacheListener;
import org.apache.commons.jcs.engine.stats.StatElement;
import org.apache.commons.jcs.engine.stats.Stats;
import org.apache.commons.jcs.engine.stats.behavior.IStatElement;
import org.apache.commons.jcs.engine.stats.behavior.IStats;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An ICachEventQueue processors puts events on a queue thus making the
 * operations "oneway" events. Since the events are handled the order in which
 * they arrive is preserved.
 */
public class JCSCacheEventQueue<K,V> extends AbstractCacheEventQueue<K,V> {

    /**
     * Pool running the queue processors.
     */
    private final static ExecutorService POOL = Executors.newCachedThreadPool(new NamedThreadFactory("JCS.QueueProcessor"));

    private static final Logger LOGGER = LogManager.getLogger(JCSCacheEventQueue.class);

    private static final ICacheEventQueue.QueueType TYPE = ICacheEventQueue.QueueType.SINGLE;

    // pending events
    private final LinkedBlockingQueue<AbstractCacheEvent> queue = new LinkedBlockingQueue<>();

    /**
     * Future of the running queue processor
     */
    private volatile Future<?> qProcessorFuture;

    /**
     * Constructs with the specified listener and cacheName.
     *
     * @param listener
     * @param listenerId
     * @param cacheName
     */
    public JCSCacheEventQueue(ICacheListener<K,V> listener,
            long listenerId, String cacheName) {
        // Defaults are at most 10 failures and 500 ms of wait before a retry.
        this(listener, listenerId, cacheName, 10, 500);
    }

    /**
     * Constructs with the specified listener and cacheName.
     *
     * @param listener
     * @param listenerId
     * @param cacheName
     * @param maxFailure
     * @param waitBeforeRetry
     */
    public JCSCacheEventQueue(ICacheListener<K,V> listener,
            long listenerId, String cacheName, int maxFailure,
            int waitBeforeRetry) {
        initialize(listener, listenerId, cacheName, maxFailure, waitBeforeRetry);
    }

    /** Start the worker thread. */
    public void create() {
        // The alive flag must be set before submitting, or the processor loop would exit straight
        // away.
        setAlive(true);
        qProcessorFuture = POOL.submit(new QProcessor());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cache event queue created: " + this);
        }
    }

    /**
     * @return QueueType.SINGLE
     */
    public ICacheEventQueue.QueueType getQueueType()
    {
        return TYPE;
    }

    /** Sets up flag to kill worker thread. */
    protected void stopProcessing() {
        // This only clears the flag; the processor exits when its current poll times out or its
        // current event finishes.
        setAlive(false);
   }

    /** Marks the queue as dead and cancels the worker thread. */
    @Override
    public void destroy() {
        // A second call finds the queue already dead and only logs.
        if (isAlive()) {
            setAlive(false);
            Future<?> future = qProcessorFuture;
            if (null != future) {
                // Cancelling with interrupt wakes a processor blocked in poll, and the loop then
                // sees alive is false and exits.
                future.cancel(true);
                qProcessorFuture = null;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Destroying queue for " + getCacheName() + ", stats =  " + getStatistics());
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Destroy was called after queue was destroyed. " + "Doing nothing. Stats =  " + getStatistics());
            }
         }
    }

    /**
     * @param event
     */
    protected void put(AbstractCacheEventQueue.AbstractCacheEvent event) {
        // The queue is unbounded, so offer always succeeds and never blocks the caller.
        queue.offer(event);
    }

    /**
     * A thread that calls process when there are items in the queue.
     */
    protected class QProcessor implements Runnable {

        QProcessor() {
        }

        /** Main processing method for the QProcessor objects */
        @Override
        public void run() {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("QProcessor starting for " + getCacheName());
            }

            while (isAlive()) {
                AbstractCacheEvent event = null;

                try {
                    // The timed poll makes the loop re-check isAlive even when no events arrive.
                    // An interrupt leaves event null and the loop goes round again.
                    event = queue.poll(getWaitToDieMillis(), TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // ignore
                }
                // An event taken after the queue stops working or dies is dropped, not put back.
                if (event != null && isWorking() && isAlive()) {
                    event.run();
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("QProcessor exiting for " + getCacheName());
            }
        }
    }
    // --------------------------------------------------------- Statistics

    @SuppressWarnings("unchecked")
    public IStats getStatistics()
    {
        IStats stats = new Stats();
        stats.setTypeName("Cache Event Queue");

        List<IStatElement<?>> elems = new ArrayList<>();

        elems.add(new StatElement<>("Working", Boolean.valueOf(isWorking())));
        elems.add(new StatElement<>("Alive", Boolean.valueOf(isAlive())));
        elems.add(new StatElement<>("Empty", Boolean.valueOf(isEmpty())));
        elems.add(new StatElement<>("Size", Integer.valueOf(size())));
        stats.setStatElements(elems);

        return stats;
    }


    /**
     * @return true if the queue is empty
     */
    public boolean isEmpty()
    {
        return queue.isEmpty();
    }

    /**
     * @return the number of elements in the queue
     */
    public int size() {
        return queue.size();
    }
}
