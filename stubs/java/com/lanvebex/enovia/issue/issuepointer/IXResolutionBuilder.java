// Stand-in for the host platform's resolution pointer builder (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

import matrix.db.Context;

/**
 * Describes a resolution pointer.
 */
public interface IXResolutionBuilder extends IXIssuePointerBuilder {

	void addResource(Context context, String uri, String objectType, String service, String environment) throws Exception;
}
