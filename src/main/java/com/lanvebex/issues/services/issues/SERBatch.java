/*
 * Runs a list of issue REST calls, each given as a method and a relative url, inside one
 * transaction and returns all their answers as a single JSON response. For each request it takes
 * the issue physical id from the url and matches the url against a fixed set of path patterns for
 * that HTTP method. It then hands the id, and usually the request body, to the matching issue,
 * lifecycle, people, related, routes or images service. The transaction is committed only when
 * every collected result reports success. Otherwise it is aborted and an aggregated error is
 * returned with status 500. Unexpected exceptions also abort, and their report prefers messages
 * queued as client tasks on the context.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.ClientTask;
import matrix.db.ClientTaskItr;
import matrix.db.ClientTaskList;
import matrix.db.Context;

/**
 * The Class SERBatch.
 */
public class SERBatch {
	
	/** The logger. */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	
	/** The builder factory. */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);


	/**
	 * Batch.
	 *
	 * @param context the context
	 * @param baseServerAddress the client-side base URL of the server
	 * @param batchRequest the batch request
	 * @return the response
	 */
	public Response batch(Context context, 
            	  		  String baseServerAddress, 
            	  		  JsonObject batchRequest) { 

		// Results are appended in request order, but only for requests that matched a pattern, so
		// a result's index need not equal its request's index.
		JsonArrayBuilder results = _builderFactory.createArrayBuilder();
		// A missing "requests" member yields null here; the size call in the loop then throws
		// inside the try, which takes the abort path.
		JsonArray requests = batchRequest.getJsonArray("requests");
		
		try {
			
			// One transaction is opened around all requests so that their combined changes are
			// committed or aborted together after the loop.
			ContextUtil.startTransaction(context, true);
			
			for (int i = 0; i < requests.size(); i++) {
				
				JsonObject object = requests.getJsonObject(i);
				String method = object.getString("method");
				String url = object.getString("url");
				
				// The pattern has no word boundaries, so it also matches inside longer runs of
				// letters, digits and underscores.
				Matcher matcher =  Pattern.compile("\\w{32}", Pattern.MULTILINE).matcher(url);
				
				// Stays empty when the url has no 32-character run, but then none of the patterns
				// below can match, so no service is ever called with an empty id.
				String physicalId = "";
				
				// the last 32-character word of the url is the physical id
				while (matcher.find()) {
					// Matches never overlap, so a 40-character run yields one match holding its
					// first 32 characters, while a 64-character run yields two matches and the
					// second 32 are kept.
					physicalId = matcher.group(0);
				}

				// Fresh service objects are built for every request rather than once per batch.
				SERIssues issuesService = new SERIssues();
				SERLifecycle lifecycleService = new SERLifecycle();
				SERPeople peopleService = new SERPeople();
				SERRelated relatedService = new SERRelated();
				SERRoutes routesService = new SERRoutes();
				SERImages imagesService = new SERImages();
				
				// Stays null when no pattern matches; the null checks after the GET, PUT and
				// DELETE branches then add nothing to the results for that request.
				JsonObject JSONresponse = null;
				
				// Methods other than GET, POST, PUT and DELETE fall to the default branch and are
				// skipped without a result, so they can never fail the batch.
				switch (method) {
				
					case "GET":
						
						// get information
						Pattern getIssuePattern = Pattern.compile("resources/issues/\\w{32}$", Pattern.MULTILINE);
						Pattern getIssueHistoryPattern = Pattern.compile("resources/issues/\\w{32}/history", Pattern.MULTILINE);
						Pattern getPeoplePattern = Pattern.compile("resources/issues/\\w{32}/people", Pattern.MULTILINE);
						Pattern getRelatedPattern = Pattern.compile("resources/issues/\\w{32}/related", Pattern.MULTILINE);
						Pattern getRoutesPattern = Pattern.compile("resources/issues/\\w{32}/routes", Pattern.MULTILINE);
						Pattern getTasksPattern = Pattern.compile("resources/issues/\\w{32}/tasks", Pattern.MULTILINE);
						Pattern getImagesPattern = Pattern.compile("resources/issues/\\w{32}/images/primary", Pattern.MULTILINE);
						Pattern getClassificationPattern = Pattern.compile("resources/issues/\\w{32}/classification", Pattern.MULTILINE);
						
						// With MULTILINE, the $ in the bare issue pattern matches at the end of
						// the url or just before a line break, so only a url with nothing after
						// the id on its line reaches retrieveFromPath.
						Matcher getIssueMatcher = getIssuePattern.matcher(url);
						Matcher getIssueHistoryMatcher = getIssueHistoryPattern.matcher(url);
						Matcher getPeopleMatcher = getPeoplePattern.matcher(url);
						Matcher getRelatedMatcher = getRelatedPattern.matcher(url);
						Matcher getRoutesMatcher = getRoutesPattern.matcher(url);
						Matcher getTasksMatcher = getTasksPattern.matcher(url);
						Matcher getImageMatcher = getImagesPattern.matcher(url);
						Matcher getClassificationMatcher = getClassificationPattern.matcher(url); 
						
						// lookingAt anchors each pattern at the start of the url but not at its
						// end, so the url must begin exactly with "resources/issues/"; apart from
						// the $ form, trailing text is accepted, and for example
						// ".../people/extra" still goes to the people service.
						if (getIssueMatcher.lookingAt()) {
							JSONresponse = issuesService.retrieveFromPath(context, physicalId);
						} else if (getIssueHistoryMatcher.lookingAt()) {
							JSONresponse = issuesService.historyFromPath(context, physicalId);
						} else if (getPeopleMatcher.lookingAt()) {
							JSONresponse = peopleService.retrieveFromPath(context, physicalId);
						} else if (getRelatedMatcher.lookingAt()) {
							JSONresponse = relatedService.retrieveFromPath(context, physicalId);
						} else if (getRoutesMatcher.lookingAt()) {
							JSONresponse = routesService.retrieveFromPath(context, physicalId);
						} else if (getTasksMatcher.lookingAt()) {
							JSONresponse = routesService.retrieveTasksFromPath(context, physicalId);
						} else if (getImageMatcher.lookingAt()) {
							JSONresponse = imagesService.retrieveFromPath(context, physicalId);
						} else if (getClassificationMatcher.lookingAt()) {
							// The classification lookup is the only GET branch that passes the
							// request body to its service.
							JSONresponse = issuesService.retrieveClassificationAttributes(context, physicalId, object.getJsonObject("body"));
						}
						if (JSONresponse != null) {
							results.add(JSONresponse);
						}
						break;	
					case "POST":
						
						// create information
						Pattern postIssuePattern = Pattern.compile("resources/issues/\\w{32}$", Pattern.MULTILINE);
						Pattern postDuplicationPattern = Pattern.compile("resources/issues/\\w{32}/duplication", Pattern.MULTILINE);
						
						Matcher postIssueMatcher = postIssuePattern.matcher(url);
						Matcher postDuplicationMatcher = postDuplicationPattern.matcher(url);
						
						if (postIssueMatcher.lookingAt()) {
							// POST results are added without a null check; JsonArrayBuilder.add
							// rejects a null value with NullPointerException, which would send the
							// whole batch to the catch block.
							results.add(issuesService.create(context, object.getJsonObject("body")));
						} else if (postDuplicationMatcher.lookingAt()) {
							// Duplication gets baseServerAddress in addition to the path id and
							// the body.
							results.add(issuesService.duplicateFromPath(context, physicalId, baseServerAddress, object.getJsonObject("body")));
						}
						break;
					case "PUT":
						
						// update information
						Pattern putIssuePattern = Pattern.compile("resources/issues/\\w{32}$", Pattern.MULTILINE);
						Pattern putClosurePattern = Pattern.compile("resources/issues/\\w{32}/closure", Pattern.MULTILINE);
						Pattern putReopenerPattern = Pattern.compile("resources/issues/\\w{32}/reopener", Pattern.MULTILINE);
						Pattern putPromotionPattern = Pattern.compile("resources/issues/\\w{32}/promotion", Pattern.MULTILINE);
						Pattern putDemotionPattern = Pattern.compile("resources/issues/\\w{32}/demotion", Pattern.MULTILINE);
						Pattern putPeoplePattern = Pattern.compile("resources/issues/\\w{32}/people", Pattern.MULTILINE);
						Pattern putRelatedPattern = Pattern.compile("resources/issues/\\w{32}/related", Pattern.MULTILINE);
						Pattern putApprovePattern = Pattern.compile("resources/issues/\\w{32}/routes/approval", Pattern.MULTILINE);
						Pattern putRejectPattern = Pattern.compile("resources/issues/\\w{32}/routes/rejection", Pattern.MULTILINE);
						Pattern putImagesPattern = Pattern.compile("resources/issues/\\w{32}/images/primary", Pattern.MULTILINE);
						
						Matcher putIssueMatcher = putIssuePattern.matcher(url);
						Matcher putClosureMatcher = putClosurePattern.matcher(url);
						Matcher putReopenerMatcher = putReopenerPattern.matcher(url);
						Matcher putPromotionMatcher = putPromotionPattern.matcher(url);
						Matcher putDemotionMatcher = putDemotionPattern.matcher(url);
						Matcher putPeopleMatcher = putPeoplePattern.matcher(url);
						Matcher putRelatedMatcher = putRelatedPattern.matcher(url);
						Matcher putApproveMatcher = putApprovePattern.matcher(url);
						Matcher putRejectMatcher = putRejectPattern.matcher(url);
						Matcher putImagesMatcher = putImagesPattern.matcher(url);
						
						// Every PUT target receives the path id and the request body; only the
						// primary image update also receives baseServerAddress.
						if (putIssueMatcher.lookingAt()) {
							JSONresponse = issuesService.updateFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putClosureMatcher.lookingAt()) {
							JSONresponse = lifecycleService.closeFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putReopenerMatcher.lookingAt()) {
							JSONresponse = lifecycleService.reopenFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putPromotionMatcher.lookingAt()) {
							JSONresponse = lifecycleService.promoteFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putDemotionMatcher.lookingAt()) {
							JSONresponse = lifecycleService.demoteFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putPeopleMatcher.lookingAt()) {
							JSONresponse = peopleService.updateFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putRelatedMatcher.lookingAt()) {
							JSONresponse = relatedService.updateFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putApproveMatcher.lookingAt()) {
							JSONresponse = routesService.approveFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putRejectMatcher.lookingAt()) {
							JSONresponse = routesService.rejectFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (putImagesMatcher.lookingAt()) {
							JSONresponse = imagesService.updateFromPath(context, physicalId, baseServerAddress, object.getJsonObject("body"));
						}
						if (JSONresponse != null) {
							results.add(JSONresponse);
						}
						break;
					case "DELETE":
						
						// delete information
						Pattern deletePeoplePattern = Pattern.compile("resources/issues/\\w{32}/people", Pattern.MULTILINE);
						Pattern deleteRelatedPattern = Pattern.compile("resources/issues/\\w{32}/related", Pattern.MULTILINE);
						Pattern deleteImagesPattern = Pattern.compile("resources/issues/\\w{32}/images/primary", Pattern.MULTILINE);
						
						Matcher deletePeopleMatcher = deletePeoplePattern.matcher(url);
						Matcher deleteRelatedMatcher = deleteRelatedPattern.matcher(url);
						Matcher deleteImagesMatcher = deleteImagesPattern.matcher(url);
						
						// People and related deletes pass the request body, while deleting the
						// primary image needs only the id.
						if (deletePeopleMatcher.lookingAt()) {
							JSONresponse = peopleService.deleteFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (deleteRelatedMatcher.lookingAt()) {
							JSONresponse = relatedService.deleteFromPath(context, physicalId, object.getJsonObject("body"));
						} else if (deleteImagesMatcher.lookingAt()) {
							JSONresponse = imagesService.deleteFromPath(context, physicalId);
						}
						
						if (JSONresponse != null) {
							results.add(JSONresponse);
						}
						break;
					default:
						break;
				}
			}
			
			 JsonObjectBuilder response = _builderFactory.createObjectBuilder();
			 JsonArray resultsArray = results.build();
			 // Starts true and is cleared by any failed result, so an empty request list commits
			 // and returns an empty results array with status 200.
			 boolean commit = true;
			 // The batch error always carries the internal-server-error code, whatever codes the
			 // individual results held.
			 String code = Responses.INTERNAL_SERVER_ERROR;
			 // HashSets drop repeated texts, so ten requests failing with the same message report
			 // it once; the joined order follows set iteration, not request order.
			 HashSet internalErrors = new HashSet();
			 HashSet messages = new HashSet();
			 for (int i = 0; i < resultsArray.size(); i++) {
				 // Each result must hold a boolean "success", and a failed one an "error" object
				 // with string "internal" and "message"; a missing member throws and sends the
				 // batch to the catch, which aborts too.
				 if (!resultsArray.getJsonObject(i).getBoolean("success")) {
					 commit = false;
					 internalErrors.add(resultsArray.getJsonObject(i).getJsonObject("error").getString("internal"));
					 messages.add(resultsArray.getJsonObject(i).getJsonObject("error").getString("message"));
				 }
			 }
			 
			 if (commit) {
				 ContextUtil.commitTransaction(context);
			 } else {
				 ContextUtil.abortTransaction(context);	
				 // The localized batch prefix is joined to the messages with no separator, so any
				 // spacing must come from the resource text itself.
				 String batchError = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), "issue.errors.batch");
				
				 JsonObjectBuilder error = _builderFactory.createObjectBuilder();
				 error.add("code", code);
				 error.add("internal", String.join("\n", internalErrors));
				 error.add("message", batchError + String.join("\n", messages));
				 error.add("help", "");
				 response.add("error", error);
			 }
			 
			 response.add("success", commit);
			 // The per-request results are returned in both cases, so a caller can see which
			 // requests failed even though none of their changes were kept.
			 response.add("results", resultsArray);
			
			 if (commit) {
				 return Responses.buildWithoutCache(Response.ok(response.build().toString(), MediaType.APPLICATION_JSON));
			 } else {
				 return Responses.buildWithoutCache(Response.status(500).entity(response.build().toString()));
			 }
		}  catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			// This abort is needed because the exception skipped both the commit and the abort
			// above.
			ContextUtil.abortTransaction(context);
			// Client tasks queued on the context take priority over the exception's own text; each
			// task's data becomes one line ending in ".\n".
			ClientTaskList list = context.getClientTasks();
			if (list.size() > 0) {
				String allMessages = "";
				ClientTaskItr itr = new ClientTaskItr(list);
				while (itr.next()) {
	                ClientTask ct = itr.obj();
	                allMessages += ct.getTaskData() + ".\n";
	            }
				
				// Clearing the tasks keeps these messages from being reported again on later use
				// of the same context.
				context.clearClientTasks();
				
				return Responses.getError(new Exception(allMessages));
			} else {
				return Responses.getError(ex);
			}
		}
	}
	
}
