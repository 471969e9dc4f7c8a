// Stand-in for the host platform's issue modeler view of one issue, reading and writing the
// in-memory Store (matrix.db.Store): people and organizations are the issue's connections.
package com.lanvebex.enovia.issue.modeler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.lanvebex.enovia.changecommon.interfaces.IECMReport;
import com.lanvebex.enovia.changecommon.interfaces.IECMUserGroup;
import com.lanvebex.enovia.issue.issuepointer.IXAffectedItem;
import com.lanvebex.enovia.issue.issuepointer.IXContextItem;
import com.lanvebex.enovia.issue.issuepointer.IXIssuePointerBuilder;
import com.lanvebex.enovia.issue.issuepointer.IXResolution;
import com.lanvebex.enovia.issue.issuepointer.IXResolvedBy;
import com.lanvebex.enovia.issue.issuepointer.IssuePointers;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.Context;
import matrix.db.Store;

public class XIssue implements IXIssue {
	static final String ASSIGNEE = "Technical Assignee", COORDINATOR = "Change Coordinator",
			CONTRIBUTOR = "Change Contributor", FOLLOWER = "Change Follower";
	private final Store.Obj issue;

	public XIssue(Store.Obj issue) {
		this.issue = issue;
	}

	public Store.Obj object() {
		return issue;
	}

	public String getPhysicalId() {
		return issue.id;
	}

	// ------------------------------------------------------------------ organizations

	public void setReportingOrganizationFromIdentifier(Context context, String orgPhysicalId) throws Exception {
		relink(context, "Reporting Organization", orgPhysicalId);
	}

	public void setResponsibleOrganizationFromIdentifier(Context context, String orgPhysicalId) throws Exception {
		relink(context, "Design Responsibility", orgPhysicalId);
	}

	private void relink(Context context, String relationship, String orgPhysicalId) throws Exception {
		Store store = Store.get();
		Store.Obj organization = store.object(orgPhysicalId);
		if (organization == null || !store.isKindOf(organization.type, "Organization"))
			throw new Exception("Organization '" + orgPhysicalId + "' cannot be found");
		for (Store.Rel rel : store.relationshipsOf(issue, false, relationship))
			store.disconnect(context, rel);
		store.connect(context, relationship, organization, issue);
	}

	// ------------------------------------------------------------------ lifecycle

	/** Applies the closure kind and its attributes, then moves the issue to the last state. */
	public void closeIssue(Context context, IECMReport report, IXIssueClosureKind closureKind) throws Exception {
		Store store = Store.get();
		if (issue.current.equals(store.lastState(issue)))
			throw new Exception("The issue " + issue.name + " is already closed");
		ClosureKind kind = (ClosureKind) closureKind;
		setAttributes(context, kind.attributes);
		setClosure(context, kind.getInterfaceName());
		store.set(context, issue, "current", store.lastState(issue));
	}

	/** Sets the attributes, clears the closure kind and moves the issue back to its first state. */
	public void reopenIssue(Context context, IECMReport report, AttributeList attributes) throws Exception {
		Store store = Store.get();
		setAttributes(context, attributes);
		setClosure(context, null);
		store.set(context, issue, "current", store.policies.get(issue.policy).get(0));
	}

	private void setAttributes(Context context, AttributeList attributes) {
		if (attributes != null)
			for (Attribute attribute : attributes)
				Store.get().set(context, issue, "attribute[" + attribute.getName() + "]", attribute.getValue());
	}

	private void setClosure(Context context, String kind) {
		synchronized (Store.get()) {
			issue.interfaces.removeAll(ClosureKind.KINDS);
			if (kind != null)
				issue.interfaces.add(kind);
		}
	}

	public List<IXIssueClosureKind> getAllowedIssueClosure(Context context) throws Exception {
		List<IXIssueClosureKind> kinds = new ArrayList<>();
		for (String kind : ClosureKind.KINDS)
			kinds.add(new ClosureKind(kind));
		return kinds;
	}

	public boolean isResolvedClosure() {
		return issue.interfaces.contains(ClosureKind.RESOLVED);
	}

	public boolean isCancelledClosure() {
		return issue.interfaces.contains(ClosureKind.CANCELLED);
	}

	// ------------------------------------------------------------------ people

	/** Names of the persons the issue points to through the relationship. */
	private List<String> persons(String relationship) {
		List<String> names = new ArrayList<>();
		for (Store.Rel rel : Store.get().relationshipsOf(issue, true, relationship))
			if (rel.to.type.equals("Person"))
				names.add(rel.to.name);
		return names;
	}

	private List<IECMUserGroup> groups(String relationship) {
		List<IECMUserGroup> groups = new ArrayList<>();
		for (Store.Rel rel : Store.get().relationshipsOf(issue, true, relationship))
			if (Store.get().isKindOf(rel.to.type, "Group Proxy"))
				groups.add(new UserGroup(rel.to));
		return groups;
	}

	private void addPersons(Context context, String relationship, List<String> logins) throws Exception {
		Store store = Store.get();
		List<Store.Obj> persons = new ArrayList<>();
		synchronized (store) {
			for (String login : logins) {
				Store.Obj person = store.find("Person", login);
				if (person == null)
					throw new Exception("At least one of the given user cannot be found: " + login);
				persons.add(person);
			}
		}
		List<String> present = persons(relationship);
		for (Store.Obj person : persons)
			if (!present.contains(person.name)) {
				store.connect(context, relationship, issue, person);
				present.add(person.name);
			}
	}

