// Stand-in for the host platform's change-management report factory; the real one cannot be had.
package com.lanvebex.enovia.changecommon.factory;

import com.lanvebex.enovia.changecommon.interfaces.IECMReport;

/**
 * Gives empty reports for the modeler to fill.
 */
public class ECMReportFactory {

	/** An empty, mutable report (an {@link ECMReport}). */
	public static IECMReport CreateECMReport() {
		return new ECMReport();
	}
}
