/*
 * Returns the paged contributions of a subject through the comment wrapper. It opens an
 * authenticated context, applies the SecurityContext role and checks the caller's access to the
 * subject before asking the wrapper. Exceptions from the wrapper become a 500 response, while
 * denied access and other failures are logged as SEVERE and converted by Responses.getError.
 */
package com.lanvebex.issues.resources.comments;

import com.lanvebex.comment.proxy.ENORest3DCommentServices;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/commentproxy/subjects/{subjectId}/contributions")

public class RESContributions extends RestService {
	
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.comments");
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getContributions(
			@Context HttpServletRequest request, 
			@PathParam("subjectId") String subjectId, 
			@QueryParam("page_number") String page, 
			@QueryParam("page_size") String per_page, 
			@QueryParam("total_pages") String total_pages, 
			@QueryParam("order_by") String order_by, 
			@QueryParam("SecurityContext") @DefaultValue("") String SecurityContext ) throws FrameworkException{
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(request,false)) {
			ENORest3DCommentServices.setRoleonContext(context,SecurityContext);
			if(ENORest3DCommentServices.hasUserAccesToData(context, subjectId)){
				ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context,request,null);
				try{
					// The query values page_number and page_size reach the wrapper as page and
					// per_page, and unlike the comment list no offset is sent.
					response = wrapper.getContributions(subjectId,page, per_page, total_pages, order_by);
				}
				catch(Exception e){
					response = ENORest3DCommentServices.buildResponseFromOtherService(500, e.getMessage(), null);
				}
			}
			else{
				// The denial is thrown so that the outer catch logs it and builds the error
				// response.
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
