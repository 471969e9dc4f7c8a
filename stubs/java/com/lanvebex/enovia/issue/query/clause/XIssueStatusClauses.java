// Stand-in for the host platform's status clauses of an issue query (enum); the real one cannot be had.
package com.lanvebex.enovia.issue.query.clause;

/**
 * Status clauses of an issue query.
 */
public enum XIssueStatusClauses {
	ACTIVE,
	INACTIVE
}
