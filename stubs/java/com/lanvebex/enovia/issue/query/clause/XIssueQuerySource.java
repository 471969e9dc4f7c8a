// Stand-in for the host platform's source of an issue query (enum); the real one cannot be had.
package com.lanvebex.enovia.issue.query.clause;

/**
 * Source of an issue query.
 */
public enum XIssueQuerySource {
	INDEX,
	REALTIME
}
