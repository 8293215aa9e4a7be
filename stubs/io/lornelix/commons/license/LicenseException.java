/*
 * Stand-in for io.lornelix.commons.license.LicenseException of the maker's licence library, which is not
 * served; it carries the reason why the stand-in License refused a licence.
 */
package io.lornelix.commons.license;

/**
 * A licence that was refused, or that could not be stored.
 */
public class LicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Why the licence was refused.
   */
  public enum Code {
    /** No licence is at hand, or none can be checked. */
    NO_LICENSE,
    /** The licence content could not be read as a licence. */
    READ_FAIL,
    /** The licence is past its validity date. */
    EXPIRED,
    /** The licence could not be written to the warehouse. */
    UPDATE_PROBLEM
  }

  private final Code code;

  public LicenseException(Code code) {
    super(switch (code) {
      case NO_LICENSE -> "No valid license";
      case READ_FAIL -> "License content cannot be read";
      case EXPIRED -> "License has expired";
      case UPDATE_PROBLEM -> "License could not be updated";
    });
    this.code = code;
  }

  public Code getCode() {
    return code;
  }
}
