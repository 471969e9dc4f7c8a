/*
 * Offers object-level lookups under /objects. A GET reports where an object identified by its
 * physical id is used, and a POST hands a JSON body to SERObjects.fromTNRToPhysicalId. Both open
 * an authenticated context, apply the optional securityContext role, delegate to a new SERObjects
 * and wrap the JsonObject result with Responses.getResponse. Any Exception is logged and turned
 * into Responses.getError.
 */
package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERObjects;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Objects- Resource to deal with life and mutation of the Issues Objects.
 */
@Path("/objects")
public class RESObjects extends RestService {
	
	/**
	 * The logger use to have the log of actions
	 */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");
    
    // GET objects/{physicalId}/where
    @GET
	@Path("/{physicalId}/where")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response whereFromPath(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,
			@PathParam("physicalId") String inPhysicalId,
		    @QueryParam("securityContext") String inSecurityContext,
			String inPayLoad) throws Exception {
		
		// Only the physical id is passed on: no request body is parsed, and the cache is not
		// cleared before the lookup.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			    	
			// Return where the object is used
	    	return Responses.getResponse(new SERObjects().whereFromPath(context, inPhysicalId));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}    

	/**
	 * <p>
	 * fromTNRToPhysicalId
	 * </p>
	 */
    @POST
    @Path("/from-tnr-to-physical-id")
    @Consumes( { MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response fromTNRToPhysicalId(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String  inSecurityContext,
    		String payLoad) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
					
			// Extract body attributes from the JSON payload
			JsonReader aReader = Json.createReader(new StringReader(payLoad));
			// The body must be a single JSON object. Anything else fails here and becomes an error
			// response without calling SERObjects.
			JsonObject aBodyObject = aReader.readObject();
			
			// Return result object
			return Responses.getResponse(new SERObjects().fromTNRToPhysicalId(context, aBodyObject));
		} catch (Exception e) {
			// The context has already been closed by the time this logs, since try-with-resources
			// closes it before the catch clause runs.
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}    
}
