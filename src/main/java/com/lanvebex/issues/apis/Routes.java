/*
 * Reads the routes attached to an issue and turns them into plain maps and lists for callers.
 * getInfo lists every object linked to the issue by Object Route, with its id, state and Route
 * Status. getIssueRouteInfoSummary chains getIssueRtId, getIssueRouteInfo and
 * buildRouteInfoSummary; the last calls buildRouteInfo and buildDecisionInfo for each route and
 * splits the routes into the one in progress and a history of finished ones.
 * getPersonIssuesFromRouteTaskStatus uses getPersonIds to map user names to the issues whose
 * routes hold tasks of theirs in the assigned state. The fields are select expressions and map
 * keys that these methods read but never change.
 */
package com.lanvebex.issues.apis;

import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.Pattern;
import matrix.util.StringList;

public class Routes {
	/**
	 * Nothing is kept from ctx; every method takes its own Context.
	 */
	public Routes(Context ctx) {
	}

	/**
	 * @param ctx
	 * @param iss
	 * @return details about the routes connected to the given object
	 * @throws Exception
	 */
	public List<Map<String, String>> getInfo(Context ctx, DomainObject iss) throws Exception {
		// Bus Select
		StringList busSel = new StringList(1);
		// The maps in relatedObjectList are keyed by these same select strings, which is why the
		// loop below reads them back with the same constants and literal.
		busSel.add(DomainConstants.SELECT_PHYSICAL_ID);
		busSel.add(DomainConstants.SELECT_CURRENT);
		busSel.add(DomainConstants.SELECT_REVISION);
		busSel.add("attribute[Route Status]");

		// Relationship select
		StringList relSelect = new StringList();

		// Follows Object Route one level out from the issue in both directions and matches any
		// type, so every object joined this way is returned, not only objects of type Route as in
		// getIssueRtId.
		MapList relatedObjectList = iss.getRelatedObjects(ctx, DomainConstants.RELATIONSHIP_OBJECT_ROUTE, // relationship
																																						// pattern
				DomainConstants.QUERY_WILDCARD, // object pattern
				busSel, // object selects
				relSelect, // relationship selects
				true, // to direction
				true, // from direction
				(short) 1, // recursion level
				"", // object where clause
				null, 0);
		// Each output map has the keys physicalId, state and status, and an issue with no routes
		// gives an empty list.
		List<Map<String, String>> routes = new ArrayList<>();

		for (int i = 0; i < relatedObjectList.size(); i++) {
			Map<String, String> route = new HashMap<>();

			String physicalId = (String) ((java.util.Map) (relatedObjectList.get(i))).get(DomainConstants.SELECT_PHYSICAL_ID);
			String state = (String) ((java.util.Map) (relatedObjectList.get(i))).get(DomainConstants.SELECT_CURRENT);
			String status = (String) ((java.util.Map) (relatedObjectList.get(i))).get("attribute[Route Status]");

			route.put("physicalId", physicalId);
			route.put("state", state);
			route.put("status", status);

			routes.add(route);
		}
		return routes;
	}

	// route selectables
	private final String selRtMembers = "from[" + DomainConstants.RELATIONSHIP_ROUTE_NODE + "].to[" + DomainConstants.TYPE_PERSON + "].name";
	/**
	 * Route Node members are read three ways: persons by name, and groups and group proxies each
	 * by name and Title. A route with several members gives several values for each select.
	 */
	private final String selRtMembersGroup = "from[" + DomainConstants.RELATIONSHIP_ROUTE_NODE + "].to[" + DomainConstants.TYPE_GROUP + "].name";
	private final String selRtMembersGroupTitle = "from[" + DomainConstants.RELATIONSHIP_ROUTE_NODE + "].to[" + DomainConstants.TYPE_GROUP + "].attribute[Title]";
	/**
	 * The Group Proxy type is named by a literal, not a DomainConstants value.
	 */
	private final String selRtMembersGroupProxy = "from[" + DomainConstants.RELATIONSHIP_ROUTE_NODE + "].to[Group Proxy].name";
	private final String selRtMembersGroupProxyTitle = "from[" + DomainConstants.RELATIONSHIP_ROUTE_NODE + "].to[Group Proxy].attribute[Title]";

