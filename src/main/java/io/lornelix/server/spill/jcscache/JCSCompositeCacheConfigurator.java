/*
 * Makes the JCS configurator build JCSCompositeCache instances instead of the stock
 * CompositeCache. Caches it creates therefore use that subclass's lookup, updateIfAbsent and usage
 * methods.
 */
package io.lornelix.server.spill.jcscache;

import org.apache.commons.jcs.engine.behavior.ICompositeCacheAttributes;
import org.apache.commons.jcs.engine.behavior.IElementAttributes;
import org.apache.commons.jcs.engine.control.CompositeCache;
import org.apache.commons.jcs.engine.control.CompositeCacheConfigurator;

/**
 * Create a custom instance of composite cache
 */
public class JCSCompositeCacheConfigurator extends CompositeCacheConfigurator {

     protected <K,V> CompositeCache<K,V> newCache(
             ICompositeCacheAttributes cca, IElementAttributes ea) {
         return new JCSCompositeCache<K,V>(cca, ea);
     }
}