	/** Removes the connections to the named persons, or to the groups given by id or URI. */
	private void remove(Context context, String relationship, List<String> names, boolean groups) {
		Store store = Store.get();
		for (Store.Rel rel : store.relationshipsOf(issue, true, relationship)) {
			boolean group = store.isKindOf(rel.to.type, "Group Proxy");
			if (group == groups && (names.contains(group ? rel.to.id : rel.to.name)
					|| group && names.contains(rel.to.attributes.get("GroupURI"))))
				store.disconnect(context, rel);
		}
	}

	private void addGroups(Context context, String relationship, List<String> ids) {
		Store store = Store.get();
		List<String> present = new ArrayList<>();
		for (IECMUserGroup group : groups(relationship))
			present.add(group.getPid());
		synchronized (store) {
			for (String id : ids)
				for (Store.Obj obj : new ArrayList<>(store.objects.values()))
					if (store.isKindOf(obj.type, "Group Proxy") && id != null
							&& (id.equals(obj.id) || id.equals(obj.attributes.get("GroupURI"))) && !present.contains(obj.id)) {
						store.connect(context, relationship, issue, obj);
						present.add(obj.id);
					}
		}
	}

	public List<String> getCoOwners(Context context) throws Exception {
		return persons(COORDINATOR);
	}

	public void addUserAsCoowner(Context context, List<String> logins) throws Exception {
		addPersons(context, COORDINATOR, logins);
	}

	public void removeUserAsCoowner(Context context, List<String> logins) throws Exception {
		remove(context, COORDINATOR, logins, false);
	}

	public List<String> getAssignees(Context context) throws Exception {
		return persons(ASSIGNEE);
	}

	public void addUserAsAssignee(Context context, List<String> logins) throws Exception {
		addPersons(context, ASSIGNEE, logins);
	}

	public void removeUserAsAssignee(Context context, List<String> logins) throws Exception {
		remove(context, ASSIGNEE, logins, false);
	}

	public List<IECMUserGroup> getGroupAssigneesList(Context context) throws Exception {
		return groups(ASSIGNEE);
	}

	public void addGroupsAsAssignee(Context context, List<String> groups) throws Exception {
		addGroups(context, ASSIGNEE, groups);
	}

	public void removeGroupsAsAssignee(Context context, List<String> groups) throws Exception {
		remove(context, ASSIGNEE, groups, true);
	}

	public List<String> getContributors(Context context) throws Exception {
		return persons(CONTRIBUTOR);
	}

	public void addUserAsContributor(Context context, List<String> logins) throws Exception {
		addPersons(context, CONTRIBUTOR, logins);
	}

	public List<IECMUserGroup> getGroupContributorsList(Context context) throws Exception {
		return groups(CONTRIBUTOR);
	}

	public void removeUserAsContributor(Context context, List<String> logins) throws Exception {
		remove(context, CONTRIBUTOR, logins, false);
	}

	public void removeGroupsAsContributor(Context context, List<String> groups) throws Exception {
		remove(context, CONTRIBUTOR, groups, true);
	}

	public List<String> getFollowers(Context context) throws Exception {
		return persons(FOLLOWER);
	}

	public List<IECMUserGroup> getGroupFollowerList(Context context) throws Exception {
		return groups(FOLLOWER);
	}

	public void addUserAsFollower(Context context, List<String> logins) throws Exception {
		addPersons(context, FOLLOWER, logins);
	}

	public void addGroupsAsFollower(Context context, List<String> groups) throws Exception {
		addGroups(context, FOLLOWER, groups);
	}

	public void removeUserAsFollower(Context context, List<String> logins) throws Exception {
		remove(context, FOLLOWER, logins, false);
	}

	public void removeGroupsAsFollower(Context context, List<String> groups) throws Exception {
		remove(context, FOLLOWER, groups, true);
	}

	// ------------------------------------------------------------------ approvals

	public void approveIssue(Context context, String comment) throws Exception {
		IssueApprovals.approve(context, issue, comment);
	}

	public void rejectIssue(Context context, String reason) throws Exception {
		IssueApprovals.reject(context, issue, reason);
	}

	public Set<String> retrieveTasksToAcceptOrAssessForContextUser(Context context) throws Exception {
		return IssueApprovals.openTasks(context, issue);
	}

	public void enableApproval(Context context) throws Exception {
		IssueApprovals.enable(context, issue);
	}

	public void disableApproval(Context context) throws Exception {
		IssueApprovals.disable(context, issue);
	}

	// ------------------------------------------------------------------ related items

	public List<IXAffectedItem> getConnectedAffectedItemList(Context context) throws Exception {
		return IssuePointers.affectedItems(context, issue);
	}

	public List<IXContextItem> getConnectedContextItemList(Context context) throws Exception {
		return IssuePointers.contextItems(context, issue);
	}

	public List<IXResolvedBy> getConnectedResolvedByList(Context context) throws Exception {
		return IssuePointers.resolvedByItems(context, issue);
	}

	public List<IXResolution> getConnectedResolutionList(Context context) throws Exception {
		return IssuePointers.resolutions(context, issue);
	}

	public IECMReport addResourcePointer(Context context, List<? extends IXIssuePointerBuilder> builders)
			throws Exception {
		return IssuePointers.add(context, issue, builders);
	}
}
