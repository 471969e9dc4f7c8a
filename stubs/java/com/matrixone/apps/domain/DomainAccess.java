// Stand-in for the host platform's ownership and access grants. Access is not enforced by the
// stand-in, so grants are accepted and not kept.
package com.matrixone.apps.domain;

import matrix.db.Context;
import matrix.util.StringList;

public final class DomainAccess {
	private DomainAccess() {
	}

	public static StringList getLogicalNames(Context context, String objectId) throws Exception {
		return new StringList(new String[] { "Read", "Read Write", "Add Remove", "Full" });
	}

	public static void createObjectOwnership(Context context, String objectId, String otherObjectId, String comment)
			throws Exception {
	}

	public static void createObjectOwnership(Context context, String objectId, String personObjectId, String access,
			String comment) throws Exception {
	}

	public static void createObjectOwnership(Context context, String objectId, String org, String project,
			String access, String comment, boolean b) throws Exception {
	}

	public static boolean hasObjectOwnership(Context context, String objectId, String org, String project,
			String comment) throws Exception {
		return false;
	}

	public static void deleteObjectOwnership(Context context, String objectId, String org, String project,
			String comment, boolean b) throws Exception {
	}
}
