/*
 * Handles GET, PUT and DELETE on /{physicalId}/images/primary, passing the physicalId path value
 * to the matching SERImages method. Each call opens an authenticated context, switches to the
 * securityContext role when one is non-empty, and wraps the result with Responses.getResponse.
 * Only PUT reads the body, as a JSON object, and it also passes the full client-side base URL.
 * Exceptions are logged and returned through Responses.getError.
 */
package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERImages;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.servlet.Framework;

import jakarta.json.Json;
import jakarta.json.JsonObject;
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

/**
 * Reads, replaces and removes the primary image of one object.
 */
@Path("/")
public class RESImages extends RestService {
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");

	@GET
	@Path("/{physicalId}/images/primary")
	@Produces({ "application/json", "application/ds-json" })
	public Response retrieveFromPath(@Context HttpServletRequest request, @HeaderParam("DS-API-Version") String version, @PathParam("physicalId") String physicalId,
			@QueryParam("securityContext") String role) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			if (role != null && !role.isEmpty()) 	context.resetRole(role);

			// The context is closed by try-with-resources once the response is built.
			return Responses.getResponse(new SERImages().retrieveFromPath(context,physicalId));	
		}catch(Exception ex){
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}

	@PUT
	@Path("/{physicalId}/images/primary")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response updateFromPath(@Context HttpServletRequest request, @HeaderParam("DS-API-Version") String version, @Context HttpServletResponse response, @PathParam("physicalId") String physicalId,
			@QueryParam("securityContext") String role, String body) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			if (role != null && !role.isEmpty()) 	context.resetRole(role);
			// The body is parsed before the base address is computed, so malformed JSON fails
			// before SERImages is called.
			JsonObject input = Json.createReader(new StringReader(body)).readObject();

			// The URL is built with an empty suffix and passed on to updateFromPath.
			String baseServerAddress = Framework.getFullClientSideURL(request, response, "");
			return Responses.getResponse(new SERImages()
					.updateFromPath(context,physicalId, baseServerAddress, input));
		}catch(Exception ex){
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}

	@DELETE
	@Path("/{physicalId}/images/primary")
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response deleteFromPath(@Context HttpServletRequest request, @HeaderParam("DS-API-Version") String version, @PathParam("physicalId") String physicalId,
	@QueryParam("securityContext") String role, String body) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			if (role != null && !role.isEmpty()) 	context.resetRole(role);
			// The body is accepted here but never read; only physicalId and the role affect the
			// delete.
			return Responses.getResponse(new SERImages().deleteFromPath(context, physicalId)); 
		}catch(Exception ex){
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}
}
