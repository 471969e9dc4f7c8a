// Stand-in for the host platform's route helper: creates an approval route on an object in the
// in-memory Store, with one Inbox Task per reviewer, and starts it.
package com.matrixone.apps.common;

import java.util.List;
import java.util.Map;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Store;

public class Route extends DomainObject {
	public Route(String id) {
		super(id);
	}

	@SuppressWarnings("rawtypes")
	public static DomainObject createAndStartRouteFromReviewers(Context context, String name, String description,
			String routeTaskUser, String objectId, String policy, String state, Map routeAttributes, MapList tasks,
			boolean start) throws Exception {
		Store store = Store.get();
		Store.Obj object = new DomainObject(objectId).getInfo(context, "id") == null ? null : store.object(objectId);
		Store.Obj route = store.create(context, "Route", null, "-", null, null, null, null);
		store.set(context, route, "description", description);
		Store.Rel objectRoute = store.connect(context, "Object Route", object, route);
		List<String> linkAttributes = store.relationshipAttributes.getOrDefault("Object Route", List.of());
		for (Object entry : routeAttributes.entrySet()) {
			String key = (String) ((Map.Entry) entry).getKey();
			String value = (String) ((Map.Entry) entry).getValue();
			if (linkAttributes.contains(key))
				store.setRelAttribute(context, objectRoute, key, value);
			if (route.attributes.containsKey(key))
				store.set(context, route, "attribute[" + key + "]", value);
		}
		for (Object row : tasks) {
			Map task = (Map) row;
			Store.Obj reviewer = store.object(com.matrixone.apps.domain.util.PersonUtil.getPersonObjectID(context,
					(String) task.get("approver")));
			Store.Obj inboxTask = store.create(context, "Inbox Task", null, "-", null, routeTaskUser, null, null);
			for (Object entry : task.entrySet()) {
				String key = (String) ((Map.Entry) entry).getKey();
				if (inboxTask.attributes.containsKey(key))
					store.set(context, inboxTask, "attribute[" + key + "]", (String) ((Map.Entry) entry).getValue());
			}
			store.connect(context, "Route Node", route, reviewer);
			store.connect(context, "Route Task", inboxTask, route);
			store.connect(context, "Project Task", inboxTask, reviewer);
		}
		Route handle = new Route(route.id);
		if (start) {
			store.set(context, route, "attribute[Route Status]", "Started");
			handle.promote(context);
		}
		return handle;
	}
}
