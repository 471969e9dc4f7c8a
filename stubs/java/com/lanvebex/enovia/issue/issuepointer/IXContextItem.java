// Stand-in for the host platform's context item of an issue (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

import matrix.db.Context;

/**
 * A context pointer of an issue: a single handler.
 */
public interface IXContextItem {

	IResourceHandler getResourceHandler() throws Exception;

	void delete(Context context) throws Exception;
}
