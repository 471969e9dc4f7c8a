/*
 * Builds the JSON envelopes and JAX-RS responses returned by the service. ok and error produce
 * envelopes with a "success" flag and a string "code". getResponse then maps an envelope to an
 * HTTP response, picking the status from that code, and getError turns an exception into a
 * response. Responses made by the status helpers and by getResponse carry no-cache headers.
 */
package com.lanvebex.issues.utils;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.stream.JsonParsingException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.util.Date;

public class Responses {

    /**
     * Codes are strings because they are written into, and compared against, the envelope's "code"
     * field rather than used as numeric statuses.
     */
    public static final String OK = "200";
    public static final String BAD_REQUEST = "400";
    public static final String UNAUTHORIZED = "401";
    public static final String NOT_FOUND = "404";
    public static final String TOO_MANY_REQUESTS = "429";
    public static final String INTERNAL_SERVER_ERROR = "500";

    private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

    public static Response buildWithCache(ResponseBuilder builder) {
        return builder.build();
    }

    /**
     * Adds headers telling clients and proxies not to store or reuse the response; Expires is set
     * to the epoch date, so the response counts as already expired.
     */
    public static Response buildWithoutCache(ResponseBuilder builder) {
        return builder
            .header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate")
            .header("Pragma", "no-cache")
            .expires(new Date(0))
            .build();
    }

    /**
     * Each status helper sends the envelope's text as the entity with no media type set here,
     * unlike the success path in getResponse, which declares application/json.
     */
    public static Response badRequest(JsonObject error) {
        return buildWithoutCache(Response
            .status(Response.Status.BAD_REQUEST)
            .entity(error.toString()));
    }

    public static Response unauthorized(JsonObject error) {
        return buildWithoutCache(Response
            .status(Response.Status.UNAUTHORIZED)
            .entity(error.toString()));
    }

    public static Response notFound(JsonObject error) {
        return buildWithoutCache(Response
            .status(Response.Status.NOT_FOUND)
            .entity(error.toString()));
    }

    public static Response tooManyRequests(JsonObject error) {
        return buildWithoutCache(Response
            .status(Response.Status.TOO_MANY_REQUESTS)
            .entity(error.toString()));
    }

    public static Response internalServerError(JsonObject error) {
        return buildWithoutCache(Response
            .status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity(error.toString()));
    }

    public static JsonObject ok(JsonObject body) {
        JsonObjectBuilder builder = _builderFactory.createObjectBuilder();
        builder.add("success", true);
        builder.add("code", OK);
        builder.add("body", body);

        return builder.build();
    }

    public static JsonObject ok(JsonObjectBuilder body) {

        return ok(body.build());
    }

    public static JsonObject ok(JsonArray body) {
        JsonObjectBuilder builder = _builderFactory.createObjectBuilder();
        builder.add("success", true);
        builder.add("code", OK);
        builder.add("body", body);

        return builder.build();
    }

    public static JsonObject ok(JsonArrayBuilder body) {

        return ok(body.build());
    }

    /**
     * Null messages become empty, and an empty external message falls back to the internal one.
     * Example: error("404", "no such issue", null) gives both internal and message "no such
     * issue". The code appears at the top level, where getResponse reads it, and again inside the
     * error object.
     */
    public static JsonObject error(String errorCode, String internalMessage, String externalMessage) {

        internalMessage = internalMessage == null ? "" : internalMessage;
        externalMessage = externalMessage == null ? "" : externalMessage;
        externalMessage = externalMessage.isEmpty() ? internalMessage : externalMessage;

        JsonObjectBuilder error = _builderFactory.createObjectBuilder();

        error.add("code", errorCode);
        error.add("internal", internalMessage);
        error.add("message", externalMessage);
        error.add("help", "");

        JsonObjectBuilder builder = _builderFactory.createObjectBuilder();
        builder.add("success", false);
        builder.add("code", errorCode);

        builder.add("error", error);

        return builder.build();
    }

    /**
     * Successful envelopes are sent as 200 JSON; otherwise the string code picks the status, and
     * any unlisted code, including "200" on a failure envelope, becomes 500. The envelope must
     * hold a boolean success and, on failure, a string code, or the getters throw.
     */
    public static Response getResponse(JsonObject root) {

        if (root.getBoolean("success"))
            return buildWithoutCache(Response.ok(root.toString(), MediaType.APPLICATION_JSON));

        switch (root.getString("code")) {
            case BAD_REQUEST:
                return Responses.badRequest(root);
            case UNAUTHORIZED:
                return Responses.unauthorized(root);
            case NOT_FOUND:
                return Responses.notFound(root);
            case TOO_MANY_REQUESTS:
                return Responses.tooManyRequests(root);
            case INTERNAL_SERVER_ERROR:
                return Responses.internalServerError(root);
            default:
                return Responses.internalServerError(root);
        }

    }

    /**
     * A WebApplicationException keeps the response it already carries; JSON parsing failures
     * become 400 and every other exception 500, with the exception message used as both internal
     * and external text.
     */
    public static Response getError(Exception e) {
        if (e instanceof WebApplicationException)
            return ((WebApplicationException) e).getResponse();
        else if(e instanceof JsonParsingException)
            return Responses.badRequest(Responses.error(BAD_REQUEST, e.getMessage(), ""));
        else
            return Responses.internalServerError(Responses.error(INTERNAL_SERVER_ERROR, e.getMessage(), ""));
    }
}
