// Stand-in for the host platform's 3D comment wrapper factory; the real one cannot be had.
package com.lanvebex.comment.wrapper;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;

/**
 * Gives the comment wrapper that serves one request.
 */
public class ENORest3DCommentWrapperFactory {

	public ENORest3DCommentWrapperFactory() {
	}

	/**
	 * The project always passes null as headers.
	 */
	public ENORest3DCommentWrapper get3DCommentWrapper(Context context, HttpServletRequest request,
			Map<String, String> headers) throws Exception {
		return new ENORest3DCommentWrapper(context.getUser());
	}
}
