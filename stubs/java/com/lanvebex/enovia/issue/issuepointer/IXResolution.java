// Stand-in for the host platform's resolution item of an issue (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.issuepointer;

import java.util.List;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

import matrix.db.Context;

/**
 * A resolution pointer of an issue: a list of handlers.
 */
public interface IXResolution {

	List<IResourceHandler> getResourceHandler() throws Exception;

	/** Idempotent: it may be called more than once on the same item. */
	void delete(Context context) throws Exception;
}
