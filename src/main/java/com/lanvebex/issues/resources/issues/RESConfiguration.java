/*
 * Reads and writes configuration under /configuration through SERConfiguration. GET returns the
 * current configuration. PUT parses the body as a JSON object and passes it on. Both authenticate,
 * switch to the securityContext role when one is non-empty, and wrap the result with
 * Responses.getResponse. Exceptions are logged and returned as an error response.
 */
package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERConfiguration;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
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
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

@Path("/configuration")
public class RESConfiguration extends RestService {
	
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");
	
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response getConfiguration(@Context HttpServletRequest request, @HeaderParam("DS-API-Version") String version, @PathParam("physicalId") String physicalId,
			@QueryParam("securityContext") String role, String body) throws Exception{
				// The context is closed when the method returns, whether it succeeds or fails.
				try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
				if (role != null && !role.isEmpty()) 	context.resetRole(role);
				return Responses.getResponse(new SERConfiguration().getConfiguration(context));
			}catch(Exception ex){
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}
	
	@PUT
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response setConfiguration(@Context HttpServletRequest request, @HeaderParam("DS-API-Version") String version, @PathParam("physicalId") String physicalId,
			@QueryParam("securityContext") String role, String body) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			if (role != null && !role.isEmpty()) 	context.resetRole(role);
			// The role is reset before parsing, so SERConfiguration writes under that role. A
			// malformed body throws here before any write happens.
			JsonObject json = Json.createReader(new StringReader(body)).readObject();
			return Responses.getResponse(new SERConfiguration().setConfiguration(context,json));
		}catch(Exception ex){
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}

}
