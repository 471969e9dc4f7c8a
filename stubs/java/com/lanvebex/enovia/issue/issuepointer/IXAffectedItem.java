// Stand-in for the host platform's affected item of an issue (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

import java.util.List;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.changecommon.utils.Coordinate3D;
import com.lanvebex.enovia.issue.query.clause.XIssueAvailability;

import matrix.db.Context;

/**
 * An affected item ("reported against") of an issue. Implementations also implement
 * {@link com.lanvebex.enovia.issue.interfaces.IAffectedItem}.
 */
public interface IXAffectedItem {

	/** The path handlers, in the order they were added; never empty. */
	List<IResourceHandler> getResourceHandler() throws Exception;

	XIssueAvailability getXAvailability() throws Exception;

	void setBalloonPositionTargetReference(Context context, double x, double y, double z) throws Exception;

	void setBalloonPositionRootReference(Context context, double x, double y, double z) throws Exception;

	/** May be null. */
	Coordinate3D getBalloonPositionTargetReference() throws Exception;

	void delete(Context context) throws Exception;
}
