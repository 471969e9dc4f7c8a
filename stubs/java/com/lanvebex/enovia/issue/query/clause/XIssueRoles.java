// Stand-in for the host platform's roles of the context user on an issue, used as query clauses (enum); the real one cannot be had.
package com.lanvebex.enovia.issue.query.clause;

/**
 * Roles of the context user on an issue, used as query clauses.
 */
public enum XIssueRoles {
	OWNER,
	COOWNER,
	ASSIGNEE,
	CONTRIBUTOR
}
