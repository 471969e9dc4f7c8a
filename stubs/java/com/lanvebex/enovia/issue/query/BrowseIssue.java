// Stand-in for the host platform's issue query row (with its pointer rows), read from the in-memory Store.
package com.lanvebex.enovia.issue.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.changecommon.utils.Coordinate3D;
import com.lanvebex.enovia.issue.issuepointer.IXAffectedItem;
import com.lanvebex.enovia.issue.issuepointer.IXContextItem;
import com.lanvebex.enovia.issue.issuepointer.IXResolution;
import com.lanvebex.enovia.issue.issuepointer.IXResolvedBy;
import com.lanvebex.enovia.issue.issuepointer.IssuePointers;
import com.lanvebex.enovia.issue.modeler.XIssue;
import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalIndexSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalRealTimeSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueQuerySource;
import com.matrixone.apps.domain.util.eMatrixDateFormat;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import matrix.db.Context;
import matrix.db.Selects;
import matrix.db.Store;
import matrix.util.Pair;
import matrix.util.StringList;

public class BrowseIssue implements IXBrowseIssue {
	/** The select behind each additional selectable that reads the issue's data. */
	private static final Map<String, String> SELECTS = new HashMap<>();
	static {
		String[] pairs = { "PRIORITY", "attribute[Priority]", "ESTIMATED_START_DATE", "attribute[Estimated Start Date]",
				"ESTIMATED_END_DATE", "attribute[Estimated End Date]", "ACTUAL_START_DATE", "attribute[Actual Start Date]",
				"ACTUAL_END_DATE", "attribute[Actual End Date]", "RESOLUTION_DATE", "attribute[Resolution Date]",
				"ESCALATION_REQUIRED", "attribute[Escalation Required]",
				"RESOLUTION_RECOMMENDATION", "attribute[Resolution Recommendation]",
				"RESOLUTION_STATEMENT", "attribute[ResolutionStatement]", "ACTION_TAKEN", "attribute[Action Taken]",
				"REPORTING_ORGANIZATION", "to[Reporting Organization].from.name",
				"RESPONSIBLE_ORGANIZATION", "to[Design Responsibility].from.name",
				"REPORTING_ORGANIZATION_LABEL", "to[Reporting Organization].from.attribute[Title]",
				"RESPONSIBLE_ORGANIZATION_LABEL", "to[Design Responsibility].from.attribute[Title]",
				"ASSIGNEE", "from[Technical Assignee].to[Person].name",
				"ASSIGNEE_THROUGH_GROUP", "from[Technical Assignee].to[Group Proxy].physicalid",
				"ASSIGNEE_GROUP_TITLE", "from[Technical Assignee].to[Group Proxy].attribute[Title]",
				"FOLLOWER", "from[Change Follower].to[Person].name",
				"FOLLOWER_THROUGH_GROUP", "from[Change Follower].to[Group Proxy].physicalid",
				"FOLLOWER_GROUP_TITLE", "from[Change Follower].to[Group Proxy].attribute[Title]",
				"COORDINATOR", "from[Change Coordinator].to[Person].name",
				"CONTRIBUTOR", "from[Change Contributor].to[Person].name" };
		for (int i = 0; i < pairs.length; i += 2)
			SELECTS.put(pairs[i], pairs[i + 1]);
	}

	/** An affected item row: its path and the target balloon position as decimal text. */
	record AffectedRow(List<IResourceHandler> getResourceHandler, String getXAxis, String getYAxis, String getZAxis)
			implements IXBrowseAffectedItem {
	}

	private final Store.Obj obj;
	private final IssueQueryParameters parameters;
	private final String typeIcon;
	private final List<IXBrowseAffectedItem> affected = new ArrayList<>();
	private final List<IXBrowseContext> contexts = new ArrayList<>();
	private final List<IXBrowseResolvedBy> resolvedBy = new ArrayList<>();
	private final List<IXBrowseResolution> resolutions = new ArrayList<>();
	private final Map<XIssueAdditionalIndexSelectables, StringList> index = new HashMap<>();
	private final Map<XIssueAdditionalRealTimeSelectables, StringList> realTime = new HashMap<>();
	private final Map<String, StringList> indexOther = new HashMap<>(), realTimeOther = new HashMap<>();

	BrowseIssue(Context context, Store.Obj obj, IssueQueryParameters parameters) throws Exception {
		this.obj = obj;
		this.parameters = parameters;
		typeIcon = "common/images/" + UINavigatorUtil.getTypeIconProperty(context, obj.type);
		for (IXAffectedItem item : IssuePointers.affectedItems(context, obj)) {
			Coordinate3D target = item.getBalloonPositionTargetReference();
			affected.add(target == null ? new AffectedRow(item.getResourceHandler(), "0.0", "0.0", "0.0")
					: new AffectedRow(item.getResourceHandler(), String.valueOf(target.xPos), String.valueOf(target.yPos),
							String.valueOf(target.zPos)));
		}
		for (IXContextItem item : IssuePointers.contextItems(context, obj)) {
			IResourceHandler handler = item.getResourceHandler();
			contexts.add(() -> handler);
		}
		for (IXResolvedBy item : IssuePointers.resolvedByItems(context, obj)) {
			IResourceHandler handler = item.getResourceHandler();
			resolvedBy.add(() -> handler);
		}
		for (IXResolution item : IssuePointers.resolutions(context, obj)) {
			List<IResourceHandler> handlers = item.getResourceHandler();
			resolutions.add(() -> handlers);
		}
		for (XIssueAdditionalIndexSelectables selectable : parameters.indexSelectables)
			index.put(selectable, additional(selectable.name()));
		for (XIssueAdditionalRealTimeSelectables selectable : parameters.realTimeSelectables)
			realTime.put(selectable, additional(selectable.name()));
		boolean indexed = parameters.source == XIssueQuerySource.INDEX;
		for (String key : parameters.outOfScope) {
			// index predicates are attribute names; realtime ones are select expressions
			StringList values = new StringList();
			values.addAll(Selects.values(Store.get(), obj, indexed && !key.contains("[") ? "attribute[" + key + "]" : key));
			(indexed ? indexOther : realTimeOther).put(key, values);
		}
	}

