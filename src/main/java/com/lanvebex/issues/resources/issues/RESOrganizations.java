package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SEROrganizations;
import com.lanvebex.issues.utils.Responses;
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

/**
 * RESOrganizations
 * This Class is used to expose the RESTfull services to request Organizations.
 */
@Path("/organizations")
public class RESOrganizations extends RestService {
	    
    /**
     * The logger is named after the package, not this class, so every resource class here logs
     * under one name and shares its level settings.
     */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");
    
    /**************************************************************************************
    * Method getCompanyPhysicalId
    * This method is used to retrieve the organizations through the organizations service.
    * @param request Request object with the Matrix security context in the header.
    * @param version HTTP request header for version of the services.
    * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
    * @return  Response with the service result, or the error response if an error happens.
    ***************************************************************************************/
    @GET
    @Produces({"application/json", "application/ds-json"})
    public Response getCompanyPhysicalId (@Context HttpServletRequest request,
                                            @HeaderParam("DS-API-Version") String version,
                                            @QueryParam("securityContext") String securityContext
                                           ) throws Exception {
        // The context closes when the try block ends, after the response has been built from the
        // service result. A failure to open it is caught below and handled like any other failure.
        try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
            // An empty query value counts as missing and keeps the role the context was opened
            // with.
            if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
            SEROrganizations service = new SEROrganizations();
            return Responses.getResponse(service.retrieve(context));
		} catch (Exception ex) {
				_logger.log(Level.SEVERE, ex.getMessage(), ex);
				return Responses.getError(ex);
		}    
    }

}