	/**
	 * These selects walk from the route to its tasks over Route Task, so each yields one value per
	 * task in task order.
	 */
	private final String selRtTaskName = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.name";
	private final String selRtTaskPhysicalId = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.physicalid";
	/**
	 * Walks back from the route to the object that owns it through Object Route and reads its
	 * current state; this becomes the "state" entry of the route details.
	 */
	private final String selIssState = "to[" + DomainConstants.RELATIONSHIP_OBJECT_ROUTE + "].from.current";
	// Route status
	private final String strRtStatusResponseInProgress = "inProgress";
	private final String strRtStatusResponseApproved = "approved";
	private final String strRtStatusResponseRejected = "rejected";

	/**
	 * The base state is an attribute of the Object Route relationship, not of the route, hence the
	 * to[...] prefix.
	 */
	String selRelAttrbRtBaseState = "to[" + DomainConstants.RELATIONSHIP_OBJECT_ROUTE + "].attribute["
			+ DomainConstants.ATTRIBUTE_ROUTE_BASE_STATE + "]";

	String selAttrbRtStatus = "attribute[" + DomainConstants.ATTRIBUTE_ROUTE_STATUS + "]";

	String selAttrbRtBasePurpose = "attribute[" + DomainConstants.ATTRIBUTE_ROUTE_BASE_PURPOSE + "]";

