// Stand-in for the host platform's issue approval process (approval routes over the Store).
package com.lanvebex.enovia.issue.modeler;

import java.util.Set;

import matrix.db.Context;
import matrix.db.Store;

final class IssueApprovals {
	private IssueApprovals() {
	}

	static void enable(Context context, Store.Obj issue) {
		throw new UnsupportedOperationException("stand-in for the issue approval process: not available yet");
	}

	static void disable(Context context, Store.Obj issue) {
		throw new UnsupportedOperationException("stand-in for the issue approval process: not available yet");
	}

	static void approve(Context context, Store.Obj issue, String comment) {
		throw new UnsupportedOperationException("stand-in for the issue approval process: not available yet");
	}

	static void reject(Context context, Store.Obj issue, String reason) {
		throw new UnsupportedOperationException("stand-in for the issue approval process: not available yet");
	}

	static Set<String> openTasks(Context context, Store.Obj issue) {
		throw new UnsupportedOperationException("stand-in for the issue approval process: not available yet");
	}
}
