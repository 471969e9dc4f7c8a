// Stand-in for the host platform's naming helpers: creates objects in the in-memory Store.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.StringList;

public final class FrameworkUtil {
	private FrameworkUtil() {
	}

	/** Creates an object of the type with an automatic name and answers its id. */
	public static String autoName(Context context, String typeAlias, String name, String policyAlias, String vault,
			String revision) throws Exception {
		return Store.get().create(context, PropertyUtil.getSchemaProperty(context, typeAlias), null,
				revision == null || revision.isEmpty() ? "-" : revision, PropertyUtil.getSchemaProperty(context, policyAlias),
				null, null, null).id;
	}

	public static String autoName(Context context, String typeAlias, String name, String policyAlias, String vault,
			String revision, boolean b1, boolean b2) throws Exception {
		return autoName(context, typeAlias, name, policyAlias, vault, revision);
	}

	public static String getAliasForAdmin(Context context, String adminType, String adminName, boolean b)
			throws Exception {
		return adminType + "_" + adminName.replace(" ", "");
	}

	/** Splits on a literal separator; an empty text gives an empty list. */
	public static StringList splitString(String text, String separator) throws Exception {
		StringList result = new StringList();
		if (text == null || text.isEmpty())
			return result;
		int start = 0;
		for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + separator.length())
			result.add(text.substring(start, end));
		result.add(text.substring(start));
		return result;
	}
}
