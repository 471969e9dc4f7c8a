// Stand-in for the host platform's resolved-by item of an issue (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

import matrix.db.Context;

/**
 * A resolved-by pointer of an issue: a single handler.
 */
public interface IXResolvedBy {

	IResourceHandler getResourceHandler() throws Exception;

	void delete(Context context) throws Exception;
}
