package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERRelated;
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
import jakarta.ws.rs.POST;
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
public class RESRelated extends RestService {
	

	/**
	 * This is the shared package logger. Filtering by class name will not separate this resource
	 * from the others.
	 */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");

	/**************************************************************************************
	 * Method retrieveFromPath
	 * This REST service retrieves the related items of the issue.
	 * @param request Request object with the Matrix security context in the header.
	 * @param version HTTP request header for version of the services.
	 * @param physicalId physicalId of the issue.
	 * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
	 * @return  Response with the service result, or the error response if an error happens.
	 ***************************************************************************************/
	@GET
	@Path("/{physicalId}/related")
    @Produces({"application/json", "application/ds-json"})
    public Response retrieveFromPath(@Context HttpServletRequest request,
                                        @HeaderParam("DS-API-Version") String version,
                                        @PathParam("physicalId") String physicalId,
                                        @QueryParam("securityContext") String securityContext) throws Exception {
        // The context is opened with the request's security context first. It is then optionally
        // narrowed to the query role before any read.
        try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
            if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
            SERRelated service = new SERRelated();
            return Responses.getResponse(service.retrieveFromPath(context, physicalId));
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return Responses.getError(ex);
        }
    }

	/**************************************************************************************
	 * Method updateFromPath
	 * This method is used to add related items to the issue.
	 * @param request Request object with the Matrix security context in the header.
	 * @param servlet Servlet response object.
	 * @param version HTTP request header for version of the services.
	 * @param physicalId physicalId of the issue.
	 * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
	 * @param data JSON object body passed to the related items service.
	 * @return  Response with the service result, or the error response if an error happens.
	 ***************************************************************************************/
	@PUT
	@Path("/{physicalId}/related")
	@Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response updateFromPath (@Context HttpServletRequest request,
                                        @Context HttpServletResponse servlet,
                                        @HeaderParam("DS-API-Version") String version,
                                        @PathParam("physicalId") String physicalId,
                                        @QueryParam("securityContext") String securityContext,
                                        String data) throws Exception {

        try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
            if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
            StringReader sr = new StringReader(data);
            JsonReader jr = Json.createReader(sr);
            // This requires a JSON object body. Null, empty or non-object input ends in the error
            // response, unlike getDomainMapping below.
            JsonObject body = jr.readObject();
            SERRelated service = new SERRelated();
            return Responses.getResponse(service.updateFromPath(context, physicalId, body));
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return Responses.getError(ex);
        }
    }

	/**************************************************************************************
	 * Method deleteFromPath
	 * This method is used to delete related items from the issue.
	 * @param request Request object with the Matrix security context in the header.
	 * @param version HTTP request header for version of the services.
	 * @param physicalId physicalId of the issue.
	 * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
	 * @param data JSON object body passed to the related items service.
	 * @return  Response with the service result, or the error response if an error happens.
	 ***************************************************************************************/
	@DELETE
	@Path("/{physicalId}/related")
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
            // A DELETE body is required here. If it is empty or missing, parsing fails before the
            // service is reached, so nothing is removed.
            StringReader sr = new StringReader(data);
            JsonReader jr = Json.createReader(sr);
            JsonObject body = jr.readObject();
            SERRelated service = new SERRelated();
            return Responses.getResponse(service.deleteFromPath(context, physicalId, body));
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return Responses.getError(ex);
        }
    }

	/**************************************************************************************
	 * Method getDomainMapping
	 * This method is used to get the domain mapping of the related items.
	 * @param request Request object with the Matrix security context in the header.
	 * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
	 * @param data Optional JSON object body; when missing, empty or "{}" no body is passed.
	 * @return  Response with the service result, or the error response if an error happens.
	 ***************************************************************************************/
	@Path("/related/domain")
	@POST
	@Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getDomainMapping(@Context HttpServletRequest request,
                                         @QueryParam("securityContext") String securityContext,
                                         String data) throws Exception { 

        // This endpoint reads no version header. It is a POST even though it only returns a
        // mapping, which lets it carry an optional body.
        try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
            if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
            // A null body tells the service that no body was sent.
            JsonObject body = null;
            // Only the exact strings "" and "{}" skip parsing. For example, "{ }" or "{}\n" are
            // parsed into an empty object, so the service can get either null or an empty object
            // for an empty request.
            if (null != data && !data.isEmpty() && !data.equals("{}")) {
	            StringReader sr = new StringReader(data);
	            JsonReader jr = Json.createReader(sr);
	            body = jr.readObject();
            }
            SERRelated service = new SERRelated();
            // The service must accept a null body, because that is what reaches it whenever the
            // check above skips parsing.
            return Responses.getResponse(service.getDomainMapping(context, body));
        } catch (Exception ex) {
            // Parse errors from a non-empty body are logged and returned here like service
            // failures.
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return Responses.getError(ex);
        }
    }
}
