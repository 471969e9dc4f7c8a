// Stand-in for the host platform's change-management report (mutable implementation); the real one cannot be had.
package com.lanvebex.enovia.changecommon.factory;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.enovia.changecommon.interfaces.IECMError;
import com.lanvebex.enovia.changecommon.interfaces.IECMReport;

/**
 * A report that the modeler fills with warnings and errors.
 */
public class ECMReport implements IECMReport {

	private final List<IECMError> warnings = new ArrayList<>();
	private final List<IECMError> errors = new ArrayList<>();

	@Override
	public List<IECMError> getWarningList() {
		return warnings;
	}

	@Override
	public List<IECMError> getErrorList() {
		return errors;
	}

	public void addWarning(String message) {
		warnings.add(new ECMError(message));
	}

	public void addError(String message) {
		errors.add(new ECMError(message));
	}
}
