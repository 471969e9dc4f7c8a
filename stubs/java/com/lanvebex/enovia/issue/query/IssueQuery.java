// Stand-in for the host platform's issue query: the in-memory Store's issues (or templates) that match, in pages.
package com.lanvebex.enovia.issue.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.lanvebex.enovia.issue.query.clause.XIssueRoles;
import com.lanvebex.enovia.issue.query.clause.XIssueStatusClauses;
import com.matrixone.apps.domain.util.eMatrixDateFormat;

import matrix.db.Context;
import matrix.db.Selects;
import matrix.db.Store;

/**
 * The index and the realtime sources read the same store, so the index counts as up to date at
 * the moment the query is made.
 */
public class IssueQuery implements IXIssueQuery {
	static final int PAGE_SIZE = 20;
	private final long indexedDate = System.currentTimeMillis() / 1000;
	private final List<IXBrowseIssue> rows = new ArrayList<>();

	public IssueQuery(Context context, IssueQueryParameters parameters) throws Exception {
		Store store = Store.get();
		synchronized (store) {
			for (Store.Obj obj : new ArrayList<>(store.objects.values()))
				if (matches(store, context.getUser(), obj, parameters)) {
					BrowseIssue row = new BrowseIssue(context, obj, parameters);
					if (row.pointsTo(parameters))
						rows.add(row);
				}
		}
	}

	/** Kind and policy, status, ids and date, then the union of the role and organization clauses. */
	private static boolean matches(Store store, String user, Store.Obj obj, IssueQueryParameters p) {
		if (!store.isKindOf(obj.type, "Issue") || "Issue Template".equals(obj.policy) != p.templates)
			return false;
		boolean closed = obj.current.equals(store.lastState(obj));
		if (!p.statuses.isEmpty() && !p.statuses.contains(closed ? XIssueStatusClauses.INACTIVE : XIssueStatusClauses.ACTIVE)
				|| p.physicalIds != null && !p.physicalIds.contains(obj.id)
				|| p.modifiedAfter != null && !eMatrixDateFormat.getJavaDate(obj.modified).after(p.modifiedAfter))
			return false;
		if (p.roles.isEmpty() && p.organizations == null && p.responsibleOrganizations == null)
			return true;
		return p.roles.contains(XIssueRoles.OWNER) && user.equals(obj.owner)
				|| p.roles.contains(XIssueRoles.COOWNER) && has(store, obj, "from[Change Coordinator].to[Person].name", user)
				|| p.roles.contains(XIssueRoles.ASSIGNEE) && (has(store, obj, "from[Technical Assignee].to[Person].name", user)
						|| has(store, obj, "from[Technical Assignee].to[Group Proxy].from[Group Member].to.name", user))
				|| p.roles.contains(XIssueRoles.CONTRIBUTOR) && has(store, obj, "from[Change Contributor].to[Person].name", user)
				|| p.organizations != null && p.organizations.contains(obj.organization)
				|| p.responsibleOrganizations != null && !Collections.disjoint(p.responsibleOrganizations,
						Selects.values(store, obj, "to[Design Responsibility].from.name"));
	}

	private static boolean has(Store store, Store.Obj obj, String select, String value) {
		return Selects.values(store, obj, select).contains(value);
	}

	public long getLastIndexedDate() {
		return indexedDate;
	}

	public int getNumberOfPages() {
		return (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	public List<IXBrowseIssue> getPageContent(Context context, int page) {
		int from = Math.max(0, (page - 1) * PAGE_SIZE);
		return new ArrayList<>(rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE_SIZE, rows.size())));
	}
}
