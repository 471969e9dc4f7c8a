// Stand-in for the host platform's REST resource base and its sign-in: the user comes from the
// request's HTTP Basic credentials (the password is not checked), else the population's default
// person; the role is that person's default security context.
package com.lanvebex.platform.restServices;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotAuthorizedException;

import matrix.db.Context;
import matrix.db.Store;

public abstract class RestService {
	public RestService() {
	}

	protected Context getAuthenticatedContext(HttpServletRequest request, boolean b) throws Exception {
		Store store = Store.get();
		String user = store.settings.get("default.user");
		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8);
			user = credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : credentials;
		}
		for (String[] securityContext : store.securityContexts)
			if (securityContext[0].equals(user) && !securityContext[4].isEmpty())
				return new Context(user, "ctx::" + securityContext[1] + "." + securityContext[2] + "." + securityContext[3],
						request.getLocale());
		throw new NotAuthorizedException("Unknown user " + user, "Basic realm=\"issues\"");
	}
}
