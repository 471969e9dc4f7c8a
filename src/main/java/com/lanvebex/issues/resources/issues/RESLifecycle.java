/*
 * Drives lifecycle transitions of a single issue through PUT endpoints under /{physicalId}
 * (promotion, demotion, closure and reopening) and serves the issue maturity graph. Each handler
 * opens an authenticated context that is closed when the handler ends and resets the role when a
 * securityContext query parameter is present. It then parses the JSON body and passes the physical
 * id and body to a new SERLifecycle, whose JsonObject result Responses.getResponse wraps. None of
 * these handlers clear the cache before calling the service. Any Exception is logged at SEVERE and
 * answered through Responses.getError.
 */
package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERLifecycle;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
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
 *  Lifecycle - Resource to deal with lifecycle of the Issues.
 */
@Path("/")
public class RESLifecycle extends RestService {
	
	/**
	 * The logger use to have the log of actions
	 */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");
    
    // PUT issues/{physicalId}/promotion
    @PUT
	@Path("/{physicalId}/promotion")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response promoteFromPath(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,    		
			@PathParam("physicalId") String inPhysicalId,
		    @QueryParam("securityContext") String inSecurityContext,
     		String inPayLoad) throws Exception {
		
		// The role is reset before the promotion call so the transition is attempted under that
		// role. With no securityContext, the context keeps its own role.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
					
			// Extract body attributes from the JSON payload
			JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
			// A transition needs a body that is a single JSON object. An empty or malformed
			// payload fails here, before promoteFromPath is called.
			JsonObject aBodyObject = aReader.readObject();		
			
			// Return updated object informations
			return Responses.getResponse(new SERLifecycle().promoteFromPath(context, inPhysicalId, aBodyObject));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}
    
    // PUT issues/{physicalId}/demotion
    @PUT
	@Path("/{physicalId}/demotion")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response demotionFromPath(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,    		
			@PathParam("physicalId") String inPhysicalId,
		    @QueryParam("securityContext") String inSecurityContext,
     		String inPayLoad) throws Exception {
		
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
					
			// Extract body attributes from the JSON payload
			JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
			// Same contract as promotion; only the SERLifecycle method differs, so the direction
			// of the transition is decided entirely by the URL path.
			JsonObject aBodyObject = aReader.readObject();		
			
			// Return updated object informations
			return Responses.getResponse(new SERLifecycle().demoteFromPath(context, inPhysicalId, aBodyObject));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}    
    
    // PUT issues/{physicalId}/closure
    @PUT
	@Path("/{physicalId}/closure")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response closeFromPath(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,    		
			@PathParam("physicalId") String inPhysicalId,
		    @QueryParam("securityContext") String inSecurityContext,
     		String inPayLoad) throws Exception {

    	try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
	    	
    		// Extract body attributes from the JSON payload
			JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
			// Closure and reopening likewise differ only in the service method called. The
			// physical id from the path is passed to SERLifecycle as received.
			JsonObject aBodyObject = aReader.readObject();	
			
			// Return updated object informations
			return Responses.getResponse(new SERLifecycle().closeFromPath(context, inPhysicalId, aBodyObject));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}

    // PUT issues/{physicalId}/reopener
    @PUT
	@Path("/{physicalId}/reopener")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response reopenFromPath(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,    		
			@PathParam("physicalId") String inPhysicalId,
		    @QueryParam("securityContext") String inSecurityContext,
     		String inPayLoad) throws Exception {

    	try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
	    	
			// Extract body attributes from the JSON payload
			JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
			JsonObject aBodyObject = aReader.readObject();	
			
			// Return updated object informations
			return Responses.getResponse(new SERLifecycle().reopenFromPath(context, inPhysicalId, aBodyObject));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}

    /**
     * Unlike the transitions, this endpoint takes no physical id and no body. It returns a single
     * graph that SERLifecycle builds from the context alone, after the optional role reset.
     */
    @GET
    @Path("/maturityGraph")
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response getIssueMaturityGraph(@Context HttpServletRequest inRequest,
                            @HeaderParam("DS-API-Version") String inApiVersion,
                            @QueryParam("securityContext") String inSecurityContext) throws Exception {

    try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {

        // The role is reset before the graph is requested, so SERLifecycle reads it under the
        // requested role.
        if(null!=inSecurityContext && !inSecurityContext.isEmpty())
            context.resetRole(inSecurityContext);


        SERLifecycle aSERLifecycle = new SERLifecycle();
        JsonObject lifecycleGraph = aSERLifecycle.getIssueMaturityGraph(context);

        return Responses.getResponse(lifecycleGraph);

    }
    catch (Exception e) {
        // The context is already closed here, because try-with-resources closes it before the
        // catch runs. The failure is logged and answered through Responses.getError.
        _logger.log(Level.SEVERE, e.getMessage(), e);
        return Responses.getError(e);
    }
    }
}
