/*
 * Builds a HiveConf that also loads monitor-site.xml from the classpath when that file exists. The
 * file's location is looked up once at class load, and that resource is then added to every new
 * instance.
 */
package io.lornelix.monitor.authentication;

import java.net.URL;

import org.apache.hadoop.hive.conf.HiveConf;

public class MonitorHiveConf extends HiveConf {

    private static URL monitorSiteURL = null;

    static {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = MonitorHiveConf.class.getClassLoader();
        }

        monitorSiteURL = classLoader.getResource("monitor-site.xml");
    }

    public MonitorHiveConf() {
        super();
        if (monitorSiteURL != null) {
            this.addResource(monitorSiteURL);
        }
    }
}
