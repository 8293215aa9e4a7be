/*
 * Enumerates five fixed status constants shared across the package.
 */
package io.lornelix;

public enum KillQueryStatus {
  OK, ALREADY_KILLED, NOT_ALLOWED, NOT_FOUND, NOT_KILLABLE
}
