/*
 * Creates, reads and deletes issue-template objects through the Enovia issue services and the
 * matrix DomainObject API. create builds a Template from filter values, fills it from the JSON
 * details, and when another owner is requested grants that person ownership and reassigns the
 * owner inside an elevated God scope from Utilities.rise. getTemplates runs a paged template query
 * and turns each distinct result into JSON through IssueBrowserMap. getTemplate selects standard,
 * type-specific and custom attributes for one object, then extractMultiValueList rewrites its
 * delimited multi-value strings into lists. deleteDocument removes an object inside the same kind
 * of elevated scope.
 */
package com.lanvebex.issues.apis;

import com.lanvebex.enovia.issue.factory.XIssueFactory;
import com.lanvebex.enovia.issue.query.IXBrowseIssue;
import com.lanvebex.enovia.issue.query.IXIssueQuery;
import com.lanvebex.enovia.issue.query.IXIssueQueryParameters;
import com.lanvebex.enovia.issue.service.IXIssueServices;
import com.lanvebex.issues.models.Template;
import com.lanvebex.issues.utils.Constants;
import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.IssueBrowserQuery;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * 
 * TEMPLATES
 *
 * Implementation of Create, Query and Delete APIs for "Templates"
 */
public class Templates {

	private final Logger _logger = Logger.getLogger(Templates.class.getPackageName());

	/**
	 * Built with a null configuration, so it uses default builder settings; it is static and
	 * shared by every instance to create the result arrays.
	 */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

	/**
	 * Keeps no per-instance state: the context is not stored, so each method works only with the
	 * context passed to it.
	 */
	public Templates(Context context) throws Exception {

	}

	/**
	 * Create a new template item
	 * 
	 * @param context
	 * @param jsonDetails contains information to populate the item
	 * @return the physicalId of the newly created object in the database
	 * @throws Exception
	 */
	public String create(Context context, Map<String, Object> filters, JsonObject jsonDetails) throws Exception {
		Template template = null;
		String physicalId = null;
		String owner = "";

		try {
			// Title and type are cast to String, so a value of another type throws
			// ClassCastException, which the outer catch wraps and rethrows.
			String templateTitle = (String) filters.get("templateTitle");
			String type = (String) filters.get("type");
			template = new Template(context, templateTitle, type);
			// The physical id is fetched right after construction because update needs it to
			// address the new object, and it is also the value returned.
			physicalId = template.getPhysicalId(context);

			template.update(context, physicalId, filters, jsonDetails, false);

			// The current user's name is compared below with the requested owner to decide whether
			// ownership must change.
			String currentUser = com.matrixone.apps.domain.util.PersonUtil.getPersonObject(context).getName();
			Object obj = filters.get("owner");
			// An owner is taken only when filters holds a Map under "owner"; its "user" entry can
			// be null, which the check below treats like an empty owner.
			if (obj != null) {
				if (obj instanceof Map) {
					owner =((String) ((Map) filters.get("owner")).get("user"));
				}
			}
			// Example: owner "jdoe" while logged in as "admin" enters the branch; an empty, null
			// or same-as-current owner leaves the creator as the only owner.
			if ( (owner != null) && !(owner.isEmpty()) && !(currentUser.equals(owner))) {
				StringList slName = com.matrixone.apps.domain.DomainAccess.getLogicalNames(context, physicalId);
				// The last entry of the object's logical names is the one passed when the
				// ownership entry is created for the requested person.
				String sLogicalNameofObject = slName.get(slName.size() - 1);
				com.matrixone.apps.domain.DomainAccess.createObjectOwnership(context,
						physicalId,
						com.matrixone.apps.domain.util.PersonUtil.getPersonObjectID(context, owner),
						sLogicalNameofObject,
						"Multiple Ownership For Object");

				// setOwner runs inside try-with-resources, so the elevated God context is closed
				// once the owner is set, even if setOwner throws; only the message of that failure
				// is carried on.
				try (God god = Utilities.rise(context)) {
					template.setOwner(context,owner);
				} catch (Exception e2) {
					throw new Exception(e2.getMessage());
				}
			}
		} catch (Exception e) {
			// Every failure in create, including the one rethrown just above, reaches the caller
			// wrapped in a plain Exception.
			throw new Exception(e);

		}

		return physicalId;
	}

