/*
 * Serves the issue REST endpoints at the resource root: creation, listing, single fetch, filtered
 * search, update, duplication, history, approval toggling and server settings. Every handler
 * follows the same sequence. It opens an authenticated matrix.db.Context in try-with-resources and
 * switches it to the role named by the securityContext query parameter when one is given. It
 * parses the JSON body where the method takes one, and in some handlers clears the cache through
 * Utilities.clearCache. It then calls a freshly created SERIssues and wraps the returned
 * JsonObject with Responses.getResponse. The role reset must come before the service call so that
 * call runs under the requested role. Any Exception, including one thrown while obtaining or
 * closing the context, is logged at SEVERE and answered through Responses.getError instead of
 * propagating.
 */
package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERIssues;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.issues.utils.Utilities;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.servlet.Framework;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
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

import matrix.util.MatrixException;

/**
 *  Issues - Resource to deal with life and mutation of the Issues.
 */
@Path("/")
public class RESIssues extends RestService {
	
	/**
	 * The logger use to have the log of actions
	 */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources");
    
    /**
     * <p>
     * Create
     * </p>
     */
    @POST
    @Consumes( { MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response create(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String  inSecurityContext,
    		String inPayLoad) throws Exception {
		// The context is closed automatically when the block exits, whether by the return below or
		// by an exception, so it lives only for this request. An exception thrown while obtaining
		// it is still handled by the catch clause at the end.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
					
			// Extract body attributes from the JSON payload
			JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
			// readObject needs the body to be exactly one JSON object. An empty or malformed
			// payload, or a top-level array, throws here before SERIssues.create is reached, and
			// the catch below turns that into an error response.
			JsonObject aBodyObject = aReader.readObject();
			
			// Return the created object
			return Responses.getResponse(new SERIssues().create(context, aBodyObject));		
		}catch (Exception e) {
			// By the time this runs, the context has already been closed, because
			// try-with-resources closes its resource before any catch clause executes. Logging the
			// exception with its stack trace keeps the details on the server side.
			_logger.log(Level.SEVERE, e.getMessage(), e);
			// The failure becomes whatever response Responses.getError builds from the exception,
			// so the caller of this endpoint receives a reply rather than a thrown exception.
			return Responses.getError(e);
    	}	
	}
        
	/**
	 * <p>
	 * Retrieve
	 * </p>
	 */
    @GET
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response retrieve(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String  inSecurityContext,
    		@DefaultValue("true") @QueryParam(value = "owned") String inOwned,
    		@DefaultValue("true") @QueryParam(value = "assigned") String inAssigned,
    		@DefaultValue("false") @QueryParam(value = "reported") String inReported,
    		@DefaultValue("false") @QueryParam(value = "responsible") String inResponsible,
    		@DefaultValue("false") @QueryParam(value = "contributed") String inContributed,
    		@DefaultValue("false") @QueryParam(value = "closed") String inClosed,    		
    		@DefaultValue("organization-project") @QueryParam(value = "defaultFilterForAll") String defaultFilterForAll,  
    		@DefaultValue("false") @QueryParam("affectedItem") String affectedItem,
    		@DefaultValue("false") @QueryParam("resolvedItem") String resolvedItem,
    		@DefaultValue("false") @QueryParam("context") String inContext,
    		@DefaultValue("") @QueryParam(value = "selectedContext") String inSelectedContext,
    		@DefaultValue("false") @QueryParam(value = "onlyids") String inOnlyids,
    		@DefaultValue("1.0") @QueryParam(value = "version") String inApiVers) throws Exception {
    	
		// Here the service path is chosen by the version query parameter, which defaults to "1.0".
		// It is not chosen by the DS-API-Version header that retrieveFromPath consults.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Clear the cache if necessary. 
			Utilities.clearCache(context);
			
			// Stays null only until exactly one of the two branches below assigns it.
			JsonObject aResultObject = null;
			
			// Check API version
			if(inApiVers != null && inApiVers.equals("2.0")) {
				// Only the exact string "2.0" takes this route, so "2" or "2.00" fall to the
				// version 1 branch. For example, ?version=2.0&affectedItem=true reaches
				// retrieveFiltered with affectedItem "true" and the other flags at their defaults:
				// owned and assigned "true", the rest "false", and defaultFilterForAll
				// "organization-project". It also passes null in place of the JSON body that the
				// POST /filtered route supplies.
				aResultObject = new SERIssues().retrieveFiltered(context,inOwned,inAssigned,inReported,inResponsible,inContributed,inClosed,defaultFilterForAll,affectedItem,resolvedItem,inContext,inSelectedContext,inOnlyids,null);
			} else {
				// In this default branch the affectedItem, resolvedItem, context and
				// selectedContext parameters are not passed on, so they only take effect when
				// version is "2.0".
				aResultObject = new SERIssues().retrieve(context, inOwned, inAssigned, inReported, inResponsible, inContributed, inClosed, defaultFilterForAll, inOnlyids);
			}
			
			// Return result object
			return Responses.getResponse(aResultObject);
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}
	
	// GET issues/{physicalId}
	@GET
	@Path("/{physicalId}")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response retrieveFromPath(@Context HttpServletRequest inRequest,
			@HeaderParam("DS-API-Version") String inApiVersion,
			@PathParam("physicalId") String inPhysicalId,
		    @QueryParam("securityContext") String inSecurityContext) throws Exception {
		// A GET on a literal path such as /getIssueApproval or /getServerSettings goes to its own
		// method, because JAX-RS prefers templates with more literal characters. Only other single
		// segments reach this method as a physical id.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Clear the cache if necessary. 
			Utilities.clearCache(context);
			
			JsonObject aResultObject = null;
			
			// Check API version
			if(inApiVersion != null && inApiVersion.equals("2.0")) {
				// Here the version comes from the DS-API-Version header, and the exact value "2.0"
				// selects retrieveFromPathV2. A missing header leaves inApiVersion null and falls
				// through to retrieveFromPath.
				aResultObject = new SERIssues().retrieveFromPathV2(context, inPhysicalId);
			} else {
				aResultObject = new SERIssues().retrieveFromPath(context, inPhysicalId);
			}
			
			return Responses.getResponse(aResultObject);
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}
	
	/**
	 * <p>
	 * Retrieve class ids
	 * </p>
	 */
	@GET
	@Path("/classification/getclassids")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response retrieveClassIds(@Context HttpServletRequest inRequest,
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String inSecurityContext,
			@DefaultValue("true") @QueryParam(value = "owned") String inOwned,
			@DefaultValue("true") @QueryParam(value = "assigned") String inAssigned,
			@DefaultValue("false") @QueryParam(value = "reported") String inReported,
			@DefaultValue("false") @QueryParam(value = "responsible") String inResponsible,
			@DefaultValue("false") @QueryParam(value = "contributed") String inContributed,
			@DefaultValue("false") @QueryParam(value = "closed") String inClosed,
			@DefaultValue("organization-project") @QueryParam(value = "defaultFilterForAll") String defaultFilterForAll) throws Exception {

		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Clear the cache if necessary. 
			Utilities.clearCache(context);

			// Takes the same relationship and closure flags, with the same defaults, as retrieve.
			// It takes no onlyids, version or item filters, and reads no request body even though
			// the method declares that it consumes JSON.
			JsonObject aResultObject = new SERIssues().retrieveClassIds(context, inOwned,
					inAssigned, inReported, inResponsible, inContributed, inClosed, defaultFilterForAll);

			// Return result object
			return Responses.getResponse(aResultObject);

		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
		}
	}
	
