// Stand-in for the host platform's business object handle, reading and writing the in-memory
// Store (matrix.db.Store): infos through selects, attributes, lifecycle, connections, searches.
package com.matrixone.apps.domain;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.AttributeList;
import matrix.db.Context;
import matrix.db.Selects;
import matrix.db.State;
import matrix.db.StateList;
import matrix.db.Store;
import matrix.db.User;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainObject implements DomainConstants {
	private String id;

	public DomainObject() {
	}

	public DomainObject(String id) {
		this.id = id;
	}

	public static DomainObject newInstance(Context context) {
		return new DomainObject();
	}

	/** An object id, or a type name for an object that createAndConnect makes. */
	public static DomainObject newInstance(Context context, String idOrType) throws MatrixException {
		return Store.get().object(idOrType) != null ? new DomainObject(idOrType) : new DomainObject();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setObjectId(String id) {
		this.id = id;
	}

	public String getId(Context context) throws Exception {
		return object().id;
	}

	public String getObjectId(Context context) throws Exception {
		return object().id;
	}

	/**
	 * Returns the same object id as getId. On the platform the physical id is a separate
	 * identifier, so code that mixes up the two ids will not notice it here.
	 */
	public String getPhysicalId(Context context) throws FrameworkException {
		try {
			return object().id;
		} catch (MatrixException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	public String getName() {
		Store.Obj obj = Store.get().object(id);
		return obj == null ? null : obj.name;
	}

	public String getType(Context context) throws Exception {
		return object().type;
	}

	/** The object in the store; an id that names no object fails. */
	protected Store.Obj object() throws MatrixException {
		Store.Obj obj = Store.get().object(id);
		if (obj == null)
			throw new MatrixException("Business object '" + id + "' does not exist");
		return obj;
	}

	// ------------------------------------------------------------------ infos

	public String getInfo(Context context, String select) throws Exception {
		List<String> values = Selects.values(Store.get(), object(), select.replaceAll("\\.value$", ""));
		return values.isEmpty() ? (select.startsWith("attribute[") ? "" : null) : String.join(Store.SEPARATOR, values);
	}

	@SuppressWarnings("rawtypes")
	public Map getInfo(Context context, StringList selects) throws Exception {
		return Selects.row(Store.get(), object(), selects);
	}

	public StringList getInfoList(Context context, String select) throws Exception {
		StringList result = new StringList();
		result.addAll(Selects.values(Store.get(), object(), select));
		return result;
	}

	public StringList getInfoList(Context context, String select, boolean b) throws Exception {
		return getInfoList(context, select);
	}

	@SuppressWarnings("unchecked")
	public static MapList getInfo(Context context, String[] ids, StringList selects) throws MatrixException {
		MapList result = new MapList();
		for (String id : ids)
			result.add(Selects.row(Store.get(), new DomainObject(id).object(), selects));
		return result;
	}

	public static MapList findObjects(Context context, String typePattern, String vaultPattern, String where,
			StringList selects) throws Exception {
		return findObjects(context, typePattern, "*", "*", null, vaultPattern, where, true, selects);
	}

	/**
	 * The vault pattern and expandType are not used. The platform limits the search to the
	 * matching vaults and includes subtypes only when expandType is true.
	 */
	@SuppressWarnings("unchecked")
	public static MapList findObjects(Context context, String typePattern, String namePattern, String revPattern,
			String ownerPattern, String vaultPattern, String where, boolean expandType, StringList selects)
			throws Exception {
		Store store = Store.get();
		MapList result = new MapList();
		synchronized (store) {
			for (Store.Obj obj : new ArrayList<>(store.objects.values()))
				if (store.typeMatches(typePattern, obj.type) && Store.matches(namePattern, obj.name)
						&& Store.matches(revPattern, obj.revision) && Store.matches(ownerPattern, obj.owner)
						&& Selects.where(store, obj, where))
					result.add(Selects.row(store, obj, selects));
		}
		return result;
	}

	/**
	 * relWhere is not used, so connections are filtered only by relPattern, the far object's type
	 * and objectWhere. The platform also applies the relationship where clause.
	 */
	public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
			StringList relSelects, boolean getTo, boolean getFrom, short recurseToLevel, String objectWhere,
			String relWhere, int limit) throws Exception {
		return expand(relPattern, typePattern, objectSelects, relSelects, getTo, getFrom, recurseToLevel, objectWhere,
				limit);
	}

	/**
	 * As in the shorter overload, relWhere is not used, and neither is any argument after limit.
	 */
	public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
			StringList relSelects, boolean getTo, boolean getFrom, short recurseToLevel, String objectWhere,
			String relWhere, short limit, boolean b1, boolean b2, short s3, String p15, String p16,
			Map<String, String> p17, String p18) throws Exception {
		return expand(relPattern, typePattern, objectSelects, relSelects, getTo, getFrom, recurseToLevel, objectWhere,
				limit);
	}

	/** Walks the connections level by level; level 0 means all levels. */
	@SuppressWarnings("unchecked")
	private MapList expand(String relPattern, String typePattern, StringList objectSelects, StringList relSelects,
			boolean getTo, boolean getFrom, short recurseToLevel, String objectWhere, int limit) throws MatrixException {
		Store store = Store.get();
		MapList result = new MapList();
		synchronized (store) {
			Set<Store.Obj> seen = new HashSet<>();
			List<Store.Obj> level = List.of(object());
			seen.add(object());
			for (int depth = 1; !level.isEmpty() && (recurseToLevel <= 0 || depth <= recurseToLevel); depth++) {
				List<Store.Obj> next = new ArrayList<>();
				for (Store.Obj start : level)
					for (boolean fromSide : new boolean[] { true, false }) {
						if (fromSide ? !getFrom : !getTo)
							continue;
						for (Store.Rel rel : store.relationshipsOf(start, fromSide, relPattern)) {
							Store.Obj end = fromSide ? rel.to : rel.from;
							if (!store.typeMatches(typePattern, end.type) || !Selects.where(store, end, objectWhere))
								continue;
							Map<String, Object> row = Selects.row(store, end, objectSelects);
							if (relSelects != null)
								for (String select : relSelects)
									row.put(select, relSelect(rel, select));
							row.put("relationship", rel.type);
							row.put("level", String.valueOf(depth));
							result.add(row);
							if (limit > 0 && result.size() >= limit)
								return result;
							if (seen.add(end))
								next.add(end);
						}
					}
				level = next;
			}
		}
		return result;
	}

	private static String relSelect(Store.Rel rel, String select) {
		if (select.equals("id[connection]") || select.equals("id"))
			return rel.id;
		if (select.startsWith("attribute["))
			return rel.attributes.getOrDefault(select.substring(10, select.indexOf(']')), "");
		return select.equals("type") || select.equals("name") ? rel.type : "";
	}

	// ------------------------------------------------------------------ writes

	public void setAttributeValue(Context context, String attrName, String value) throws Exception {
		Store.Obj obj = object();
		if (!obj.attributes.containsKey(attrName) && !Store.get().attributeDefaults.containsKey(attrName))
			throw new MatrixException("Attribute '" + attrName + "' does not exist");
		Store.get().set(context, obj, "attribute[" + attrName + "]", value);
	}

	@SuppressWarnings("rawtypes")
	public void setAttributeValues(Context context, Map attributes) throws Exception {
		for (Object entry : attributes.entrySet())
			setAttributeValue(context, (String) ((Map.Entry) entry).getKey(), (String) ((Map.Entry) entry).getValue());
	}

	public void setAttributeValues(Context context, AttributeList attributes) throws Exception {
		for (matrix.db.Attribute attribute : attributes)
			setAttributeValue(context, attribute.getName(), attribute.getValue());
	}

	public String getAttributeValue(Context context, String attrName) throws Exception {
		return object().attributes.getOrDefault(attrName, "");
	}

	public void setDescription(Context context, String description) throws Exception {
		Store.get().set(context, object(), "description", description);
	}

	public void setOwner(Context context, String owner) throws Exception {
		Store.get().set(context, object(), "owner", owner);
	}

	public User getOwner(Context context) throws Exception {
		return new User(object().owner);
	}

	public String getDefaultPolicy(Context context, String type) throws Exception {
		return Store.get().defaultPolicy(type);
	}

	public void deleteObject(Context context) throws Exception {
		Store.get().delete(context, object());
	}

	// ------------------------------------------------------------------ lifecycle

	public StateList getStates(Context context) throws Exception {
		Store.Obj obj = object();
		StateList states = new StateList();
		for (String state : Store.get().policies.getOrDefault(obj.policy, List.of()))
			states.add(new State(state, state.equals(obj.current)));
		return states;
	}

	public void promote(Context context) throws Exception {
		move(context, 1);
	}

	public void demote(Context context) throws Exception {
		move(context, -1);
	}

	private void move(Context context, int step) throws MatrixException {
		Store.Obj obj = object();
		List<String> states = Store.get().policies.getOrDefault(obj.policy, List.of());
		int index = states.indexOf(obj.current) + step;
		if (index < 0 || index >= states.size())
			throw new MatrixException("Business object '" + obj.name + "' cannot be "
					+ (step > 0 ? "promoted beyond its last" : "demoted before its first") + " state " + obj.current);
		Store.get().set(context, obj, "current", states.get(index));
	}

	/** Moves the object to a state of its policy. */
	public void setState(Context context, String state) throws Exception {
		Store.Obj obj = object();
		if (!Store.get().policies.getOrDefault(obj.policy, List.of()).contains(state))
			throw new MatrixException("State '" + state + "' is not a state of policy '" + obj.policy + "'");
		if (state.equals(obj.current))
			throw new MatrixException("Business object '" + obj.name + "' is already in state " + state);
		Store.get().set(context, obj, "current", state);
	}

	// ------------------------------------------------------------------ images and files

	public Image getImageObject(Context context) throws MatrixException {
		for (Store.Rel rel : Store.get().relationshipsOf(object(), false, "Image Holder"))
			return new Image(rel.from.id);
		return null;
	}

	/** Creates an object of the type, binds this handle to it, and connects it (from) to the other (to). */
	public void createAndConnect(Context context, String type, String relationship, DomainObject other, boolean b)
			throws Exception {
		Store store = Store.get();
		Store.Obj created = store.create(context, type, null, "-", null, null, null, null);
		id = created.id;
		store.connect(context, relationship, created, other.object());
	}

	/**
	 * The unlock flag and host are not used, so the object's lock is left as it was. The platform
	 * unlocks the object after the check-in when unlock is true.
	 */
	public void checkinFile(Context context, boolean unlock, boolean append, String host, String format,
			String fileName, String directory) throws Exception {
		try (InputStream in = Files.newInputStream(new File(directory, fileName).toPath())) {
			Store.get().checkin(context, object(), format, fileName, in, append);
		}
	}

}
