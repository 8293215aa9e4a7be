package io.lornelix.atlas;

/**
 * Failure to reach or configure Apache Atlas.
 */
public class IndeximaAtlasException extends Exception {

  private static final long serialVersionUID = 1L;

  public IndeximaAtlasException(final String message) {
    super(message);
  }

  public IndeximaAtlasException(final Exception cause) {
    super(cause);
  }
}
