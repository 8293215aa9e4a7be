package io.lornelix.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to provide some documentation on {@link ConfOption} fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Documentation {

    /**
     * Documentation category. Used to group sets of configuration.
     */
    String category() default "";

    /**
     * Documentation sub category. Used to group sets of configuration.
     */
    String subCategory() default "";

    /**
     * The expected type of the configuration.
     */
    Class<?> type();

    /**
     * Returns whether or not the configuration option is required.
     */
    boolean required() default false;

    /**
     * Possible values or references to documentation.
     */
    String[] possibleValues() default {};

    /**
     * If option is deprecated, tells since when this option is deprecated.
     */
    String deprecatedSince() default "";
}
