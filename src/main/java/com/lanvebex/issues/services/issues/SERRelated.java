/*
 * Serves the REST operations that read, add and remove the objects linked to an issue under four
 * sections (contexts, reportedAgainst, resolvedBy, resolvedItems), and maps a list of URIs to a
 * domain, service and path. Each issue method opens a transaction on the given Context, builds an
 * Issue from the physical id, hands the work to a Related helper, and wraps the outcome with
 * Responses.ok. The three write methods check a permission first and abort with the permission's
 * error when it is denied. Any exception is logged and turned into an internal-server-error
 * payload, with the open transaction aborted; getDomainMapping opens no transaction at all.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Related;
import com.lanvebex.issues.configuration.Permission;
import com.lanvebex.issues.configuration.Permissions;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class SERRelated {

	/**
	 * Both service classes use this logger name, so errors from either land in the same log
	 * category.
	 */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	/**
	 * Built with no configuration and shared by every instance; some methods below call
	 * Json.createObjectBuilder directly instead of going through it.
	 */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

	/**
	 * Runs in a read-only transaction. Each entry under "contexts", "reportedAgainst", "resolvedBy"
	 * and "resolvedItems" must carry physicalId, type, name, title and revision. A missing one makes
	 * toString throw, and the whole request then fails with a 500 instead of skipping that entry.
	 */
	public JsonObject retrieveFromPath(Context context, String physicalId)  {

		try {
			
			ContextUtil.startTransaction(context, false);

			Related related = new Related(context);

			Issue issue = new Issue(context, physicalId);
			// The loops below read four keys from this map, each expected to be a List of Maps; an
			// absent key gives null, the enhanced for loop then throws NullPointerException, and
			// the whole call ends in the catch block.
			Map relatedMap = related.getInfo(context, issue);

			JsonObjectBuilder RelatedJsonObject = _builderFactory.createObjectBuilder();


			JsonArrayBuilder contextsJsonArray = _builderFactory.createArrayBuilder ();

			for (Map eachContext: (List<Map>) relatedMap.get("contexts")) {

				JsonObjectBuilder contextJsonObject = _builderFactory.createObjectBuilder ();
				contextJsonObject.add("physicalId", eachContext.get("physicalId").toString());				
				contextJsonObject.add("type", eachContext.get("type").toString());				
				contextJsonObject.add("name", eachContext.get("name").toString());				
				contextJsonObject.add("title", eachContext.get("title").toString());				
				contextJsonObject.add("revision", eachContext.get("revision").toString());				

				contextsJsonArray.add(contextJsonObject);
			}				
			RelatedJsonObject.add("contexts", contextsJsonArray);

			JsonArrayBuilder reportedAgainstJsonArray = _builderFactory.createArrayBuilder ();

			for (Map eachAffectedItem: (List<Map>) relatedMap.get("reportedAgainst")) {

				JsonObjectBuilder affectedItemJsonObject = _builderFactory.createObjectBuilder ();
				affectedItemJsonObject.add("physicalId", eachAffectedItem.get("physicalId").toString());				
				affectedItemJsonObject.add("type", eachAffectedItem.get("type").toString());				
				affectedItemJsonObject.add("name", eachAffectedItem.get("name").toString());				
				affectedItemJsonObject.add("title", eachAffectedItem.get("title").toString());				
				affectedItemJsonObject.add("revision", eachAffectedItem.get("revision").toString());	

				JsonArrayBuilder reportedAgainstPathJsonArray = _builderFactory.createArrayBuilder ();

				// Each path step keeps only physicalId and type. The values are cast to String, so
				// a non-String value throws ClassCastException, and a null one makes add throw
				// NullPointerException.
				for (Map eachReportedAgainstPath: (ArrayList<Map>) eachAffectedItem.get("path")) {

					JsonObjectBuilder reportedAgainstPathJsonObject = _builderFactory.createObjectBuilder ();
					reportedAgainstPathJsonObject.add("physicalId", (String) eachReportedAgainstPath.get("physicalId"));				
					reportedAgainstPathJsonObject.add("type", (String) eachReportedAgainstPath.get("type"));				

					reportedAgainstPathJsonArray.add(reportedAgainstPathJsonObject);
				}				
				// The input key "path" is emitted under the plural name "paths".
				affectedItemJsonObject.add("paths", reportedAgainstPathJsonArray);
				
				// Position is optional per item. When it is present, x, y and z must be Strings
				// and are written as JSON strings, not numbers.
				if(eachAffectedItem.containsKey("position")) {
					JsonObjectBuilder positionJsonObject = _builderFactory.createObjectBuilder ();
					
					Map position = (Map) eachAffectedItem.get("position");
					
					positionJsonObject.add("x",(String) position.get("x") );
					positionJsonObject.add("y",(String) position.get("y") );
					positionJsonObject.add("z",(String) position.get("z") );
					
					affectedItemJsonObject.add("position",positionJsonObject);
					
				}

				reportedAgainstJsonArray.add(affectedItemJsonObject);
			}				
			RelatedJsonObject.add("reportedAgainst", reportedAgainstJsonArray);


			JsonArrayBuilder resolvedByJsonArray = _builderFactory.createArrayBuilder ();

			// The resolvedBy and resolvedItems sections carry only the five identity fields, with
			// no path or position.
			for (Map eachAffectedItem: (List<Map>) relatedMap.get("resolvedBy")) {

				JsonObjectBuilder resolvedJsonObject = _builderFactory.createObjectBuilder ();

				resolvedJsonObject.add("physicalId", eachAffectedItem.get("physicalId").toString());				
				resolvedJsonObject.add("type", eachAffectedItem.get("type").toString());				
				resolvedJsonObject.add("name", eachAffectedItem.get("name").toString());				
				resolvedJsonObject.add("title", eachAffectedItem.get("title").toString());				
				resolvedJsonObject.add("revision", eachAffectedItem.get("revision").toString());

				resolvedByJsonArray.add(resolvedJsonObject);
			}					
			RelatedJsonObject.add("resolvedBy", resolvedByJsonArray);


			JsonArrayBuilder resolvedJsonArray = _builderFactory.createArrayBuilder ();

			for (Map eachAffectedItem: (List<Map>) relatedMap.get("resolvedItems")) {

				JsonObjectBuilder resolvedJsonObject = _builderFactory.createObjectBuilder ();
				resolvedJsonObject.add("physicalId", eachAffectedItem.get("physicalId").toString());				
				resolvedJsonObject.add("type", eachAffectedItem.get("type").toString());				
				resolvedJsonObject.add("name", eachAffectedItem.get("name").toString());				
				resolvedJsonObject.add("title", eachAffectedItem.get("title").toString());				
				resolvedJsonObject.add("revision", eachAffectedItem.get("revision").toString());

				resolvedJsonArray.add(resolvedJsonObject);
			}					
			RelatedJsonObject.add("resolvedItems", resolvedJsonArray);


			// Committed only after all four arrays are built, so a failure on any entry returns no
			// partial data.
			ContextUtil.commitTransaction(context);

			return Responses.ok(RelatedJsonObject);

		}catch(Exception e) {

			_logger.log(Level.SEVERE, e.getMessage(), e);
			System.out.println("SERRelated.retrieveFromPath ex "+ e.getMessage());
			// Aborting here ends the transaction opened above, so the context is not left with one
			// still open.
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");

		}
	}

	/**
	 * Adds related objects in section order: contexts, reportedAgainst, resolvedItems, then
	 * resolvedBy. Each item is a separate Related call inside one write transaction, so a failure
	 * on any item aborts every addition made in the request.
	 */
	public JsonObject updateFromPath(Context context, String physicalId, JsonObject requestBody) {

		// Declared outside the try so the catch block can check whether the issue is closed.
		Issue issue = null;
		try {

			ContextUtil.startTransaction(context, true);

			Related related = new Related(context);
			issue = new Issue(context, physicalId);

			// Checked once for the whole request, before any section is touched.
			Permission permission = Permissions.isGranted(context, Permissions.Actions.ADD_RELATED, issue);

			if(permission.getAccess() == Permission.Access.DENIED) {
				ContextUtil.abortTransaction(context);
				return permission.getError();
			}

			// Collects the maps returned by each add call. Because putAll is used, a later result
			// with the same key replaces an earlier one. Every value must be a Map of String to
			// List, as the loop below casts it to that type.
			Map response = new HashMap();

			//Add contexts
			if(requestBody.containsKey("contexts")) {

				JsonArray contextsArray = requestBody.getJsonArray("contexts");
				List<String> physicalIdArray = new ArrayList<String>();

				for(int i = 0; i < contextsArray.size(); i++) {

					JsonObject contextObject = contextsArray.getJsonObject(i);
					physicalIdArray.add(contextObject.getString("physicalId"));

					// getString throws when physicalId, objectType, envId or serviceId is missing
					// or is not a string, so every context entry needs all four fields.
					response.putAll(related.addContext(context, issue, contextObject.getString("physicalId"), contextObject.getString("objectType"), contextObject.getString("envId"), contextObject.getString("serviceId")));
				}
			}

			if(requestBody.containsKey("reportedAgainst")) {

				JsonArray affectedItemsArray = requestBody.getJsonArray("reportedAgainst");
				List<String> physicalIdArray = new ArrayList<String>();
				Map<String, Map <String, String>> positions = new HashMap<String, Map <String, String>> ();

				for(int i = 0; i < affectedItemsArray.size(); i++) {

					JsonObject affectedItemObject = affectedItemsArray.getJsonObject(i);
					physicalIdArray.add(affectedItemObject.getString("physicalId"));
					// An empty map is still passed to addAffectedItem when the item has no
					// position; only items that have a position are recorded in positions.
					Map <String, String> position = new HashMap<String, String>();
					
					if(affectedItemObject.containsKey("position")) {
						JsonObject positionObject = affectedItemObject.getJsonObject("position");					
						// The number's JSON text is kept as a string; for example 1.5 becomes
						// "1.5" and 2 becomes "2".
						position.put("x", positionObject.getJsonNumber("x").toString());
						position.put("y", positionObject.getJsonNumber("y").toString());
						position.put("z", positionObject.getJsonNumber("z").toString());
						positions.put(affectedItemObject.getString("physicalId"), position);
					}					

					List <String> reportedAgainstPaths = new ArrayList<String>();
					if(affectedItemObject.containsKey("path")) {

						JsonArray reportedAgainstPathArray = affectedItemObject.getJsonArray("path");

						// toString yields each element's JSON text, so a string element keeps its
						// surrounding quotes. deleteFromPath unwraps its path with getString
						// instead.
						reportedAgainstPathArray.forEach((n) -> reportedAgainstPaths.add(n.toString()));

					}						

					response.putAll(related.addAffectedItem(context, issue, affectedItemObject.getString("physicalId"), position, reportedAgainstPaths, affectedItemObject.getString("objectType"), affectedItemObject.getString("envId"), affectedItemObject.getString("serviceId")));
				}
			}

			if(requestBody.containsKey("resolvedItems")) {

				JsonArray resolvedItemsArray = requestBody.getJsonArray("resolvedItems");

				for(int i = 0; i < resolvedItemsArray.size(); i++) {

					JsonObject resolvedItemObject = resolvedItemsArray.getJsonObject(i);

					response.putAll(related.addResolvedItem(context, issue, resolvedItemObject.getString("physicalId"), resolvedItemObject.getString("objectType"), resolvedItemObject.getString("envId"), resolvedItemObject.getString("serviceId")));
				}
			}

			if(requestBody.containsKey("resolvedBy")) {

				JsonArray resolvedByArray = requestBody.getJsonArray("resolvedBy");

				for(int i = 0; i < resolvedByArray.size(); i++) {

					JsonObject resolvedJsonObject = resolvedByArray.getJsonObject(i);
					response.putAll(related.addResolvedBy(context, issue, resolvedJsonObject.getString("physicalId"), resolvedJsonObject.getString("objectType"), resolvedJsonObject.getString("envId"), resolvedJsonObject.getString("serviceId")));
				}
			}

			// Committed before the reply is assembled; the reply is built only from the maps
			// already collected.
			ContextUtil.commitTransaction(context);

			JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();

			// One JSON object is produced per outer entry and the outer key is dropped. Each inner
			// list becomes a string property through List.toString; for example the entry "ids" to
			// ["a","b"] becomes "ids":"[a, b]".
			Iterator response_item = response.entrySet().iterator();
			while (response_item.hasNext()) {

				JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();

				Map.Entry recordWithType = (Entry) response_item.next();
				Map<String, List<String>> recordSplitWithType = (Map<String, List<String>>) recordWithType.getValue();
				Iterator recordWithTypeiterator = recordSplitWithType.entrySet().iterator();

				while (recordWithTypeiterator.hasNext()) {
					Entry recordWithTypeNameMap = (Entry) recordWithTypeiterator.next();
					jsonObjectBuilder.add((String) recordWithTypeNameMap.getKey(), recordWithTypeNameMap.getValue().toString());
				}
				jsonArrayBuilder.add(jsonObjectBuilder);
			}

			JsonObjectBuilder resultResponse = Json.createObjectBuilder();
			// The array is placed under the key spelled "responce", which callers must match
			// exactly.
			resultResponse.add("responce", jsonArrayBuilder);
			resultResponse.add("physicalId", physicalId);
			return Responses.ok(resultResponse);

		}catch(Exception e) {

			_logger.log(Level.SEVERE, e.getMessage(), e);
			String msg = e.getMessage();

			// The closed-issue text is appended only when the Issue was built and reports itself
			// closed. A failure during this lookup is ignored, so the original error is still
			// returned.
			try {
				if (issue != null && issue.isClosed(context))
					msg += EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", new Locale("en"), "issue.error.closedissue");
			}catch (Exception e1) {

			}

			// Aborted only after the message is built, because isClosed reads through the same
			// context.
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, msg, "");
		}
	}

	/**
	 * Removes related objects inside one write transaction, checking REMOVE_RELATED first. Unlike
	 * updateFromPath, each section gathers its ids and makes a single Related call, in the order
	 * contexts, reportedAgainst, resolvedBy, resolvedItems.
	 */
	public JsonObject deleteFromPath(Context context, String physicalid, JsonObject requestBody) {

		Issue issue = null;
		try {

			ContextUtil.startTransaction(context, true);

			Related related = new Related(context);
			issue = new Issue(context, physicalid);

			Permission permission = Permissions.isGranted(context, Permissions.Actions.REMOVE_RELATED, issue);

			if(permission.getAccess() == Permission.Access.DENIED) {
				ContextUtil.abortTransaction(context);
				return permission.getError();
			}

			//Delete contexts
			if(requestBody.containsKey("contexts")) {

				JsonArray contextsArray = requestBody.getJsonArray("contexts");
				List<String> physicalIdArray = new ArrayList<String>();

				for(int i = 0; i < contextsArray.size(); i++) {

					JsonObject contextObject = contextsArray.getJsonObject(i);
					physicalIdArray.add(contextObject.getString("physicalId"));
				}

				related.removeContext(context, issue, physicalIdArray);
			}

			// Delete affected items
			if(requestBody.containsKey("reportedAgainst")) {

				JsonArray reportedAgainstArray = requestBody.getJsonArray("reportedAgainst");
				List<Map<String, Object>> affectedItemsArray = new ArrayList<Map<String, Object>>();

				for(int i = 0; i < reportedAgainstArray.size(); i++) {

					JsonObject affectedItemObject = reportedAgainstArray.getJsonObject(i);
					Map affectedItem = new HashMap();

					// This is the affected item's id, distinct from the parameter physicalid,
					// which names the issue.
					String physicalId = affectedItemObject.getString("physicalId");
					affectedItem.put("physicalId", physicalId);

					if(affectedItemObject.containsKey("path")) {

						JsonArray pathArray = affectedItemObject.getJsonArray("path");
						List<String> path = new ArrayList<String>();

						// Path elements must be JSON strings; any other kind throws
						// ClassCastException when iterated, and getString then unwraps the text
						// without quotes.
						List<JsonString> pathList = pathArray.getValuesAs(JsonString.class);

						for (JsonString pathString : pathList) {
							path.add(pathString.getString());
						}
						affectedItem.put("path", path);

					}else {
						// Without a path the item is its own one-step path; for example
						// {"physicalId":"A"} is removed with path ["A"].
						List<String> path = new ArrayList<String>();
						path.add(physicalId);
						affectedItem.put("path", path);
					}

					affectedItemsArray.add(affectedItem);
				}

				related.removeReportedAgainst(context, issue, affectedItemsArray);
			}

			//Delete resolved by
			if(requestBody.containsKey("resolvedBy")) {

				JsonArray resolvedByArray = requestBody.getJsonArray("resolvedBy");
				List<String> resolvedByPhysicalIdArray = new ArrayList<String>();

				for(int i = 0; i < resolvedByArray.size(); i++) {

					JsonObject resolvedBy = resolvedByArray.getJsonObject(i);
					resolvedByPhysicalIdArray.add(resolvedBy.getString("physicalId"));
				}

				related.removeResolvedBy(context, issue, resolvedByPhysicalIdArray);
			}

			//Delete resolved items
			if(requestBody.containsKey("resolvedItems")) {

				JsonArray resolvedItemArray = requestBody.getJsonArray("resolvedItems");
				List<String> resolvedItemPhysicalIdArray = new ArrayList<String>();

				for(int i = 0; i < resolvedItemArray.size(); i++) {

					JsonObject resolvedItem = resolvedItemArray.getJsonObject(i);
					resolvedItemPhysicalIdArray.add(resolvedItem.getString("physicalId"));
				}

				related.removeResolvedItem(context, issue, resolvedItemPhysicalIdArray);
			}


			ContextUtil.commitTransaction(context);

			JsonObjectBuilder resultResponse = _builderFactory.createObjectBuilder();
			resultResponse.add("physicalId", physicalid);

			return Responses.ok(resultResponse);

		}catch(Exception e) {
			
			_logger.log(Level.SEVERE, e.getMessage(), e);
			String msg = e.getMessage();

			try {
				if (issue != null && issue.isClosed(context))
					msg += EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", new Locale("en"), "issue.error.closedissue");
			}catch (Exception e1) {

			}

			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, msg, "");

		}
	}

	/**
	 * Clears a whole section. Only "reportedAgainst" and "contexts" are handled; any other section
	 * name, including resolvedBy, changes nothing yet still commits and returns ok. A null section
	 * throws at equals and returns the error payload.
	 */
	public JsonObject deleteAllContent(Context context, String physicalid, String section) {
		Issue issue = null;
		try {

			ContextUtil.startTransaction(context, true);

			Related related = new Related(context);
			issue = new Issue(context, physicalid);

			Permission permission = Permissions.isGranted(context, Permissions.Actions.REMOVE_RELATED, issue);

			if(permission.getAccess() == Permission.Access.DENIED) {
				ContextUtil.abortTransaction(context);
				return permission.getError();
			}

			if(section.equals("reportedAgainst")) {

				related.removeAllAffectedItems(context, issue);	

			}else if(section.equals("contexts")) {

				related.removeAllContextItems(context, issue);	
			}

			ContextUtil.commitTransaction(context);

			JsonObjectBuilder resultResponse = _builderFactory.createObjectBuilder();
			resultResponse.add("physicalId", physicalid);

			return Responses.ok(resultResponse);

		}catch(Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			String msg = e.getMessage();

			try {
				if (issue != null && issue.isClosed(context))
					msg += EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", new Locale("en"), "issue.error.closedissue");
			}catch (Exception e1) {

			}

			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, msg, "");

		}
	}

	/**
	 * Runs with no transaction and no permission check. A null body, or one without "uri", returns
	 * ok with an empty data array; otherwise data holds exactly one object.
	 */
	public JsonObject getDomainMapping(Context context, JsonObject requestBody) {

		Map<String, List<String>> response = null;
		try {

			Related related = new Related(context);
			JsonArrayBuilder jsonArrayBuilder = _builderFactory.createArrayBuilder();

			if(requestBody != null && requestBody.containsKey("uri")) {

				JsonArray uriArray = requestBody.getJsonArray("uri");
				List <String> uriList = new ArrayList <String>();

				for (int i=0 ; i<uriArray.size(); i++) {
					// getString requires every uri element to be a JSON string.
					String eachUri = uriArray.getString(i);
					uriList.add(eachUri);
				}

				String[] arrayStr = new String[uriList.size()];
				arrayStr = uriList.toArray(arrayStr);

				// The result is used without a null check, and the lines below read only the first
				// element of service, domain and path.
				response = related.getDomainMapping(context, arrayStr);

				// A missing key gives an empty string, but a present key with an empty list makes
				// get(0) throw, which leads to the error response.
				String serviceId = response.containsKey("service") ? response.get("service").get(0) : "" ;
				String domain = response.containsKey("domain") ? response.get("domain").get(0) : "" ;
				String path = response.containsKey("path") ? response.get("path").get(0) : "" ;
				List<String> uris =  response.containsKey("uri")? response.get("uri") : new ArrayList<String>() ;

				JsonObjectBuilder jsonObjectBuilder = _builderFactory.createObjectBuilder();

				JsonArrayBuilder newJsonArrayBuilder = _builderFactory.createArrayBuilder();

				for (String eachUri:uris) {

					newJsonArrayBuilder.add(eachUri);
				}

				jsonObjectBuilder.add("uri", newJsonArrayBuilder);
				jsonObjectBuilder.add("domain", domain);
				jsonObjectBuilder.add("service", serviceId);
				jsonObjectBuilder.add("path", path);
				jsonArrayBuilder.add(jsonObjectBuilder);
			}

			return Responses.ok(_builderFactory.createObjectBuilder().add("data", jsonArrayBuilder));

		}catch(Exception e) {
			
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}
}
