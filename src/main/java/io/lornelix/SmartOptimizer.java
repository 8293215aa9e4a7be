/*
 * Keeps a registry of named AnalyserParameters, filled when the class is first initialized from
 * the classpath resource optimize_index.json and again on reLoadConfiguration. When the resource
 * exists, a built-in 'Limited' entry is stored first. Each object in the resource's
 * 'optimizations' array is then added under its 'name'. When the resource is missing, only a
 * built-in 'Default' entry is stored. 'None' is never stored, yet isValidOptimizer accepts it and
 * 'Default' by name whether or not they are registered.
 */
package io.lornelix;

import io.lornelix.admin.AnalyserParameters;
import io.lornelix.server.events.NotificationConfiguration;
import io.lornelix.util.JsonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmartOptimizer
{
    private static final Logger LOGGER = LogManager.getLogger(SmartOptimizer.class);
    
    private static final String DEFAULT_OPTIMIZER = "Default";
    private static final String LIMITED_OPTIMIZER = "Limited";
    private static final String NO_OPTIMIZER = "None";


    /**
     * Keyed by the exact name from getName, so getOptimizer is case-sensitive while
     * isDefaultOptimizer and isNoneOptimizer ignore case.
     */
    private static final Map<String, AnalyserParameters> PARAMETERS = new ConcurrentHashMap<>();

    
    public static  final String OPTIMIZE_INDEX_FILENAME = "optimize_index.json";
    
    
    //-------------------------------------------------------------------------
    // Load the optimizers when the class is initialized
    //-------------------------------------------------------------------------
    static
    {
        loadConfiguration();
    }
    
    //-------------------------------------------------------------------------
    // Return the names of the optimizers
    //-------------------------------------------------------------------------
    public static Collection<String> getOptimizers()
    {
        // Returns the concurrent map's live key view, not a snapshot, so it reflects later
        // additions and reloads.
        return PARAMETERS.keySet();
    }
    
    //-------------------------------------------------------------------------
    // Return the name of the default system optimizer
    //-------------------------------------------------------------------------
    public static String getDefaultOptimizer()
    {
        return DEFAULT_OPTIMIZER;
    }
    
    //-------------------------------------------------------------------------
    // Return the name of the default limited optimizer
    //-------------------------------------------------------------------------
    public static String getLimitedOptimizer()
    {
        return LIMITED_OPTIMIZER;
    }
    
    //-------------------------------------------------------------------------
    // Return the name of the no optimizer
    //-------------------------------------------------------------------------
    public static String getNoneOptimizer()
    {
        return NO_OPTIMIZER;
    }
    
    
    //-------------------------------------------------------------------------
    // Determine if it is a default system optimizer
    //-------------------------------------------------------------------------
    public static boolean isDefaultOptimizer(String name)
    {
        return name.equalsIgnoreCase(DEFAULT_OPTIMIZER);
    }
    
    //-------------------------------------------------------------------------
    // Determine if it is no optimizer
    //-------------------------------------------------------------------------
    public static boolean isNoneOptimizer(String name)
    {
        return name.equalsIgnoreCase(NO_OPTIMIZER);
    }
    
    //-------------------------------------------------------------------------
    // Get an optimizer by its name
    //-------------------------------------------------------------------------
    public static AnalyserParameters getOptimizer(String name)
    {
        return PARAMETERS.get(name);
    }
    
    //-------------------------------------------------------------------------
    // Add an optimizer
    //-------------------------------------------------------------------------
    public static void addOptimizer(AnalyserParameters parameters)
    {
        // Replaces any entry with the same name, the built-in ones included.
        PARAMETERS.put(parameters.getName(),parameters);
    }
    
    //-------------------------------------------------------------------------
    // Determine if it is a valid optimizer
    //-------------------------------------------------------------------------
    public static boolean isValidOptimizer(String name)
    {
        // 'default' and 'NONE' pass in any case even without a map entry. Other names need an
        // exact-case registration, so 'limited' fails when only 'Limited' is stored.
        return     isDefaultOptimizer(name) 
                || isNoneOptimizer(name) 
                || getOptimizer(name) != null;
    }
  
    
    //-------------------------------------------------------------------------
    // Load the configuration file
    //-------------------------------------------------------------------------
    public static void reLoadConfiguration()
    {
        // The map is not cleared first: entries are added or replaced by name, so names from an
        // earlier load stay registered.
        loadConfiguration();
    }
    
    //-------------------------------------------------------------------------
    // Load the configuration file
    //-------------------------------------------------------------------------
    private static void loadConfiguration()
    {
        // Located through NotificationConfiguration's class loader, so the file must sit at the
        // root of that loader's classpath.
        InputStream document = NotificationConfiguration.class.getClassLoader().getResourceAsStream(OPTIMIZE_INDEX_FILENAME);
        if (document == null)
        {
            LOGGER.warn("No " + OPTIMIZE_INDEX_FILENAME + " found. Use a default one.");
            // The fallback registers only "Default" and no "Limited" entry.
            createDefault();
            return;
        }
        
        // Insert a LIMITED inside the list
        AnalyserParameters limited = createLimited();
        PARAMETERS.put(limited.getName(), limited);
        
        // Read the content of the json
        JsonObject jobj;
        try (InputStream in = document; JsonReader jsonReader = JsonHelper.createReader(in))
        {
            jobj = jsonReader.readObject();
        }
        catch (IOException exc)
        {
            LOGGER.error("Error while reading " + OPTIMIZE_INDEX_FILENAME + ".", exc);
            // A read failure leaves only the entries stored by this and earlier loads.
            return;
        }
        
        // Loop on the list
        for (JsonValue v : jobj.getJsonArray("optimizations"))
        {
            JsonObject opt = v.asJsonObject();
            // Each entry is parsed on its own, so a bad one is logged and skipped without losing
            // the rest. An entry lacking a 'name' string fails here because getJsonString returns
            // null.
            try
            {
                JsonString name = opt.getJsonString("name");
                AnalyserParameters parameters = new AnalyserParameters();
                parameters.setName(name.getString());
                parameters.read(opt);
                // The key is read from getName after read(opt), not taken from the JSON name
                // directly.
                PARAMETERS.put(parameters.getName(), parameters);
            }
            catch (Exception exc)
            {
                LOGGER.error("Error while parsing  a notification definition.",exc);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    // Default configuration
    //-------------------------------------------------------------------------
    private static void createDefault()
    {
        AnalyserParameters parameters = new AnalyserParameters();
        // Registered under DEFAULT_OPTIMIZER, so getOptimizer(getDefaultOptimizer()) finds it.
        parameters.setName(DEFAULT_OPTIMIZER);
        // Same settings as createLimited except index handling, which is TUNING here and FULL
        // there.
        parameters.setNbDays(30);
        parameters.setMinHit(1);
        parameters.setPrejoin(true);
        parameters.setHandling(AnalyserParameters.ExpressionHandling.NOT_SPECIALIZED);
        parameters.setIndexHandling(AnalyserParameters.IndexHandling.TUNING);
        parameters.setAutomatic(AnalyserParameters.AutomaticHandling.CREATE_DELETE);
        PARAMETERS.put(parameters.getName(), parameters);
    }
    
    
    //-------------------------------------------------------------------------
    // Add a limited analyser
    //-------------------------------------------------------------------------
    private static AnalyserParameters createLimited()
    {
        AnalyserParameters parameters = new AnalyserParameters();
        // Same text as LIMITED_OPTIMIZER, so getOptimizer(getLimitedOptimizer()) finds this entry
        // whenever a configuration file was found.
        parameters.setName("Limited");
        parameters.setNbDays(30);
        parameters.setMinHit(1);
        parameters.setPrejoin(true);
        parameters.setHandling(AnalyserParameters.ExpressionHandling.NOT_SPECIALIZED);
        parameters.setIndexHandling(AnalyserParameters.IndexHandling.FULL);
        parameters.setAutomatic(AnalyserParameters.AutomaticHandling.CREATE_DELETE);
        return parameters;
    }
}
