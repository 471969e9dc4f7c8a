/*
 * Lists and creates comments on a subject through the comment wrapper, following the same sequence
 * as the single-comment resource: authenticated context, SecurityContext role, subject access
 * check, then the wrapper call. Creating a comment also runs a notification step on a second
 * authenticated context. That step notifies about the comment, extracts mentions from the body's
 * richMessage, adds the mentioned users as contributors and notifies them. Notification failures
 * are only logged as warnings and never change the response returned for the new comment.
 */
package com.lanvebex.issues.resources.comments;

import com.lanvebex.comment.proxy.ENORest3DCommentServices;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapper;
import com.lanvebex.comment.wrapper.ENORest3DCommentWrapperFactory;
import com.lanvebex.issues.apis.People;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.notifications.Notifications;
import com.lanvebex.issues.services.comments.SERComments;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.FrameworkException;

import java.io.StringReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/commentproxy/subjects/{subjectId}/comments")

public class RESComments extends RestService {
	
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.comments");
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getComments(
			@Context HttpServletRequest request, 
			@PathParam("subjectId") String subjectId,
			@QueryParam("page_number") String page, 
			@QueryParam("page_size") String per_page,
			@QueryParam("total_pages") String total_pages,
			@QueryParam("order_by") String order_by,  
			@QueryParam("offset") String offset, 
			@QueryParam("SecurityContext") @DefaultValue("") String SecurityContext)  throws FrameworkException{
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(request,false)) {
			ENORest3DCommentServices.setRoleonContext(context,SecurityContext);
			if(ENORest3DCommentServices.hasUserAccesToData(context, subjectId)){
				ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context,request,null);
				try{
					// The query names page_number and page_size arrive as page and per_page, and
					// offset goes before order_by in the wrapper's argument list.
					response = wrapper.getComments(subjectId,page, per_page, total_pages, offset, order_by);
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
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createComment(@Context HttpServletRequest request, @PathParam("subjectId") String subjectId,
			@QueryParam("SecurityContext") @DefaultValue("") String SecurityContext, String param) throws FrameworkException {
		Response response = null;
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			ENORest3DCommentServices.setRoleonContext(context,SecurityContext);
			if(ENORest3DCommentServices.hasUserAccesToData(context, subjectId)){
				ENORest3DCommentWrapper wrapper = new ENORest3DCommentWrapperFactory().get3DCommentWrapper(context,request,null);
				try{
                    // The notification step below runs whenever addComment returns without
                    // throwing, whatever status the returned response carries.
                    response = wrapper.addComment(subjectId, param);
                    // Send a notification
                    try (matrix.db.Context notificationContext = getAuthenticatedContext(request, false)){
                        Notifications notifications = new Notifications(notificationContext);
                        // Every occurrence of "pid:" is stripped from the subject id before the
                        // issue is loaded, so "pid:ABC" becomes "ABC".
                        final Issue issue = new Issue(notificationContext, subjectId.replace("pid:", ""));
                        // The comment notification goes out before the body is parsed, so it is
                        // still sent if richMessage is missing.
                        notifications.onComment(notificationContext, issue);
                        SERComments commentsService = new SERComments();
                        // getString throws if the body has no richMessage or the value is not a
                        // string. The catch below logs that as a warning and skips mention
                        // handling.
                        String message = Json.createReader(new StringReader(param)).readObject().getString("richMessage");

                        List<String> persons = commentsService.getMentionedUsers(message);
                        if(persons.size() > 0){
                        	final People peopleService = new People(notificationContext);
                        	// Mentioned users are added as contributors before they are notified.
                        	// With an empty list, both steps are skipped.
                        	peopleService.addContributors(notificationContext, issue, persons); // Add these people to the participants list
                            notifications.onMention(notificationContext, issue, persons); // Send notifications to these people
						}

                    }
                    catch (Exception e){
                    	_logger.log(Level.WARNING, e.getMessage(), e);
					}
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
