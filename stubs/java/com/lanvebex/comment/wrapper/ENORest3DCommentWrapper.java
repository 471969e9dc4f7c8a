// Stand-in for the host platform's 3D comment wrapper (interface); the real one cannot be had.
package com.lanvebex.comment.wrapper;

import jakarta.ws.rs.core.Response;

/**
 * The comment service of one subject. Every answer is passed straight to the client.
 */
public interface ENORest3DCommentWrapper {

	Response getComments(String subjectId, String page, String perPage, String totalPages, String offset,
			String orderBy) throws Exception;

	Response addComment(String subjectId, String body) throws Exception;

	Response getComment(String subjectId, String commentUri, String page, String perPage, String totalPages,
			String orderBy) throws Exception;

	Response addSubComment(String subjectId, String commentUri, String body) throws Exception;

	Response editComment(String subjectId, String commentUri, String body) throws Exception;

	/** The project always passes null as third argument. */
	Response moderateComment(String subjectId, String commentUri, String body) throws Exception;

	Response removeComment(String subjectId, String commentUri) throws Exception;

	Response getContributions(String subjectId, String page, String perPage, String totalPages, String orderBy)
			throws Exception;
}
