// Stand-in for the host platform's issue approval process (approval routes over the Store).
package com.lanvebex.enovia.issue.modeler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enovia.unifiedchange.services.Change3DNotificationServices;
import com.matrixone.apps.common.Route;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Store;

final class IssueApprovals {
	private IssueApprovals() {
	}

	/** Starts a Standard approval route on the issue with one open task for each assignee. */
	@SuppressWarnings("unchecked")
	static void enable(Context context, Store.Obj issue) throws Exception {
		if (activeRoute(issue) != null)
			throw new Exception("An approval route is already active on the issue " + issue.name);
		List<String> assignees = new XIssue(issue).getAssignees(context);
		if (assignees.isEmpty())
			throw new Exception("The issue " + issue.name + " has no assignee to approve it");
		Map<String, String> attributes = new HashMap<>();
		attributes.put("Route Base Purpose", "Standard");
		attributes.put("Route Base State", "state_" + issue.current);
		attributes.put("Route Base Policy", "policy_" + issue.policy.replace(" ", ""));
		MapList tasks = new MapList();
		for (String assignee : assignees)
			tasks.add(Map.of("approver", assignee, "Route Action", "Approve", "Title", "Approve issue " + issue.name));
		Route.createAndStartRouteFromReviewers(context, "", "Approval of issue " + issue.name, context.getUser(),
				issue.id, issue.policy, issue.current, attributes, tasks, true);
		Change3DNotificationServices.sendIssueApprovalNeededNotification(context, new DomainObject(issue.id), assignees);
	}

	/** Stops the active route. */
	static void disable(Context context, Store.Obj issue) throws Exception {
		Store.Obj route = activeRoute(issue);
		if (route == null)
			throw new Exception("No approval route is active on the issue " + issue.name);
		finish(context, route, "Stopped");
	}

	/** Completes the user's task; once none is open, finishes the route and promotes the issue. */
	static void approve(Context context, Store.Obj issue, String comment) throws Exception {
		Store.Obj route = decide(context, issue, "Approve", comment);
		if (!openTasks(route, null).isEmpty())
			return;
		finish(context, route, "Finished");
		new DomainObject(issue.id).promote(context);
		Change3DNotificationServices.sendIssueApprovedNotification(context, new DomainObject(issue.id), List.of(issue.owner));
	}

	/** Completes the user's task as rejected and stops the route. */
	static void reject(Context context, Store.Obj issue, String reason) throws Exception {
		finish(context, decide(context, issue, "Reject", reason), "Stopped");
		Change3DNotificationServices.sendIssueRejectedNotification(context, new DomainObject(issue.id), List.of(issue.owner));
	}

	/** Ids of the user's open tasks on the issue's routes. */
	static Set<String> openTasks(Context context, Store.Obj issue) {
		Set<String> ids = new LinkedHashSet<>();
		for (Store.Rel link : Store.get().relationshipsOf(issue, true, "Object Route"))
			for (Store.Obj task : openTasks(link.to, context.getUser()))
				ids.add(task.id);
		return ids;
	}

	private static Store.Obj decide(Context context, Store.Obj issue, String status, String comment) throws Exception {
		Store.Obj route = activeRoute(issue);
		List<Store.Obj> mine = route == null ? List.of() : openTasks(route, context.getUser());
		if (mine.isEmpty())
			throw new Exception("The user " + context.getUser() + " has no open approval task on the issue " + issue.name);
		DomainObject task = new DomainObject(mine.get(0).id);
		task.setAttributeValues(context, Map.of("Approval Status", status, "Comments", comment, "Reviewers Comments",
				comment, "Actual Completion Date", Store.now()));
		task.promote(context);
		return route;
	}

	private static void finish(Context context, Store.Obj route, String status) throws Exception {
		DomainObject handle = new DomainObject(route.id);
		handle.setAttributeValue(context, "Route Status", status);
		handle.promote(context);
	}

	/** The issue's route in process and started, or null. */
	private static Store.Obj activeRoute(Store.Obj issue) {
		for (Store.Rel link : Store.get().relationshipsOf(issue, true, "Object Route"))
			if (link.to.current.equals("In Process") && "Started".equals(link.to.attributes.get("Route Status")))
				return link.to;
		return null;
	}

	/** The route's tasks not yet in their last state, of that assignee (null: of anyone). */
	private static List<Store.Obj> openTasks(Store.Obj route, String assignee) {
		Store store = Store.get();
		List<Store.Obj> tasks = new ArrayList<>();
		for (Store.Rel link : store.relationshipsOf(route, false, "Route Task")) {
			if (link.from.current.equals(store.lastState(link.from)))
				continue;
			for (Store.Rel assigned : store.relationshipsOf(link.from, true, "Project Task"))
				if (assignee == null || assignee.equals(assigned.to.name))
					tasks.add(link.from);
		}
		return tasks;
	}
}
