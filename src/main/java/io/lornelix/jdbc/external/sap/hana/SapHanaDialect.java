/*
 * Describes HANA to the JDBC layer: identifiers are quoted with double quotes, booleans are
 * supported, tables are listed by a fixed catalog query, and expressions go through
 * SapHanaConverter, whose format builder also drives timestamp truncation.
 */
package io.lornelix.jdbc.external.sap.hana;

import io.lornelix.Field;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;

public class SapHanaDialect extends Dialect {
  @Override
  public String getName() {
    return "HANA";
  }

  @Override
  public Dialect showTables(final String db) {
    // position is reset to 0 before the query is appended; the query keeps non-system column
    // tables outside the two listed schemas.
    this.position = 0;
    sb.append(
        "SELECT SCHEMA_NAME, TABLE_NAME FROM public.tables WHERE IS_SYSTEM_TABLE = 'FALSE' AND TABLE_TYPE = 'COLUMN' AND SCHEMA_NAME NOT IN ('SAP_PA_APL', 'PAL_STEM_SCHEMA')");
    return this;
  }

  @Override
  protected void doTruncTimeStamp(final AbstractConverter converter,
      final String fieldTimestampPrecision,
      final StringBuilder sb,
      final String evalFieldName) {
    // Second and millisecond precision leave the field unchanged; coarser precision formats it as
    // text with the truncation format, e.g. MONTH keeps YYYY-MM, and casts that back to
    // SECONDDATE.
    if (Field.TimeStampPrecision.isSecondOrMS(fieldTimestampPrecision)) {
      sb.append(evalFieldName);
    } else {
      sb.append("CAST(TO_NVARCHAR(");
      sb.append(evalFieldName).append(", '");
      sb.append(SapHanaConverter.createTruncFormat(fieldTimestampPrecision));
      sb.append("') AS SECONDDATE)");
    }
  }

  @Override
  public char getQuoteToUse() {
    return '"';
  }

  @Override
  public AbstractConverter getConverter(final ExternalTable externalTable) {
    return new SapHanaConverter(this, externalTable);
  }

  @Override
  public boolean supportBoolean() {
    return true;
  }

  @Override
  public Dialect newInstance() {
    return new SapHanaDialect();
  }
}
