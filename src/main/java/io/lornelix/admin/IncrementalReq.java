/*
 * Builds an analysis request from one recorded plan: parses it and multiplies each aggregate count
 * by the plan's hit count. A parse error marks the request invalid instead of throwing.
 */
package io.lornelix.admin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalReq extends AbstractReq {

    private static final Logger LOGGER = LogManager.getLogger(IncrementalReq.class);

    private final CardinalityComputer computer;

    private boolean failure = false;

    IncrementalReq(IncrementalSQLPlan plan, AnalyserParameters params, CardinalityComputer computer,
            String logPrefix) {
        super(params);
        this.computer = computer;
        try {
            parsePlan(plan, params, computer, logPrefix);
            // An aggregate counted 3 times in a plan hit 5 times becomes 15.
            reqFields.getAggregates().replaceAll((a, v) -> {
                return v * plan.getNbHit();
            });
        } catch (Exception exc) {
            // Any parse or scaling error lands here, and isValid then returns false.
            failure = true;
            LOGGER.error("Fail parsing plan. ", exc);
        }
    }

    @Override
    public boolean isValid() {
        if (failure)
            return false;
        return super.isValid();
    }

    @Override
    protected CardinalityComputer getCardinalityComputer() {
        return computer;
    }

    @Override
    protected boolean isFullIndex(AbstractSQLPlan sql) {
        // Casts, so only IncrementalSQLPlan instances may be passed.
        return ((IncrementalSQLPlan) sql).isFullIndex();
    }

}
