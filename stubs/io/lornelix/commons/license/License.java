/*
 * Stand-in for io.lornelix.commons.license.License of the maker's licence library, which is not served.
 * It stands for the licence check, so it refuses every licence: validateLicense always throws and getStatus
 * reports the refusal. No key, file, setting or date makes it accept. A License exists only where a test
 * makes one from its own LicenseInformations and hands it in (Master.setLicense).
 */
package io.lornelix.commons.license;

import io.lornelix.commons.license.LicenseException.Code;
import io.lornelix.commons.license.LicenseInformations.Product;
import io.lornelix.commons.license.LicenseInformations.Version;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A licence with its status, and the check of licences.
 */
public class License {

  private static final Logger LOGGER = LogManager.getLogger(License.class);

  private final LicenseInformations informations;

  /** Cleared by {@link #clearValidationCache()}, after which the licence must be checked again. */
  private volatile boolean validated = true;

  /**
   * A licence with the given status. The check never makes one; a test does, to hand it to the master.
   */
  public License(LicenseInformations informations) {
    this.informations = informations;
  }

  /**
   * Checks licence content. Nothing can be checked here, so it is always refused.
   *
   * @param content the licence file content
   * @return never
   * @throws LicenseException NO_LICENSE for blank content, READ_FAIL otherwise
   */
  public static License validateLicense(String content, Product product, Version version) throws LicenseException {
    Code code = refusal(content);
    LOGGER.warn("License for " + product + " " + version + " refused: " + code);
    throw new LicenseException(code);
  }

  /**
   * Checks a licence again. Nothing can be checked here, so it is always refused.
   *
   * @return never
   * @throws LicenseException EXPIRED when the licence is past its validity date, NO_LICENSE otherwise
   */
  public static License validateLicense(License license, Product product, Version version) throws LicenseException {
    Code code = refusal(license);
    LOGGER.warn("License for " + product + " " + version + " refused: " + code);
    throw new LicenseException(code);
  }

  /**
   * @return the refusal of licence content, as {@link #validateLicense(String, Product, Version)} gives it
   */
  public static LicenseInformations getStatus(String content, Product product, Version version) {
    return new LicenseInformations(refusal(content), null);
  }

  /**
   * @return the refusal of a licence, as {@link #validateLicense(License, Product, Version)} gives it,
   *     with the licence's validity date when it is known
   */
  public static LicenseInformations getStatus(License license, Product product, Version version) {
    return new LicenseInformations(refusal(license),
        license == null ? null : license.informations.getValidityDate());
  }

  private static Code refusal(String content) {
    return StringUtils.isBlank(content) ? Code.NO_LICENSE : Code.READ_FAIL;
  }

  private static Code refusal(License license) {
    return license != null && license.informations.isExpired() ? Code.EXPIRED : Code.NO_LICENSE;
  }

  public LicenseInformations getInformations() {
    return informations;
  }

  /**
   * @return true until the validation is cleared or the validity date passes
   */
  public boolean stillValidated() {
    return validated && !informations.isExpired();
  }

  /**
   * Makes the next use check this licence again.
   */
  public void clearValidationCache() {
    validated = false;
  }
}
