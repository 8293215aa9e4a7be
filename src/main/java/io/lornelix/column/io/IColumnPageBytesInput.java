package io.lornelix.column.io;

import java.io.IOException;

/**
 * Source of the pages of one column, read one after the other.
 */
public interface IColumnPageBytesInput
{
  /**
   * Reads the next page, whose size is length bytes, into buf from off. Fails if fewer bytes
   * remain.
   */
  void readPage(byte[] buf, int off, int length) throws IOException;
}
