/*
 * A POST to /batch authenticates the request and switches role when a securityContext is given. It
 * parses the body as one JSON object, clears a cache and passes everything to SERBatch together
 * with the client-side base URL. Any exception, including a parse failure, is logged and returned
 * as an error response.
 */
package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERBatch;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.issues.utils.Utilities;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.servlet.Framework;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

@Path("/batch")
public class RESBatch extends RestService {

	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");

	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response batch(@Context HttpServletRequest request, @Context HttpServletResponse response, @HeaderParam("DS-API-Version") String version, @QueryParam("securityContext") String role, String body) throws Exception {
		try{
			// try-with-resources closes the context after SERBatch returns or throws.
			try (matrix.db.Context context = getAuthenticatedContext(request, true)){
				if (role != null && !role.isEmpty()) {
					context.resetRole(role);
				}

				// A body that is not a JSON object throws here, and the outer catch turns it into
				// an error response.
				JsonObject input = Json.createReader(new StringReader(body)).readObject();
				String baseServerAddress = Framework.getFullClientSideURL(request, response, "");

				// The cache is cleared before the batch runs.
				Utilities.clearCache(context);

				return new SERBatch().batch(context, baseServerAddress, input);	
			}
		} catch(Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}
}
