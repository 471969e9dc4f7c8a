// Stand-in for the host platform's resolved-by item of a query row (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.query;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

/**
 * A resolved-by item of a query row: a single handler.
 */
public interface IXBrowseResolvedBy {

	IResourceHandler getResourceHandler();
}
