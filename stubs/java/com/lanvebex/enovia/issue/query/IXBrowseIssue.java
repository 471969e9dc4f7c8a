// Stand-in for the host platform's issue query row (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.query;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalIndexSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalRealTimeSelectables;

import matrix.util.Pair;
import matrix.util.StringList;

/**
 * One issue (or template) of a query result. String getters may return null; the lists and
 * maps are never null.
 */
public interface IXBrowseIssue {

	String getPhysicalId();

	/** The current state name. */
	String getCurrent();

	String getType();

	String getTitle();

	String getDescription();

	String getName();

	/** Owner login. */
	String getOwner();

	/** Collaborative space. */
	String getProject();

	String getTypeIconUrl();

	/** Originator login. */
	String getOriginator();

	/** Organization name. */
	String getOrganization();

	String getPolicy();

	Date getOriginatedDate();

	Date getModifiedDate();

	List<IXBrowseAffectedItem> getAffectedItemsList();

	List<IXBrowseContext> getContextList();

	List<IXBrowseResolvedBy> getResolvedByList();

	List<IXBrowseResolution> getResolutionList();

	/** May be null. */
	List<Pair<String, String>> getDs6wTagFacet();

	Map<XIssueAdditionalIndexSelectables, StringList> getIndexAdditionalSelectablesAsListItem();

	Map<XIssueAdditionalRealTimeSelectables, StringList> getRealTimeAdditionalSelectablesList();

	Map<String, StringList> getIndexOtherAdditionalSelectablesAsList();

	Map<String, StringList> getRealTimeOtherAdditionalSelectables();
}
