// Stand-in for the host platform's issue query (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.query;

import java.util.List;

import matrix.db.Context;

/**
 * The paged result of an issue query.
 */
public interface IXIssueQuery {

	/** Epoch seconds. */
	long getLastIndexedDate() throws Exception;

	/** Pages are numbered 1..N; 0 when there is no result. */
	int getNumberOfPages() throws Exception;

	/** 1-based page number; never null. */
	List<IXBrowseIssue> getPageContent(Context context, int page) throws Exception;
}
