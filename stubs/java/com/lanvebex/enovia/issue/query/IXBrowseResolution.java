// Stand-in for the host platform's resolution item of a query row (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.query;

import java.util.List;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

/**
 * A resolution item of a query row.
 */
public interface IXBrowseResolution {

	/** Never empty. */
	List<IResourceHandler> getResourceHandler();
}
