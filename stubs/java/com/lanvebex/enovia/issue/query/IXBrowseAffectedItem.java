// Stand-in for the host platform's affected item of a query row (interface); the real one cannot be had.
package com.lanvebex.enovia.issue.query;

import java.util.List;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;

/**
 * An affected item of a query row: its path and target balloon position.
 */
public interface IXBrowseAffectedItem {

	/** Never empty; the last handler is the affected object. */
	List<IResourceHandler> getResourceHandler();

	/** Decimal text of the target X coordinate, "0.0" when unset. */
	String getXAxis();

	/** Decimal text of the target Y coordinate, "0.0" when unset. */
	String getYAxis();

	/** Decimal text of the target Z coordinate, "0.0" when unset. */
	String getZAxis();
}