	/**
	 * map.get("selectable") - list of out of scope selectables
	 * map.get("onlyids") - when true, affected items, context item, resolution and resolved-by are not retrieved
	 * 
	 * @param context
	 * @param map of query filters or options such as out of scope selectables
	 * @return JsonArrayBuilder containing items (templates)
	 */
	public JsonArrayBuilder getTemplates(Context context, Map map) throws Exception {
		// Collects one JSON object per template; it stays empty when the query finds nothing.
		JsonArrayBuilder data = _builderFactory.createArrayBuilder();

		IXIssueServices service =  XIssueFactory.createIssueFactory();
		IXIssueQueryParameters xIssueQueryParams = service.createIssueQueryParameters();

		// add real time selectables to the query
		xIssueQueryParams.addSelectablesListForRealTime(IssueBrowserQuery.realtimeSelectables());

		// add any additional selectables
		ArrayList list = new ArrayList();
		// Extra selectables must be an ArrayList; when the key is absent an empty list is still
		// passed to the query.
		if (map.containsKey("selectable")) {
			list.addAll((ArrayList) map.get("selectable"));
		}
		xIssueQueryParams.addOutOfScopeSelectables(list);

		// The "onlyids" entry is unboxed, so callers must always supply it; a missing value throws
		// NullPointerException. True skips affected items, context item, resolution and
		// resolved-by.
		if (!((Boolean) map.get("onlyids"))) {
			xIssueQueryParams.setRetrieveCompleteAffectedItems(true);
			xIssueQueryParams.setRetrieveContextItem(true);
			xIssueQueryParams.setRetrieveResolution(true);
			xIssueQueryParams.setRetrieveResolvedBy(true);
		} else {
			xIssueQueryParams.setRetrieveCompleteAffectedItems(false);
			xIssueQueryParams.setRetrieveContextItem(false);
			xIssueQueryParams.setRetrieveResolution(false);
			xIssueQueryParams.setRetrieveResolvedBy(false);
		}
		// Restricts the query to template objects.
		xIssueQueryParams.setIssueTemplateQuery(true);

		List<IssueBrowserMap> items = new ArrayList<>();
		// Keyed by physical id, so a template returned on more than one page is kept once, with
		// the last page's copy winning.
		Map<String, IXBrowseIssue> mapItems = new HashMap<>();
		IXIssueQuery xIssueQuery = service.createIssueQuery(context, xIssueQueryParams);
		// Pages are numbered from 1 to nNumPages inclusive; zero pages leaves the map empty and
		// the returned array empty.
		int nNumPages = xIssueQuery.getNumberOfPages();
		for (int i = 1; i <= nNumPages; i++) {
			// pages start from 1
			List<IXBrowseIssue> listFromPage = xIssueQuery.getPageContent(context, i);
			listFromPage.forEach(browseIssue -> mapItems.put(browseIssue.getPhysicalId(), browseIssue));
		}
		// Checking we have templates to iterate over
		if (!mapItems.isEmpty()) {
			// HashMap iteration order decides the order of the output, not the order the query
			// returned.
			mapItems.forEach((k, v) -> items.add(new IssueBrowserMap(v, false)));
		}
		for (IssueBrowserMap i : items) {
			// Each item is converted with the same options map the caller passed in.
			data.add(i.getTemplate(context, map));
		}
		return data;
	}

