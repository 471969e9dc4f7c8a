/*
 * Serves a single comment under a subject through the comment wrapper: GET calls the wrapper's
 * getComment with paging query values, POST adds a sub-comment from the JSON body, PUT edits the
 * comment, PATCH moderates it and DELETE removes it. Every handler follows the same sequence. It
 * opens an authenticated context, applies the SecurityContext role to it, checks the caller's
 * access to the subject, then delegates to a wrapper built from that context and the request.
 * Exceptions from the wrapper become a 500 response, while denied access and any other failure are
 * logged as SEVERE and turned into the returned response by Responses.getError.
 */
package com.lanvebex.issues.resources.comments;

import com.lanvebex.comment.proxy.ENORest3DCommentServices;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.PATCH;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/commentproxy/subjects/{subjectId}/comments/{commentURI}")

public class RESComment extends RestService {
	
	/**
	 * The other comment resources in this package use the same logger name, so Logger.getLogger
	 * hands back the same logger to all of them.
	 */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.comments");

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSubComments(
			@Context HttpServletRequest request, 
			@DefaultValue("") @PathParam("subjectId") String subjectId,
			@DefaultValue("") @PathParam("commentURI") String commentURI,
			@QueryParam("page") String page,
			@QueryParam("per_page") String per_page,
			@QueryParam("total_pages") String total_pages,
			@QueryParam("total_entries") String total_entries,
			@QueryParam("order_by") String order_by,
			@QueryParam("SecurityContext") @DefaultValue("") String SecurityContext
			) throws FrameworkException{
		// Every path below reassigns response, from the wrapper, the 500 fallback or
		// Responses.getError, so null is returned only if the wrapper itself returns null.
		Response response = null;
		// Try-with-resources closes the context when the block ends, before the response is
		// returned. A failure to open or close it lands in the outer catch.
		try (matrix.db.Context context = getAuthenticatedContext(request,false)) {
			// The role is set before the access check and wrapper creation, so both run under the
			// role named by SecurityContext, which is the empty string when the query omits it.
			ENORest3DCommentServices.setRoleonContext(context,SecurityContext);
			if(ENORest3DCommentServices.hasUserAccesToData(context, subjectId)){
				ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context,request,null);
				try{
					response = wrapper.getComment(subjectId,commentURI,page,per_page,total_pages,order_by);
				}
				catch(Exception e){
					// Wrapper failures are not logged here. They become a 500 response carrying
					// only the exception message, so they never reach the SEVERE log below.
					response = ENORest3DCommentServices.buildResponseFromOtherService(500, e.getMessage(), null);
				}
			}
			else{
				// Denied access is raised as an exception, so the outer catch both logs it and
				// builds the error response.
				throw new Exception("No comment access on this object");
			}
		}
		catch(Exception e){
			// This catch handles the access denial as well as failures in opening the context,
			// setting the role or checking access.
			_logger.log(Level.SEVERE, e.getMessage(), e);
			response = Responses.getError(e);
		}
		
		return response;
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createSubComment(
			@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("subjectId") String subjectId,
			@DefaultValue("") @PathParam("commentURI") String commentURI,
			@QueryParam("SecurityContext") @DefaultValue("") String SecurityContext, String param
			) throws FrameworkException{
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			ENORest3DCommentServices.setRoleonContext(context,SecurityContext);
			if(ENORest3DCommentServices.hasUserAccesToData(context, subjectId)){
				ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context,request,null);
				try{
					// The raw JSON body goes to the wrapper unparsed, together with the subject
					// and the target comment.
					response = wrapper.addSubComment(subjectId, commentURI, param);
				}
				catch(Exception e){
					response = ENORest3DCommentServices.buildResponseFromOtherService(500, e.getMessage(), null);
				}
			}
			else{
				throw new Exception("No comment access on this object");
			}
		}
		catch(Exception e){
			_logger.log(Level.SEVERE, e.getMessage(), e);
			response = Responses.getError(e);
		}
		
		return response;
	}
	
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response editComment(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("subjectId") String subjectId,
			@DefaultValue("") @PathParam("commentURI") String commentURI,
			@QueryParam("SecurityContext") @DefaultValue("") String SecurityContext, String param) throws FrameworkException {
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			ENORest3DCommentServices.setRoleonContext(context,SecurityContext);
			if(ENORest3DCommentServices.hasUserAccesToData(context, subjectId)){
				ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context,request,null);
				try{
					response = wrapper.editComment(subjectId, commentURI, param);
				}
				catch(Exception e){
					response = ENORest3DCommentServices.buildResponseFromOtherService(500, e.getMessage(), null);
				}
			}
			else{
				throw new Exception("No comment access on this object");
			}
		}
		catch(Exception e){
			_logger.log(Level.SEVERE, e.getMessage(), e);
			response = Responses.getError(e);
		}
		return response;
	}

  @PATCH
  public Response moderateComment(@Context HttpServletRequest request,
      @DefaultValue("") @PathParam("subjectId") String subjectId, @DefaultValue("") @PathParam("commentURI") String commentURI,
      @QueryParam("SecurityContext") @DefaultValue("") String SecurityContext) throws FrameworkException {
    Response response = null;
    try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
      ENORest3DCommentServices.setRoleonContext(context, SecurityContext);
      if (ENORest3DCommentServices.hasUserAccesToData(context, subjectId)) {
        ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context, request, null);
        try {
          // Moderation reads no request body, and null is passed as the wrapper's third argument.
          response = wrapper.moderateComment(subjectId, commentURI, null);
        } catch (Exception e) {
          response = ENORest3DCommentServices.buildResponseFromOtherService(500, e.getMessage(), null);
        }
      } else {
        throw new Exception("No comment access on this object");
      }
    } catch (Exception e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      response = Responses.getError(e);
    }

    return response;
  }

	@DELETE
	public Response deleteComment(@Context HttpServletRequest request,
			@DefaultValue("") @PathParam("subjectId") String subjectId,
			@DefaultValue("") @PathParam("commentURI") String commentURI,
			@QueryParam("SecurityContext") @DefaultValue("") String SecurityContext) throws FrameworkException {
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			ENORest3DCommentServices.setRoleonContext(context,SecurityContext);
			if(ENORest3DCommentServices.hasUserAccesToData(context, subjectId)){
				ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context,request,null);
				try{
					// Removal needs only the subject and comment identifiers, and no body is read.
					response = wrapper.removeComment(subjectId, commentURI);
				}
				catch(Exception e){
					response = ENORest3DCommentServices.buildResponseFromOtherService(500, e.getMessage(), null);
				}
			}
			else{
				throw new Exception("No comment access on this object");
			}
		}
		catch(Exception e){
			_logger.log(Level.SEVERE, e.getMessage(), e);
			response = Responses.getError(e);
		}
		return response;
	}
	
	
}
