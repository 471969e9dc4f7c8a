// Stand-in for the host platform's change-management report entry (interface); the real one cannot be had.
package com.lanvebex.enovia.changecommon.interfaces;

/**
 * One warning or error of an {@link IECMReport}.
 */
public interface IECMError {

	/** A resource key (close, reopen) or a plain message (pointer additions). */
	String getMessage();
}
