/*
 * Answers two object queries in read-only transactions: which issues relate to an object, returned
 * as the reportedAgainst, resolvedBy and contexts lists from Objects.getRelatedIssues, and which
 * physical id matches a given type, name and revision. Each method commits after reading, and on
 * any exception it logs, aborts the transaction and returns an internal-server-error response with
 * the exception message.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Objects;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.StringList;

public class SERObjects {
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

	public JsonObject whereFromPath(Context context, String physicalId){
		try {
			ContextUtil.startTransaction(context, false);
			Objects objects = new Objects(context);
			Map<String,StringList> result = objects.getRelatedIssues(context, physicalId);
			
			//building the reportedAgainst jsonarray			
			JsonArrayBuilder  reportedAgainstJsonArray =  Json.createArrayBuilder();
			// Each of the three lists is copied element by element into a JSON array named after
			// its map key, and the queried physicalId is added to the response.
			StringList reportedAgainstList = result.get("reportedAgainst");
			for(int i =0;i<reportedAgainstList.size();i++){
				reportedAgainstJsonArray.add(reportedAgainstList.get(i));
			}
			//building the resolvedBy jsonarray			
			JsonArrayBuilder  resolvedByJsonArray =  Json.createArrayBuilder();
			StringList resolvedByList = result.get("resolvedBy");
			for(int i =0;i<resolvedByList.size();i++){
				resolvedByJsonArray.add(resolvedByList.get(i));
			}
			//building the contexts jsonarray			
			JsonArrayBuilder  contextsJsonArray =  Json.createArrayBuilder();
			StringList contextsList = result.get("contexts");
			for(int i =0;i<contextsList.size();i++){
				contextsJsonArray.add(contextsList.get(i));
			}
			
			ContextUtil.commitTransaction(context);

			return Responses.ok(Json.createObjectBuilder()
									.add("reportedAgainst", reportedAgainstJsonArray)
									.add("resolvedBy", resolvedByJsonArray)
									.add("contexts", contextsJsonArray)
									.add("physicalId", physicalId)
									);
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
	    	ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(),"");
		}
		
	}
	public JsonObject fromTNRToPhysicalId(Context context, JsonObject body){
		try {
			ContextUtil.startTransaction(context, false);
			String physicalId= "";
			StringList objectSelects = new StringList();
			objectSelects.add("physicalid");

			// type, name and revision are read from the body with only physicalid selected;
			// getString throws for a missing key, which ends in the error response.
			MapList mapList = DomainObject.findObjects(context, 
					body.getString("type"), 
					body.getString("name"), 
					body.getString("revision"), null, null, null, false, objectSelects);
			
			// When several objects match, each pass overwrites physicalId, so the last match wins;
			// with no match the response carries an empty physicalId.
			for(int i = 0; i< mapList.size();i++) {
				Map <String, String> map = (Map)  mapList.get(i);
				physicalId = map.get("physicalid");
			}
			ContextUtil.commitTransaction(context);
			return Responses.ok(_builderFactory.createObjectBuilder()
										.add("physicalId", physicalId));
				
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
	    	ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR,e.getMessage(),"");
		}

	}
}
