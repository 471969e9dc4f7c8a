// Stand-in for the host platform's issue pointers (affected items, contexts, resolved-by items,
// resolutions) and their builders, kept as connections of the in-memory Store (matrix.db.Store).
package com.lanvebex.enovia.issue.issuepointer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.lanvebex.enovia.changecommon.factory.ECMReport;
import com.lanvebex.enovia.changecommon.interfaces.IECMReport;
import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.changecommon.interfaces.PointedElementType;
import com.lanvebex.enovia.changecommon.utils.Coordinate3D;
import com.lanvebex.enovia.issue.interfaces.IAffectedItem;
import com.lanvebex.enovia.issue.query.clause.XIssueAvailability;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Each pointer is a connection from the issue to the last object of its path, of the kind's
 * relationship. The connection keeps the whole path (the handler ids, BEL-joined) and the
 * builder's object type, service and environment as attributes; an affected item's target balloon
 * is in its Issue 3D Location axes.
 */
public final class IssuePointers implements IXIssuePointerFactory {
	static final String AFFECTED = "Issue", CONTEXT = "Additional Context", RESOLVED_BY = "Resolved To",
			RESOLUTION = "Resolution Item";
	private static final String PATH = "path", TYPE = "objectType", SERVICE = "service", ENVIRONMENT = "environment";
	private static final String[] AXES = { "Issue 3D Location.X Axis", "Issue 3D Location.Y Axis",
			"Issue 3D Location.Z Axis" };

	public IXAffectedItemBuilder createAffectedItemBuilder() {
		return new Builder(AFFECTED);
	}

	public IXContextItemBuilder createContextItemBuilder() {
		return new Builder(CONTEXT);
	}

	public IXResolvedByBuilder createResolvedByBuilder() {
		return new Builder(RESOLVED_BY);
	}

	public IXResolutionBuilder createResolutionBuilder() {
		return new Builder(RESOLUTION);
	}

	public static List<IXAffectedItem> affectedItems(Context context, Store.Obj issue) {
		return items(issue, AFFECTED, Path::new);
	}

	public static List<IXContextItem> contextItems(Context context, Store.Obj issue) {
		return items(issue, CONTEXT, Single::new);
	}

	public static List<IXResolvedBy> resolvedByItems(Context context, Store.Obj issue) {
		return items(issue, RESOLVED_BY, Single::new);
	}

	public static List<IXResolution> resolutions(Context context, Store.Obj issue) {
		return items(issue, RESOLUTION, Path::new);
	}

	private static <T> List<T> items(Store.Obj issue, String relationship, Function<Store.Rel, T> item) {
		List<T> items = new ArrayList<>();
		for (Store.Rel rel : Store.get().relationshipsOf(issue, true, relationship))
			items.add(item.apply(rel));
		return items;
	}

	/** Connects each described pointer; one whose ids are not all in the store is reported as an error. */
	public static IECMReport add(Context context, Store.Obj issue, List<? extends IXIssuePointerBuilder> builders) {
		ECMReport report = new ECMReport();
		Store store = Store.get();
		for (IXIssuePointerBuilder described : builders) {
			Builder builder = (Builder) described;
			String last = builder.uris.isEmpty() ? "" : builder.uris.get(builder.uris.size() - 1);
			for (String uri : builder.uris)
				if (!exists(uri))
					last = uri;
			Store.Obj target = store.object(last);
			if (target == null) {
				report.addError("The object '" + last + "' cannot be found");
				continue;
			}
			Store.Rel rel = store.connect(context, builder.relationship, issue, target);
			store.setRelAttribute(context, rel, PATH, String.join(Store.SEPARATOR, builder.uris));
			store.setRelAttribute(context, rel, TYPE, builder.type);
			store.setRelAttribute(context, rel, SERVICE, builder.service);
			store.setRelAttribute(context, rel, ENVIRONMENT, builder.environment);
			if (builder.target != null)
				setAxes(context, rel, builder.target);
		}
		return report;
	}

	private static boolean exists(String uri) {
		return Store.get().object(uri) != null || Store.get().relationship(uri) != null;
	}

