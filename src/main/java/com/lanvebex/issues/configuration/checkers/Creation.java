/*
 * Decides whether the current user may create an issue and returns a Permission. Users whose
 * active security context contains either VPLM administrator role name are denied outright. For
 * everyone else, the requested state and waitingOn values select an approval route, and only an
 * active route with ASSIGNEES approval adds a rule: a non-empty assignees array. Each denial
 * carries a fixed English message plus a localized reason from the issue management string
 * resource.
 */
package com.lanvebex.issues.configuration.checkers;

import com.lanvebex.issues.configuration.Approvals;
import com.lanvebex.issues.configuration.Permission;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.JsonObject;

import java.util.Map;

import matrix.db.Context;

public class Creation {

    /**
     * Checks whether the current user may create an issue described by the given arguments.
     * Administrators are refused; when an active route requires assignees, at least one assignee is needed.
     */
    public static Permission isGranted(Context context, JsonObject args) throws Exception {

        // Role names come from schema properties and are matched as substrings of the security
        // context string, so any context containing either name counts as admin.
        String securityContext = PersonUtil.getActiveSecurityContext(context);
        String roleProjectAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMProjectAdministrator");
        String roleVPLMAdmin = PropertyUtil.getSchemaProperty(context, "role_VPLMAdmin");
        if ( !securityContext.contains( roleProjectAdmin ) && !securityContext.contains( roleVPLMAdmin ) ) {
            // Defaults to Create when the state key is absent or holds an empty string.
            String state = "Create";
            if ( args.containsKey("state") )
            {
                final String argState = args.getString("state");
                if ( argState != null && !argState.isEmpty() ) {
                    state = argState;
                }
            }

            // With the default Unassigned, toControlAtCreation is false and the route rules are
            // skipped entirely.
            String waitingOn = "Unassigned";
            if ( args.containsKey("waitingOn") )
            {
                final String argWaitingOn = args.getString("waitingOn");
                if ( argWaitingOn != null && !argWaitingOn.isEmpty() ) {
                    waitingOn = argWaitingOn;
                }
            }

            Map route = Approvals .getRoute(context,state);
            var toControlAtCreation = route != null && !waitingOn.equals("Unassigned");
            if( toControlAtCreation ){
                // Route status and approval strings must match Approvals.Rules constant names
                // exactly; any other value makes valueOf throw instead of returning a Permission.
                var routeStatus = Approvals.Rules.valueOf((String) route.get("status"));
                if( routeStatus == Approvals.Rules.ACTIVE ) {
                    var approvalCriteria = Approvals.Rules.valueOf((String) route.get("approval"));
                    String i18nReason = "issue.permissions.creation";
                    String reason = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), i18nReason);
                    String errorMessageReason = "You need at least one assignee to create an issue, as a validation process is attached to the issue for assignees";
                    switch (approvalCriteria) {
                        // Example: an active ASSIGNEES route with assignees [] or no assignees key
                        // is denied, while one assignee passes; other approval criteria fall
                        // through to GRANTED.
                        case ASSIGNEES: if( args.containsKey("assignees") ) {
                            if (args.getJsonArray("assignees").isEmpty()) {
                                return new Permission(Permission.Access.DENIED, errorMessageReason, reason);
                            }
                        }
                        else {
                            return new Permission(Permission.Access.DENIED, errorMessageReason, reason);
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
        else {
            String message = "Admin not allowed to create Issue";
            String i18nReason = "issue.permissions.restrictcreation";
            String reason = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), i18nReason);
            return new Permission(Permission.Access.DENIED, message, reason);
        }

        return new Permission(Permission.Access.GRANTED);
    }
}
