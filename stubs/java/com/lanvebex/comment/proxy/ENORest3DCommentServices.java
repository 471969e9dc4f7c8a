// Stand-in for the host platform's 3D comment proxy services (static helpers); the real one cannot be had.
package com.lanvebex.comment.proxy;

import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Helpers the comment resources call before and after the comment wrapper.
 */
public class ENORest3DCommentServices {

	/**
	 * Switches the context role to the given security context (optional "ctx::" prefix); an
	 * empty value is ignored.
	 */
	public static void setRoleonContext(Context context, String securityContext) throws Exception {
		if (securityContext != null && !securityContext.isEmpty())
			context.resetRole(securityContext);
	}

	/**
	 * True if the subject ("pid:&lt;physicalId&gt;") is an object of the store; the stand-in enforces no
	 * read access.
	 */
	public static boolean hasUserAccesToData(Context context, String subjectId) throws Exception {
		return subjectId.startsWith("pid:") && Store.get().object(subjectId.substring(4)) != null;
	}

	/**
	 * Builds an error answer with the given status and the JSON entity
	 * {"success":false,"code":"&lt;status&gt;","error":{"code":"&lt;status&gt;","internal":msg,"message":msg,"help":""}}.
	 * The headers (null allowed) are added to the response.
	 */
	public static Response buildResponseFromOtherService(int status, String message, Map<String, String> headers) {
		String code = String.valueOf(status);
		String text = message != null ? message : "";
		JsonObject entity = Json.createObjectBuilder()
				.add("success", false)
				.add("code", code)
				.add("error", Json.createObjectBuilder()
						.add("code", code)
						.add("internal", text)
						.add("message", text)
						.add("help", ""))
				.build();
		Response.ResponseBuilder builder = Response.status(status).entity(entity.toString()).type(MediaType.APPLICATION_JSON);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				builder.header(header.getKey(), header.getValue());
			}
		}
		return builder.build();
	}
}
