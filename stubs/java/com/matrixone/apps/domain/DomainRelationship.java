// Stand-in for the host platform's connection handle over the in-memory Store.
package com.matrixone.apps.domain;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;

public class DomainRelationship {
	private final Store.Rel rel;

	private DomainRelationship(Store.Rel rel) {
		this.rel = rel;
	}

	public static DomainRelationship connect(Context context, DomainObject from, String relType, DomainObject to)
			throws Exception {
		return new DomainRelationship(Store.get().connect(context, relType, from.object(), to.object()));
	}

	/** Connects the object with each of the others; objIsFrom puts the object on the from end. */
	public static void connect(Context context, DomainObject obj, String relType, boolean objIsFrom, String[] otherIds,
			boolean b) throws Exception {
		for (String otherId : otherIds) {
			DomainObject other = new DomainObject(otherId);
			if (objIsFrom)
				connect(context, obj, relType, other);
			else
				connect(context, other, relType, obj);
		}
	}

	public static void disconnect(Context context, String[] relIds) throws Exception {
		Store store = Store.get();
		for (String relId : relIds) {
			Store.Rel rel = store.relationship(relId);
			if (rel != null)
				store.disconnect(context, rel);
		}
	}

	/** The connection id. */
	public String getName() {
		return rel.id;
	}

	@SuppressWarnings("rawtypes")
	public void setAttributeValues(Context context, Map attributes) throws Exception {
		for (Object entry : attributes.entrySet())
			Store.get().setRelAttribute(context, rel, (String) ((Map.Entry) entry).getKey(),
					(String) ((Map.Entry) entry).getValue());
	}
}
