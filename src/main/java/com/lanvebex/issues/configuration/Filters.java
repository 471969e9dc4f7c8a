/*
 * Builds a filter expression that limits results to the current user's organization, project, or
 * both, using the values Organizations returns for the context. Any other class name gives an
 * empty filter.
 */
package com.lanvebex.issues.configuration;

import com.lanvebex.issues.apis.Organizations;

import matrix.db.Context;

public class Filters {

    /**
     * For "organization-project" both clauses are joined with && inside parentheses, e.g.
     * (organization == 'A' && project == 'B').
     */
    public static String computeDefaultFilterForAll(Context context, String classname) throws Exception {

        Organizations organizations = new Organizations();
        String filter = "";

        if (classname.equals("organization")) {
            filter = "organization == '" + organizations.getOrganization(context) + "'";
        } else if (classname.equals("project")) {
            filter = "project == '" + organizations.getProject(context) + "'";
        } else if (classname.equals("organization-project")) {
            filter = "(organization == '" + organizations.getOrganization(context) + "' && project == '" + organizations.getProject(context) + "')";
        }

        return filter;

    }

}
