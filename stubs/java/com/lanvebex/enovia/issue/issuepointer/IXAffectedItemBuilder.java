// Stand-in for the host platform's affected-item pointer builder (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

import matrix.db.Context;

/**
 * Describes an affected-item path: objects and relationships in order, plus balloon positions.
 */
public interface IXAffectedItemBuilder extends IXIssuePointerBuilder {

	/** Adds an object at the next position of the path. */
	void addResource(Context context, String uri, String objectType, String service, String environment) throws Exception;

	/** Adds a relationship (instance id) at the next position of the path. */
	void addRelationship(Context context, String relId) throws Exception;

	void setBalloonPositionRootReference(Context context, double x, double y, double z) throws Exception;

	void setBalloonPositionTargetReference(Context context, double x, double y, double z) throws Exception;
}
