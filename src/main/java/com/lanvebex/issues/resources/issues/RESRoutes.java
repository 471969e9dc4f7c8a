package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERRoutes;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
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

/**
 * RESRoutes
 * This Class is used to expose the RESTfull services to request and work with the Routes.
 */
@Path("/")
public class RESRoutes extends RestService{

	
    /**
     * This is the same package-level logger name as the other resources, with an instance field
     * per resource object.
     */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");

    /**************************************************************************************
     * Method retrieveFromPath
     * This REST service exposes the GET method to retrieve the Routes of an Issue object.
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param physicalId physicalId of the issue.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @GET
     @Path("/{physicalId}/routes")
     @Produces({"application/json", "application/ds-json"})
     public Response retrieveFromPath(@Context HttpServletRequest request,
                                    @HeaderParam("DS-API-Version") String version,
                                    @PathParam("physicalId") String physicalId,
                                    @QueryParam("securityContext") String securityContext
     ) throws Exception {
         // The role reset runs before the service call, so routes are read under the role given in
         // the query when one is present.
         try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
             if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
             SERRoutes service = new SERRoutes();
             // Here physicalId identifies the issue whose routes are listed. The approval and
             // rejection paths below take a task id in the same position.
             return Responses.getResponse(service.retrieveFromPath(context, physicalId));
         } catch (Exception ex) {
             _logger.log(Level.SEVERE, ex.getMessage(), ex);
             return Responses.getError(ex);
         }
     }
    
    
    /**************************************************************************************
     * Method getIssueRouteTasks
     * This method is used to get the issue route tasks of a specific user.
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param user User whose route tasks are retrieved.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @GET
     @Path("/routes/{user}/issues")
     @Produces({"application/json", "application/ds-json"})
     public Response getIssueRouteTasks(@Context HttpServletRequest request,
                                            @HeaderParam("DS-API-Version") String version,
                                            @PathParam("user") String user,
                                            @QueryParam("securityContext") String securityContext
                                           ) throws Exception {
         // The user path segment is forwarded unchanged to retrieveFromUser. An empty or unknown
         // value reaches the service as given.
         try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
             if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
             SERRoutes service = new SERRoutes();
             // This calls retrieveFromUser, not retrieveFromPath. The path shape
             // "routes/{user}/issues" has three segments, so it cannot be mistaken for
             // "{physicalId}/routes".
             return Responses.getResponse(service.retrieveFromUser(context, user));
         } catch (Exception ex) {
                 _logger.log(Level.SEVERE, ex.getMessage(), ex);
                 return Responses.getError(ex);
         }        
     }
    
	/**************************************************************************************
     * Method approveRouteTask
     * This method is used to approve the route task.
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param physicalId physicalId of the Task to approve.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @param data JSON object body passed to the routes service.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @PUT
     @Path("/{physicalId}/routes/approval")
     @Consumes({"application/json", "application/ds-json"})
     @Produces({"application/json", "application/ds-json"})
     public Response approveRouteTask(@Context HttpServletRequest request,
                                        @HeaderParam("DS-API-Version") String version,
                                        @PathParam("physicalId") String physicalId,
                                        @QueryParam("securityContext") String securityContext,
                                        String data
     ) throws Exception {
         // Approval and rejection follow identical steps and differ only in path suffix and
         // service method. A change to one usually belongs in both.
         try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
             if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
             // A null body makes the StringReader constructor throw. An empty body makes
             // readObject throw. Both return the error response before the task is touched.
             StringReader sr = new StringReader(data);
             JsonReader jr = Json.createReader(sr);
         	JsonObject body = jr.readObject();
             SERRoutes service = new SERRoutes();
             // Here physicalId names the route task, not the issue, although the path looks like
             // the issue routes path.
             return Responses.getResponse(service.approveFromPath(context, physicalId, body));
         } catch (Exception ex) {
             _logger.log(Level.SEVERE, ex.getMessage(), ex);
             return Responses.getError(ex);
         }
     }
     
 	/**************************************************************************************
      * Method rejectRouteTask
      * This method is used to reject the route task.
      * @param request Request object with the Matrix security context in the header.
      * @param version HTTP request header for version of the services.
      * @param physicalId physicalId of the Task to reject.
      * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
      * @param data JSON object body passed to the routes service.
      * @return  Response with the service result, or the error response if an error happens.
      ***************************************************************************************/
      @PUT
      @Path("/{physicalId}/routes/rejection")
      @Consumes({"application/json", "application/ds-json"})
      @Produces({"application/json", "application/ds-json"})
      public Response rejectRouteTask(@Context HttpServletRequest request,
                                        @HeaderParam("DS-API-Version") String version,
                                        @PathParam("physicalId") String physicalId,
                                        @QueryParam("securityContext") String securityContext,
                                        String data
      ) throws Exception {
          try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
              if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
              // The body is mandatory even for a rejection. A missing or non-object body fails
              // here and the task is left as it was.
              StringReader sr = new StringReader(data);
              JsonReader jr = Json.createReader(sr);
          	  JsonObject body = jr.readObject();
              SERRoutes service = new SERRoutes();
              // This is the same context and role handling as approval, so both decisions are made
              // under the same role rules.
              return Responses.getResponse(service.rejectFromPath(context, physicalId, body));
          } catch (Exception ex) {
              _logger.log(Level.SEVERE, ex.getMessage(), ex);
              return Responses.getError(ex);
          }
      }
	}
