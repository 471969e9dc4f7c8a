/*
 * Supplies the checker for updating issue properties: a closed issue is refused with a localized
 * reason before roles are consulted, and any other state defers to the role-based decision.
 */
package com.lanvebex.issues.configuration.checkers;

import com.lanvebex.issues.configuration.Permission;
import com.lanvebex.issues.configuration.Permissions;
import com.lanvebex.issues.models.Issue;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.List;

import matrix.db.Context;

public class Properties {
    public static class Update implements Permissions.Checker {
        @Override
        public Permission check(Context context, Permissions.Actions actions, Issue issue, List<String> args) throws Exception {

            // Only the exact state Closed blocks updates; every other state, including unknown
            // ones, reaches the role check.
            if (issue.getState(context).equals("Closed")) {
                String i18nReason = "issue.permissions.properties.closed";
                String message = "The issue is closed, you cannot update it";
                String reason = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), i18nReason);
                return new Permission(Permission.Access.DENIED, message, reason);
            }

            return Permissions.isGrantedByRoles(context, actions, issue);
        }
    }
}
