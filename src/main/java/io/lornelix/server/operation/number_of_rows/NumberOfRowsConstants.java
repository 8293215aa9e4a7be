/*
 * Holds the sentinel row count that the get-number-of-rows master and node operations share.
 */
package io.lornelix.server.operation.number_of_rows;

class NumberOfRowsConstants {

	static final long UNKNOWN_NUMBER_OF_ROWS = -1L;

	private NumberOfRowsConstants() {
		
	}

}
