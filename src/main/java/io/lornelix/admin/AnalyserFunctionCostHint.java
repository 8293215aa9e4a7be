package io.lornelix.admin;

/**
 * The costly hint means that the function
 * is costly whatever to compute it on the case where it is knowns that the cardinality is low
 * or we can use the high cardinality computing rules
 * For example cast (extract(year,ts)as string) would be cheap if we know that the extract(year is low cardinality)
 * but costly for instance if we know that the cardinality is mid/high
 */
public enum AnalyserFunctionCostHint
{
	/**
	 * the cost of processing is always cheap
	 */
	CHEAP,
	/**
	 * the cost of processing is always costly
	 */
	COSTLY,
	/**
	 * the cost depends on the types of the arguments
	 */
	UNKNOWN
}
