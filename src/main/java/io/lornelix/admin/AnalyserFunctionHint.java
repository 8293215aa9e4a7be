package io.lornelix.admin;

/**
 * Describes how a function changes the cardinality of its input when cardinality is propagated
 * through an expression.
 */
public enum AnalyserFunctionHint
{
	/**
	 * the function is so that the cardinality will always be lower than the initial
	 */
	LOW_CARDINALITY,
	/**
	 * the function is so that the cardinality will never change compared to the initial
	 */
	NO_CHANGE_CARDINALITY,
	/**
	 * the function is so that the cardinality will always be higher than the initial
	 */
	INCREASE_CARDINALITY,
	/**
	 * no relation that knowns on the function
	 * and so we will continue to propagate the previous cardinality
	 */
	UNKNOWN
}
