// Stand-in for the host platform's issue query parameters (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.query;

import java.util.Date;
import java.util.List;
import java.util.Set;

import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalIndexSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalRealTimeSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueQuerySource;
import com.lanvebex.enovia.issue.query.clause.XIssueRoles;
import com.lanvebex.enovia.issue.query.clause.XIssueStatusClauses;
import com.lanvebex.enovia.issue.query.clause.XIssueWhereDateClauses;

/**
 * What an issue query selects and returns.
 */
public interface IXIssueQueryParameters {

	/** The default source behaves like REALTIME. */
	void setSource(XIssueQuerySource source);

	void addPhysicalIds(List<String> physicalIds);

	void addRole(XIssueRoles role);

	void addStatus(XIssueStatusClauses status);

	/** Organization names. */
	void setOrganizationsClause(List<String> organizations);

	/** Organization names. */
	void setResponsibleOrganizationsClause(List<String> organizations);

	void setFilteringObjectsForAffectedItems(List<String> physicalIds);

	void setFilteringObjectsForResolution(List<String> physicalIds);

	void setFilteringObjectsForContexts(List<String> physicalIds);

	void addSelectablesListForIndex(Set<XIssueAdditionalIndexSelectables> selectables);

	void addSelectablesListForRealTime(Set<XIssueAdditionalRealTimeSelectables> selectables);

	void addOutOfScopeSelectables(List<String> selectables);

	void setRetrieveCompleteAffectedItems(boolean retrieve);

	void setRetrieveContextItem(boolean retrieve);

	void setRetrieveResolution(boolean retrieve);

	void setRetrieveResolvedBy(boolean retrieve);

	/** True returns only templates; false (the default) only issues. */
	void setIssueTemplateQuery(boolean templates);

	void addWhereDateClause(XIssueWhereDateClauses clause, Date date);
}
