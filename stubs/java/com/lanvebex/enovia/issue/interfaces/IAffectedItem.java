// Stand-in for the host platform's affected-item view (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.interfaces;

import java.util.List;

import matrix.db.Context;

/**
 * Second view of an affected item; every IXAffectedItem the modeler returns also implements it.
 */
public interface IAffectedItem {

	/**
	 * The full path including the intermediate objects, e.g. handlers [A, r1, r2, C] give
	 * [A, r1, B, r2, C].
	 */
	List<String> getCompletedPhysicalId(Context context) throws Exception;
}
