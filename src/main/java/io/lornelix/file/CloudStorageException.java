package io.lornelix.file;

import java.io.IOException;

/**
 * A cloud storage operation failed: the local buffering of an upload, or the upload itself, whose
 * error text the upload task recorded.
 */
public class CloudStorageException extends IOException {

  private static final long serialVersionUID = 1L;

  public CloudStorageException(String message) {
    super(message);
  }

  public CloudStorageException(IOException cause) {
    super(cause);
  }
}
