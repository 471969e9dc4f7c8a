/*
 * Turns issue requests into calls on the issue APIs (Issues, Issue, Related, Documents, Images,
 * Custom) and wraps their results as JSON responses. Almost every method follows the same shape:
 * an optional permission check, then a database transaction that is opened, used through one or
 * more API objects, committed, and converted into a payload. Flags come in as strings and are
 * turned into booleans before they reach the APIs. Duplication is the one long flow: it copies a
 * source issue's fields, people, related objects, documents and primary image onto a newly created
 * issue inside a single update transaction.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Custom;
import com.lanvebex.issues.apis.Documents;
import com.lanvebex.issues.apis.Images;
import com.lanvebex.issues.apis.Issues;
import com.lanvebex.issues.apis.People;
import com.lanvebex.issues.apis.Related;
import com.lanvebex.issues.configuration.Permission;
import com.lanvebex.issues.configuration.Permissions;
import com.lanvebex.issues.configuration.checkers.Creation;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.utils.Constants;
import com.lanvebex.issues.utils.Parser;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.eMatrixDateFormat;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Service layer over the issue APIs. Every public method except getIssuesWithPrimaryImage catches
 * its own exceptions, logs them, aborts the transaction and returns Responses.error(Responses.INTERNAL_SERVER_ERROR,
 * message, "") instead of throwing. Success results are wrapped with Responses.ok.
 */
public class SERIssues {

	/**
	 * One logger name is shared by the whole services package, so every method in this class logs
	 * under it.
	 */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	/**
	 * Static and built from a null configuration, so it yields default-configured builders and is
	 * shared by all instances.
	 */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