	/**
	 * The assignee is reached from each task over Project Task; its name and its type are selected
	 * separately and paired by index.
	 */
	private final String selRtTaskAssignee = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.from["
			+ DomainConstants.RELATIONSHIP_PROJECT_TASK + "].to.name";
	private final String selRtTaskAssigneeType = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.from["
			+ DomainConstants.RELATIONSHIP_PROJECT_TASK + "].to.type";
	/**
	 * Each task's Route Action, used to keep only Approve tasks as reviewers and decisions.
	 */
	private final String selRtTaskAction = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.attribute["
			+ DomainConstants.ATTRIBUTE_ROUTE_ACTION + "]";
	// Task Selectables
	String selTaskAttrbApprovalStatus = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.attribute["
			+ DomainConstants.ATTRIBUTE_APPROVAL_STATUS + "]";

	String selTaskAttrbComment = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.attribute["
			+ DomainConstants.ATTRIBUTE_COMMENTS + "]";

	/**
	 * The Reviewers Comments attribute is returned under the "action" key of each decision.
	 */
	String selTaskAttrbAction = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.attribute[Reviewers Comments]";

	String selTaskAttrbActCompDate = "to[" + DomainConstants.RELATIONSHIP_ROUTE_TASK + "].from.attribute["
			+ DomainConstants.ATTRIBUTE_ACTUAL_COMPLETION_DATE + "]";
	// task end

	// Return map keys
	private final String strKeyCurrent = "current";
	private final String strKeyHistory = "history";

	/**
	 * Keys of the per-route details map built by buildRouteInfo and extended by
	 * buildRouteInfoSummary.
	 */
	private final String strKeyState = "state";
	private final String strKeyBasePurpose = "basepurpose";
	private final String strKeyFrom = "from";
	private final String strKeyApproveTo = "approveTo";
	private final String strKeyRejectTo = "rejectTo";
	private final String strKeyReviewers = "reviewers";
	private final String strKeyStatus = "status";
	private final String strKeyDate = "date";
	/**
	 * Keys of each decision map built by buildDecisionInfo.
	 */
	private final String strKeyDecisions = "decisions";
	private final String strKeyComment = "comment";
	private final String strKeyAction = "action";
	private final String strKeyAttachments = "attachments";
	private final String strKeyReviewer = "reviewer";

	public Map<String, Object> getIssueRouteInfoSummary(Context ctx, String objId) throws Exception {
		// this method returns the current route and history of routes
		String parentRt[] = getIssueRtId(ctx, objId);
		MapList rtMapList = getIssueRouteInfo(ctx, parentRt);
		return buildRouteInfoSummary(ctx, rtMapList);
	}

	/**
	 * @param rtMapList
	 * @return a map holding the route in progress under "current" and the
	 *         approved or rejected routes under "history"
	 **/
	private Map<String, Object> buildRouteInfoSummary(Context context, MapList rtMapList) throws Exception {

		Map<String, Object> uiMap;
		Map<String, Object> currentRtInfo = new HashMap<>();
		List<Map<String, Object>> historyRtInfo = new ArrayList<>();
		Map<String, Object> rtInfoSummary = new HashMap<>();

		// A null list is treated as empty, which yields an empty "current" map and an empty
		// "history" list.
		int isize = rtMapList != null ? rtMapList.size() : 0;

		for (int i = 0; i < isize; i++) {

			Map<String, Object> tmpMap = (Map<String, Object>) rtMapList.get(i);

			// The details are built for every route, including routes that end up in neither
			// bucket.
			uiMap = buildRouteInfo(context, tmpMap);

			String strRtState = (String) tmpMap.get(selAttrbRtStatus);
			String strRtCurrent = (String) tmpMap.get("current");
			String strIssModifiedDate = (String) tmpMap.get("modified");

			String strRtStatus = "";
			String strDate = "";

			/*
			 * Started: in progress, (Finished, Complete): approved,
			 * (Stopped, Complete): rejected
			 */
			if ("Started".equalsIgnoreCase(strRtState)) {
				// If more than one route is Started, the last one in list order wins; a route in
				// progress keeps an empty date.
				currentRtInfo = uiMap;
				strRtStatus = strRtStatusResponseInProgress;

			} else if ("Stopped".equalsIgnoreCase(strRtState) && "Complete".equalsIgnoreCase(strRtCurrent)) {
				// Rejected means Route Status Stopped while the route itself is in Complete; its
				// date is the route's modified time.
				strRtStatus = strRtStatusResponseRejected;
				strDate = strIssModifiedDate;
				historyRtInfo.add(uiMap);

			} else if ("Finished".equalsIgnoreCase(strRtState) && "Complete".equalsIgnoreCase(strRtCurrent)) {
				// Approved means Route Status Finished with the route in Complete.
				strRtStatus = strRtStatusResponseApproved;
				strDate = strIssModifiedDate;
				historyRtInfo.add(uiMap);
			}

			// A route that matches none of the three cases, such as Stopped but not Complete, gets
			// status "" and date "" and is kept in neither current nor history.
			String strTime = "";
			if (UIUtil.isNotNullAndNotEmpty(strDate)) {
				strTime = Utilities.convertMQLDateToGMT(context, strDate);
			}
			// These entries are added after uiMap was stored in currentRtInfo or historyRtInfo;
			// the same map object is stored, so they still appear in the result.
			uiMap.put(strKeyStatus, strRtStatus);
			uiMap.put(strKeyDate, strTime);

		}
		// With no Started route, "current" is an empty map rather than null.
		rtInfoSummary.put(strKeyCurrent, currentRtInfo);
		rtInfoSummary.put(strKeyHistory, historyRtInfo);

		return rtInfoSummary;
	}

	// build ui map for route in context
	/**
	 * @param rtMap
	 * @return uiMap -- route structure, e.g.
	 * 
	 *         { "state": <>, "from": <>, "approveTo": <>, "rejectTo": <>,
	 *         "reviewers": [ ... ], "decisions": [ ... ] }
	 * 
	 * @throws Exception
	 */

	private Map<String, Object> buildRouteInfo(Context context, Map<String, Object> rtMap) throws Exception {

		// rtMap is keyed by the select strings passed in getIssueRouteInfo, so any key read here
		// must be in that select list or get returns null.
		String strRtPhysicalId = (String) rtMap.get(DomainConstants.SELECT_PHYSICAL_ID);
		String strIssState = (String) rtMap.get(selIssState);
		String strRtBaseState = (String) rtMap.get(selRelAttrbRtBaseState);
		String strBasePurpose = (String) rtMap.get(selAttrbRtBasePurpose);

		StringList lstRtTaskAction = Utilities.getMultiValueList((String) rtMap.get(selRtTaskAction));

		StringList lstRtTaskActionAssignee = new StringList();
		StringList lstRtTaskActionAssignee_Types = new StringList();

		// A select that reaches several tasks may come back as one String or as a StringList; both
		// forms end up as a StringList.
		if (rtMap.get(selRtTaskAssignee) instanceof String)
			lstRtTaskActionAssignee = Utilities.getMultiValueList((String) rtMap.get(selRtTaskAssignee));
		else
			lstRtTaskActionAssignee = (StringList) rtMap.get(selRtTaskAssignee);

		if (rtMap.get(selRtTaskAssigneeType) instanceof String)
			lstRtTaskActionAssignee_Types = Utilities.getMultiValueList((String) rtMap.get(selRtTaskAssigneeType));
		else
			lstRtTaskActionAssignee_Types = (StringList) rtMap.get(selRtTaskAssigneeType);

		StringList lstRtGrpIds = new StringList();
		StringList lstRtGrpTitles = new StringList();

		// With no Group values, both group lists stay empty.
		if (rtMap.get(selRtMembersGroup) != null) {
			if (rtMap.get(selRtMembersGroup) instanceof String) {
				lstRtGrpIds = Utilities.getMultiValueList((String) rtMap.get(selRtMembersGroup));
				lstRtGrpTitles = Utilities.getMultiValueList((String) rtMap.get(selRtMembersGroupTitle));
			} else {
				lstRtGrpIds = (StringList) rtMap.get(selRtMembersGroup);
				lstRtGrpTitles = (StringList) rtMap.get(selRtMembersGroupTitle);
			}
		}

		// When Group Proxy values are present, they replace any Group values read above. An empty
		// value holds none and keeps them.
		if (rtMap.get(selRtMembersGroupProxy) != null && !"".equals(rtMap.get(selRtMembersGroupProxy))) {
			if (rtMap.get(selRtMembersGroupProxy) instanceof String) {
				lstRtGrpIds = Utilities.getMultiValueList((String) rtMap.get(selRtMembersGroupProxy));
				lstRtGrpTitles = Utilities.getMultiValueList((String) rtMap.get(selRtMembersGroupProxyTitle));
			} else {
				lstRtGrpIds = (StringList) rtMap.get(selRtMembersGroupProxy);
				lstRtGrpTitles = (StringList) rtMap.get(selRtMembersGroupProxyTitle);
			}

		}

		// Route Base State holds a symbolic state name; getSchemaProperty resolves it against the
		// Issue policy to the real state name that the checks below compare with.
		String strFrom = PropertyUtil.getSchemaProperty(null, "policy", DomainConstants.POLICY_ISSUES, strRtBaseState);

		// A base state outside the four handled cases leaves both targets as "".
		String approveTo = "";
		String rejectTo = "";

		// hacky improve and move it to a commom flow for all word in cap
		if ("Create".equals(strFrom)) {
			// Example: a route started from Active approves to Review and rejects back to Assign.
			approveTo = DomainConstants.STATE_ISSUE_ASSIGN;
			rejectTo = "Create";
		} else if (DomainConstants.STATE_ISSUE_ASSIGN.equals(strFrom)) {
			approveTo = DomainConstants.STATE_ISSUE_ACTIVE;
			rejectTo = "Create";
		} else if (DomainConstants.STATE_ISSUE_ACTIVE.equals(strFrom)) {
			approveTo = "Review";
			rejectTo = DomainConstants.STATE_ISSUE_ASSIGN;
		} else if ("Review".equals(strFrom)) {
			approveTo = DomainConstants.STATE_ISSUE_CLOSE;
			rejectTo = DomainConstants.STATE_ISSUE_ACTIVE;
		}

		// Persons are added first, then groups.
		List<Map<String, String>> lstRtReviewers = new ArrayList<>();

		// The action, assignee and assignee-type lists are read at the same index, so they must
		// stay aligned by task and be no shorter than the assignee list. Only Approve tasks
		// assigned to a person are added here.
		for (int rt = 0, isize = lstRtTaskActionAssignee != null ? lstRtTaskActionAssignee.size() : 0; rt < isize; rt++) {

			if (lstRtTaskAction.get(rt).equals("Approve")) {
				String strAssignee = lstRtTaskActionAssignee.get(rt);

				if (lstRtTaskActionAssignee_Types.get(rt).equalsIgnoreCase("person"))
					lstRtReviewers.add(Utilities.getPersonInfo(context, strAssignee));
			}
		}

		// add groups if any

		for (int rt = 0, isize = lstRtGrpIds != null ? lstRtGrpIds.size() : 0; rt < isize; rt++) {
			
		
			// Ids and titles are paired by index, so the title list must be at least as long as
			// the id list; "uri" is passed as "".
			Map<String, String> groupInfo = new HashMap<>();

			groupInfo.put("physicalId", lstRtGrpIds.get(rt));
			groupInfo.put("title", lstRtGrpTitles.get(rt));
			groupInfo.put("uri", "");
			
			lstRtReviewers.add(Utilities.getGroupInfo(context, groupInfo));
		}

		// Decisions are read from the same route map, so they describe the same tasks as the
		// reviewers above.
		List<Map<String, Object>> lstRtDecisions = buildDecisionInfo(context, rtMap);

		Map<String, Object> rtDetails = new HashMap<>();

		rtDetails.put("physicalId", strRtPhysicalId);
		rtDetails.put(strKeyState, strIssState);
		rtDetails.put(strKeyBasePurpose, strBasePurpose);
		rtDetails.put(strKeyFrom, strFrom);
		rtDetails.put(strKeyApproveTo, approveTo);
		rtDetails.put(strKeyRejectTo, rejectTo);
		rtDetails.put(strKeyReviewers, lstRtReviewers);
		rtDetails.put(strKeyDecisions, lstRtDecisions);

		return rtDetails;
	}

	/**
	 * Builds one decision per route task whose action is Approve by walking the task-name list and
	 * reading the other lists at the same index. The status and physical-id lists are read without
	 * a length check and must be as long as the name list. The date, comment, response, assignee
	 * and action lists may be shorter, and a missing entry becomes "". Example: names [T1, T2, T3]
	 * with actions [Approve, Approve] give decisions for T1 and T2, while T3 gets action "" and is
	 * skipped.
	 */
	private List<Map<String, Object>> buildDecisionInfo(Context context, Map<String, Object> rtMap) throws Exception {

		StringList lstRtTaskNames = Utilities.getMultiValueList((String) rtMap.get(selRtTaskName));
		StringList lstRtTaskStatus = Utilities.getMultiValueList((String) rtMap.get(selTaskAttrbApprovalStatus));
		StringList lstRtTaskComptDate = Utilities.getMultiValueList((String) rtMap.get(selTaskAttrbActCompDate));
		String strRtTaskActionComment = (String) rtMap.get(selTaskAttrbComment);
		String strRtTaskActionResponse = (String) rtMap.get(selTaskAttrbAction);
		StringList lstRtTaskActionComment = Utilities.getMultiValueList(strRtTaskActionComment);
		StringList lstRtTaskActionResponse = Utilities.getMultiValueList(strRtTaskActionResponse);
		String userIdMultiVal = (String) rtMap.get(selRtTaskAssignee);
		String strRtTaskActions = (String) rtMap.get(selRtTaskAction);
		StringList userIds = Utilities.getMultiValueList(userIdMultiVal);
		StringList taskCloudActions = Utilities.getMultiValueList(strRtTaskActions);

		String strRtTaskStatus = "";
		String strRtTaskName = "";
		String strRtTaskComment = "";
		String strRtTaskResponse = "";
		String strAssignee = "";
		String strCompDate = "";

		List<Map<String, Object>> lstRtDecisions = new ArrayList<>();

		StringList lstRtTaskPhysicalIds = Utilities.getMultiValueList((String) rtMap.get(selRtTaskPhysicalId));

		for (int rt = 0, isize = lstRtTaskNames != null ? lstRtTaskNames.size() : 0; rt < isize; rt++) {
			strRtTaskName = lstRtTaskNames.get(rt);
			strRtTaskStatus = lstRtTaskStatus.get(rt);

			// Each per-task value is reset on every pass, so a task whose list entry is missing
			// never inherits the previous task's value.
			strCompDate = "";

			if (rt < (lstRtTaskComptDate == null ? 0 : lstRtTaskComptDate.size())) {
				strCompDate = lstRtTaskComptDate.get(rt);

			}
			// Only a non-empty date is converted to GMT form; an absent date stays "".
			if (UIUtil.isNotNullAndNotEmpty(strCompDate)) {
				strCompDate = Utilities.convertMQLDateToGMT(context, strCompDate);
			} else {
				strCompDate = "";
			}

			strRtTaskComment = "";
			if (rt < (lstRtTaskActionComment == null ? 0 : lstRtTaskActionComment.size())) {
				strRtTaskComment = lstRtTaskActionComment.get(rt);

			}
			strRtTaskResponse = "";
			if (rt < (lstRtTaskActionResponse == null ? 0 : lstRtTaskActionResponse.size())) {
				strRtTaskResponse = lstRtTaskActionResponse.get(rt);
			}
			strAssignee = "";
			if (rt < (userIds == null ? 0 : userIds.size())) {
				strAssignee = userIds.get(rt);
			}
			String strRtTaskCloudAction = "";
			if (rt < (taskCloudActions == null ? 0 : taskCloudActions.size())) {
				strRtTaskCloudAction = taskCloudActions.get(rt);
			}

			// Any other action, including "" from a short list, yields no decision.
			if (strRtTaskCloudAction.equals("Approve")) {

				// The attachments list is always empty here.
				List<Map<String, String>> lstAttachments = new ArrayList<>();

				// The reviewer is looked up from the assignee name at the same task index.
				Map<String, String> reviewerDetails = Utilities.getPersonInfo(context, strAssignee);
				Map<String, Object> rt_decision = new HashMap<>();

				rt_decision.put(strKeyStatus, getTaskApprovalStatus(strRtTaskStatus));
				rt_decision.put(strKeyDate, strCompDate);
				rt_decision.put(strKeyComment, strRtTaskComment);
				rt_decision.put(strKeyAction, strRtTaskResponse);
				rt_decision.put(strKeyAttachments, lstAttachments);
				rt_decision.put(strKeyReviewer, reviewerDetails);
				rt_decision.put("name", strRtTaskName);
				rt_decision.put("physicalId", lstRtTaskPhysicalIds.get(rt));
				lstRtDecisions.add(rt_decision);
			}

		}
		return lstRtDecisions;
	}

	/**
	 * Returns the physical ids of the objects of type Route reached from the issue over Object
	 * Route, from side only and one level deep.
	 */
	private String[] getIssueRtId(Context context, String ObjId) throws Exception {
		DomainObject doIss = DomainObject.newInstance(context, ObjId);
		String sParentRtID[] = null;
		Pattern typePattern = new Pattern(DomainConstants.TYPE_ROUTE);

		// Busobj select
		StringList busSel = new StringList();
		busSel.add(DomainConstants.SELECT_PHYSICAL_ID);

		// Relationship select
		StringList relSelect = new StringList();

		// try-with-resources closes god before the rethrow, whether the query succeeds or fails.
		try (God god = Utilities.rise(context)) {
			// to direction false and from direction true: only routes on the far side of
			// relationships that start at the issue are returned.
			MapList relatedObjectList = doIss.getRelatedObjects(context, DomainConstants.RELATIONSHIP_OBJECT_ROUTE, // relationship
																																								// pattern
					typePattern.getPattern(), // object pattern
					busSel, // object selects
					relSelect, // relationship selects
					false, // to direction
					true, // from direction
					(short) 1, // recursion level
					"", // object where clause
					null, 0);

			// A null result gives a zero-length array, so getIssueRouteInfo is then asked about no
			// routes.
			int size = relatedObjectList != null ? relatedObjectList.size() : 0;
			sParentRtID = new String[size];
			for (int i = 0; i < size; i++) {
				String id = (String) ((java.util.Map) (relatedObjectList.get(i))).get(DomainConstants.SELECT_PHYSICAL_ID);
				sParentRtID[i] = id;

			}
		} catch (Exception e) {
			// Any failure is rethrown as a plain Exception with the original as its cause.
			throw new Exception(e);
		}
		return sParentRtID;
	}

	/**
	 * Fetches every value that the build methods read for all the given routes in one getInfo
	 * call, which returns one map per id.
	 */
	private MapList getIssueRouteInfo(Context ctx, String[] sParentRts) throws Exception {
		MapList rtMap = null;

		// Each select here becomes a key in the returned maps, and buildRouteInfoSummary,
		// buildRouteInfo and buildDecisionInfo read only these keys.
		StringList busSel = new StringList();
		busSel.add(selIssState); // objects current state
		busSel.add(DomainConstants.SELECT_PHYSICAL_ID);
		busSel.add(DomainConstants.SELECT_CURRENT);
		busSel.add(selAttrbRtStatus);
		busSel.add(selAttrbRtBasePurpose);
		busSel.add(selRelAttrbRtBaseState);

		busSel.add(selRtMembers);
		busSel.add(selRtMembersGroup);
		busSel.add(selRtMembersGroupTitle);
		busSel.add(selRtMembersGroupProxy);
		busSel.add(selRtMembersGroupProxyTitle);
		// The modified time becomes the date of approved and rejected routes in the summary.
		busSel.add(DomainConstants.SELECT_MODIFIED);

		busSel.add(selRtTaskName);
		busSel.add(selRtTaskPhysicalId);
		busSel.add(selTaskAttrbApprovalStatus);
		busSel.add(selTaskAttrbActCompDate);
		busSel.add(selTaskAttrbComment);
		busSel.add(selTaskAttrbAction);

		busSel.add(selRtTaskAssignee);
		busSel.add(selRtTaskAssigneeType);

		busSel.add(selRtTaskAction);

		try (God god = Utilities.rise(ctx)) {

			rtMap = DomainObject.getInfo(ctx, sParentRts, busSel);

		} catch (Exception e) {
			throw new Exception(e);
		}

		return rtMap;

	}

	/**
	 * Converts a task's Approval Status to the lower-case form used in responses: "None" becomes
	 * "inProgress", and any unlisted value, e.g. "Pending", passes through unchanged.
	 */
	private String getTaskApprovalStatus(String iStatus) {
		String str = "";
		// A switch on a null String throws NullPointerException.
		switch (iStatus) {
		case "Approve":
			str = "approved";
			break;
		case "Reject":
			str = "rejected";
			break;
		case "Abstain":
			str = "abstained";
			break;
		case "None":
			str = "inProgress";
			break;
		default:
			str = iStatus;
			break;

		}
		return str;
	}

	/**
	 * Get the map with the given users as keys and the Set of related issue ID's
	 * 
	 * @param context the eMatrix <code>Context</code> object
	 * @param currentuser the users to look up
	 * 
	 * @return the resulting map, a key refers to a user and the value to the issue ID's
	 * 
	 * @throws MatrixException, if the operation fails
	 *    
	 */
	public Map<String, Set<String>> getPersonIssuesFromRouteTaskStatus(Context context, List<String> currentuser)
			throws MatrixException {
		// Resolves the real name of the Assigned state of the Inbox Task policy and the real Issue
		// type name, both used as filters in the select below.
		String state = PropertyUtil.getSchemaProperty(context, "policy", "Inbox Task", "state_Assigned");
		String type_Issues = PropertyUtil.getSchemaProperty(context, "type_Issue");
		String objectSelectables = "to[" + DomainObject.RELATIONSHIP_PROJECT_TASK +"].from.from[" + DomainConstants.RELATIONSHIP_ROUTE_TASK +"].to.to[" + DomainConstants.RELATIONSHIP_OBJECT_ROUTE +"].from.physicalid";
		// Person object ids come back in the same order as the user names.
		String users[] = getPersonIds(context, currentuser);
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		StringList select = new StringList();
		// From the person, follows Project Task only to tasks in the assigned state, then from
		// each task over Route Task to its route, then over Object Route only from Issue objects,
		// and reads their physical ids.
		select.add("to[" + DomainObject.RELATIONSHIP_PROJECT_TASK +"|from.current ==" + state +"].from.from[" + DomainConstants.RELATIONSHIP_ROUTE_TASK +"].to.to["
				+ DomainConstants.RELATIONSHIP_OBJECT_ROUTE +"|from.type ==" + type_Issues +"].from.physicalid");
		// getInfo returns one map per id in input order, so index i pairs the result with
		// currentuser.get(i).
		MapList mlPersonsIssue = DomainObject.getInfo(context, users, select);
		for (int i = 0; i < mlPersonsIssue.size(); i++) {
			// The set removes an issue reached through several tasks of the same user.
			Set<String> setIssueIds = new HashSet<String>();
			setIssueIds.addAll(Utilities.convertObjToStringList(context, Utilities
					.getMultiValueList((String) (((Map) mlPersonsIssue.get(i))).get(select.get(0)))));
			// If a user name appears twice, the later entry replaces the earlier one under the
			// same key.
			map.put(currentuser.get(i), setIssueIds);
		}
		return map;
	}
	
	/**
	 * Looks up one person object id per user name. When a lookup throws FrameworkException, the
	 * error is printed and thrown on.
	 */
	private String[] getPersonIds(Context context, List<String> currentuser) throws FrameworkException {
		// Slot i holds the person id for currentuser.get(i), and the caller pairs results by this
		// order.
		String persons[] = new String[(currentuser.size())];
		if (!currentuser.isEmpty() || (currentuser != null)) {
			for (int i = 0; i < currentuser.size(); i++) {
				PersonUtil personUtil = new PersonUtil();
				try {
					persons[i] = personUtil.getPersonObjectID(context, currentuser.get(i));
				} catch (FrameworkException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		return persons;
	}
	
}
