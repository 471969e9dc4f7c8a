// Stand-in for the host platform's servlet helper: the client-visible base URL of the application.
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public final class Framework {
	private Framework() {
	}

	public static String getFullClientSideURL(HttpServletRequest request, HttpServletResponse response, String path)
			throws Exception {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath() + path;
	}
}
