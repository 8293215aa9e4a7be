/*
 * Maps monitor privileges to the routes they cover. Each constant holds an array of WebRoute
 * values, and MONITOR_QUERIES holds an empty one. routeNeedRole tells whether any privilege lists
 * a route, and getRolesByRoute collects every privilege listing it. For example, NODES_STATUS
 * yields MONITOR_LOG and MONITOR_ADMIN.
 */
package io.lornelix.monitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum WebRoutePrivilege {

    MONITOR_QUERIES (),

    MONITOR_LOG (new WebRoute[] { WebRoute.NODES_STATUS }),

    MONITOR_ADMIN (new WebRoute[] { WebRoute.NODES_STATUS, WebRoute.INITIALIZE,
                                    WebRoute.LICENSE_ACTIVATE, WebRoute.LICENSE_EXPIRATION,
                                    WebRoute.CONFIGURATION_RELOAD }),

    MONITOR_ANALYZER (new WebRoute[] { WebRoute.ANALYZE, WebRoute.ANALYZE_DEFAULT,
                                        WebRoute.ANALYZE_SCHEDULE, WebRoute.ANALYZE_SCHEDULE_CREATE,
                                        WebRoute.ANALYZE_SCHEDULE_DROP, WebRoute.ANALYZE_SCHEDULES });


    private WebRoute[] routes;

    /**
     * The no-argument form gives an empty array, so MONITOR_QUERIES never matches a route in
     * either lookup.
     */
    WebRoutePrivilege () { this(new WebRoute[0]); }

    WebRoutePrivilege (WebRoute[] routes) { this.routes = routes; }

    public WebRoute[] routes () { return this.routes; }
    private boolean contains (WebRoute route) {
        return Arrays.asList(routes()).contains(route);
    }

    /**
     * Stops at the first privilege whose array holds the route. A route listed nowhere, such as
     * VERSION, gives false.
     */
    public static boolean routeNeedRole (WebRoute route) {
        for (WebRoutePrivilege role: WebRoutePrivilege.values())
            for (WebRoute current: role.routes())
                if (current.equals(route))
                    return true;
        return false;
    }

    /**
     * Builds a new set on each call. The set is empty exactly when routeNeedRole returns false,
     * and its iteration order is not the declaration order.
     */
    public static Set<WebRoutePrivilege> getRolesByRoute (WebRoute route) {
        Set<WebRoutePrivilege> roles = new HashSet<>();
        for (WebRoutePrivilege role: WebRoutePrivilege.values())
            if (role.contains(route))
                roles.add(role);
        return roles;
    }
}
