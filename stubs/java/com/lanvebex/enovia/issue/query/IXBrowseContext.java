// Stand-in for the host platform's context item of a query row (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.query;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

/**
 * A context item of a query row: a single handler.
 */
public interface IXBrowseContext {

	IResourceHandler getResourceHandler();
}
