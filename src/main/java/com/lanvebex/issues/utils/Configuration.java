/*
 * Keeps one shared, in-memory table of issue route settings, keyed by route name (Create, Assign,
 * Active, Review, Closed) and then by setting name. The table is filled on first use from the
 * emxIssueManagement resource bundle, in the locale of the caller's session. Every public method
 * is synchronized and runs the fill whenever the Closed route is absent. After that, getRoute
 * reads one route, getConfiguration returns the whole table as JSON under "routes", and
 * setConfiguration overwrites existing settings from JSON of that shape.
 */
package com.lanvebex.issues.utils;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.HashMap;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;

public class Configuration {
    /**
     * Built once with no configuration properties (null) and reused by getConfiguration for every
     * JSON object it creates.
     */
    private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

    public enum ROUTES {
        active, inactive, assignees, owners, one, all, owner
    }

    /**
     * A plain HashMap, so reads and writes go through the synchronized methods; getRoute returns
     * the stored inner map itself, so a caller that modifies it changes the shared settings.
     */
    private static final Map<String, Map<String, String>> ROUTES_CONFIGURATION = new HashMap<>();

    // Default route settings are read from the emxIssueManagement resource bundle
    private static void initConfiguration(Context context)
            throws Exception {
        // Each route map is filled in an instance initializer of an anonymous HashMap subclass and
        // is stored only after all its lookups return; if a lookup throws, the routes put before
        // it stay stored and the route being built is dropped.
        ROUTES_CONFIGURATION.put("Create", new HashMap<String, String>() {
            // Gives the anonymous Serializable subclass a fixed serial version.
            private static final long serialVersionUID = 1L;

            {
                // The locale comes from the context of whichever call triggers initialization;
                // later callers with other locales receive these same cached values.
                put("status",
                        EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                                context.getSession().getLocale(),
                                "issue.configuration.routes.Create.status"));
                put("approval", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Create.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Create.suffrage"));
            }
        });
        ROUTES_CONFIGURATION.put("Assign", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("status",
                        EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                                context.getSession().getLocale(),
                                "issue.configuration.routes.Assign.status"));
                put("approval", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Assign.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Assign.suffrage"));
            }
        });
        ROUTES_CONFIGURATION.put("Active", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("status",
                        EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                                context.getSession().getLocale(),
                                "issue.configuration.routes.Active.status"));
                put("approval", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Active.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Active.suffrage"));
                // Only Active has this fourth setting, and since setConfiguration overwrites
                // existing keys only, approved.automation can be set on this route and no other.
                put("approved.automation", EnoviaResourceBundle.getProperty(context,
                        "emxIssueManagement", context.getSession().getLocale(),
                        "issue.configuration.routes.Active.approved.automation"));
            }
        });
        ROUTES_CONFIGURATION.put("Review", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("status",
                        EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                                context.getSession().getLocale(),
                                "issue.configuration.routes.Review.status"));
                put("approval", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Review.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Review.suffrage"));
            }
        });
        // Closed is stored last because the public methods treat its presence as proof that all
        // five routes are loaded; moving it earlier would let a partial table pass that check.
        ROUTES_CONFIGURATION.put("Closed", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;

            {
                put("status",
                        EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                                context.getSession().getLocale(),
                                "issue.configuration.routes.Closed.status"));
                put("approval", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Closed.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context, "emxIssueManagement",
                        context.getSession().getLocale(), "issue.configuration.routes.Closed.suffrage"));
            }
        });
    }

    public static synchronized Map<String, String> getRoute(Context context, String routeName)
            throws Exception {
        // Initialization runs until the last route, Closed, is stored, so one that threw after an
        // earlier route was stored runs again on the next call.
        if (!ROUTES_CONFIGURATION.containsKey("Closed")) {
            initConfiguration(context);
        }
        // Lookup is case-sensitive and yields null for any name other than the five stored keys;
        // for example "closed" or "Open" returns null.
        return ROUTES_CONFIGURATION.get(routeName);
    }

    public static synchronized JsonObject getConfiguration(Context context)
            throws Exception {
        if (!ROUTES_CONFIGURATION.containsKey("Closed")) {
            initConfiguration(context);
        }
        JsonObjectBuilder builder = _builderFactory.createObjectBuilder();
        // The whole route table goes to Parser with null in place of a Context, and its result
        // becomes the sole "routes" member, giving {"routes": ...}.
        builder.add("routes", Parser.getJSONObjectFromMap(null, Configuration.ROUTES_CONFIGURATION));
        return builder.build();
    }

    public static synchronized void setConfiguration(Context context, JsonObject jsConfig)
            throws Exception {
        if (!ROUTES_CONFIGURATION.containsKey("Closed")) {
            initConfiguration(context);
        }
        // A config without a "routes" member changes nothing.
        if (jsConfig.containsKey("routes")) {
            Map mapRoutes = Parser.getMapFromJSONObject(context, jsConfig.getJsonObject("routes"));
            for (Object routeName : mapRoutes.keySet()) {
                // Route names not already in the table are skipped, so no route can be added; for
                // example {"routes":{"Active":{"status":"X","color":"y"},"Foo":{}}} sets Active's
                // status to X and ignores both color and Foo.
                if (ROUTES_CONFIGURATION.get(routeName) != null) {
                    // The cast throws ClassCastException if Parser gave this route a value that is
                    // not a Map.
                    Map mapRoute = (Map) mapRoutes.get(routeName);
                    for (Object routeState : mapRoute.keySet()) {
                        // Only settings that already exist for the route are overwritten
                        if (ROUTES_CONFIGURATION.get(routeName).get(
                                routeState) != null) {
                            ((Map) ROUTES_CONFIGURATION.get(routeName)).put(
                                    routeState, mapRoute.get(routeState));
                        }
                    }
                }
            }
        }
    }

}
