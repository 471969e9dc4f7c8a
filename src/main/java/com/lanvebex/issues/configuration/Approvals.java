/*
 * Holds the approval route settings for the issue lifecycle in one static map shared by the whole
 * JVM, keyed by route name ("Create", "Assign", "Active", "Review", "Closed"). Each route maps
 * setting names to strings read from the emxIssueManagement resource bundle in the session locale.
 * Every public method is synchronized on the class and first calls init unless "Closed" is already
 * stored, so the map is filled lazily on first use. getRoute hands out one route, getConfiguration
 * exports all routes as JSON under "routes", and setConfiguration merges JSON values back into
 * entries that already exist.
 */
package com.lanvebex.issues.configuration;

import com.lanvebex.issues.utils.Parser;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class Approvals {

    /**
     * A null configuration map gives the factory its default settings; the factory is reused for
     * every JSON object built here.
     */
    private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

    public enum Rules {
        ACTIVE, INACTIVE,
        ASSIGNEES, OWNERS,
        ONE, ALL, OWNER
    }

    /**
     * The constant names match the string values kept under "members", such as the "Any" default
     * below.
     */
    public enum MemberRules {
        All, Any
    }

    /**
     * Stored as a route's "members" value whenever the resource bundle has no members property for
     * that route.
     */
    private static String DEFAULT_RESTRICT_MEMBER = "Any";

    /**
     * Route name to its settings; "Closed" is written last by init, so its presence means every
     * route was loaded.
     */
    private static final Map<String, Map<String, String>> configuration = new HashMap<String, Map<String, String>>();

    /**
     * Overwrites each route with fresh property values; callers hold the class lock, so two
     * threads never run it at once.
     */
    private static void init(Context context) throws Exception {        

        // Anonymous HashMap subclass filled by an instance initializer; it declares
        // serialVersionUID because HashMap is Serializable.
        configuration.put("Create", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("status", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.create.status"));
                put("approval", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.create.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.create.suffrage"));
                String propertyMembers = EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.create.members");
                    // The code treats a result equal to the property key itself as a missing
                    // property and falls back to the default. For example, an unset
                    // "issue.configuration.routes.create.members" stores "Any".
                    if (!propertyMembers.equals("issue.configuration.routes.create.members")) {
                        put("members", propertyMembers);
                    } else {
                        put("members", DEFAULT_RESTRICT_MEMBER);
                    }
            }
        });

        configuration.put("Assign", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("status", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.assign.status"));
                put("approval", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.assign.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.assign.suffrage"));
                String propertyMembers = EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.assign.members");
                    if (!propertyMembers.equals("issue.configuration.routes.assign.members")) {
                        put("members", propertyMembers);
                    } else {
                        put("members", DEFAULT_RESTRICT_MEMBER);
                    }
            }
        });

        configuration.put("Active", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("status", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.active.status"));
                put("approval", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.active.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.active.suffrage"));
                // Only the Active route carries "approved.automation", and it has no default when
                // the property is absent.
                put("approved.automation", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.active.approved.automation"));
                String propertyMembers = EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.active.members");
                    if (!propertyMembers.equals("issue.configuration.routes.active.members")) {
                        put("members", propertyMembers);
                    } else {
                        put("members", DEFAULT_RESTRICT_MEMBER);
                    }
            }
        });

        configuration.put("Review", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("status", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.review.status"));
                put("approval", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.review.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.review.suffrage"));
                String propertyMembers = EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.review.members");
                    if (!propertyMembers.equals("issue.configuration.routes.review.members")) {
                        put("members", propertyMembers);
                    } else {
                        put("members", DEFAULT_RESTRICT_MEMBER);
                    }
            }
        });

        configuration.put("Closed", new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("status", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.closed.status"));
                put("approval", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.closed.approval"));
                put("suffrage", EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.closed.suffrage"));
                String propertyMembers = EnoviaResourceBundle.getProperty(context,"emxIssueManagement",context.getSession().getLocale(),"issue.configuration.routes.closed.members");
                    if (!propertyMembers.equals("issue.configuration.routes.closed.members")) {
                        put("members", propertyMembers);
                    } else {
                        put("members", DEFAULT_RESTRICT_MEMBER);
                    }
            }
        });
    }

    /**
     * Loads the routes until the last one, "Closed", is stored, so a load that failed part way is
     * run again. Returns null for a status that is not one of the five route names.
     */
    public static synchronized Map<String, String> getRoute(Context context, String status) throws Exception {
        if (!configuration.containsKey("Closed")) {
            init(context);
        } 
        // Returns the stored map itself, so a caller that changes it changes the shared
        // configuration.
        return configuration.get(status);
    }

    public static synchronized JsonObject getConfiguration(Context context) throws Exception {
        if (!configuration.containsKey("Closed")) {
           init(context);
        }
        JsonObjectBuilder builder = _builderFactory.createObjectBuilder();
        // Parser converts the nested map, route by route, into a JSON object, giving {"routes":
        // {"Create": {...}, ...}}.
        builder.add("routes", Parser.getJSONObjectFromMap(null, configuration));    
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    public static synchronized void setConfiguration(Context context, JsonObject conf) throws Exception {
        if (!configuration.containsKey("Closed")) {
            init(context);
        }
       
        if (conf.containsKey("routes")) {
            // The unchecked cast assumes the JSON has two levels, route objects whose values are
            // strings.
            Map<String,Map<String,String>> data = (Map) Parser.getMapFromJSONObject(context, conf.getJsonObject("routes"));
            for(String routeName : data.keySet()) {
                if (configuration.get(routeName) != null) {
                    Map<String,String> values = data.get(routeName);
                    for (String key : values.keySet()) {
                        // A key whose stored value is null is treated the same as a missing key
                        // and cannot be set here.
                        if (configuration.get(routeName).get(key) != null) {
                            configuration.get(routeName).put(key, values.get(key));
                        }                        
                    }                
                }
            }           
        }
    }
}