	public JsonObject create(final Context context, JsonObject issueJson) {
		try {
			// The input is parsed before the permission check, so malformed JSON fails here and is
			// reported as an internal error rather than as a denial.
			Map<String, Object> issueMap = Parser.getInputMapFromJSON(context, issueJson);
			// The check runs before any transaction is opened, so a denied request returns its
			// error with nothing to roll back.
			Permission permission = Creation.isGranted(context, issueJson);
			if (permission.getAccess() == Permission.Access.DENIED) {
				return permission.getError();
			}
			ContextUtil.startTransaction(context, true);
			Issues issues = new Issues(context);
			String physicalId = issues.create(context, issueMap, false);
			ContextUtil.commitTransaction(context);
			return Responses.ok(_builderFactory.createObjectBuilder().add("physicalId", physicalId));
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			// Looks up the localized text of the framework's generic creation failure, so it can
			// be recognized inside the exception message.
			String creationError = EnoviaResourceBundle.getProperty(context, "emxFrameworkStringResource", context.getLocale(),
					"emxFramework.Error.CreatingObjectType");
			String returnMessage = ex.getMessage();
			// When the failure is that generic creation error, an issue-specific hint in English
			// is appended after it; any other message is returned unchanged.
			if (returnMessage != null && returnMessage.contains(creationError)) {
				returnMessage += EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", new Locale("en"),
						"issue.error.createissue");
			}
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, returnMessage, "");
		}
	}

	public JsonObject retrieve(final Context context, String filterOwned, String filterAssigned, String filterReported, String filterResponsible,
			String filterContributed, String filterClosed, String defaultFilterForAll, String onlyids) {
		try {
			// Read-only transaction, since nothing is written here.
			ContextUtil.startTransaction(context, false);
			Issues issues = new Issues(context);
			// Boolean.valueOf is true only for "true" in any letter case; null, empty or any other
			// text becomes false, so a missing filter is off. defaultFilterForAll is passed
			// through as it is.
			JsonArrayBuilder jsonArray = issues.getFilteredIssues(context, Boolean.valueOf(filterOwned), Boolean.valueOf(filterAssigned),
					Boolean.valueOf(filterReported), Boolean.valueOf(filterResponsible), Boolean.valueOf(filterContributed), Boolean.valueOf(filterClosed),
					defaultFilterForAll, Boolean.valueOf(onlyids));
			ContextUtil.commitTransaction(context);
			return Responses.ok(jsonArray);
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}

	public JsonObject retrieveClassIds(final Context context, String filterOwned, String filterAssigned, String filterReported, String filterResponsible,
			String filterContributed, String filterClosed, String defaultFilterForAll) {
		try {
			ContextUtil.startTransaction(context, false);
			Issues issues = new Issues(context);
			
			// Builds the filter map by hand instead of through processJsonParam, with fixed
			// values: no selected context, ids only, realtime indexing and attribute output.
			Map<String,Object> param = new HashMap<String, Object>();
			param.put("owned", Boolean.valueOf(filterOwned));
			param.put("assigned", Boolean.valueOf(filterAssigned));
			param.put("reported", Boolean.valueOf(filterReported));
			param.put("responsible", Boolean.valueOf(filterResponsible));
			param.put("contributed", Boolean.valueOf(filterContributed));
			param.put("closed", Boolean.valueOf(filterClosed));
			param.put("selectedContext", "");
			param.put("onlyids", true);
			List<String> selection = new ArrayList<String>();
			// This selectable asks for the ids of the objects linked to each issue through the
			// Classified Item relationship, which is what this method returns instead of the
			// issues themselves.
			selection.add("to[Classified Item].from.id");
			param.put("selectable", selection );
			param.put("indexed", "realtime");
			param.put("output", "attribute");
			
			JsonArrayBuilder jsonArray = issues.getAllIssues(context, param);
			ContextUtil.commitTransaction(context);
			// Client tasks queued on the context during the query are cleared after the commit so
			// they are not carried into the response handling of later calls on this context.
			context.clearClientTasks();
			return Responses.ok(jsonArray);
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}
	
	public JsonObject retrieveFiltered(final Context context, String owned, String assigned, String reported, String responsible, 
			String contributed, String closed, String defaultFilterForAll, String affectedItem, String resolvedItem, String relatedContext, String selectedContext, 
			String onlyids, JsonObject filters) {
		try {
			ContextUtil.startTransaction(context, false);
			Issues issues = new Issues(context);
			
			// defaultFilterForAll and selectedContext are passed on as raw strings, while the other
			// flags are turned into booleans first.
			Map<String, Object> param = issues.processJsonParam(Boolean.valueOf(owned), Boolean.valueOf(assigned), Boolean.valueOf(reported), 
					Boolean.valueOf(responsible), Boolean.valueOf(contributed), Boolean.valueOf(closed), Boolean.valueOf(onlyids), 
					defaultFilterForAll, Boolean.valueOf(affectedItem), Boolean.valueOf(resolvedItem), Boolean.valueOf(relatedContext), selectedContext, filters);
			// The map from processJsonParam is handed to getAllIssues unchanged, so the filter
			// body and the flags meet only inside Issues.
			JsonArrayBuilder jsonArray = issues.getAllIssues(context, param);
			ContextUtil.commitTransaction(context);
			context.clearClientTasks();
			return Responses.ok(jsonArray);
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}

	public JsonObject retrieveFromPath(final Context context, String id) {
		try {
			ContextUtil.startTransaction(context, false);
			Issues issues = new Issues(context);
			// The issue is read in its own read-only transaction; the JSON conversion runs after
			// the commit.
			Map<String, Object> issueMap = issues.getIssue(context, id);
			ContextUtil.commitTransaction(context);
			return Responses.ok(Parser.getOutputJSONFromAttributes(context, issueMap));
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}

	public JsonObject retrieveFromPathV2(final Context context, String id) {
		try {
			ContextUtil.startTransaction(context, false);
			Issues issues = new Issues(context);
			Map<String, Object> issueMap = issues.getIssue(context, id);
			ContextUtil.commitTransaction(context);
			// V2 first builds the same payload as retrieveFromPath, then passes that builder
			// together with the raw issue map to getOutputJSONFromAttributesV2, which returns the
			// enriched result.
			JsonObjectBuilder jsonObject = Parser.getOutputJSONFromAttributes(context, issueMap);
			return Responses.ok(Parser.getOutputJSONFromAttributesV2(context, issueMap, jsonObject));
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}

	public JsonObject updateFromPath(final Context context, String id, JsonObject issueJson) {
		try {
			// The issue is loaded before the transaction so that the update permission can be
			// checked against it; a denied request never opens a transaction.
			Issue issue = new Issue(context, id);
			Permission permission = Permissions.isGranted(context, Permissions.Actions.UPDATE, issue);
			if (permission.getAccess() == Permission.Access.DENIED) {
				return permission.getError();
			}
			ContextUtil.startTransaction(context, true);
			// getMapFromJSONObject is used here, not getInputMapFromJSON as in create, so the
			// update receives the body's mapping rather than the creation input map.
			Map<String, ?> map = Parser.getMapFromJSONObject(context, issueJson);
			String physicalId = issue.update(context, map, false, true);
			ContextUtil.commitTransaction(context);
			return Responses.ok(_builderFactory.createObjectBuilder().add("physicalId", physicalId));
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

	public JsonObject duplicateFromPath(final Context context, String id, String baseServerAddress, JsonObject issueJson) {

		try {
			// The duplicate is a new issue, so create's permission check runs first, before the
			// transaction starts.
			Permission permission = Creation.isGranted(context, issueJson);
			if (permission.getAccess() == Permission.Access.DENIED) {
				return permission.getError();
			}
			ContextUtil.startTransaction(context, true);
			Issues issues = new Issues(context);
			Related related = new Related(context);
			People people = new People(context);
			Documents docs = new Documents(context);
			Images images = new Images();
			// issueMap holds the caller's values; any of its keys that match a copied field
			// replace the source issue's value below.
			Map<String, Object> issueMap = Parser.getInputMapFromJSON(context, issueJson);
			Issue issue = new Issue(context, id);
			Map<String, Object> srcIssueMap = issues.getIssue(context, id);
			String newID = null;
			// Inverts Constants.JSON_TO_DB so a key from the source issue map can be looked up by
			// its value. If two keys share a value, the later entry in iteration order wins.
			Map<String, Object> jsonToDB = new HashMap<String, Object>();
			for (Map.Entry<String, String> entry : Constants.JSON_TO_DB.entrySet()) {
				jsonToDB.put(entry.getValue(), entry.getKey());
			}

			// Only the custom attributes of the source issue's own type are inspected.
			String[] types = { issue.getType(context) };
			Set<String> arrayAttributes = new HashSet<String>();
			Custom custom = new Custom(context, types);
			for (Map<String, String> attr : custom.getCustomAttributes(context).values()) {
				if (attr.containsKey("valueType")) {
					if (attr.get("valueType").equals("multival")) {
						// Records multi-value attributes in the same form as the issue map keys,
						// for example path "Color" becomes "attribute[Color]", so they can be
						// matched in the loop below.
						arrayAttributes.add("attribute[" + attr.get("path") + "]");
					}
				}
			}
			Map<String, Object> duplicateMap = new HashMap<String, Object>();
			Map<String, Object> customAttributesMap = new HashMap<String, Object>();

			for (Map.Entry<String, Object> entry : srcIssueMap.entrySet()) {
				String dbName = (String) jsonToDB.get(entry.getKey());
				// A key with no entry in the inverted table is treated as a custom attribute. An
				// empty multi-value attribute is skipped, so the copy does not receive an empty
				// string where a list is expected.
				if (dbName == null) {
					String attrName = entry.getKey();
					if (arrayAttributes.contains(attrName) && entry.getValue().equals("")) {
						continue;
					} else {
						customAttributesMap.put(attrName, entry.getValue());
					}
				} else if (issueMap.containsKey(dbName)) {
					duplicateMap.put(dbName, issueMap.get(dbName));
				} else {
					duplicateMap.put(dbName, entry.getValue());
				}
			}
			duplicateMap.put("custom", customAttributesMap);
			// The copy always starts in the Create state, whatever state the source is in. Owner
			// is removed, so the source owner is not copied onto the new issue.
			duplicateMap.put("state", "Create");
			duplicateMap.remove("owner");

			List<String> assignees = issue.getAssignees(context);
			List<Map<String, String>> groupAssignees = issue.getGroupAssignees(context);
			List<String> coOwners = issue.getCoOwners(context);

			// Person assignees are keyed by the user name, group assignees by the group's
			// physicalId; the type field tells the creator which is which. One array holds both
			// kinds, persons first.
			JsonArrayBuilder assigneesJson = _builderFactory.createArrayBuilder();
			for (String s : assignees) {
				JsonObjectBuilder assignee = _builderFactory.createObjectBuilder().add("user", s);
				assignee.add("type", "person");
				assigneesJson.add(assignee);
			}

			for (Map<String, String> map : groupAssignees) {
				String org = map.get("physicalId");
				JsonObjectBuilder assignee = _builderFactory.createObjectBuilder().add("user", org);
				assignee.add("type", "group");
				assigneesJson.add(assignee);
			}

			duplicateMap.put("assignees", assigneesJson.build());

			JsonArrayBuilder coOwnersJson = _builderFactory.createArrayBuilder();
			for (String s : coOwners) {
				coOwnersJson.add(_builderFactory.createObjectBuilder().add("user", s));
			}
			duplicateMap.put("coOwners", coOwnersJson.build());

			// A non-empty adminPreference becomes the waitingOn value; an empty string leaves
			// whatever was copied from the source.
			if (issueJson.containsKey("adminPreference")) {
				String waitingOnPerson = issueJson.getString("adminPreference");
				if (!waitingOnPerson.isEmpty()) {
					duplicateMap.put("waitingOn", waitingOnPerson);
				}
			}

			// Fields, people and custom attributes go through the single create call. Relations,
			// documents and the image are added afterwards to the new id.
			newID = issues.create(context, duplicateMap, true);
			Issue newIssue = new Issue(context, newID);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			// Add related objects
			if (issueJson.containsKey("related") && issueJson.getBoolean("related") == true) {
				List<Map<String, Object>> srcContexts = related.getContextsInfo(context, issue);
				List<Map<String, Object>> srcAffectedItems = related.getReportedAgainstInfo(context, issue);

				// Context and affected-item ids are gathered into one set so a single fetch covers
				// both lists, and an id found in both is fetched once.
				Set<String> physicalIds = new HashSet<String>();
				for (Map<String, Object> map : srcContexts) {
					physicalIds.add((String) map.get("physicalId"));
				}
				for (Map<String, Object> map : srcAffectedItems) {
					physicalIds.add((String) map.get("physicalId"));
				}

				if (physicalIds.size() > 0) {
					Map<String, Map<String, Object>> fetchResult = related.getFetchResult(context, "Related objects", physicalIds);

					for (Map<String, Object> contextInfo : srcContexts) {
						String id_new = (String) contextInfo.get("physicalId");
						String type = (String) contextInfo.get("type");
						String sysType = type;
						String envId = (String) contextInfo.get("envId");
						String serviceId = (String) contextInfo.get("serviceId");
						// The system type comes from the fetch result's "ds6w:type". If the item
						// was fetched but has no such value the type is "", and if it was not
						// fetched at all the source's own type is kept.
						Map<String, Object> item = fetchResult.get(id_new);
						if (item != null) {
							sysType = (item.get("ds6w:type") != null) ? (String) item.get("ds6w:type") : "";
						}
						// Results from every addContext and addAffectedItem call are merged into
						// one map, so a later call returning the same key replaces the earlier
						// entry.
						resultMap.putAll(related.addContext(context, newIssue, id_new, sysType, envId, serviceId));
					}

					for (Map<String, Object> contextInfo : srcAffectedItems) {
						String id_new = (String) contextInfo.get("physicalId");
						String type = (String) contextInfo.get("type");
						String envId = (String) contextInfo.get("envId");
						String serviceId = (String) contextInfo.get("serviceId");
						// Affected items also carry their complete path and an optional position,
						// which is passed as null when the source entry has none.
						List<String> completePath = (List<String>) contextInfo.get("completePath");
						Map<String, String> position = null;
						if (contextInfo.containsKey("position")) {
							position = (Map<String, String>) contextInfo.get("position");
						}
						String sysType = type;
						Map<String, Object> item = fetchResult.get(id_new);
						if (item != null) {
							sysType = (item.get("ds6w:type") != null) ? (String) item.get("ds6w:type") : "";
						}
						resultMap.putAll(related.addAffectedItem(context, newIssue, id_new, position, completePath, sysType, envId, serviceId));
					}
				}
			}

			// Add attachments
			if (issueJson.containsKey("attachments") && issueJson.getBoolean("attachments") == true) {

				// Every document linked to the source is attached to the new issue as well.
				List<String> docList = docs.getDocuments(context, issue);
				docs.addDocuments(context, newIssue, docList);

				// The primary image copy is wrapped in its own try, so any failure there is logged
				// as a warning and the duplicate is still committed without the image.
				try {
					Map<String, String> imageDetail = images.getPrimaryImage(context, id);
					String fileName = imageDetail.get("fileName");
					if (!fileName.equals("") || fileName.indexOf(".") >= 0) {
						// The file name is split on the pattern ".png" (a regular expression) and
						// the last piece is used as the image id passed to setPrimaryImage.
						String[] split = fileName.split(".png");
						String imageId = split[split.length - 1];
						images.setPrimaryImage(context, baseServerAddress, newID, imageId);

						// The new issue's image is locked only if the source issue's image is
						// locked.
						if (images.getLockStatus(context, id)) {
							images.lock(context, newID);
						}
					}
				} catch (Exception e) {
					_logger.log(Level.WARNING, e.getMessage(), e);
				}
			}

			ContextUtil.commitTransaction(context);
			JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();

			// Each resultMap value is expected to be a map whose values are lists. Every list is
			// turned into its toString text, and the outer key is dropped, so each entry becomes
			// one JSON object in the "responce" array.
			for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
				JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
				for (Map.Entry<String, Object> entry2 : ((Map<String, Object>) entry.getValue()).entrySet()) {
					jsonBuilder.add(entry2.getKey(), ((List<?>) entry2.getValue()).toString());
				}
				jsonArrayBuilder.add(jsonBuilder);
			}
			JsonObjectBuilder jsonReturn = Json.createObjectBuilder();
			jsonReturn.add("responce", jsonArrayBuilder);
			jsonReturn.add("physicalId", newID);
			return Responses.ok(jsonReturn);
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			String creationError = EnoviaResourceBundle.getProperty(context, "emxFrameworkStringResource", context.getLocale(),
					"emxFramework.Error.CreatingObjectType");
			String returnMessage = ex.getMessage();
			if (returnMessage != null && returnMessage.contains(creationError)) {
				// For the generic creation error an English duplicate-specific prefix is put in
				// front of the message, unlike create, which appends its hint.
				returnMessage = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", new Locale("en"),
						"issue.error.duplicateissue") + returnMessage;
			}
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, returnMessage, "");
		}
	}

	public JsonObject historyFromPath(final Context context, String id) {
		try {
			ContextUtil.startTransaction(context, false);
			// getHistoryData returns parallel lists keyed by field; entry i of every list
			// describes the same history event, so the other lists are assumed to be at least as
			// long as the time list.
			HashMap<String, StringList> issueHistory = UINavigatorUtil.getHistoryData(context, id);
			StringList historyTime = issueHistory.get("time");
			StringList historyUser = issueHistory.get("user");
			StringList historyAction = issueHistory.get("action");
			StringList historyState = issueHistory.get("state");
			StringList historyDescription = issueHistory.get("description");

			// With no history at all, an empty array is returned instead of going through the
			// loop.
			if (historyTime == null || historyTime.size() == 0) {
				ContextUtil.commitTransaction(context);
				return Responses.ok(_builderFactory.createArrayBuilder());
			}

			// Declared outside the loop, so an entry whose date is null, "null" or empty reuses
			// the time of the previous entry, or "" for the first one.
			String time = "";
			JsonArrayBuilder issueHistoryBuilderArray = _builderFactory.createArrayBuilder();

			for (int i = 0; i < historyTime.size(); i++) {
				String author = historyUser.get(i);
				String date = historyTime.get(i);
				String action = historyAction.get(i);
				String description = historyDescription.get(i);
				String from = historyState.get(i);
				// Removes the "state: " prefix, so "state: Create" gives "Create". If the prefix
				// is absent, indexOf gives -1 and the first six characters are dropped instead;
				// null, "null" and empty values are kept as they are.
				from = ((from == null) || ("null".equals(from)) || (from.length() <= 0)) ? from
						: from.substring(from.indexOf("state: ") + 7, from.length()).trim();
				if (date != null && !"null".equals(date) && date.length() > 0) {
					// After the "time: " prefix is cut off, the text is parsed by the platform
					// date format and written as UTC in ISO form ending in 'Z'.
					date = date.substring(date.indexOf("time: ") + 6, date.length()).trim();
					Date javaDate = eMatrixDateFormat.getJavaDate(date);
					SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					sdfUtc.setTimeZone(TimeZone.getTimeZone("GMT"));
					time = sdfUtc.format(javaDate);
				}
				String fullName = "";
				if (author != null && !"null".equals(author) && author.length() > 0) {
					// The same prefix removal yields the login name, which is then resolved to the
					// person's full name; without a user, fullName stays "".
					author = author.substring(author.indexOf("user: ") + 6, author.length()).trim();
					fullName = PersonUtil.getFullName(context, author);
				}
				// Keep only the first word of the action
				if (action != null && !action.equalsIgnoreCase("null") && !action.equals("")) {
					// Splitting on spaces means an action such as "change owner" is reported only
					// as "change".
					StringTokenizer tokens = new StringTokenizer(action, " ");
					if (tokens.hasMoreTokens()) {
						action = tokens.nextToken();
					}
				}

				JsonObjectBuilder currentHistoryItem = _builderFactory.createObjectBuilder();
				currentHistoryItem.add("action", action);
				JsonObjectBuilder authorItem = _builderFactory.createObjectBuilder();
				authorItem.add("user", author);
				authorItem.add("fullName", fullName);
				currentHistoryItem.add("author", authorItem);
				currentHistoryItem.add("date", time);
				currentHistoryItem.add("description", description);
				currentHistoryItem.add("state", from);
				issueHistoryBuilderArray.add(currentHistoryItem);
			}

			ContextUtil.commitTransaction(context);
			return Responses.ok(issueHistoryBuilderArray);
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}

	/**
	 * Unlike the other methods this one lets exceptions reach the caller. Each element of the
	 * input array must be a JSON string holding an issue id, and the output keeps the input order,
	 * one full issue per id with the primary image's url and fileName added.
	 */
	public JsonArray getIssuesWithPrimaryImage(Context context, JsonArray issues) throws Exception {
		Issues fullIssue = new Issues(context);
		Map<String, Object> issue = null;
		JsonArrayBuilder issuesBuilder = _builderFactory.createArrayBuilder();

		for (int itr = 0; itr < issues.size(); itr++) {
			JsonObjectBuilder currentIssue = Parser.getOutputJSONFromAttributes(context, fullIssue.getIssue(context, issues.getString(itr)));
			Images images = new Images();
			Map<String, String> detail = images.getPrimaryImage(context, issues.getString(itr));
			currentIssue.add("url", detail.get("url"));
			currentIssue.add("fileName", detail.get("fileName"));
			issuesBuilder.add(currentIssue);
		}
		return issuesBuilder.build();
	}

	public JsonObject retrieveClassificationAttributes(final Context context, String id, JsonObject body) {

		try {

			Issue issue = new Issue(context, id);
			// The issue is constructed before the transaction starts, so an unknown id fails
			// before any transaction is opened.
			ContextUtil.startTransaction(context, true);

			// The body must look like {"attributes":[{"name":...}, ...]}; a missing array or name
			// throws and becomes an error response.
			JsonArray attributesNames = body.getJsonArray("attributes");
			List<String> attributes = new ArrayList<String>();
			for (int i = 0; i < attributesNames.size(); i++) {
				attributes.add(attributesNames.getJsonObject(i).getString("name"));
			}

			JsonObjectBuilder result = _builderFactory.createObjectBuilder();
			// physicalId is added first, so an attribute that is itself named "physicalId"
			// replaces it, and a repeated name keeps only its last value, because the builder
			// replaces existing keys.
			result.add("physicalId", id);
			for (String attribute : attributes) {
				// Each value is sent as its toString text, whatever type the classification
				// attribute has.
				result.add(attribute, issue.getClassificationAttributeValue(context, attribute).toString());
			}

			ContextUtil.commitTransaction(context);
			return Responses.ok(result);

		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
		
	}

	public JsonObject enableApproval(final Context context, JsonObject issueJson) {

		try {
			// The issue id comes from the body's "id" field; a missing or non-string value throws
			// and becomes an error response.
			String id = issueJson.getString("id");
			Issue issue = new Issue(context, id);
			ContextUtil.startTransaction(context, true);
			issue.enableApproval(context);

			ContextUtil.commitTransaction(context);
			JsonObjectBuilder result = _builderFactory.createObjectBuilder();
			result.add("physicalId", id);
			return Responses.ok(result);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

	public JsonObject disableApproval(final Context context, JsonObject issueJson) {

		try {
			// Takes its input the same way as enableApproval, with the id read from the body's
			// "id" field.
			String id = issueJson.getString("id");
			Issue issue = new Issue(context, id);
			ContextUtil.startTransaction(context, true);
			issue.disableApproval(context);
			ContextUtil.commitTransaction(context);
			JsonObjectBuilder result = _builderFactory.createObjectBuilder();
			result.add("physicalId", id);
			return Responses.ok(result);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

	public JsonObject issueApprovalFromPath(final Context context) {

		try {
			ContextUtil.startTransaction(context, false);
			// Built without an id, because the approval process being read is a server-wide value
			// and not tied to a single issue.
			Issue issue = new Issue(context);
			String issueApproval = issue.getIssueApproval(context);
			ContextUtil.commitTransaction(context);
			return Responses.ok(_builderFactory.createObjectBuilder().add("ApprovalProcess", issueApproval));

		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

    public JsonObject getServerSettings(final Context context) {

        try {
            ContextUtil.startTransaction(context, false);
            Issue issue = new Issue(context);
            // Both flags are read in one read-only transaction and returned together under the
            // keys IssueCreationByPLMNew and IssueNewTemplate.
            boolean IssueCreationByPLMInstance = issue.getIssueCreationByPLMNew(context);
            boolean IssueNewTemplate = issue.getIssueNewTemplateEnablement(context);
            ContextUtil.commitTransaction(context);
            return Responses.ok(_builderFactory.createObjectBuilder().add("IssueCreationByPLMNew", IssueCreationByPLMInstance).add("IssueNewTemplate", IssueNewTemplate));
        } catch (Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            ContextUtil.abortTransaction(context);
            return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
        }

    }
	
	
}
