// Stand-in for the host platform's list of result rows (raw maps of select to value).
package com.matrixone.apps.domain.util;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class MapList extends ArrayList {
	private static final long serialVersionUID = 1L;
}
