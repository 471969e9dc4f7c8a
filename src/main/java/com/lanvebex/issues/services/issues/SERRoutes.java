/*
 * Serves the REST operations on an issue's approval route. It reads current and past route
 * information together with the issue's state, lists the tasks waiting to be accepted or assessed,
 * approves or rejects, and lists a person's issues grouped by route task status. Each public
 * method runs in a transaction on the given Context and returns Responses.ok, or logs, aborts and
 * returns an internal-server-error payload on any exception. Approve and reject branch on the
 * route's Route Base Purpose: "Standard" routes delegate to the Issue, while other routes drive
 * the Route directly and send a decision notification. Two private helpers turn nested Maps and
 * Lists into JSON.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Issues;
import com.lanvebex.issues.apis.Routes;
import com.lanvebex.issues.configuration.Approvals;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.models.Route;
import com.lanvebex.issues.notifications.Notifications;
import com.lanvebex.issues.triggers.Lifecycle;
import com.lanvebex.issues.utils.Parser;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class SERRoutes {

	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

	public JsonObject retrieveFromPath(Context context, String physicalId)  {

		try {

			ContextUtil.startTransaction(context, false);

			Routes routes = new Routes(context);
			Issues objIssue = new Issues(context);
			// The summary must hold a "current" map and a "history" list of maps; the helpers keep
			// only their String, List and Map values.
			Map extractedRoutes = routes.getIssueRouteInfoSummary(context, physicalId);
			Map current = (Map) extractedRoutes.get("current");
			List history = (List<Map>) extractedRoutes.get("history");
			JsonObject currentJsonObject= convertMapToJsonObject(current);
			JsonArray history_output=convertListOfMapToJsonArray(history);
			JsonObjectBuilder routesJsonObject = _builderFactory.createObjectBuilder();

			routesJsonObject.add("current", currentJsonObject);
			routesJsonObject.add("history", history_output);

			//get the issue state from the issue object
			JsonObject issueAttributes = Parser.getOutputJSONFromAttributes(context, objIssue.getIssue(context, physicalId)).build();
			// Both values come from the parsed issue attributes; if either is absent, get returns
			// null and add throws NullPointerException.
			routesJsonObject.add("state", issueAttributes.get("state"));
			routesJsonObject.add("physicalId", issueAttributes.get("physicalId"));
			ContextUtil.commitTransaction(context);
			return Responses.ok(routesJsonObject);

		}catch(Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);

			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");

		}
	}


	public JsonObject retrieveTasksFromPath(Context context, String physicalId)  {

		try {
			ContextUtil.startTransaction(context, false);

			Issue issue = new Issue(context,physicalId);
			//retrieve the issue's tasks waiting to be accepted or assessed
			Set<String> assignedTasks = issue.retrieveTasksToAcceptOrAssess(context);

			JsonArrayBuilder tasksJsonArray = _builderFactory.createArrayBuilder ();

			// The array follows the set's iteration order, and each id is wrapped as {"id": ...}.
			for(String id : assignedTasks) {

				JsonObjectBuilder taskJsonObject = _builderFactory.createObjectBuilder ();
				taskJsonObject.add("id", id);

				tasksJsonArray.add(taskJsonObject);
			}

			ContextUtil.commitTransaction(context);
			return Responses.ok(_builderFactory.createObjectBuilder().add("tasks", tasksJsonArray));

		}catch(Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);

			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

	public JsonObject approveFromPath(Context context, String physicalId, JsonObject loJSON) {



		try {

			ContextUtil.startTransaction(context, true);

			Issue issue = new Issue(context, physicalId);		
			// A missing or non-string "comment" field throws here, before the issue is changed.
			String notificationComment = loJSON.getString("comment");

			Route route = issue.getRoute(context);

			// The route's purpose decides the path: "Standard" lets the Issue approve itself, and
			// any other value runs the lifecycle hooks and approves the route task directly.
			if(route.getInfo(context, "attribute[Route Base Purpose].value").equals("Standard")) {

				issue.approveIssue(context, notificationComment);

			}else {

				Notifications notification= new Notifications(context);
				// Both states are read before the hooks and the approval run, so they reflect the
				// issue as it was when the request arrived.
				String fromState = issue.getState(context);
			 	String toState = issue.getNextState(context);
			 	
			 	// The hooks run before route.approve, so an exception from either one aborts
			 	// before anything is approved.
			 	Lifecycle.onPrePromotion(context,issue);
				Lifecycle.onPreApproval(context,issue,notificationComment);

				// Approvals.getRoute maps the issue's current state to the argument that
				// route.approve expects.
				route.approve(context, Approvals.getRoute(context,fromState), notificationComment);

				 // Sent inside the transaction, before the commit, so a failure while notifying
				 // also aborts the approval.
				 notification.onDecision(context, issue, toState, "approved");
			}

			ContextUtil.commitTransaction(context);

			JsonObjectBuilder jsonResponseBuilder = _builderFactory.createObjectBuilder();
			jsonResponseBuilder.add("physicalId", physicalId);
			// The task field is always an empty string.
			jsonResponseBuilder.add("task", "");

			return Responses.ok(jsonResponseBuilder);

		}catch(Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			System.out.println("SERRoutes.approveFromPath exception"+e.getMessage());

			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");

		}
	}

	public JsonObject rejectFromPath(Context context, String physicalId, JsonObject loJSON) {



		try {

			ContextUtil.startTransaction(context, true);

			Issue issue = new Issue(context, physicalId);		

		    Route route =issue.getRoute(context);
		    // Each branch commits on its own, and the non-Standard branch commits before it
		    // notifies.
		    if(route.getInfo(context, "attribute[Route Base Purpose].value").equals("Standard")) {
		    	issue.rejectIssue(context, loJSON.getString("reason"));
		    	ContextUtil.commitTransaction(context);
		    }else {
		    	Notifications notification = new Notifications(context);
		    	String fromState = issue.getState(context);
			 	// The rejection is reported against the previous state, while the route step is
			 	// chosen from the current state.
			 	String toState = issue.getPreviousState(context);
			 	route.reject(context, Approvals.getRoute(context,fromState), loJSON.getString("reason"));
			    ContextUtil.commitTransaction(context);
			    // Runs after the commit, unlike in approveFromPath, so the rejection is already
			    // stored when the notification is sent.
			    notification.onDecision(context, issue, toState, "rejected");
		    	
		    }

			JsonObjectBuilder jsonResponseBuilder = _builderFactory.createObjectBuilder();
			jsonResponseBuilder.add("physicalId", physicalId);
			jsonResponseBuilder.add("task", "");

			return Responses.ok(jsonResponseBuilder);

		}catch(Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			System.out.println("SERRoutes.rejectFromPath exception"+e.getMessage());

			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");

		}
	}
	/**
	 * Converts each map through convertMapToJsonObject and keeps the list order.
	 */
	private JsonArray convertListOfMapToJsonArray(List<Map<String, Object>> data) {
	    JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
	    for (Map<String, Object> map : data) {
	    	
	        JsonObject jsonObject = convertMapToJsonObject(map);
	        jsonArrayBuilder.add(jsonObject);
	    }
	    return jsonArrayBuilder.build();
	}

	/**
	 * Recursive conversion that keeps only String, List and Map values and silently drops
	 * everything else, including numbers, booleans and nulls; inside lists only Maps and Strings
	 * survive. For example {"a":"x","b":5,"c":["y",{"d":"z"}]} becomes
	 * {"a":"x","c":["y",{"d":"z"}]}.
	 */
	private JsonObject convertMapToJsonObject(Map<String, Object> data) {
	    JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
	    for (Map.Entry<String, Object> entry : data.entrySet()) {
	        if (entry.getValue() instanceof String) {
	        	
	            jsonObjectBuilder.add(entry.getKey(), (String) entry.getValue());
	            
	        } else if (entry.getValue() instanceof List) {
	        	//As the JsonObjectBuilder add function does not support List so instead convert to JsonArrayBuider
	            List list = (List) entry.getValue();
	            
	            JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
	            int size = list!=null ? list.size() : 0;
	            for(int i =0; i < size; i++) {
	          //As the list is a collections of Map and String so for each entry check the type of obj
	            	if(list.get(i) instanceof Map) {
	            		JsonObject jsonObject = convertMapToJsonObject((Map<String,Object>)list.get(i));
	            		jsonArrayBuilder.add(jsonObject);
	            	}else if (list.get(i) instanceof String) {
	                    jsonArrayBuilder.add((String) list.get(i));
	                }
	            }

	            jsonObjectBuilder.add(entry.getKey(), jsonArrayBuilder.build());
	        } else if (entry.getValue() instanceof Map) {
	            // If the value is another map
	            JsonObject nestedJson = convertMapToJsonObject((Map) entry.getValue());
	            jsonObjectBuilder.add(entry.getKey(), nestedJson);
	        }
	    }
	    return jsonObjectBuilder.build();
	}
	/**
	 * Wraps the single person in a list for the route query. Each status key of the result becomes
	 * a property holding an array of issue ids, and every key must be a String and every value a
	 * Set of Strings, as cast below.
	 */
	public JsonObject retrieveFromUser(Context context, String person)  {

		try {
			ContextUtil.startTransaction(context, false);

			Routes routes = new Routes(context);

			ArrayList<String> personID = new ArrayList<String>();
			personID.add(person);

			//issue ids of the person, grouped by route task status
			Map personIssues = routes.getPersonIssuesFromRouteTaskStatus(context, personID);

			JsonObjectBuilder jsonObjectBuilder = _builderFactory.createObjectBuilder();

			Set<String> keys = personIssues.keySet();
			Iterator iterator = keys.iterator();
			while(iterator.hasNext()){
				String each = ((String) iterator.next());
				jsonObjectBuilder.add(each, getIssueJsonArray((Set<String>)personIssues.get(each))); 
			}

			ContextUtil.commitTransaction(context);
			return Responses.ok(jsonObjectBuilder);

		}catch(Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);

			ContextUtil.abortTransaction(context);			
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

	/**
	 * Copies the ids into a JSON array in the set's iteration order; an empty set gives [].
	 */
	private JsonArray getIssueJsonArray(Set<String> assignedIssues) {

		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();

		for(String id :assignedIssues) {
			jsonArrayBuilder.add(id);
		}

		return jsonArrayBuilder.build();
	}

}
