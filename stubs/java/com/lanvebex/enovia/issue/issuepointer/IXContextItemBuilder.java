// Stand-in for the host platform's context pointer builder (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

import matrix.db.Context;

/**
 * Describes a context pointer.
 */
public interface IXContextItemBuilder extends IXIssuePointerBuilder {

	void addResource(Context context, String uri, String objectType, String service, String environment) throws Exception;
}
