/*
 * Lists organizations as a JSON array of objects with a single physicalId member, one per entry
 * returned by Organizations.getOrganizations, read in a read-only transaction. An empty list gives
 * an empty array, and any exception aborts the transaction and yields an internal-server-error
 * response.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Organizations;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class SEROrganizations {
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");	

	public JsonObject retrieve(Context context){
		try {
			ContextUtil.startTransaction(context, false);
			Organizations organizations = new Organizations();
			List ltOrganizations = organizations.getOrganizations(context);
			JsonArrayBuilder  responseJsonArray =  Json.createArrayBuilder();
			int iSize = ltOrganizations.size();
			for(int i=0; i<iSize;i++){
				// Each entry is cast to String, so an entry of any other type raises
				// ClassCastException and takes the error path.
				String physicalId = ((String) ltOrganizations.get(i)).toString();
				responseJsonArray.add(Json.createObjectBuilder().add("physicalId", physicalId));
			}
			ContextUtil.commitTransaction(context);
			return Responses.ok(responseJsonArray);
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
	    	ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(),"");
		}
		
	}
	
}