	private static void setAxes(Context context, Store.Rel rel, double... position) {
		for (int i = 0; i < AXES.length; i++)
			Store.get().setRelAttribute(context, rel, AXES[i], Double.toString(position[i]));
	}

	/** Describes a pointer of any kind: the ids in order, the last object's values and the target balloon. */
	static final class Builder
			implements IXAffectedItemBuilder, IXContextItemBuilder, IXResolvedByBuilder, IXResolutionBuilder {
		final String relationship;
		final List<String> uris = new ArrayList<>();
		String type = "", service = "", environment = "";
		double[] target;

		Builder(String relationship) {
			this.relationship = relationship;
		}

		public void addResource(Context context, String uri, String objectType, String service, String environment) {
			uris.add(uri);
			this.type = objectType;
			this.service = service;
			this.environment = environment;
		}

		public void addRelationship(Context context, String relId) {
			uris.add(relId);
		}

		/** The root balloon stays at the origin. */
		public void setBalloonPositionRootReference(Context context, double x, double y, double z) {
		}

		public void setBalloonPositionTargetReference(Context context, double x, double y, double z) {
			target = new double[] { x, y, z };
		}
	}

	/** One element of a pointer's path; it answers the pointer's type, service and environment. */
	record Handler(String uri, Store.Rel pointer) implements IResourceHandler {
		public String getURI() {
			return uri;
		}

		public PointedElementType getPointedElementType() {
			return exists(uri) ? PointedElementType.LEGACY_3DSPACE : PointedElementType.EXTERNAL;
		}

		public String getType() {
			return pointer.attributes.get(TYPE);
		}

		public String getEnvironment() {
			return pointer.attributes.get(ENVIRONMENT);
		}

		public String getService() {
			return pointer.attributes.get(SERVICE);
		}
	}

	/** A pointer read from its connection. */
	static class Pointer {
		final Store.Rel rel;

		Pointer(Store.Rel rel) {
			this.rel = rel;
		}

		List<IResourceHandler> handlers() {
			List<IResourceHandler> handlers = new ArrayList<>();
			for (String uri : rel.attributes.get(PATH).split(Store.SEPARATOR))
				handlers.add(new Handler(uri, rel));
			return handlers;
		}

		/** Removes the connection, and with it the path; a second call does nothing. */
		public void delete(Context context) {
			Store.get().disconnect(context, rel);
		}
	}

	/** A context or resolved-by item: one object. */
	static final class Single extends Pointer implements IXContextItem, IXResolvedBy {
		Single(Store.Rel rel) {
			super(rel);
		}

		public IResourceHandler getResourceHandler() {
			return handlers().get(0);
		}
	}

	/** An affected item or a resolution: a path of objects and relationships. */
	static final class Path extends Pointer implements IXAffectedItem, IAffectedItem, IXResolution {
		Path(Store.Rel rel) {
			super(rel);
		}

		public List<IResourceHandler> getResourceHandler() {
			return handlers();
		}

		public XIssueAvailability getXAvailability() {
			for (IResourceHandler handler : handlers())
				if (!exists(handler.getURI()))
					return XIssueAvailability.NOT_EXIST;
			return XIssueAvailability.EXIST;
		}

		public void setBalloonPositionTargetReference(Context context, double x, double y, double z) {
			setAxes(context, rel, x, y, z);
		}

		public void setBalloonPositionRootReference(Context context, double x, double y, double z) {
		}

		public Coordinate3D getBalloonPositionTargetReference() {
			double[] position = new double[AXES.length];
			for (int i = 0; i < AXES.length; i++)
				position[i] = Double.parseDouble(rel.attributes.getOrDefault(AXES[i], "0"));
			return new Coordinate3D(position[0], position[1], position[2]);
		}

		/** The path with, between two relationships, the object they share. */
		public List<String> getCompletedPhysicalId(Context context) {
			List<String> path = new ArrayList<>();
			Store.Rel previous = null;
			for (IResourceHandler handler : handlers()) {
				Store.Rel current = Store.get().relationship(handler.getURI());
				if (previous != null && current != null)
					path.add((previous.to == current.from || previous.to == current.to ? previous.to : previous.from).id);
				path.add(handler.getURI());
				previous = current;
			}
			return path;
		}
	}
}
