/*
 * Serves GET /custom/attributes. It authenticates, switches role when securityContext is
 * non-empty, clears a cache and returns the custom attributes that SERCustom finds for the subType
 * query value. Errors are logged and mapped by Responses.getError.
 */
package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERCustom;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.issues.utils.Utilities;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.logging.Level;
import java.util.logging.Logger;

@Path("/custom")
public class RESCustom extends RestService {
	
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");
	
	@Path("/attributes")
	@GET
	@Produces({ "application/json", "application/ds-json" })
	public Response getCustomAttributes(@Context HttpServletRequest request, @HeaderParam("DS-API-Version") String version, @QueryParam("securityContext") String role, @QueryParam("subType") String subType)
			throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			if (role != null && !role.isEmpty()) context.resetRole(role);
			// The cache is cleared before the lookup.
			Utilities.clearCache(context);
			return Responses.getResponse(new SERCustom().retrieveCustomAttributes(context,subType)); 
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}	

}
