/*
 * Serves lifecycle requests on issues: promotion, demotion, closing, reopening, and reading the
 * issue and template maturity graphs. Each issue action loads the Issue by physical id, opens an
 * update transaction on the shared Context, runs the model change together with any Lifecycle
 * hook, commits, and wraps the result with Responses.ok. Close and reopen first ask Permissions
 * and return its error before any transaction is opened. Every method shares the same failure
 * path: log, turn pending client tasks into the error text, clear them, abort the transaction and
 * return an internal-server-error response.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Issues;
import com.lanvebex.issues.configuration.Permission;
import com.lanvebex.issues.configuration.Permissions;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.triggers.Lifecycle;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.ClientTaskItr;
import matrix.db.ClientTaskList;
import matrix.db.Context;

public class SERLifecycle {
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	/**
	 * Shared by all instances; created with a null configuration map, so every builder it makes
	 * uses default settings.
	 */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

	/**
	 * Promotes one issue; the body is passed unchanged to changeMaturity, and the state string it
	 * returns is echoed back with the physical id.
	 */
	public JsonObject promoteFromPath(Context context, String physicalId,JsonObject body){
		try {
			Issue issue = new Issue(context,physicalId);
			ContextUtil.startTransaction(context, true);
			// The pre-promotion hook runs inside the transaction and before changeMaturity, so an
			// exception it throws skips the maturity change and the catch block rolls back
			// anything already written.
			Lifecycle.onPrePromotion(context, issue);
			String state = issue.changeMaturity(context, body);
			ContextUtil.commitTransaction(context);
			return Responses.ok(_builderFactory.createObjectBuilder()
											   .add("physicalId", physicalId)
											   .add("state",state));
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
			String errTxt = e.getMessage();
			// Client tasks queued on the context during the failed work take precedence over the
			// exception message: each task's data is appended with a trailing period, so tasks "A"
			// and "B" give "A.B.", while with no tasks the exception message is kept.
			ClientTaskList ctl = context.getClientTasks();
            if (ctl.size() > 0) 
            {
            	errTxt = "";
            	ClientTaskItr ClientTaskItr = new ClientTaskItr (ctl);
            	while (ClientTaskItr.next())
            	{
            		errTxt += ClientTaskItr.obj().getTaskData() + ".";
            	}
            }
            // Cleared so this failure's messages are not reported again by a later request on the
            // same context, and only then is the transaction rolled back.
            context.clearClientTasks();
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR,errTxt,"");
		}
	}

	public JsonObject demoteFromPath(Context context, String physicalId,JsonObject body){
		try {	
			Issue	issue = new Issue(context,physicalId);
			ContextUtil.startTransaction(context, true);
			String state = issue.changeMaturity(context, body);
			// Unlike promotion, the hook runs after changeMaturity, so it sees the issue already
			// in its new state; because commit comes later, an exception here still rolls the
			// demotion back.
			Lifecycle.onPostDemotion(context, issue);
			ContextUtil.commitTransaction(context);
			return Responses.ok(_builderFactory.createObjectBuilder()
											   .add("physicalId", physicalId)
											   .add("state",state));
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
			String errTxt = e.getMessage();
			// Same client-task message assembly as in promoteFromPath: task data replaces the
			// exception message when any tasks are queued.
			ClientTaskList ctl = context.getClientTasks();
            if (ctl.size() > 0) 
            {
            	errTxt = "";
            	ClientTaskItr ClientTaskItr = new ClientTaskItr (ctl);
            	while (ClientTaskItr.next())
            	{
            		errTxt += ClientTaskItr.obj().getTaskData() + ".";
            	}
            }
            context.clearClientTasks();
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR,errTxt,"");
		}
	}
	

	public JsonObject closeFromPath(Context context, String physicalId,JsonObject body){
		try {	
			Issue issue = new Issue(context,physicalId);
			// Permission is checked before the transaction starts, so a denial returns the
			// Permission's own error object without touching the database or the client-task list.
			Permission permission = Permissions.isGranted(context, Permissions.Actions.CLOSE, issue);
			if( permission.getAccess()==Permission.Access.DENIED)
				return permission.getError();
			ContextUtil.startTransaction(context, true);
			// CloseIssue=TRUE is placed on the context before issue.close runs, so code invoked
			// during the close can read it; nothing in this method resets it.
			context.setCustomData("CloseIssue", "TRUE");

			JsonObjectBuilder jooRes = _builderFactory.createObjectBuilder();
			
			// Absent body keys fall back to empty strings; a present key whose value is not a JSON
			// string makes getString throw, which aborts the close.
			String resolutionStatement = "";
			String completionType = "";
			if(body.containsKey("resolutionStatement"))
				resolutionStatement = body.getString("resolutionStatement");
			if(body.containsKey("completionType"))
				completionType = body.getString("completionType");

			HashMap<String, List<String>> hmIssue = new HashMap<String, List<String>>();
			// issue.close reports its outcome as lists under the keys warning, error and state;
			// each list is copied below into a JSON array of the same name.
			hmIssue.putAll(issue.close(context, completionType, resolutionStatement));

			//building the warning, error and state jsonarrays
			JsonArrayBuilder  warningJsonArray =  Json.createArrayBuilder();
			JsonArrayBuilder  errorJsonArray = Json.createArrayBuilder();
			JsonArrayBuilder  stateJsonArray = Json.createArrayBuilder();
			List<String> warning = hmIssue.get("warning");		
			List<String> error = hmIssue.get("error");
			List<String> state = hmIssue.get("state");
			
			for(String wStr:warning){
				warningJsonArray.add(wStr);
			}
			for(String eStr:error){
				errorJsonArray.add(eStr);
			}
			for(String sStr:state){
				stateJsonArray.add(sStr);
			}
			jooRes.add("physicalId", physicalId);
			jooRes.add("state",stateJsonArray);
			jooRes.add("warning",warningJsonArray);
			jooRes.add("error",errorJsonArray);


			// The transaction is committed even when the error list is non-empty; those errors
			// reach the caller inside the ok response, not through the catch block.
			ContextUtil.commitTransaction(context);	
			
			return Responses.ok(jooRes);
			
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
			String errTxt = e.getMessage();
			ClientTaskList ctl = context.getClientTasks();
            if (ctl.size() > 0) 
            {
            	errTxt = "";
            	ClientTaskItr ClientTaskItr = new ClientTaskItr (ctl);
            	while (ClientTaskItr.next())
            	{
            		errTxt += ClientTaskItr.obj().getTaskData() + ".";
            	}
            }
            context.clearClientTasks();
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR,errTxt,"");
		}
	}
	
		public JsonObject reopenFromPath(Context context, String physicalId,JsonObject body){
		try {	
			Issue	issue = new Issue(context,physicalId);
			// Same gate as closeFromPath, using the REOPEN action; a denial returns before any
			// transaction or context flag is set.
			Permission permission = Permissions.isGranted(context, Permissions.Actions.REOPEN, issue);
			if( permission.getAccess()==Permission.Access.DENIED)
				return permission.getError();
			ContextUtil.startTransaction(context, true);
			// ReopenIssue=TRUE is placed on the context before issue.reopen runs, so code invoked
			// during the reopen can read it.
			context.setCustomData("ReopenIssue", "TRUE");

			String resolutionRecommendation = "";
			// A missing resolutionRecommendation is sent to reopen as an empty string.
			if(body.containsKey("resolutionRecommendation"))
				resolutionRecommendation = body.getString("resolutionRecommendation");

			HashMap<String, List<String>> hmIssue = new HashMap<String, List<String>>();
			// reopen returns the same warning, error and state lists as close, and they are turned
			// into JSON arrays the same way.
			hmIssue.putAll(issue.reopen(context, resolutionRecommendation));

			//building the warning, error and state jsonarrays
			JsonArrayBuilder  warningJsonArray =  Json.createArrayBuilder();
			JsonArrayBuilder  errorJsonArray = Json.createArrayBuilder();
			JsonArrayBuilder  stateJsonArray = Json.createArrayBuilder();
			List<String> warning = hmIssue.get("warning");		
			List<String> error = hmIssue.get("error");
			List<String> state = hmIssue.get("state");
			
			for(String wStr:warning){
				warningJsonArray.add(wStr);
			}
			for(String eStr:error){
				errorJsonArray.add(eStr);
			}
			for(String sStr:state){
				stateJsonArray.add(sStr);
			}
			
			// The post-demotion hook is reused after reopening and runs inside the transaction, so
			// an exception from it rolls the reopen back.
			Lifecycle.onPostDemotion(context, issue);
			
			ContextUtil.commitTransaction(context);	
			return Responses.ok(_builderFactory.createObjectBuilder()
											   .add("physicalId", physicalId)
											   .add("state",stateJsonArray)
											   .add("warning", warningJsonArray)
											   .add("error", errorJsonArray)); 
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
			String errTxt = e.getMessage();
			ClientTaskList ctl = context.getClientTasks();
            if (ctl.size() > 0) 
            {
            	errTxt = "";
            	ClientTaskItr ClientTaskItr = new ClientTaskItr (ctl);
            	while (ClientTaskItr.next())
            	{
            		errTxt += ClientTaskItr.obj().getTaskData() + ".";
            	}
            }
            context.clearClientTasks();
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR,errTxt,"");
		}
	}
	
	/**
	 * Returns two string-to-string maps from Issues, the issue graph as maturityGraph and the
	 * template graph as templateMaturityGraph.
	 */
	public JsonObject getIssueMaturityGraph(Context context){
		try {
			Issues issues = new Issues(context);
			ContextUtil.startTransaction(context, true);
			Map<String,String> issueGraph = issues.getIssueMaturityGraph(context);
			Map<String,String> templateGraph = issues.getTemplateMaturityGraph(context);
			JsonObjectBuilder issueGraphBuilder = _builderFactory.createObjectBuilder();
			// Each map entry becomes a string member of the JSON object, in the map's own
			// iteration order.
			Iterator<String> iIssueGraph = issueGraph.keySet().iterator();
			while(iIssueGraph.hasNext()){
				String key = iIssueGraph.next();
				String value = issueGraph.get(key);
				issueGraphBuilder.add(key, value);
			}
			JsonObjectBuilder templateGraphBuilder = _builderFactory.createObjectBuilder();
			Iterator<String> iTemplateGraph = templateGraph.keySet().iterator();
			while(iTemplateGraph.hasNext()){
				String key = iTemplateGraph.next();
				String value = templateGraph.get(key);
				templateGraphBuilder.add(key,value);
			}
			// Committed before the response is assembled; the builders already hold copies of
			// every key and value.
			ContextUtil.commitTransaction(context);
			JsonObjectBuilder jooRet = _builderFactory.createObjectBuilder()
											.add("maturityGraph", issueGraphBuilder.build());
			jooRet.add("templateMaturityGraph", templateGraphBuilder.build());
			return Responses.ok(jooRet);
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
			String errTxt = e.getMessage();
			ClientTaskList ctl = context.getClientTasks();
            if (ctl.size() > 0) 
            {
            	errTxt = "";
            	ClientTaskItr ClientTaskItr = new ClientTaskItr (ctl);
            	while (ClientTaskItr.next())
            	{
            		errTxt += ClientTaskItr.obj().getTaskData() + ".";
            	}
            }
            context.clearClientTasks();
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR,errTxt,"");
		}
	}


}
