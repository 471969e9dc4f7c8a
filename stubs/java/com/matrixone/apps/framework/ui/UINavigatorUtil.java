// Stand-in for the host platform's navigator helpers: an object's history from the Store's
// audit trail, and type icon file names.
package com.matrixone.apps.framework.ui;

import java.util.HashMap;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.StringList;

public final class UINavigatorUtil {
	private UINavigatorUtil() {
	}

	/** Parallel lists under time, user, action, state and description, oldest first. */
	public static HashMap<String, StringList> getHistoryData(Context context, String objectId) throws Exception {
		HashMap<String, StringList> history = new HashMap<>();
		for (String key : new String[] { "time", "user", "action", "state", "description" })
			history.put(key, new StringList());
		Store store = Store.get();
		synchronized (store) {
			Store.Obj obj = store.object(objectId);
			if (obj == null)
				throw new Exception("Business object '" + objectId + "' does not exist");
			for (String[] entry : obj.history) {
				history.get("time").add("time: " + entry[0]);
				history.get("user").add("user: " + entry[1]);
				history.get("action").add(entry[2]);
				history.get("state").add("state: " + entry[3]);
				history.get("description").add(entry[4]);
			}
		}
		return history;
	}

	public static String getTypeIconProperty(Context context, String typeName) throws Exception {
		return "iconSmall" + typeName.replace(" ", "") + ".png";
	}

	public static String getTypeIconProperty(Context context, String typeName, String size) throws Exception {
		return "icon" + ("large".equalsIgnoreCase(size) ? "Large" : "Small") + typeName.replace(" ", "") + ".png";
	}
}
