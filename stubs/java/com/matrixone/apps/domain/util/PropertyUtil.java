// Stand-in for the host platform's symbolic-name resolver: "type_InboxTask" gives the schema
// name "Inbox Task", "state_Review" gives "Review".
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public final class PropertyUtil {
	private PropertyUtil() {
	}

	public static String getSchemaProperty(Context context, String symbolicName) throws MatrixException {
		int underscore = symbolicName.indexOf('_');
		String kind = underscore < 0 ? "" : symbolicName.substring(0, underscore);
		String bare = symbolicName.substring(underscore + 1);
		Store store = Store.get();
		List<Collection<String>> names = new ArrayList<>();
		switch (kind) {
		case "type": names.add(store.typeParents.keySet()); break;
		case "policy": names.add(store.policies.keySet()); break;
		case "relationship": names.add(store.relationshipAttributes.keySet()); break;
		case "attribute": names.add(store.attributeDefaults.keySet()); break;
		default: return bare;
		}
		for (Collection<String> candidates : names)
			for (String name : candidates)
				if (name.replace(" ", "").equals(bare))
					return name;
		return bare;
	}

	/**
	 * adminType and adminName are not used. The state name comes only from dropping "state_",
	 * while the platform reads it from the named policy's registration.
	 */
	public static String getSchemaProperty(Context context, String adminType, String adminName, String symbolicState)
			throws MatrixException {
		return symbolicState.startsWith("state_") ? symbolicState.substring(6) : symbolicState;
	}
}
