/*
 * Loads, checks and updates the license stored as a file in the warehouse. checkLicense gates
 * SELECT and CREATE requests: it revalidates the cached license from the warehouse when it is
 * missing or no longer validated, and it enforces the license's table limit on CREATE.
 * activateLicense validates new content, keeps it in memory and writes it to the warehouse from
 * the primary master only. The license field is the state these paths share: clearValidationCache
 * drops it so the next check reloads it, and the limit getters load it on demand, returning -1
 * when none loads.
 */
package io.lornelix.server;

import io.lornelix.Schema;
import io.lornelix.commons.license.License;
import io.lornelix.commons.license.LicenseException;
import io.lornelix.commons.license.LicenseException.Code;
import io.lornelix.commons.license.LicenseInformations;
import io.lornelix.commons.license.LicenseInformations.Product;
import io.lornelix.commons.license.LicenseInformations.Version;
import io.lornelix.file.IO;
import io.lornelix.tree.SQL;
import io.lornelix.util.WarehouseUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseHelper {

    private static final Logger LOGGER = LogManager.getLogger(LicenseHelper.class);

    private static final String LICENSE_FILE = "indexima.lic";

    private String  licenseFilename;
    private License license;

    /**
     * Only this constructor sets licenseFilename, the path that warehouse reads and writes use.
     */
    public LicenseHelper() {
        this.licenseFilename = getLicenseFilename();
    }

    /**
     * Starts from a given license; licenseFilename stays null.
     */
    LicenseHelper(License license) {
        this.license = license;
    }

    public License getLicense() {
        return license;
    }

    /**
     * Other operations always pass, and a table limit of zero or less means no limit. When no
     * valid license can be loaded, SELECT is refused with an error on the request, while CREATE is
     * let through.
     */
    public boolean checkLicense(Request request) {
        SQL.Operation operation = request.sql.operation;
        if (operation != SQL.Operation.SELECT && operation != SQL.Operation.CREATE) {
            return true;
        }

        try {
            if (license == null || !license.stillValidated()) {
                // On failure this throws before license is reassigned, so the catch below runs and
                // the old value is kept.
                validateLicenseForCluster();
            }
            int tableLimit = license.getInformations().getLimitedTables();
            if (tableLimit <= 0) {
                return true;
            }
            return checkCreateTable(request, tableLimit);
        } catch (LicenseException ex) {
            if (operation == SQL.Operation.SELECT) {
                // by default, it's allowed, we only check the user doesn't create too much tables
                request.info.setError("Your license has expired (code '" + ex.getCode().name() + "')");
                return false;
            }
            return true;
        }
    }

    /**
     * Validates the license found in the warehouse and keeps it as the current license.
     */
    public void validateLicenseForCluster() throws LicenseException {
        // Uses version V2, while activateLicense and getStatus use V1.
        Version version = Version.V2;
        License licenseFromWarehouse = checkLicenseInWarehouse(version);
        // A null result covers a missing file, an unreadable file and an invalid license alike,
        // all reported as NO_LICENSE.
        if (licenseFromWarehouse == null) {
            throw new LicenseException(Code.NO_LICENSE);
        } else {
            // set new license
            License.validateLicense(licenseFromWarehouse, Product.INDEXIMA, version);
            this.license = licenseFromWarehouse;
        }
    }

    /**
     * Reads the license content from the warehouse, or null if it cannot be read
     */
    public String getLicenseContent() {
        try {
            return getWarehouseLicenseContent();
        } catch (Exception e) {
            LOGGER.warn("Unable to read the license file");
        }
        return null;
    }

    /**
     * Update or create a license
     */
    public void activateLicense(String licenseContent) throws LicenseException {
        // The in-memory license is replaced before the warehouse copy, so it stays active even if
        // copyLicenseToWarehouse then throws UPDATE_PROBLEM.
        this.license = License.validateLicense(licenseContent, Product.INDEXIMA, Version.V1); // will throw in case of invalid licence
        LOGGER.info("License has been updated");

        copyLicenseToWarehouse(licenseContent);
    }

    /**
     * Order: the cached license if still validated, then the status read from the warehouse file,
     * then the library status for the cached license, which may be null.
     */
    public LicenseInformations getStatus() {
        if (license != null && license.stillValidated()) {
            return license.getInformations();
        }

        // try warehouse first
        Version version = Version.V1;
        LicenseInformations info = checkStatusInWarehouse(version);
        if (info != null) {
            return info;
        }

        return License.getStatus(license, Product.INDEXIMA, version);
    }

    public static String getLicenseFilename() {
        return WarehouseUtils.getWarehousePath(LICENSE_FILE);
    }

    /**
     * Afterwards license is null, so the next checkLicense or limit getter reloads it from the
     * warehouse.
     */
    public void clearValidationCache() {
        if (this.license != null) {
            this.license.clearValidationCache();
            this.license = null;
        }
    }

    /**
     * Force license loading
     */
    private void buildLicense() {
        // Loads only when no license is held, without checking whether a held one is still
        // validated; failures are logged and leave license null.
        if (license == null) {
            try {
                validateLicenseForCluster();
            } catch (LicenseException e) {
                if (e.getCode() == Code.READ_FAIL) {
                    LOGGER.error("No license found (" + LICENSE_FILE + " on local filesystem or warehouse");
                } else {
                    LOGGER.error("Unable to load license", e);
                }
            }
        }
    }

    private boolean isPresentInWarehouse() throws IOException {
        return IO.fileExists(getLicenseFilename());
    }

    private String getWarehouseLicenseContent() throws IOException {
        return IO.readFully(this.licenseFilename, StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the file is absent or unreadable, letting getStatus fall back to the
     * library status.
     */
    private LicenseInformations checkStatusInWarehouse(Version version) {
        try {
            if (!isPresentInWarehouse()) {
                return null;
            }
            String licenseContent = getWarehouseLicenseContent();
            return License.getStatus(licenseContent, Product.INDEXIMA, version);
        } catch (IOException e) {
            LOGGER.error("Unable to read license from warehouse", e);
            return null;
        }
    }

    private License checkLicenseInWarehouse(Version version) {
        try {
            // check warehouse
            if (!isPresentInWarehouse()) {
                return null;
            }
            String licenseContent = getWarehouseLicenseContent();
            try {
                return License.validateLicense(licenseContent, Product.INDEXIMA, version);
            } catch (LicenseException e) {
                LOGGER.info("License in warehouse not valid (" + e.getMessage() + ")");
                return null;
            }
        } catch (IOException e) {
            LOGGER.error("Unable to read license from warehouse (" + this.licenseFilename + ")", e);
            return null;
        }
    }

    private void copyLicenseToWarehouse(String licenseContent) throws LicenseException {
        // only copy the license when on master
        if (!StringUtils.isEmpty(licenseContent) && Cluster.getInstance().getHost().isPrimaryMaster()) {
            try {
                LOGGER.info("Copying license from disk to warehouse (" + this.licenseFilename + ")");
                try (OutputStream os = IO.getOutputStream(this.licenseFilename, false)) {
                    os.write(licenseContent.getBytes());
                }
            } catch (IOException e) {
                // Write failures are logged and rethrown as UPDATE_PROBLEM.
                LOGGER.error("Unable to copy file (" + this.licenseFilename + ")");
                throw new LicenseException(Code.UPDATE_PROBLEM);
            }
        }
    }

    private boolean checkCreateTable(Request request, final int tableLimit) {
        if (request.sql.operation != SQL.Operation.CREATE) {
            return true;
        }
        // Example with a limit of 5: a CREATE is refused when 5 tables already exist, and allowed
        // at 4, ending at 5.
        if (Schema.getAllTableCount() >= tableLimit) {
            request.info.setError("Your limited license does not allow for more than '" + tableLimit + "' tables.");
            return false;
        }
        return true;
    }

    /**
     * Returns -1 when no license could be loaded; otherwise it returns the license's table limit
     * as is.
     */
    public int getLimitedTableCount() {
        buildLicense();
        if (this.license == null) {
            return -1;
        }
        return this.license.getInformations().getLimitedTables();
    }

    /**
     * Same loading and -1 rule as getLimitedTableCount, for the line limit.
     */
    public long getLimitedLineCount() {
        buildLicense();
        if (this.license == null) {
            return -1;
        }
        return this.license.getInformations().getLimitedLines();
    }
}
