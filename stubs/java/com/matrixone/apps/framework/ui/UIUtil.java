// Stand-in for the host platform's string helpers.
package com.matrixone.apps.framework.ui;

public final class UIUtil {
	private UIUtil() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotNullAndNotEmpty(String value) {
		return !isNullOrEmpty(value);
	}
}
