package io.lornelix.column.io;

import java.io.IOException;

/**
 * Destination of the pages of one column.
 */
public interface IColumnPageBytesOutput
{
  /**
   * Ends the column: whatever is still buffered is written out and the destination is released.
   */
  void closeColumn() throws IOException;
}
