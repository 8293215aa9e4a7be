package io.lornelix.jdbc;

/**
 * Result of extracting one URL parameter. When the parameter is absent, the value is null and
 * modifiedUrl is the input unchanged.
 */
class JDBCUrlInfo {
    /**
     * contains the value of the parameter
     */
    private final String parameterValue;

    /**
     * a modified jdbc url with the special parameter removed
     */
    private final String modifiedUrl;

    public JDBCUrlInfo(String modifiedUrl) {
        this(null, modifiedUrl);
    }

    public JDBCUrlInfo(String parameterValue, String modifiedUrl) {

        this.parameterValue = parameterValue;
        this.modifiedUrl = modifiedUrl;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public String getModifiedUrl() {
        return modifiedUrl;
    }
}
