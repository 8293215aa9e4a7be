/*
 * Builds dictionaries by Dictionary.Type. Every typed and count-distinct type maps to a fixed
 * class, while BYTE and unlisted types go through newDico(), which can use a class named in
 * configuration. The static block reads that name at class load and, if it is set, init looks up
 * the class's constructors by reflection into static fields. INIT_IN_ERROR records a failed lookup
 * or instantiation, and Dico.newDico() is used while it is set or the name is null. setFactory
 * swaps the class at runtime.
 */
package io.lornelix.collection;

import io.lornelix.Dictionary;
import io.lornelix.conf.ConfOtherOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to create dico objects.
 * If ConfOtherOptions.DICO_IMPLEMENTATION is not set, it will return a Dico object
 * Otherwise it will return an object of class ConfOtherOptions.DICO_IMPLEMENTATION
 */
public class DicoFactory {


    private static final Logger LOGGER = LogManager.getLogger(DicoFactory.class);

    private static String DICO_IMPLEMENTATION = ConfOtherOptions.DICO_IMPLEMENTATION.getString();

    /**
     * Static initializers run in textual order, so this false value is in place before the static
     * block below can set it through init.
     */
    private static boolean INIT_IN_ERROR = false;

    static {
        if (DICO_IMPLEMENTATION != null) {
            init();
        } else {
            LOGGER.info("Using default dico factory");
        }
    }

    /**
     * Re-runs init when a class name is given, which also clears any earlier error flag.
     */
    public static void setFactory(String v) {
        DICO_IMPLEMENTATION = v;
        if (v != null) {
            init();
        }
    }

    /**
     * These fields have no initializer, so the values that init assigns during the static block
     * are not reset when class initialization later reaches these declarations.
     */
    private static Constructor VOID_CONSTRUCTOR;
    private static Constructor CAPACITY_CONSTRUCTOR;

    /**
     * Maps both a type and its count-distinct form to the count-distinct type. For example, both
     * LONG and LONG_CD give LONG_CD. FLOAT joins DOUBLE as DOUBLE_CD, and any unlisted type falls
     * back to BYTE_CD.
     */
    public static Dictionary.Type getCountDistinctType(Dictionary.Type type) {
        switch(type) {
            case BYTE:case BYTE_CD:
                return Dictionary.Type.BYTE_CD;
            case INT:case INT_CD:
                return Dictionary.Type.INT_CD;
            case LONG:case LONG_CD:
                return Dictionary.Type.LONG_CD;
            case DOUBLE:case FLOAT:case DOUBLE_CD:
                return Dictionary.Type.DOUBLE_CD;
            case TIMESTAMP:case TIMESTAMP_CD:
                return Dictionary.Type.TIMESTAMP_CD;
            case DATE:case DATE_CD:
                return Dictionary.Type.DATE_CD;
            default:
                return Dictionary.Type.BYTE_CD;
        }
    }

    public static AbstractDico newDico(Dictionary.Type type) {
        switch(type) {
            case BYTE:
                return newDico();
            case BYTE_CD:
                return new DicoCountDistinct();
            case INT:
                return newIntegerDico();
            case INT_CD:
                return newIntegerCountDistinctDico();
            case LONG:
                return newLongDico();
            case LONG_CD:
                return newLongCountDistinctDico();
            case DOUBLE:case FLOAT:
                return newDoubleDico();
            case DOUBLE_CD:
                return newDoubleCountDistinctDico();
            case TIMESTAMP:
                return newTimestampDico();
            case TIMESTAMP_CD:
                return newTimestampCountDistinctDico();
            case DATE:
                return newDateDico();
            case DATE_CD:
                return newDateCountDistinctDico();
            default:
                return newDico();
        }
    }

    /**
     * Always builds the byte-based DicoCountDistinct, whatever class is configured. size and
     * allowResize go straight to its constructor.
     */
    public static AbstractCountDistinctDico newCountDistinctDico(int size, boolean allowResize) {
        return new DicoCountDistinct(size, allowResize);
    }


    private static AbstractDico newLongDico() {
        return new DicoLongLegacy();
    }

    private static AbstractDico newLongCountDistinctDico() {
        return new DicoLongCountDistinct();
    }

    private static AbstractDico newIntegerDico() {
        return new DicoIntegerLegacy();
    }

    private static AbstractDico newIntegerCountDistinctDico() {
        return new DicoIntegerCountDistinct();
    }

    private static AbstractDico newDoubleDico() {
        return new DicoDoubleLegacy();
    }

    private static AbstractDico newDoubleCountDistinctDico() {
        return new DicoDoubleCountDistinct();
    }

    private static AbstractDico newTimestampDico() {
        return new DicoTimestampLegacy();
    }

    private static AbstractDico newTimestampCountDistinctDico() {
        return new DicoTimestampCountDistinct();
    }

    private static AbstractDico newDateDico() {
        return new DicoDateLegacy();
    }

    private static AbstractDico newDateCountDistinctDico() {
        return new DicoDateCountDistinct();
    }

    private static AbstractDico newDico() {
        // The configured class is tried only when a name is set and no lookup or earlier
        // instantiation has failed. Its int constructor gets a capacity of 16.
        if (DICO_IMPLEMENTATION != null && !INIT_IN_ERROR) {
            try {
                return (AbstractDico) CAPACITY_CONSTRUCTOR.newInstance(16);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                LOGGER.error("Unable to instantiate int constructor for {}", DICO_IMPLEMENTATION, e);
                // Once the flag is set, every later call skips reflection and goes straight to
                // Dico.newDico() until init runs again.
                INIT_IN_ERROR = true;
                return Dico.newDico();
            }
        } else {
            return Dico.newDico();
        }
    }

    private static void init() {
        // The flag is cleared first, so a new name gets a fresh attempt even after an earlier
        // failure.
        INIT_IN_ERROR = false;
        try {
            Class clazz = Class.forName(DICO_IMPLEMENTATION);
            if (clazz != null) {
                // getConstructor finds only public constructors. A class without a public no-arg
                // or public int constructor therefore throws NoSuchMethodException and sets the
                // error flag. The no-arg constructor may already be stored when the int lookup
                // fails.
                VOID_CONSTRUCTOR = clazz.getConstructor();
                CAPACITY_CONSTRUCTOR = clazz.getConstructor(int.class);
                LOGGER.info("Using dico factory: {}", DICO_IMPLEMENTATION);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
            LOGGER.error("Unable to instantiate dico factory with class {}", DICO_IMPLEMENTATION, e);
            INIT_IN_ERROR = true;
        }
    }
}