	/**
	 * @param context
	 * @param physicalId of the template
	 * @return a Map containing the template data
	 * @throws Exception
	 */
	public Map<String, Object> getTemplate(Context context, String physicalId) throws Exception {
		// DomainObject.getInfo takes an array of ids, so the single id is wrapped in a one-element
		// array.
		String[] oids = new String[1];
		oids[0] = physicalId;
		StringList slBusSelect = new StringList();
		StringList multiValueAttrs = new StringList();

		// Every database select expression known to the JSON mapping is requested, giving the
		// standard fields of the template.
		for (String str : Constants.JSON_TO_DB.values()) {
			slBusSelect.add(str);
		}

		List<Map<String, Object>> actualValuesList = null;

		// With exactly one id the object's type is read, so only that type's specialization and
		// custom attributes are selected.
		if (oids.length == 1) {
			DomainObject obj = new DomainObject(physicalId);
			String type = obj.getInfo(context, "type").toString();
			SpecializationType sType = new SpecializationType();
			// Each specialization attribute name is wrapped as attribute[name] so getInfo returns
			// its value.
			sType.setSpecializationType(context, type).forEach(attr -> slBusSelect.add("attribute[" + attr + "]"));

			Map<String, Map<String, String>> parsed = new Custom(context, new String[] { type }).getCustomAttributes(context);

			// Each custom attribute supplies its select expression under "attribute"; those with
			// valuetype "multival" are also recorded as attribute[path] so extractMultiValueList
			// converts them to lists.
			for (Map p : parsed.values()) {
				slBusSelect.add((String) p.get("attribute"));
				if (((String) p.get("valuetype")).equals("multival")) {
					multiValueAttrs.add("attribute[" + (String) p.get("path") + "]");
				}
			}
		} else {

			Map<String, Map<String, String>> parsed = new Custom(context).getCustomAttributes(context);
			for (Map p : parsed.values()) {
				slBusSelect.add((String) p.get("attribute"));
				if (((String) p.get("valuetype")).equals("multival")) {
					multiValueAttrs.add("attribute[" + (String) p.get("path") + "]");
				}

			}
		}

		// The stored JSON details are always requested, whatever the type.
		slBusSelect.add("attribute[Issue Template Json Details]");

		actualValuesList = extractMultiValueList(context, DomainObject.getInfo(context, oids, slBusSelect), multiValueAttrs);
		// Returns the single row, or an empty map when getInfo finds no row.
		return actualValuesList.size() > 0 ? actualValuesList.get(0) : new HashMap<String, Object>();
	}

