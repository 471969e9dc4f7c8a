// Stand-in for the host platform's issue modeler view of one issue (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.modeler;

import java.util.List;
import java.util.Set;

import com.lanvebex.enovia.changecommon.interfaces.IECMReport;
import com.lanvebex.enovia.changecommon.interfaces.IECMUserGroup;
import com.lanvebex.enovia.issue.issuepointer.IXAffectedItem;
import com.lanvebex.enovia.issue.issuepointer.IXContextItem;
import com.lanvebex.enovia.issue.issuepointer.IXIssuePointerBuilder;
import com.lanvebex.enovia.issue.issuepointer.IXResolution;
import com.lanvebex.enovia.issue.issuepointer.IXResolvedBy;

import matrix.db.AttributeList;
import matrix.db.Context;

/**
 * The live modeler view of an issue or issue template. People lists are new mutable lists of
 * login names on each call.
 */
public interface IXIssue {

	String getPhysicalId();

	void setReportingOrganizationFromIdentifier(Context context, String orgPhysicalId) throws Exception;

	void setResponsibleOrganizationFromIdentifier(Context context, String orgPhysicalId) throws Exception;

	void closeIssue(Context context, IECMReport report, IXIssueClosureKind closureKind) throws Exception;

	void reopenIssue(Context context, IECMReport report, AttributeList attributes) throws Exception;

	List<String> getCoOwners(Context context) throws Exception;

	void addUserAsCoowner(Context context, List<String> logins) throws Exception;

	void removeUserAsCoowner(Context context, List<String> logins) throws Exception;

	List<String> getAssignees(Context context) throws Exception;

	void addUserAsAssignee(Context context, List<String> logins) throws Exception;

	void removeUserAsAssignee(Context context, List<String> logins) throws Exception;

	List<IECMUserGroup> getGroupAssigneesList(Context context) throws Exception;

	void addGroupsAsAssignee(Context context, List<String> groups) throws Exception;

	void removeGroupsAsAssignee(Context context, List<String> groups) throws Exception;

	List<String> getContributors(Context context) throws Exception;

	void addUserAsContributor(Context context, List<String> logins) throws Exception;

	List<IECMUserGroup> getGroupContributorsList(Context context) throws Exception;

	void removeUserAsContributor(Context context, List<String> logins) throws Exception;

	void removeGroupsAsContributor(Context context, List<String> groups) throws Exception;

	List<String> getFollowers(Context context) throws Exception;

	List<IECMUserGroup> getGroupFollowerList(Context context) throws Exception;

	void addUserAsFollower(Context context, List<String> logins) throws Exception;

	void addGroupsAsFollower(Context context, List<String> groups) throws Exception;

	void removeUserAsFollower(Context context, List<String> logins) throws Exception;

	void removeGroupsAsFollower(Context context, List<String> groups) throws Exception;

	void approveIssue(Context context, String comment) throws Exception;

	void rejectIssue(Context context, String reason) throws Exception;

	/** Physical ids of the context user's open approval tasks on this issue. */
	Set<String> retrieveTasksToAcceptOrAssessForContextUser(Context context) throws Exception;

	void enableApproval(Context context) throws Exception;

	void disableApproval(Context context) throws Exception;

	/** The closure kinds allowed in the current state. */
	List<IXIssueClosureKind> getAllowedIssueClosure(Context context) throws Exception;

	boolean isResolvedClosure();

	boolean isCancelledClosure();

	List<IXAffectedItem> getConnectedAffectedItemList(Context context) throws Exception;

	List<IXContextItem> getConnectedContextItemList(Context context) throws Exception;

	List<IXResolvedBy> getConnectedResolvedByList(Context context) throws Exception;

	List<IXResolution> getConnectedResolutionList(Context context) throws Exception;

	/**
	 * Creates the pointer described by each builder. Problems go into the report; throws if
	 * the issue is closed.
	 */
	IECMReport addResourcePointer(Context context, List<? extends IXIssuePointerBuilder> builders) throws Exception;
}
