/*
 * Routes commons-logging requests for names that begin with a listed prefix to a FilterLog, which
 * forwards every level call and enabled-check to a Log4j 2 logger named by that prefix. Any other
 * name falls through to the default LogFactoryImpl behaviour. Matching loggers are kept in a
 * static map that is reached only through a synchronized lookup.
 */
package io.lornelix.logging;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilterLogFactoryImpl extends LogFactoryImpl {

    /**
     * A requested name matches an entry here by prefix, so "org.apache.commons.jcs.engine.Foo" is
     * redirected while "org.apache.other.Foo" is not.
     */
    private static final Set<String> NO_OP_LOG = ImmutableSet.of("org.apache.commons.jcs");
    /**
     * Holds created FilterLogs keyed by the matched prefix, not by the full requested name. It is
     * a plain HashMap, so it must be touched only inside the synchronized getLogForClass.
     */
    private static final Map<String, FilterLog> FILTER_LOG = new HashMap<>();

    @Override
    public Log getInstance(String name) throws LogConfigurationException {
        // A null result means no prefix matched, and the superclass lookup handles the name.
        final FilterLog filter = getLogForClass(name);
        if (filter != null) {
            return filter;
        }

        return super.getInstance(name);
    }

    /**
     * Synchronized on the class so that concurrent getInstance calls do not read and write the
     * shared map at the same time. It checks the cache by the exact name first, then scans the
     * prefixes.
     */
    private static synchronized FilterLog getLogForClass(final String name) {
        FilterLog logger = FILTER_LOG.get(name);
        if (logger != null) {
            return logger;
        }

        for (final String noOpLogName : NO_OP_LOG) {
            if (name.startsWith(noOpLogName)) {
                // The Log4j 2 logger is fetched under the prefix rather than the full name, so
                // output from all matching classes shares one logger name.
                final FilterLog f = new FilterLog(LogManager.getLogger(noOpLogName));
                FILTER_LOG.put(noOpLogName, f);
                return f;
            }
        }

        return null;
    }

    /**
     * Overrides the trace, debug, info, warn, error and fatal methods and every isXxxEnabled check
     * so that they call the Log4j 2 bridge instead of the Log4JLogger implementation.
     */
    public static class FilterLog extends Log4JLogger {
        private final Logger bridge;

        public FilterLog(final Logger bridge) {
            this.bridge = bridge;
        }

        @Override
        public void trace(final Object message) {
            bridge.trace(message);
        }

        @Override
        public void trace(final Object message, Throwable t) {
            bridge.trace(message, t);
        }

        @Override
        public void debug(final Object message) {
            bridge.debug(message);
        }

        @Override
        public void debug(final Object message, final Throwable t) {
            bridge.debug(message, t);
        }

        @Override
        public void info(final Object message) {
            bridge.info(message);
        }

        @Override
        public void info(final Object message, final Throwable t) {
            bridge.info(message, t);
        }

        @Override
        public boolean isWarnEnabled() {
            return bridge.isWarnEnabled();
        }

        @Override
        public boolean isTraceEnabled() {
            return bridge.isTraceEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return bridge.isInfoEnabled();
        }

        @Override
        public boolean isFatalEnabled() {
            return bridge.isFatalEnabled();
        }

        @Override
        public boolean isErrorEnabled() {
            return bridge.isErrorEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return bridge.isDebugEnabled();
        }

        @Override
        public void fatal(final Object message, final Throwable t) {
            bridge.fatal(message, t);
        }

        @Override
        public void fatal(final Object message) {
            bridge.fatal(message);
        }

        @Override
        public void error(final Object message, final Throwable t) {
            bridge.error(message, t);
        }

        @Override
        public void error(final Object message) {
            bridge.error(message);
        }

        @Override
        public void warn(final Object message, final Throwable t) {
            bridge.warn(message, t);
        }

        @Override
        public void warn(final Object message) {
            bridge.warn(message);
        }
    }
}