	/**
	 * Rewrites each row map in place and returns the same list; a null list skips the loop and is
	 * returned unchanged.
	 */
	private List<Map<String, Object>> extractMultiValueList(Context context, MapList objectList,
			StringList multiAttributesList) {
		int len = objectList != null ? objectList.size() : 0;
		int i = 0;
		while (i < len) {
			Map<String, Object> map = (Map<String, Object>) objectList.get(i);
			// Custom multi-value attributes gathered by getTemplate are converted first, each
			// replaced by the list parsed from its delimited string.
			if (multiAttributesList.size() > 0) {
				int j = 0;
				while (j < multiAttributesList.size()) {
					map.put(multiAttributesList.get(j),
							Utilities.getMultiValueList((String) map.get(multiAttributesList.get(j))));
					j++;
				}
			}
			// Related-object columns are replaced under their own database keys by lists, so index
			// n of each list describes the same reported-against object.
			String keyReportedAgainstIds = Constants.JSON_TO_DB.get("reportedAgainstIds");
			String keyReportedAgainstTypes = Constants.JSON_TO_DB.get("reportedAgainstTypes");
			String keyReportedAgainstNames = Constants.JSON_TO_DB.get("reportedAgainstNames");
			String keyReportedAgainstTitles = Constants.JSON_TO_DB.get("reportedAgainstTitles");
			String keyReportedAgainstRevisions = Constants.JSON_TO_DB.get("reportedAgainstRevisions");
			String keyReportedAgainstXPositions = Constants.JSON_TO_DB.get("reportedAgainstXPositions");
			String keyReportedAgainstYPositions = Constants.JSON_TO_DB.get("reportedAgainstYPositions");
			String keyReportedAgainstZPositions = Constants.JSON_TO_DB.get("reportedAgainstZPositions");

			map.put(keyReportedAgainstIds, Utilities.getMultiValueList((String) map.get(keyReportedAgainstIds)));
			map.put(keyReportedAgainstTypes, Utilities.getMultiValueList((String) map.get(keyReportedAgainstTypes)));
			map.put(keyReportedAgainstNames, Utilities.getMultiValueList((String) map.get(keyReportedAgainstNames)));
			map.put(keyReportedAgainstTitles, Utilities.getMultiValueList((String) map.get(keyReportedAgainstTitles)));
			map.put(keyReportedAgainstRevisions, Utilities.getMultiValueList((String) map.get(keyReportedAgainstRevisions)));
			map.put(keyReportedAgainstXPositions, Utilities.getMultiValueList((String) map.get(keyReportedAgainstXPositions)));
			map.put(keyReportedAgainstYPositions, Utilities.getMultiValueList((String) map.get(keyReportedAgainstYPositions)));
			map.put(keyReportedAgainstZPositions, Utilities.getMultiValueList((String) map.get(keyReportedAgainstZPositions)));

			String keyResolvedByIds = Constants.JSON_TO_DB.get("resolvedByIds");
			String keyResolvedByTypes = Constants.JSON_TO_DB.get("resolvedByTypes");
			String keyResolvedByNames = Constants.JSON_TO_DB.get("resolvedByNames");
			String keyResolvedByTitles = Constants.JSON_TO_DB.get("resolvedByTitles");
			String keyResolvedByRevisions = Constants.JSON_TO_DB.get("resolvedByRevisions");

			map.put(keyResolvedByIds, Utilities.getMultiValueList((String) map.get(keyResolvedByIds)));
			map.put(keyResolvedByTypes, Utilities.getMultiValueList((String) map.get(keyResolvedByTypes)));
			map.put(keyResolvedByNames, Utilities.getMultiValueList((String) map.get(keyResolvedByNames)));
			map.put(keyResolvedByTitles, Utilities.getMultiValueList((String) map.get(keyResolvedByTitles)));
			map.put(keyResolvedByRevisions, Utilities.getMultiValueList((String) map.get(keyResolvedByRevisions)));

			String keyContextIds = Constants.JSON_TO_DB.get("contextIds");
			String keyContextTypes = Constants.JSON_TO_DB.get("contextTypes");
			String keyContextNames = Constants.JSON_TO_DB.get("contextNames");
			String keyContextTitles = Constants.JSON_TO_DB.get("contextTitles");
			String keyContextRevisions = Constants.JSON_TO_DB.get("contextRevisions");

			map.put(keyContextIds, Utilities.getMultiValueList((String) map.get(keyContextIds)));
			map.put(keyContextTypes, Utilities.getMultiValueList((String) map.get(keyContextTypes)));
			map.put(keyContextNames, Utilities.getMultiValueList((String) map.get(keyContextNames)));
			map.put(keyContextTitles, Utilities.getMultiValueList((String) map.get(keyContextTitles)));
			map.put(keyContextRevisions, Utilities.getMultiValueList((String) map.get(keyContextRevisions)));

	        StringList co_ownerList = new StringList();

	        // Co-owners may already arrive as a StringList or as one delimited string; both become
	        // a list stored under the JSON key "coOwners", so the database key stays as well. With
	        // no value the list is empty.
	        if(map.get(Constants.JSON_TO_DB.get("coOwners")) != null) {
	        	Object obj = map.get(Constants.JSON_TO_DB.get("coOwners"));
	        	if(obj instanceof StringList) {
	        		co_ownerList.addAll((StringList)obj);
	        	}
	        	else {
	        		co_ownerList.addAll(Utilities.getMultiValueList((String) map.get(Constants.JSON_TO_DB.get("coOwners"))));
	        	}
	        }

	        map.put("coOwners", co_ownerList);

			String keyAssigneeUsers = Constants.JSON_TO_DB.get("assigneeUsers");
			String keyAssigneeLastNames = Constants.JSON_TO_DB.get("assigneeLastNames");
			String keyAssigneeFirstNames = Constants.JSON_TO_DB.get("assigneeFirstNames");
			map.put(keyAssigneeUsers, Utilities.getMultiValueList((String) map.get(keyAssigneeUsers)));
			map.put(keyAssigneeLastNames, Utilities.getMultiValueList((String) map.get(keyAssigneeLastNames)));
			map.put(keyAssigneeFirstNames, Utilities.getMultiValueList((String) map.get(keyAssigneeFirstNames)));

	        StringList assigneeUsersGroupList = new StringList();

	        // Group assignees merge two sources: the mapped key first, then
	        // Constants.ASSIGNEE_USERS_GROUP_S. If both hold values, the list has the first
	        // source's entries followed by the second's; if neither, it is empty.
	        if(map.get(Constants.JSON_TO_DB.get("assigneeUsersGroup")) != null) {
	        	assigneeUsersGroupList.addAll(Utilities.getMultiValueList((String) map.get(Constants.JSON_TO_DB.get("assigneeUsersGroup"))));
	        }

	        if(map.get(Constants.ASSIGNEE_USERS_GROUP_S) != null) {
	        	assigneeUsersGroupList.addAll(Utilities.getMultiValueList((String) map.get(Constants.ASSIGNEE_USERS_GROUP_S)));
	        }

			map.put("assigneeUsersGroup", assigneeUsersGroupList);

	        StringList assigneeFromUsersGroupList = new StringList();

	        if(map.get(Constants.JSON_TO_DB.get("assigneeFromUsersGroup")) != null) {
	            assigneeFromUsersGroupList.addAll(Utilities.getMultiValueList((String) map.get(Constants.JSON_TO_DB.get("assigneeFromUsersGroup"))));
	        }

	        // Member names reached from the technical assignee group through group membership are
	        // appended after the mapped values.
	        if(map.get("from[Technical Assignee].to[Group].from[Group Member].to[Person].name") != null) {
	            assigneeFromUsersGroupList.addAll(Utilities.getMultiValueList((String) map.get("from[Technical Assignee].to[Group].from[Group Member].to[Person].name")));
	        }

	        map.put("assigneeFromUsersGroup", assigneeFromUsersGroupList);

	        // Group titles and URIs follow the same two-source merge as the group names, so their
	        // lists stay in the same order.
	        StringList assigneeUsersGroupTitleList = new StringList();

	        if(map.get(Constants.JSON_TO_DB.get("assigneeUsersGroupTitle")) != null) {
	        	assigneeUsersGroupTitleList.addAll(Utilities.getMultiValueList((String) map.get(Constants.JSON_TO_DB.get("assigneeUsersGroupTitle"))));
	        }

	        if(map.get(Constants.ASSIGNEE_USERS_GROUP_TITLE_S) != null) {
	        	assigneeUsersGroupTitleList.addAll(Utilities.getMultiValueList((String) map.get(Constants.ASSIGNEE_USERS_GROUP_TITLE_S)));
	        }

			map.put("assigneeUsersGroupTitle", assigneeUsersGroupTitleList);

	        StringList assigneeUsersGroupUriList = new StringList();

	        if(map.get(Constants.JSON_TO_DB.get("assigneeUsersGroupUri")) != null) {
	        	assigneeUsersGroupUriList.addAll(Utilities.getMultiValueList((String) map.get(Constants.JSON_TO_DB.get("assigneeUsersGroupUri"))));
	        }

	        if(map.get(Constants.ASSIGNEE_USERS_GROUP_URI_S) != null) {
	        	assigneeUsersGroupUriList.addAll(Utilities.getMultiValueList((String) map.get(Constants.ASSIGNEE_USERS_GROUP_URI_S)));
	        }

		    map.put("assigneeUsersGroupUri", assigneeUsersGroupUriList);

			String keyInformedUsers = Constants.JSON_TO_DB.get("informedUsers");
			String keyInformedLastNames = Constants.JSON_TO_DB.get("informedLastNames");
			String keyInformedFirstNames = Constants.JSON_TO_DB.get("informedFirstNames");
			map.put(keyInformedUsers, Utilities.getMultiValueList((String) map.get(keyInformedUsers)));
			map.put(keyInformedLastNames, Utilities.getMultiValueList((String) map.get(keyInformedLastNames)));
			map.put(keyInformedFirstNames, Utilities.getMultiValueList((String) map.get(keyInformedFirstNames)));

	        // Informed groups, titles and URIs use the same two-source merge as the assignee
	        // groups, ending under their JSON keys.
	        StringList informedUsersGroupList = new StringList();

	        if(map.get(Constants.JSON_TO_DB.get("informedUsersGroup")) != null) {
	        	informedUsersGroupList.addAll(Utilities.getMultiValueList((String) map.get(Constants.JSON_TO_DB.get("informedUsersGroup"))));
	        }

	        if(map.get(Constants.INFORMED_USERS_GROUP_S) != null) {
	        	informedUsersGroupList.addAll(Utilities.getMultiValueList((String) map.get(Constants.INFORMED_USERS_GROUP_S)));
	        }

			map.put("informedUsersGroup", informedUsersGroupList);

	        StringList informedUsersGroupTitleList = new StringList();

	        if(map.get(Constants.JSON_TO_DB.get("informedUsersGroupTitle")) != null) {
	        	informedUsersGroupTitleList.addAll(Utilities.getMultiValueList((String) map.get(Constants.JSON_TO_DB.get("informedUsersGroupTitle"))));
	        }

	        if(map.get(Constants.INFORMED_USERS_GROUP_TITLE_S) != null) {
	        	informedUsersGroupTitleList.addAll(Utilities.getMultiValueList((String) map.get(Constants.INFORMED_USERS_GROUP_TITLE_S)));
	        }

			map.put("informedUsersGroupTitle", informedUsersGroupTitleList);

	        StringList informedUsersGroupUriList = new StringList();

	        if(map.get(Constants.JSON_TO_DB.get("informedUsersGroupUri")) != null) {
	        	informedUsersGroupUriList.addAll(Utilities.getMultiValueList((String) map.get(Constants.JSON_TO_DB.get("informedUsersGroupUri"))));
	        }

	        if(map.get(Constants.INFORMED_USERS_GROUP_URI_S) != null) {
	        	informedUsersGroupUriList.addAll(Utilities.getMultiValueList((String) map.get(Constants.INFORMED_USERS_GROUP_URI_S)));
	        }

			map.put("informedUsersGroupUri", informedUsersGroupUriList);

			// Contributor users and their last and first names are converted under their database
			// keys, like the assignee and informed users.
			String keyContributorUsers = Constants.JSON_TO_DB.get("contributorUsers");
			String keyContributorLastNames = Constants.JSON_TO_DB.get("contributorLastNames");
			String keyContributorFirstNames = Constants.JSON_TO_DB.get("contributorFirstNames");
			map.put(keyContributorUsers, Utilities.getMultiValueList((String) map.get(keyContributorUsers)));
			map.put(keyContributorLastNames, Utilities.getMultiValueList((String) map.get(keyContributorLastNames)));
			map.put(keyContributorFirstNames, Utilities.getMultiValueList((String) map.get(keyContributorFirstNames)));
			String keyClassification = Constants.JSON_TO_DB.get("classification");
			if (!"".equals(keyClassification) || !keyClassification.equals(null)) {
				Object classificationValue = map.get(keyClassification);
				// A classification that already arrived as a StringList is kept; otherwise the
				// delimited string is parsed into a list.
				if (classificationValue instanceof StringList) {
					map.put(keyClassification, classificationValue);
				} else {
					map.put(keyClassification, Utilities.getMultiValueList((String) map.get(keyClassification)));
				}
			}
			i++;
		}
		return objectList;
	}

	/**
	 * Deletes inside an elevated God scope that is closed afterwards; any failure is rethrown with
	 * only its message kept.
	 */
	public void deleteDocument(Context context, String physicalId) throws Exception {
		DomainObject obj = new DomainObject(physicalId);
		try {

			try (God god = Utilities.rise(context)) {

				obj.deleteObject(context);
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
}