	/**
	 * <p>
	 * Retrieve filtered issues.
	 * </p>
	 */
    @POST
    @Path("/filtered")
    @Consumes( { MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response retrieveFiltered(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String  inSecurityContext,
    		@DefaultValue("true") @QueryParam(value = "owned") String inOwned,
    		@DefaultValue("true") @QueryParam(value = "assigned") String inAssigned,
    		@DefaultValue("false") @QueryParam(value = "reported") String inReported,
    		@DefaultValue("false") @QueryParam(value = "responsible") String inResponsible,
    		@DefaultValue("false") @QueryParam(value = "contributed") String inContributed,
    		@DefaultValue("false") @QueryParam(value = "closed") String inClosed,    		
    		@DefaultValue("organization-project") @QueryParam(value = "defaultFilterForAll") String defaultFilterForAll,  
    		@DefaultValue("false") @QueryParam("affectedItem") String affectedItem,
    		@DefaultValue("false") @QueryParam("resolvedItem") String resolvedItem,
    		@DefaultValue("false") @QueryParam("context") String inContext,
    		@DefaultValue("") @QueryParam(value = "selectedContext") String inSelectedContext,
    		String inPayLoad) throws Exception {
    	
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Extract body attributes from the JSON payload
			JsonObject aBodyObject = null;
			// The body is optional. A null or empty payload, or the exact text {}, leaves
			// aBodyObject null, so the service receives null rather than an empty object. A
			// payload such as { } with a space does not equal {}, so it is parsed into an empty
			// JsonObject instead.
			if(null!=inPayLoad && !inPayLoad.isEmpty() && !inPayLoad.equals("{}")) {
				JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
				aBodyObject = aReader.readObject();
			}
			
			// Clear the cache if necessary. 
			Utilities.clearCache(context);
			
			// onlyids is fixed to "false" here, whereas the GET route forwards the client's
			// onlyids value and passes a null body. The remaining query flags keep the same
			// defaults as on retrieve.
			JsonObject aResultObject = new SERIssues().retrieveFiltered(context,inOwned,inAssigned,inReported,inResponsible,inContributed,inClosed,defaultFilterForAll,affectedItem,resolvedItem,inContext,inSelectedContext,"false",aBodyObject);			
			return Responses.getResponse(aResultObject);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}
    
    // PUT issues/{physicalId}
    @PUT
	@Path("/{physicalId}")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response updateFromPath(@Context HttpServletRequest inRequest, 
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
			// The body is parsed before Utilities.clearCache runs, so a payload that is not a JSON
			// object fails without clearing the cache. The update itself runs only after the
			// clear.
			JsonObject aBodyObject = aReader.readObject();	
			
			// Clear the cache if necessary. 
			Utilities.clearCache(context);
			
			// Return updated object informations
			return Responses.getResponse(new SERIssues().updateFromPath(context, inPhysicalId, aBodyObject));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}      

    // POST issues/{physicalId}/duplication
    @POST
	@Path("/{physicalId}/duplication")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })  
	public Response duplicateFromPath(@Context HttpServletRequest inRequest, @Context HttpServletResponse inResponse,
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
			
			// The base URL is built from both the servlet request and the servlet response, which
			// is why this handler alone injects HttpServletResponse. It is passed to
			// duplicateFromPath together with the source physical id and the body. No cache clear
			// happens here, unlike in updateFromPath.
			String aBaseURL = Framework.getFullClientSideURL(inRequest, inResponse, "");
		
			// Return new object informations
			return Responses.getResponse(new SERIssues().duplicateFromPath(context, inPhysicalId, aBaseURL, aBodyObject));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}
    
