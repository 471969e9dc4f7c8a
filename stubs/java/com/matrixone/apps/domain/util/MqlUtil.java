// Stand-in for the host platform's command helper; see matrix.db.Mql for the commands answered.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Mql;

public final class MqlUtil {
	private MqlUtil() {
	}

	public static String mqlCommand(Context context, String command, String... args) throws Exception {
		return Mql.execute(context, command, args).trim();
	}
}
