// Stand-in for the host platform's change-management report entry (simple implementation); the real one cannot be had.
package com.lanvebex.enovia.changecommon.factory;

import com.lanvebex.enovia.changecommon.interfaces.IECMError;

/**
 * One warning or error, holding its message.
 */
class ECMError implements IECMError {

	private final String message;

	ECMError(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
