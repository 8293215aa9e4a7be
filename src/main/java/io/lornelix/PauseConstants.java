/*
 * Holds one shared int constant, 30,000, for pausing.
 */
package io.lornelix;

public class PauseConstants {

	public static final int ADD_INDEX_COMMIT_PAUSE_WHEN_KILLED = 30_000;

}
