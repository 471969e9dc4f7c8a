// Stand-in for the host platform's issue query parameters, which IssueQuery applies to the in-memory Store.
package com.lanvebex.enovia.issue.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalIndexSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalRealTimeSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueQuerySource;
import com.lanvebex.enovia.issue.query.clause.XIssueRoles;
import com.lanvebex.enovia.issue.query.clause.XIssueStatusClauses;
import com.lanvebex.enovia.issue.query.clause.XIssueWhereDateClauses;

public class IssueQueryParameters implements IXIssueQueryParameters {
	XIssueQuerySource source = XIssueQuerySource.REALTIME;
	final Set<XIssueRoles> roles = EnumSet.noneOf(XIssueRoles.class);
	final Set<XIssueStatusClauses> statuses = EnumSet.noneOf(XIssueStatusClauses.class);
	final Set<XIssueAdditionalIndexSelectables> indexSelectables = EnumSet.noneOf(XIssueAdditionalIndexSelectables.class);
	final Set<XIssueAdditionalRealTimeSelectables> realTimeSelectables = EnumSet.noneOf(XIssueAdditionalRealTimeSelectables.class);
	final List<String> outOfScope = new ArrayList<>();
	/** Null when the clause or restriction is not set. */
	List<String> physicalIds, organizations, responsibleOrganizations, affectedFilter, resolutionFilter, contextFilter;
	boolean affected, contexts, resolutions, resolvedBy, templates;
	Date modifiedAfter;

	public void setSource(XIssueQuerySource source) {
		this.source = source;
	}

	public void addPhysicalIds(List<String> ids) {
		if (physicalIds == null)
			physicalIds = new ArrayList<>();
		physicalIds.addAll(ids);
	}

	public void addRole(XIssueRoles role) {
		roles.add(role);
	}

	public void addStatus(XIssueStatusClauses status) {
		statuses.add(status);
	}

	public void setOrganizationsClause(List<String> names) {
		organizations = new ArrayList<>(names);
	}

	public void setResponsibleOrganizationsClause(List<String> names) {
		responsibleOrganizations = new ArrayList<>(names);
	}

	public void setFilteringObjectsForAffectedItems(List<String> ids) {
		affectedFilter = new ArrayList<>(ids);
	}

	public void setFilteringObjectsForResolution(List<String> ids) {
		resolutionFilter = new ArrayList<>(ids);
	}

	public void setFilteringObjectsForContexts(List<String> ids) {
		contextFilter = new ArrayList<>(ids);
	}

	public void addSelectablesListForIndex(Set<XIssueAdditionalIndexSelectables> selectables) {
		indexSelectables.addAll(selectables);
	}

	public void addSelectablesListForRealTime(Set<XIssueAdditionalRealTimeSelectables> selectables) {
		realTimeSelectables.addAll(selectables);
	}

	public void addOutOfScopeSelectables(List<String> selectables) {
		outOfScope.addAll(selectables);
	}

	public void setRetrieveCompleteAffectedItems(boolean retrieve) {
		affected = retrieve;
	}

	public void setRetrieveContextItem(boolean retrieve) {
		contexts = retrieve;
	}

	public void setRetrieveResolution(boolean retrieve) {
		resolutions = retrieve;
	}

	public void setRetrieveResolvedBy(boolean retrieve) {
		resolvedBy = retrieve;
	}

	public void setIssueTemplateQuery(boolean templates) {
		this.templates = templates;
	}

	public void addWhereDateClause(XIssueWhereDateClauses clause, Date date) {
		modifiedAfter = date;
	}
}
