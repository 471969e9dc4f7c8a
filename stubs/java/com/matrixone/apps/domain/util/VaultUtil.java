// Stand-in for the host platform's vault helper; the store has one vault.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public final class VaultUtil {
	private VaultUtil() {
	}

	public static String getSearchVaultPattern(Context context) throws Exception {
		return "*";
	}
}
