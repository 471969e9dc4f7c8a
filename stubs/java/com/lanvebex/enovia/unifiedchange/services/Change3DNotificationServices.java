// Stand-in for the host platform's 3D notification services for issues; the real one cannot be had.
package com.lanvebex.enovia.unifiedchange.services;

import java.util.List;
import java.util.logging.Logger;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;

/**
 * Sends issue notifications. The stand-in records each one in the log instead of sending it.
 */
public class Change3DNotificationServices {

	private static final Logger LOGGER = Logger.getLogger("com.lanvebex.enovia.unifiedchange.services");

	/** Nothing to initialise in the stand-in. */
	public static void initializingNotificationServerForIssue(Context context) throws Exception {
	}

	public static void sendIssueApprovalNeededNotification(Context context, DomainObject issue, List<String> logins) throws Exception {
		log(context, "IssueApprovalNeeded", issue, logins);
	}

	public static void sendIssueApprovedNotification(Context context, DomainObject issue, List<String> logins) throws Exception {
		log(context, "IssueApproved", issue, logins);
	}

	public static void sendIssueRejectedNotification(Context context, DomainObject issue, List<String> logins) throws Exception {
		log(context, "IssueRejected", issue, logins);
	}

	public static void sendIssueCommentMadeNotification(Context context, DomainObject issue, List<String> logins) throws Exception {
		log(context, "IssueCommentMade", issue, logins);
	}

	public static void sendIssueMentionedInNotification(Context context, DomainObject issue, List<String> logins) throws Exception {
		log(context, "IssueMentionedIn", issue, logins);
	}

	private static void log(Context context, String event, DomainObject issue, List<String> logins) throws Exception {
		LOGGER.info("notification " + event + " for issue " + issue.getId(context) + " to " + logins);
	}
}
