// Stand-in for the host platform's transaction and rights helpers, over the Context's
// transactions on the in-memory Store.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public final class ContextUtil {
	private ContextUtil() {
	}

	public static void startTransaction(Context context, boolean update) throws Exception {
		context.begin();
	}

	public static void commitTransaction(Context context) throws Exception {
		context.commit();
	}

	public static void abortTransaction(Context context) {
		context.abort();
	}

	public static void pushContext(Context context) throws Exception {
		context.push();
	}

	public static void popContext(Context context) throws Exception {
		context.pop();
	}
}
