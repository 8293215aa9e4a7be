package io.lornelix.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Static lookup of captions in the "io.lornelix.i18n.i18n" bundle. A missing bundle or key never
 * throws: the key itself is returned.
 */
public final class I18n {
    private static final Logger LOGGER = Logger.getLogger(I18n.class);

    private I18n() {
    }

    /**
     * Get the corresponding message of a specific key in English
     *
     * @param bundleKey bundle key
     *
     * @return message
     */
    public static String getCaption(String bundleKey) {
        return getCaption(bundleKey, Locale.ENGLISH);
    }

    /**
     * Get the corresponding message of a specific key in a specific {@link Locale}
     *
     * @param bundleKey bundle key
     * @param l         the locale
     *
     * @return message
     */
    public static String getCaption(String bundleKey, Locale l) {
        Locale lang = l;
        // A null locale falls back to the JVM default locale, not to English.
        if (lang == null) {
            lang = Locale.getDefault();
        }
        try {
            ResourceBundle rb = ResourceBundle.getBundle("io.lornelix.i18n.i18n", lang);
            if (rb == null) {
                return bundleKey;
            }
            return rb.getString(bundleKey);
        } catch (MissingResourceException mre) {
            LOGGER.warn("No message [" + bundleKey + "] in resource bundle found for locale [" + lang.getDisplayName() + "]");
            return bundleKey;
        }
    }

    /**
     * Get the corresponding message in English with argument(s)
     *
     * @param bundleKey bundle key
     * @param arguments arguments to apply to the caption message
     *
     * @return message
     */

    public static String getCaption(String bundleKey, Object... arguments) {
        // This overload always formats in English. A call with only a Locale argument resolves to
        // getCaption(String, Locale) instead.
        return getCaption(bundleKey, arguments, Locale.ENGLISH);
    }

    /**
     * Get the corresponding message of a specific {@link Locale} and argument(s)
     *
     * @param bundleKey BundleKey
     * @param arguments arguments to apply to the caption message
     * @param locale    the locale
     *
     * @return message
     */

    public static String getCaption(String bundleKey, Object[] arguments, Locale locale) {
        String caption = getCaption(bundleKey, locale);
        // Without arguments the caption bypasses MessageFormat, so quotes and braces in it are
        // returned literally.
        if (arguments != null && arguments.length > 0) {
            return MessageFormat.format(caption, arguments);
        } else {
            return caption;
        }
    }
}
