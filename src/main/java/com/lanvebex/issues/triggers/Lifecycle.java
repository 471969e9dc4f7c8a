/*
 * Handles issue lifecycle trigger events: before promotion an issue is prepared for the step its
 * current state leads to, and before approval the approval comment is written into issue
 * attributes according to the route configured for the current state. The short post-promotion and
 * post-demotion forms delegate to the boolean forms with true.
 */
package com.lanvebex.issues.triggers;

import com.lanvebex.issues.configuration.Approvals;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.utils.Constants;
import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.Utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class Lifecycle {

    public static void onPrePromotion(Context context, Issue issue) throws Exception {
        String state = issue.getState(context);
        // Only Create and Review trigger preparation, for assignement and closure respectively;
        // other states do no work, and a null state makes the switch throw NullPointerException.
        switch (state) {
            case "Create":
                issue.prepare(context, "assignement");
                break;
            case "Review":
                issue.prepare(context, "closure");
                break;
        }
    }

    public static void onPostPromotion(Context context, Issue issue) throws Exception {
        onPostPromotion(context, issue, true);
    }

    public static void onPostPromotion(Context context, Issue issue, boolean smSplive) throws Exception {
    }

    public static void onPostDemotion(Context context, Issue issue) throws Exception {
        onPostDemotion(context, issue, true);
    }

    public static void onPostDemotion(Context context, Issue issue, boolean smSplive) throws Exception {
    }

    public static void onPreApproval(Context context, Issue issue, String approvalComment) throws Exception {
        String state = issue.getState(context);

        // The route for the current state supplies the comma-separated automation rules; a missing
        // or empty entry means approval changes no attribute.
        String approvalAutomation = Approvals.getRoute(context, state).get("approved.automation");

        if (approvalAutomation != null && !approvalAutomation.isEmpty()) {
            // Each rule has the form "<jsonKey>:<set|append|none>"
            String[] rules = approvalAutomation.split(",");
            String rule;
            for (int i = 0; i < rules.length; i++) {
                rule = rules[i];
                String[] tokens = rule.split(":");

                // The JSON key maps to a database selectable whose wrapper is stripped, e.g.
                // attribute[Severity] becomes Severity; an unmapped key throws
                // NullPointerException and a rule with no colon throws
                // ArrayIndexOutOfBoundsException at tokens[1].
                String attribute = Constants.JSON_TO_DB.get(tokens[0])
                        .replace("attribute[", "")
                        .replace("]", "");
                switch (tokens[1]) {
                    case "set": {
                        // The write runs under the elevated context. Closing god pops it, even
                        // when the write throws.
                        try (God god = Utilities.rise(context)) {
                            issue.setAttributeValue(context, attribute, approvalComment);
                        } catch (Exception ex) {
                            Logger.getLogger("com.lanvebex.issues.triggers").log(Level.SEVERE, ex.getMessage(), ex);
                            throw new Exception(ex);
                        }
                        break;
                    }
                    case "append": {
                        // The current value is read under the caller's context, then the comment
                        // is added on a new line and the whole value is written back under the
                        // elevated context.
                        String value = issue.getAttributeValue(context, attribute);
                        value += System.lineSeparator() + approvalComment;
                        try (God god = Utilities.rise(context)) {
                            issue.setAttributeValue(context, attribute, value);
                        } catch (Exception ex) {
                            Logger.getLogger("com.lanvebex.issues.triggers").log(Level.SEVERE, ex.getMessage(), ex);
                            throw new Exception(ex);
                        }
                        break;
                    }
                    // Matching is case-sensitive, so none and any unknown action leave the
                    // attribute untouched.
                    case "none":
                    default:
                }
            }
        }
    }

}