	private StringList additional(String name) {
		StringList values = new StringList();
		switch (name) {
		case "HAS_AFFECTED": values.add(affected.isEmpty() ? "FALSE" : "TRUE"); break;
		case "HAS_CONTEXT": values.add(contexts.isEmpty() ? "FALSE" : "TRUE"); break;
		case "HAS_RESOLVED_BY": values.add(resolvedBy.isEmpty() ? "FALSE" : "TRUE"); break;
		case "HAS_RESOLUTION": values.add(resolutions.isEmpty() ? "FALSE" : "TRUE"); break;
		case "AFFECTED_ROOT_ID": affected.forEach(a -> values.add(a.getResourceHandler().get(0).getURI())); break;
		case "RESOLUTION_ROOT_ID": resolutions.forEach(r -> values.add(r.getResourceHandler().get(0).getURI())); break;
		case "CONTEXT_ID": contexts.forEach(c -> values.add(c.getResourceHandler().getURI())); break;
		case "RESOLVED_BY_ID": resolvedBy.forEach(r -> values.add(r.getResourceHandler().getURI())); break;
		case "COMPLETION_TYPE":
			XIssue issue = new XIssue(obj);
			values.add(issue.isResolvedClosure() ? "Resolved" : issue.isCancelledClosure() ? "Cancelled" : "Open");
			break;
		default:
			for (String value : Selects.values(Store.get(), obj, SELECTS.get(name)))
				values.add(name.endsWith("_DATE") ? gmt(value) : value);
		}
		return values;
	}

	/** A stored date as ISO-8601 GMT text, "" for none. */
	private static String gmt(String value) {
		if (value.isEmpty())
			return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(eMatrixDateFormat.getJavaDate(value));
	}

	/** Whether a pointer of a kind whose filter is set points to one of its ids; true when none is set. */
	boolean pointsTo(IssueQueryParameters p) {
		if (p.affectedFilter == null && p.resolutionFilter == null && p.contextFilter == null)
			return true;
		return hit(p.affectedFilter, affected.stream().flatMap(a -> a.getResourceHandler().stream()))
				|| hit(p.resolutionFilter, resolutions.stream().flatMap(r -> r.getResourceHandler().stream()))
				|| hit(p.contextFilter, contexts.stream().map(IXBrowseContext::getResourceHandler));
	}

	private static boolean hit(List<String> ids, Stream<IResourceHandler> handlers) {
		return ids != null && handlers.anyMatch(h -> ids.contains(h.getURI()));
	}

	public String getPhysicalId() {
		return obj.id;
	}

	public String getCurrent() {
		return obj.current;
	}

	public String getType() {
		return obj.type;
	}

	public String getTitle() {
		return obj.attributes.get("Title");
	}

	public String getDescription() {
		return obj.description;
	}

	public String getName() {
		return obj.name;
	}

	public String getOwner() {
		return obj.owner;
	}

	public String getProject() {
		return obj.project;
	}

	public String getTypeIconUrl() {
		return typeIcon;
	}

	public String getOriginator() {
		return obj.attributes.get("Originator");
	}

	public String getOrganization() {
		return obj.organization;
	}

	public String getPolicy() {
		return obj.policy;
	}

	public Date getOriginatedDate() {
		return eMatrixDateFormat.getJavaDate(obj.originated);
	}

	public Date getModifiedDate() {
		return eMatrixDateFormat.getJavaDate(obj.modified);
	}

	public List<IXBrowseAffectedItem> getAffectedItemsList() {
		return parameters.affected ? affected : new ArrayList<>();
	}

	public List<IXBrowseContext> getContextList() {
		return parameters.contexts ? contexts : new ArrayList<>();
	}

	public List<IXBrowseResolvedBy> getResolvedByList() {
		return parameters.resolvedBy ? resolvedBy : new ArrayList<>();
	}

	public List<IXBrowseResolution> getResolutionList() {
		return parameters.resolutions ? resolutions : new ArrayList<>();
	}

	/** The stand-in keeps no tags. */
	public List<Pair<String, String>> getDs6wTagFacet() {
		return null;
	}

	public Map<XIssueAdditionalIndexSelectables, StringList> getIndexAdditionalSelectablesAsListItem() {
		return index;
	}

	public Map<XIssueAdditionalRealTimeSelectables, StringList> getRealTimeAdditionalSelectablesList() {
		return realTime;
	}

	public Map<String, StringList> getIndexOtherAdditionalSelectablesAsList() {
		return indexOther;
	}

	public Map<String, StringList> getRealTimeOtherAdditionalSelectables() {
		return realTimeOther;
	}
}
