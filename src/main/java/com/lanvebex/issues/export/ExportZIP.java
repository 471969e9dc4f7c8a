/*
 * Declares a ZIP export type whose constructor takes a context and keeps nothing.
 */
package com.lanvebex.issues.export;

import matrix.db.Context;

public class ExportZIP {

	public ExportZIP(Context context) {
		super();
	}

}
