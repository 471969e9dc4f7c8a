/*
 * Provides the permission checkers for closing and reopening an issue. Each one first tests a
 * lifecycle precondition and, if it fails, returns DENIED with a fixed message and a localized
 * reason. Otherwise the decision is left to the role-based check in Permissions.
 */
package com.lanvebex.issues.configuration.checkers;

import com.lanvebex.issues.configuration.Permission;
import com.lanvebex.issues.configuration.Permissions;
import com.lanvebex.issues.models.Issue;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.List;

import matrix.db.Context;

public class Lifecycle {
    public static class Close implements Permissions.Checker {
        @Override
        public Permission check(Context context, Permissions.Actions actions, Issue issue, List<String> args) throws Exception {

            // Any route returned for the issue blocks manual closure, whatever the user's roles.
            if( issue.getRoute(context) != null ){
                String i18nReason = "issue.permissions.closure.approval";
                String message = "An active route is currently attached to the issue, manual closure is impossible";
                String reason = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), i18nReason);
                return new Permission(Permission.Access.DENIED, message, reason);
            }

            // Reached only when no route is attached, so roles alone decide.
            return Permissions.isGrantedByRoles(context, actions, issue);

        }
    }

    public static class Reopen implements  Permissions.Checker {
        @Override
        public Permission check(Context context, Permissions.Actions actions, Issue issue, List<String> args) throws Exception {

            // The comparison is exact and case-sensitive, so only the state named Closed passes on
            // to the role check.
            if (!issue.getState(context).equals("Closed")) {
                String i18nReason = "issue.permissions.reopener.closed";
                String message = "The issue is not yet closed, reopening it is impossible";
                String reason = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), i18nReason);
                return new Permission(Permission.Access.DENIED, message, reason);
            }

            return Permissions.isGrantedByRoles(context, actions, issue);
        }
    }

}
