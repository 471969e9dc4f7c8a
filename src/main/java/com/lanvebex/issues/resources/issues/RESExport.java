/*
 * Produces PPTX downloads of issues. One route takes a single id from the path; the other takes a
 * POSTed batch. Both resolve the real filesystem paths of the WebClient and WEB-INF directories,
 * build a locale-formatted date for an "IM-<date>.pptx" attachment name and clear a cache. They
 * then stream the bytes from SERExport as octet-stream through Responses.buildWithoutCache. The
 * batch route first runs AccessControl, which rejects requests arrays longer than LIMIT_ISSUES.
 * Errors become JSON error responses.
 */
package com.lanvebex.issues.resources.issues;

import com.lanvebex.issues.services.issues.SERExport;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.issues.utils.Utilities;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

@Path("/")
public class RESExport extends RestService {

	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.resources.issues");
	/**
	 * The error text in AccessControl hardcodes 100, so the message must be changed together with
	 * this value.
	 */
	private static int LIMIT_ISSUES = 100;

	@Path("/{physicalId}/export/pptx")
	@GET
	@Produces({ "application/octet-stream", "application/json", "application/ds-json" })
	public Response exportPPTXFromPath(@Context HttpServletRequest request, @HeaderParam("DS-API-Version") String version,
			@PathParam("physicalId") String physicalId, @QueryParam("securityContext") String role) throws Exception {
		try {
			try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
				if (role != null && !role.isEmpty()) 
					context.resetRole(role);

				// Both paths are resolved through the servlet context and passed to the exporter.
				String realPath = request.getServletContext().getRealPath(File.separator + "WebClient");
				String xmlPath = request.getServletContext().getRealPath(File.separator + "WEB-INF");

				// The single id is wrapped in a one-element array before it is passed to
				// SERExport.
				JsonArray json = Json.createArrayBuilder().add(physicalId).build();
				// The date is used only in the Content-Disposition filename, for example
				// IM-<date>.pptx.
				String date = Utilities.getCurrentFormattedDate(context,request.getLocale());

				Utilities.clearCache(context);
				return Responses.buildWithoutCache(Response.ok(new SERExport().exportPPTXFromPath(context, request.getLocale(),
						realPath, xmlPath, json), "application/octet-stream").type("application/octet-stream").header("Content-Disposition", "attachment;filename=\"" + "IM-" + date +".pptx\""));
			}
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}

	@Path("/export/batch")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/octet-stream", "application/json", "application/ds-json" })
	public Response getIssueReport(@Context HttpServletRequest request, @HeaderParam("DS-API-Version") String version,
			@QueryParam("securityContext") String role, String body) throws Exception {
		try (matrix.db.Context context = getAuthenticatedContext(request, true)) {
			if (role != null && !role.isEmpty()) 
				context.resetRole(role);

			JsonObject input = Json.createReader(new StringReader(body)).readObject();

			// If "requests" is missing, getJsonArray returns null. The size() call then throws,
			// and the catch returns an error response.
			JsonObject check = AccessControl.exportPPTXFromPath(context, input.getJsonArray("requests"));
			// When the check fails, its JSON error is returned instead of a file.
			if (!check.getBoolean("success")) {
				return Responses.getResponse(check);
			}

			String realPath = request.getServletContext().getRealPath(File.separator + "WebClient");
			String xmlPath = request.getServletContext().getRealPath(File.separator + "WEB-INF");

			String date = Utilities.getCurrentFormattedDate(context,request.getLocale());

			Utilities.clearCache(context);
			return Responses.buildWithoutCache(Response
					.ok(new SERExport().batch(context, request.getLocale(), realPath, xmlPath, input),
							"application/octet-stream")
					.type("application/octet-stream")
					.header("Content-Disposition", "attachment;filename=\"" + "IM-" + date + ".pptx\""));
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.getError(ex);
		}
	}

	private static class AccessControl {
		static JsonObject exportPPTXFromPath(matrix.db.Context context, JsonArray issues) throws Exception {
			// For example, 101 entries are rejected with TOO_MANY_REQUESTS, while exactly 100
			// pass.
			if (issues.size() > LIMIT_ISSUES) {
				return Responses.error(Responses.TOO_MANY_REQUESTS,
						"You cannot export more than 100 issues in one PPTX",
						EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(),"issue.access.export.pptx"));
			}
			return Json.createObjectBuilder().add("success", true).build();
		}
	}
}
