/*
 * Sends issue notifications through Change3DNotificationServices for four events: approval
 * requested, decision made, comment added and mention. Each handler builds a list of user names,
 * drops every entry equal to the current context user, and sends nothing when the list ends up
 * empty. A handler returns true only when the send call returns normally. Any exception is logged
 * and turned into false, so callers never see a failure. The constructor looks up the notification
 * and dashboard URLs through Services.
 */
package com.lanvebex.issues.notifications;

import com.lanvebex.enovia.unifiedchange.services.Change3DNotificationServices;
import com.lanvebex.issues.apis.People;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.utils.Services;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class Notifications {
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.notifications");

    private final int MAX_SIZE_ISSUE_TITLE = 50;
    private final int NOTIFICATION_REQUEST_TIMEOUT = 10 * 1000;

    private String notificationURL = null;
    private String dashboardURL = null;

    public Notifications(Context context) throws Exception {
        // Both fields get empty strings first, so if Services fails they stay non-null. That
        // failure is logged and not rethrown.
        notificationURL = "";
        dashboardURL = "";

        try {
            Services services = new Services(context);

            notificationURL = services.get3DNotificationsURL();
            dashboardURL = services.get3DDashboardURL();
        } catch (Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * The caller's approvers list is changed in place by removeIf. For example, ["alice", "me"]
     * becomes ["alice"] when the current user is "me".
     */
    public boolean onApproval(Context context, Issue issue, List<String> approvers) throws Exception {
        try {
            approvers.removeIf(context.getUser()::equals); // Exclude me from the notification

            if (approvers.isEmpty()) return false;

            Change3DNotificationServices.sendIssueApprovalNeededNotification(context, issue, approvers);
            return true;
        } catch (Exception e){
            _logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Only the issue owner is notified. The self-check runs before the status check, so an owner
     * deciding on their own issue gets false whatever the status is.
     */
    public boolean onDecision(Context context, Issue issue, String username, String status) throws Exception {
        try {        
            List<String> owner = new ArrayList<>();
            owner.add(issue.getOwner(context).getName());

            owner.removeIf(context.getUser()::equals); // Exclude me from the notification

            if (owner.isEmpty()) return false;

            // Matching is exact and case-sensitive, so "Approved" falls to the default branch. A
            // null status throws in the switch, and that exception is caught and turned into
            // false.
            switch(status){
                case "approved":
                    Change3DNotificationServices.sendIssueApprovedNotification(context, issue, owner);
                    break;
                case "rejected":
                    Change3DNotificationServices.sendIssueRejectedNotification(context, issue, owner);
                    break;
                default:
                    return false;
            }
            return true;
        } catch (Exception e){
            _logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    public boolean onComment(Context context, Issue issue) {
        try {
            new People(context);
            // The list is not deduplicated. A user who is both co-owner and assignee appears
            // twice, and removeIf drops every copy of the current user.
            List<String> members = new ArrayList<>();
            members.add(issue.getOwner(context).getName());
            members.addAll(issue.getCoOwners(context));
            members.addAll(issue.getAssignees(context));

            members.removeIf(context.getUser()::equals); // Exclude me from the notification
            
            if (members.isEmpty()) return false;

            Change3DNotificationServices.sendIssueCommentMadeNotification(context, issue, members);
            return true;
        } catch (Exception e){
            _logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    public boolean onMention(Context context, Issue issue, List<String> mentionned) {
        try {
            // Like onApproval, this edits the caller's list in place.
            mentionned.removeIf(context.getUser()::equals); // Exclude me from the notification

            if (mentionned.isEmpty()) return false;

            Change3DNotificationServices.sendIssueMentionedInNotification(context, issue, mentionned);
            return true;
        } catch (Exception e){
            _logger.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }


}
