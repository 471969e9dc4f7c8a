// Stand-in for the host platform's availability of the objects an issue pointer points to (enum); the real one cannot be had.
package com.lanvebex.enovia.issue.query.clause;

/**
 * Availability of the objects an issue pointer points to.
 */
public enum XIssueAvailability {
	EXIST,
	NOT_EXIST
}
