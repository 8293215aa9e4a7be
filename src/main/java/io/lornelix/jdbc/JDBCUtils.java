package io.lornelix.jdbc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JDBCUtils {
    private static final Logger LOGGER = LogManager.getLogger(JDBCUtils.class);
    static final String MASK = "***";
    private static final String PASSWORD_PARAMETER = "password=";
    private static final String PWD_PARAMETER = "PWD=";// some drivers use this parameter name instead

    /**
     * Try to hide password in URL
     *
     * @param url    Url
     * @param driver Driver
     *
     * @return Password hidden url
     */
    static String maskPassword(String url, Drivers driver) {
        return replacePassword(url, driver, password -> JDBCUtils.MASK);
    }

    /**
     * Try to encode password in this URL
     *
     * @param url    Url
     * @param driver jdbc driver
     *
     * @return processed url
     */
    public static String encodePassword(String url, Drivers driver) {
        return replacePassword(url, driver, password -> JDBCUtils.encodeSilent(password));
    }

    private static String replacePassword(String url, Drivers driver, Function<String, String> replacement) {
        int i = StringUtils.indexOfIgnoreCase(url, PASSWORD_PARAMETER);
        int sizeOfParameter = PASSWORD_PARAMETER.length();
        if (i == -1) {
            i = StringUtils.indexOfIgnoreCase(url, PWD_PARAMETER);
            if (i == -1) {
                return url;
            }
            sizeOfParameter = PWD_PARAMETER.length();
        }

        int j = i + sizeOfParameter;

        char separator = driver.getSeparator();
        int last = url.indexOf(separator, j);
        if (last < 0) {
            last = url.indexOf('\'', j);
        }

        String password = last > 0 ? url.substring(j, last) : url.substring(j);
        String replace = replacement.apply(password);

        if (last > 0) {
            return url.substring(0, j) + replace + url.substring(last);
        }

        return url.substring(0, j) + replace;
    }

    // A silent encodage (catch exceptions)
    public static String encodeSilent(String val) {
        try {
            // Form encoding: a space becomes '+'. UTF-8 is always available in Java, so the
            // fallback returns the value unencoded only in theory.
            return URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e);
            return val;
        }
    }

    /**
     * @param url           JDBC URL
     * @param parameterName the name of the parameter without the equal sign, e.g. 'password'
     * @param driver        the driver
     *
     * @return a JDBCUrlInfo with the parameter value and the modified jdbc url
     */
    static JDBCUrlInfo extractAndRemoveParameter(String url, String parameterName, Drivers driver) {
        String completeParameter = parameterName + "=";
        int index = url.indexOf(completeParameter);
        if (index < 0) {
            return new JDBCUrlInfo(url);
        }

        int nextSeparator = url.indexOf(driver.getSeparator(), index);
        if (nextSeparator == -1) {
            // Last parameter with no trailing separator: the value runs to the end of the URL.
            String modifiedUrl = cleanUrl(url.substring(0, index));
            return new JDBCUrlInfo(url.substring(index + completeParameter.length()), modifiedUrl);
        }

        String modifiedUrl = cleanUrl(url.substring(0, index) + url.substring(nextSeparator + 1));
        return new JDBCUrlInfo(url.substring(index + completeParameter.length(), nextSeparator), modifiedUrl);
    }

    private static String cleanUrl(String url) {
        // Drops a '?' or ':' left dangling when the removed parameter was the first one.
        if (url.endsWith("?") || url.endsWith(":")) {
            return url.substring(0, url.length() - 1);
        }

        return url;
    }
}
