// Stand-in for the host platform's change-management report (interface); the real one cannot be had.
package com.lanvebex.enovia.changecommon.interfaces;

import java.util.List;

/**
 * The warnings and errors an operation reports instead of throwing.
 */
public interface IECMReport {

	/** Never null, possibly empty. */
	List<IECMError> getWarningList();

	/** Never null, possibly empty. */
	List<IECMError> getErrorList();
}
