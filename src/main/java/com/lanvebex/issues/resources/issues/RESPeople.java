package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERPeople;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

@Path("/")
public class RESPeople extends RestService {
	

    /**
     * This is the same package-level logger name the other resources use, so its configuration
     * applies to all of them.
     */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");
    
    /**************************************************************************************
     * Method retrieveFromPath
     * This REST service exposes the GET of the people of an object.
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param physicalId physicalId of the object whose people are retrieved.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @GET
     @Path("/{physicalId}/people")
     @Produces({"application/json", "application/ds-json"})
    public Response retrieveFromPath (@Context HttpServletRequest request,
                                        @HeaderParam("DS-API-Version") String version,
                                        @PathParam("physicalId") String physicalId,
                                        @QueryParam("securityContext") String securityContext
                                        ) throws Exception {
         // The role reset has to happen before the service is called, because the service only
         // receives this context and reads with whatever role it holds.
         try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
             if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
             SERPeople service = new SERPeople();
             // The result is wrapped while the context is still open. The context closes only
             // after this return value is computed.
             return Responses.getResponse(service.retrieveFromPath(context, physicalId));
    	} catch (Exception ex) {
    			// ex.getMessage() may be null. The throwable itself is still passed, so the stack
    			// trace is logged either way.
    			_logger.log(Level.SEVERE, ex.getMessage(), ex);
    			// Failures from opening the context, the role reset or the service come back as an
    			// error response instead of propagating to the container.
    			return Responses.getError(ex);
    	}    
    }
    
    /**************************************************************************************
     * Method updateFromPath
     * This method is used to add participant people to the issue.
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param servlet Servlet response object.
     * @param physicalId physicalId of the issue to update.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @param data JSON object body passed to the people service.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @PUT
     @Path("/{physicalId}/people")
     @Consumes({"application/json", "application/ds-json"})
     @Produces({"application/json", "application/ds-json"})
    public Response updateFromPath  (@Context HttpServletRequest request,
                                        @HeaderParam("DS-API-Version") String version,
                                        @Context HttpServletResponse servlet,
                                        @PathParam("physicalId") String physicalId,
                                        @QueryParam("securityContext") String securityContext,
                                        String data
                                        ) throws Exception {
        try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
            if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
            // There is no fallback for a missing body here. A null body makes the StringReader
            // constructor throw NullPointerException, and an empty body fails to parse. Both end
            // in the error response.
            StringReader sr = new StringReader(data);
            JsonReader jr = Json.createReader(sr);
        	// readObject accepts only a top-level JSON object. A body such as [] or "x" is
        	// rejected with an exception.
        	JsonObject body = jr.readObject();
            SERPeople service = new SERPeople();
            return Responses.getResponse(service.updateFromPath(context, physicalId, body));
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return Responses.getError(ex);
        }
    }
    
    /**************************************************************************************
     * Method deleteFromPath
     * This method is used to delete the users from the participants of an issue.
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param physicalId physicalId of the issue to update.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @param data JSON object body passed to the people service.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @DELETE
     @Path("/{physicalId}/people")
     @Consumes({"application/json", "application/ds-json"})
     @Produces({"application/json", "application/ds-json"})
    public Response deleteFromPath (@Context HttpServletRequest request,
                                        @HeaderParam("DS-API-Version") String version,
                                        @PathParam("physicalId") String physicalId,
                                        @QueryParam("securityContext") String securityContext,
                                        String data
    ) throws Exception {
        try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
            if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
            // The DELETE body is parsed just like the PUT body. If a client sends no body, the
            // empty string fails to parse and the caller gets the error response.
            StringReader sr = new StringReader(data);
            JsonReader jr = Json.createReader(sr);
            JsonObject body = jr.readObject();
            SERPeople service = new SERPeople();
            return Responses.getResponse(service.deleteFromPath(context, physicalId, body));
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return Responses.getError(ex);
        }
    }
    

}
