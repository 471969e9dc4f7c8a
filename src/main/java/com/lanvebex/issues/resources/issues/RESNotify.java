package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERNotify;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Notify - Resource to deal with Notification
 */
@Path("/notify")
public class RESNotify extends RestService {
	
	/**
	 * The logger use to have the log of actions
	 */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");
    
	// POST notify
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
    public Response notify(@Context HttpServletRequest inRequest, 
    		@QueryParam(value = "SecurityContext") @DefaultValue("") String inSecurityContext,
    		String inPayLoad) throws FrameworkException {
		
    	// The query parameter here is SecurityContext with a capital S, not securityContext as on
    	// the other resources. It defaults to "", so the role changes only when a value is sent.
    	// Only application/json bodies are accepted, not application/ds-json.
    	try (matrix.db.Context aContext = this.getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				aContext.resetRole(inSecurityContext);  	
    	
			// Initialize Body attributes object from received JSON payload
			JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
			// A null, empty or non-object payload fails here and is returned as an error response
			// without notifying.
			JsonObject aBodyObject = aReader.readObject();
			
			 // Return the result from SERNotify.notify method
	    	 return Responses.getResponse(new SERNotify().notify(aContext, aBodyObject));
    	}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}
    }	
}
