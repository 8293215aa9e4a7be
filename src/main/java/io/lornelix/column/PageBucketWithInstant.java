package io.lornelix.column;

import io.lornelix.Table;

/**
 * Page bucket storing dates and timestamps as epoch milliseconds (a long) instead of text.
 */
public class PageBucketWithInstant extends PageBucket {

  public PageBucketWithInstant(Table table) {
    super(table);
  }

  @Override
  protected boolean storeDateAsString() {
    return false;
  }
}
