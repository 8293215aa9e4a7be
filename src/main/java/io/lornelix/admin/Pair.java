package io.lornelix.admin;

import io.lornelix.Field;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A pair of AbstractReq and merge criteria
 */
public class Pair {
    private static final Logger LOGGER = LogManager.getLogger(Pair.class);
    private AbstractReq req1;
    private final List<Field> fields1;
    private AbstractReq req2;
    private final List<Field> fields2;
    private final double distance;
    private final CardinalityComputer samp;
    private final double coefMerge;
    private final boolean error;

    /**
     * Create a pair of AbstractReq
     *
     * @param req1     the two index proposals
     * @param req2     the two index proposals
     * @param samp     cardinality computer
     * @param coefMerge coefficient to apply to merge criteria
     * @param toRemove list of index request impossible to compute cardinality
     */
    Pair(AbstractReq req1, AbstractReq req2, CardinalityComputer samp, double coefMerge, List<AbstractReq> toRemove) {
        this.req1 = req1;
        this.req2 = req2;
        this.samp = samp;
        this.coefMerge = coefMerge;
        // fields1 is the list returned by req1.getAllFields(), and the else-branch appends fields2
        // to it. After construction it holds both reqs' fields.
        this.fields1 = req1.getAllFields();
        this.fields2 = req2.getAllFields();
        int cad1 = samp.getCardinality(fields1);
        int cad2 = samp.getCardinality(fields2);
        // Integer.MIN_VALUE marks a failed cardinality. Such reqs go to toRemove, and the pair is
        // flagged so isMergeable always returns false.
        if (cad1 == Integer.MIN_VALUE || cad2 == Integer.MIN_VALUE) {
            this.error = true;
            this.distance = Double.NaN;
            if (cad1 == Integer.MIN_VALUE) {
                toRemove.add(req1);
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Removing req, cardinality computation fails : '" + req1.toString());
            }
            if (cad2 == Integer.MIN_VALUE) {
                toRemove.add(req2);
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Removing req, cardinality computation fails : '" + req2.toString());
            }
        } else {
            this.error = false;
            fields1.addAll(fields2);
            int cadm = samp.getCardinality(fields1);
            // Example: cardinalities 10 and 20 with 15 combined give 0.5. The division is
            // floating-point, so a zero sum yields NaN or Infinity, not an exception.
            this.distance = (double) cadm / (cad1 + cad2);
        }
    }

    /**
     * @return the distance between the two AbstractReq of this
     */
    public double getDistance() {
        return distance;
    }

    /**
     * @return the first req of the pair
     */
    public AbstractReq getFirstProposal() {
        return this.req1;
    }

    /**
     * @return the second req of the pair
     */
    public AbstractReq getSecondProposal() {
        return this.req2;
    }

    /**
     * Swap req1 and req2
     */
    private void swap() {
        AbstractReq tmp = this.req1;
        this.req1 = this.req2;
        this.req2 = tmp;
    }

    /**
     * Check if two AbstractReq are mergeable
     * @return true if there are mergeable, false otherwise
     */
    boolean isMergeable() {
        if (error) return false;
        if (!req1.isMergeableInto(req2)) {
            if (!req2.isMergeableInto(req1))
                return false;
            // Swapping ensures req1 is the one that can be merged into req2, as merge() requires.
            swap();
        }
        // fields1 holds both reqs' fields here, so this tests the merged cardinality scaled by
        // coefMerge against the requested sample count.
        return coefMerge * samp.getCardinality(fields1) < samp.getNumberOfRequestedSamples();
    }

    /**
     * Merge the first AbstractReq into the second one, and remove the first one from the request list
     *
     * @param reqs A AbstractReq list from which the merged req is removed
     * @return the req merged into the other one
     */
    public AbstractReq merge(List<AbstractReq> reqs) {
        // Relies on isMergeable having been called first so req1 is mergeable into req2.
        req1.mergeInto(req2);
        reqs.remove(req1);
        return req1;
    }
}
