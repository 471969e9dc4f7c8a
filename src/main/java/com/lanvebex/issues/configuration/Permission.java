/*
 * Immutable result of a permission check: the access decision plus an internal text and a
 * user-facing message, which getError wraps in an unauthorized JSON error built by Responses.
 */
package com.lanvebex.issues.configuration;

import com.lanvebex.issues.utils.Responses;

import jakarta.json.JsonObject;

public class Permission {
    public static enum Access {GRANTED,DENIED};

    private final Access access;
    private final String internal;
    private final String message;

    /**
     * Uses empty texts, as a granted result needs no error details.
     */
    public Permission(Access access) {
        this.access = access;
        this.internal = "";
        this.message = "";
    }

    public Permission(Access access,String internal,String message) {
        this.access = access;
        this.internal = internal;
        this.message = message;
    }

    public Access getAccess() {
        return this.access;
    }

    public JsonObject getError() {
        return Responses.error(Responses.UNAUTHORIZED,this.internal,this.message);
    }
}
