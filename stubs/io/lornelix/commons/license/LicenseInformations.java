/*
 * Stand-in for io.lornelix.commons.license.LicenseInformations of the maker's licence library, which is
 * not served; it holds the status of a licence: its limits and validity date, or why it was refused.
 */
package io.lornelix.commons.license;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

/**
 * Status of a licence. A refused licence has an error; its validity date is then known only when it
 * expired.
 */
public class LicenseInformations {

  /** The product a licence is for. */
  public enum Product {
    INDEXIMA
  }

  /** The licence format. */
  public enum Version {
    V1,
    V2
  }

  private final LicenseException.Code error;
  private final Date validityDate;
  private final int limitedTables;
  private final long limitedLines;

  /**
   * Status of a licence valid until validityDate.
   *
   * @param validityDate the last moment of validity
   * @param limitedTables the most tables allowed, 0 or less for no limit
   * @param limitedLines the most lines allowed, 0 or less for no limit
   */
  public LicenseInformations(Date validityDate, int limitedTables, long limitedLines) {
    this(null, validityDate, limitedTables, limitedLines);
  }

  /**
   * Status of a refused licence.
   */
  LicenseInformations(LicenseException.Code error, Date validityDate) {
    this(error, validityDate, 0, 0);
  }

  private LicenseInformations(LicenseException.Code error, Date validityDate, int limitedTables, long limitedLines) {
    this.error = error;
    this.validityDate = validityDate;
    this.limitedTables = limitedTables;
    this.limitedLines = limitedLines;
  }

  /**
   * @return why the licence was refused, null when it was not
   */
  public LicenseException.Code getError() {
    return error;
  }

  public Date getValidityDate() {
    return validityDate;
  }

  public int getLimitedTables() {
    return limitedTables;
  }

  public long getLimitedLines() {
    return limitedLines;
  }

  /**
   * @return whole days since the validity date, 0 when it has not passed or is unknown
   */
  public long getExpiredSince() {
    if (validityDate == null) {
      return 0;
    }
    return Math.max(0, Duration.between(validityDate.toInstant(), Instant.now()).toDays());
  }

  /**
   * @return true when the validity date is known and has passed
   */
  boolean isExpired() {
    return validityDate != null && validityDate.toInstant().isBefore(Instant.now());
  }
}
