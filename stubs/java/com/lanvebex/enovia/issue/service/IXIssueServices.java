// Stand-in for the host platform's issue modeler service (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.service;

import java.util.Map;

import com.lanvebex.enovia.issue.modeler.IXIssue;
import com.lanvebex.enovia.issue.modeler.IXIssueClosureKind;
import com.lanvebex.enovia.issue.modeler.IXIssueCreateParameters;
import com.lanvebex.enovia.issue.query.IXIssueQuery;
import com.lanvebex.enovia.issue.query.IXIssueQueryParameters;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;

/**
 * Reads, creates and queries issues and issue templates.
 */
public interface IXIssueServices {

	/** Throws if the object does not exist. */
	IXIssue retrieveIssueFromDatabase(Context context, DomainObject issue) throws Exception;

	IXIssueCreateParameters createIssueCreateParameters() throws Exception;

	IXIssue createIssue(Context context, IXIssueCreateParameters parameters) throws Exception;

	/**
	 * The project calls it as (context, type, "", "", null); the meaning of the last three
	 * parameters is the stand-in's guess.
	 */
	IXIssue createIssueTemplate(Context context, String type, String title, String description,
			Map<String, String> attributes) throws Exception;

	/** "" means the default (resolved) kind; an unknown name throws. */
	IXIssueClosureKind createIssueClosureKind(Context context, String closureType) throws Exception;

	IXIssueQueryParameters createIssueQueryParameters() throws Exception;

	IXIssueQuery createIssueQuery(Context context, IXIssueQueryParameters parameters) throws Exception;
}
