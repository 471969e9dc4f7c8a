// Stand-in for the host platform's date clauses of an issue query (enum); the real one cannot be had.
package com.lanvebex.enovia.issue.query.clause;

/**
 * Date clauses of an issue query.
 */
public enum XIssueWhereDateClauses {
	MODIFIEDAFTER
}
