// Stand-in for the host platform's issue pointers (affected items, contexts, resolved-by items,
// resolutions) over the Store. Until pointers can be added, an issue has none.
package com.lanvebex.enovia.issue.issuepointer;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.enovia.changecommon.interfaces.IECMReport;

import matrix.db.Context;
import matrix.db.Store;

public final class IssuePointers {
	private IssuePointers() {
	}

	public static List<IXAffectedItem> affectedItems(Context context, Store.Obj issue) {
		return new ArrayList<>();
	}

	public static List<IXContextItem> contextItems(Context context, Store.Obj issue) {
		return new ArrayList<>();
	}

	public static List<IXResolvedBy> resolvedByItems(Context context, Store.Obj issue) {
		return new ArrayList<>();
	}

	public static List<IXResolution> resolutions(Context context, Store.Obj issue) {
		return new ArrayList<>();
	}

	public static IECMReport add(Context context, Store.Obj issue, List<? extends IXIssuePointerBuilder> builders) {
		throw new UnsupportedOperationException("stand-in for the issue pointers: not available yet");
	}
}
