package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERTemplates;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.issues.utils.Utilities;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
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
 * RESTemplates
 * This Class is used to expose the RESTfull services to request and work with Templates.
 */
@Path("/templates")
public class RESTemplates extends RestService {

	
	/**
	 * This is a package-level logger name shared with the other issue resources.
	 */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");

    /**************************************************************************************
     * Method createTemplate
     * This REST service exposes the POST call to create a Template Object in REST
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @param data JSONObject containing the informations required to create a Template.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
    @POST
    @Produces({"application/json", "application/ds-json"})
    @Consumes({"application/json", "application/ds-json"})
    public Response createTemplate(@Context HttpServletRequest request,
                                    @HeaderParam("DS-API-Version") String version,
                                    @QueryParam("securityContext") String securityContext,
                                    String data) throws Exception {
        // The role reset must come before the create so the template is created under the chosen
        // role.
        try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
            if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
            // Creation requires a body. Null makes the StringReader constructor throw, and empty
            // or malformed JSON makes readObject throw. Either way nothing is created.
            StringReader sr = new StringReader(data);
            JsonReader jr = Json.createReader(sr);
    		// Only a top-level JSON object is accepted. An array body is rejected before the
    		// service is called.
    		JsonObject body = jr.readObject();
            SERTemplates service = new SERTemplates();
            return Responses.getResponse(service.create(context, body));
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return Responses.getError(ex);
        }
    }
    
    /**************************************************************************************
     * Method getTemplates
     * This REST service exposes the GET method to retrieve all Templates objects instances
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @GET
     @Produces({"application/json", "application/ds-json"})
     public Response getTemplates(@Context HttpServletRequest request,
                                            @HeaderParam("DS-API-Version") String version,
                                            @QueryParam("securityContext") String securityContext
                                           ) throws Exception {
         // Unlike retrieve, this list call clears the cache before reading.
         try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
             if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
             SERTemplates service = new SERTemplates();
             // Utilities.clearCache runs after any role reset and before getTemplates reads. Keep
             // that order when moving either call.
             Utilities.clearCache(context);
             return Responses.getResponse(service.getTemplates(context));
         } catch (Exception ex) {
             _logger.log(Level.SEVERE, ex.getMessage(), ex);
             return Responses.getError(ex);
         }  
     }
    
    
    /**************************************************************************************
     * Method retrieve
     * This REST service exposes the GET method to retrieve a Template object instance based on the physicalId
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param physicalId PhysicalId of the Template to be retrieved
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @Path("/{physicalId}")
     @GET
     @Produces({"application/json", "application/ds-json"})
     public Response retrieve(@Context HttpServletRequest request,
                               @HeaderParam("DS-API-Version") String version,
                               @PathParam("physicalId") String physicalId,
                               @QueryParam("securityContext") String securityContext
     ) throws Exception {
         // Only POST is declared on "/attributes", so a GET to "/templates/attributes" matches
         // this method with physicalId "attributes".
         try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
             if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
             SERTemplates service = new SERTemplates();
             // No cache clearing happens here, unlike getTemplates and getTemplatesAttributes.
             return Responses.getResponse(service.retrieve(context, physicalId));
         } catch (Exception ex) {
             _logger.log(Level.SEVERE, ex.getMessage(), ex);
             return Responses.getError(ex);
         }
     }
     
    
    /**************************************************************************************
     * Method getTemplatesAttributes
     * This REST service exposes the POST call to retrieve the attributes of all the Templates.
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @param data Optional JSON object body; when missing, empty or "{}" no body is passed.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
    @Path("/attributes")
    @POST
    @Produces({"application/json", "application/ds-json"})
    @Consumes({"application/json", "application/ds-json"})
    public Response getTemplatesAttributes(@Context HttpServletRequest request,
                                    @HeaderParam("DS-API-Version") String version,
                                    @QueryParam("securityContext") String securityContext,
                                    String data) throws Exception {
        // This is a POST even though it only reads attributes, which lets the request carry an
        // optional body.
        try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
            if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
            JsonObject body = null;
            // Only the exact strings "" and "{}" leave body null. For example, "{ }" is parsed
            // into an empty object, so the service must handle both null and an empty object.
            if (null != data && !data.isEmpty() && !data.equals("{}")) {
	            StringReader sr = new StringReader(data);
	            JsonReader jr = Json.createReader(sr);
	            body = jr.readObject();
            }
            SERTemplates service = new SERTemplates();
            // The cache is cleared after parsing. A malformed body therefore fails before the
            // cache is touched.
            Utilities.clearCache(context);
            // Here body may be null, which is passed through on purpose when no usable body was
            // sent.
            return Responses.getResponse(service.getTemplatesAttributes(context, body));
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, ex.getMessage(), ex);
            return Responses.getError(ex);
        }  
    }
    
    /**************************************************************************************
     * Method editTemplate
     * This REST service exposes the PUT method to edit the properties of a template
     * @param request Request object with the Matrix security context in the header.
     * @param version HTTP request header for version of the services.
     * @param physicalId physicalId of the Template
     * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
     * @param data JSONObject containing the informations required to edit a Template.
     * @return  Response with the service result, or the error response if an error happens.
     ***************************************************************************************/
     @Path("/{physicalId}")
     @PUT
     @Consumes({"application/json", "application/ds-json"})
     @Produces({"application/json", "application/ds-json"})
     public Response editTemplate(@Context HttpServletRequest request,
                                     @HeaderParam("DS-API-Version") String version,
                                     @PathParam("physicalId") String physicalId,
                                     @QueryParam("securityContext") String securityContext,
                                     String data
     ) throws Exception {
         try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
             if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
             // The edit requires a body. Unlike getTemplatesAttributes, an empty string or "{}" is
             // not treated as "no body": an empty string fails to parse, and "{}" reaches the
             // service as an empty object.
             StringReader sr = new StringReader(data);
             JsonReader jr = Json.createReader(sr);
         	 JsonObject body = jr.readObject();
             SERTemplates service = new SERTemplates();
             // No cache clearing happens here, so a following getTemplates call is the one that
             // clears it.
             return Responses.getResponse(service.edit(context, physicalId, body));
         } catch (Exception ex) {
             _logger.log(Level.SEVERE, ex.getMessage(), ex);
             return Responses.getError(ex);
         }
     }
     
     /**************************************************************************************
      * Method promoteTemplate
      * This REST service exposes the PUT method to promote a Template.
      * @param request Request object with the Matrix security context in the header.
      * @param version HTTP request header for version of the services.
      * @param physicalId PhysicalId of the Template
      * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
      * @return  Response with the service result, or the error response if an error happens.
      ***************************************************************************************/
      @Path("/{physicalId}/promote")
      @PUT
      @Consumes({"application/json", "application/ds-json"})
      @Produces({"application/json", "application/ds-json"})
      public Response promoteTemplate(@Context HttpServletRequest request,
                                        @HeaderParam("DS-API-Version") String version,
                                        @PathParam("physicalId") String physicalId,
                                        @QueryParam("securityContext") String securityContext
      ) throws Exception {
          // No request body is read here. @Consumes still names the JSON types for matching, but
          // the payload is ignored.
          try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
              if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
              SERTemplates service = new SERTemplates();
              // The promote takes only the template id. Any state target is decided by the
              // service, not by the request.
              return Responses.getResponse(service.promote(context, physicalId));
          } catch (Exception ex) {
              _logger.log(Level.SEVERE, ex.getMessage(), ex);
              return Responses.getError(ex);
          }
      }
      
      /**************************************************************************************
       * Method changeOwner
       * This REST service exposes the PUT method to change the owner of a Template.
       * @param request Request object with the Matrix security context in the header.
       * @param version HTTP request header for version of the services.
       * @param physicalId physicalId of the Template
       * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
       * @param data JSON object body passed to the templates service.
       * @return  Response with the service result, or the error response if an error happens.
       ***************************************************************************************/
       @Path("/{physicalId}/changeowner")
       @PUT
       @Consumes({"application/json", "application/ds-json"})
       @Produces({"application/json", "application/ds-json"})
       public Response changeOwner(@Context HttpServletRequest request,
                                         @HeaderParam("DS-API-Version") String version,
                                         @PathParam("physicalId") String physicalId,
                                         @QueryParam("securityContext") String securityContext,
                                         String data
       ) throws Exception {
           // This is the same context handling as editTemplate. The role reset applies before the
           // owner change is attempted.
           try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
               if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
               // A body is required. Null or empty input fails here and the owner stays unchanged.
               StringReader sr = new StringReader(data);
               JsonReader jr = Json.createReader(sr);
           	   JsonObject body = jr.readObject();
               SERTemplates service = new SERTemplates();
               // The physicalId from the path identifies the template, and the new owner data
               // comes from the body.
               return Responses.getResponse(service.changeOwner(context, physicalId, body));
           } catch (Exception ex) {
               _logger.log(Level.SEVERE, ex.getMessage(), ex);
               return Responses.getError(ex);
           }
       }
       
     /**************************************************************************************
      * Method deleteDocument
      * This REST service exposes the DELETE method to delete a Document Object of a template
      * @param request Request object with the Matrix security context in the header.
      * @param version HTTP request header for version of the services.
      * @param physicalId PhysicalId of the Document object 
      * @param securityContext Optional query parameter to overwrite the requested Matrix security context.
      * @return  Response with the service result, or the error response if an error happens.
      ***************************************************************************************/
      @Path("/document/{physicalId}")
      @DELETE
      @Produces({"application/json", "application/ds-json"})
      public Response deleteDocument(@Context HttpServletRequest request,
                                       @HeaderParam("DS-API-Version") String version,
                                       @PathParam("physicalId") String physicalId,
                                       @QueryParam("securityContext") String securityContext
      ) throws Exception {
          // Here physicalId is the Document's id, not the template's. The literal "document"
          // segment keeps this path apart from "/{physicalId}".
          try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
              if(securityContext != null && !securityContext.isEmpty()) context.resetRole(securityContext);
              SERTemplates service = new SERTemplates();
              // No body is read, so the document is chosen by the path id alone.
              return Responses.getResponse(service.deleteDocument(context, physicalId));
          } catch (Exception ex) {
              _logger.log(Level.SEVERE, ex.getMessage(), ex);
              return Responses.getError(ex);
          }
      }
}