    // GET issues/{physicalId}/history
	@GET
	@Path("/{physicalId}/history")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response historyFromPath(@Context HttpServletRequest inRequest,
			@HeaderParam("DS-API-Version") String inApiVersion,
			@PathParam("physicalId") String inPhysicalId,
		    @QueryParam("securityContext") String inSecurityContext) throws MatrixException {
		// Declares only MatrixException, yet every Exception raised inside, including during
		// context creation, is caught and converted below. The history is read without clearing
		// the cache first.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Return Resource History
	    	return Responses.getResponse(new SERIssues().historyFromPath(context, inPhysicalId));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}
    
    /**
	 * <p>
	 * Enable Issue Approval.
	 * </p>
	 */
	@POST
	@Path("/enableApproval")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response enableApproval(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String inSecurityContext,
			String inPayLoad) throws Exception {
		
		// Enable and disable approval share the same flow, and both send the parsed body straight
		// to SERIssues without clearing the cache. They differ only in the service method they
		// call.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Initialize Body attributes object from received JSON payload
			JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
			JsonObject aBodyObject = aReader.readObject();
			
			// Return the result of the approval enabling
			return Responses.getResponse(new SERIssues().enableApproval(context, aBodyObject));

		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
		}
	}
	
	/**
	 * <p>
	 * Disable Issue Approval.
	 * </p>
	 */
	@POST
	@Path("/disableApproval")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response disableApproval(@Context HttpServletRequest inRequest, 
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String inSecurityContext,
			String inPayLoad) throws Exception {
		
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Get IssueApproval object from payload
			JsonReader aReader = Json.createReader(new StringReader(inPayLoad));
			// An empty or non-object body fails at readObject, so disableApproval is never reached
			// for it.
			JsonObject aBodyObject = aReader.readObject();
	
			// Return informations
			return Responses.getResponse(new SERIssues().disableApproval(context, aBodyObject));

		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
		}
	}
	
	// GET issues/getIssueApproval
	@GET
	@Path("/getIssueApproval")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response approvalFromPath(@Context HttpServletRequest inRequest,
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String inSecurityContext) throws Exception {
		// This handler reads with no body and no identifier. As in the other read handlers, the
		// cache is cleared first, and then issueApprovalFromPath receives only the context.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Clear the cache if necessary. 
			Utilities.clearCache(context);
			
	    	// Return Issue Approval
			return Responses.getResponse(new SERIssues().issueApprovalFromPath(context));
			
		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}

	// GET issues/getServerSettings
	@GET
	@Path("/getServerSettings")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getServerSettings(@Context HttpServletRequest inRequest,
			@HeaderParam("DS-API-Version") String inApiVersion,
			@QueryParam("securityContext") String inSecurityContext) throws Exception {
		// Follows the same read pattern as getIssueApproval: the only input besides the request is
		// the optional role, the cache is cleared, and getServerSettings receives just the
		// context.
		try (matrix.db.Context context = getAuthenticatedContext(inRequest, true)) {
			// Apply specified role, if needed
			if(null!=inSecurityContext && !inSecurityContext.isEmpty())
				context.resetRole(inSecurityContext);
			
			// Clear the cache if necessary. 
			Utilities.clearCache(context);
			
	    	// Return Server Settings
			return Responses.getResponse(new SERIssues().getServerSettings(context));

		}catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.getError(e);
    	}	
	}
}
