// Stands in for the document repository's login call: GET /api/login?u=&pw= answers a new ticket
// for a user of the settings, 403 for bad credentials.
package org.alfresco.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginCall implements HostServlet.Route {

	private final Map<String, String> passwords = new HashMap<>();

	/** @param users {@code user:password,user:password} */
	public LoginCall(String users) {
		for (String user : users.split(",")) {
			int colon = user.indexOf(':');
			if (colon > 0) {
				passwords.put(user.substring(0, colon).trim(), user.substring(colon + 1).trim());
			}
		}
	}

	/** True for a user of the settings with that password. */
	public boolean checkPassword(String user, String password) {
		return password != null && password.equals(passwords.get(user));
	}

	/** The user whose HTTP Basic credentials the request carries and checks out, else null. */
	public String basicUser(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		return colon > 0 && checkPassword(pair.substring(0, colon), pair.substring(colon + 1))
				? pair.substring(0, colon) : null;
	}

	@Override
	public boolean serve(String path, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		if (!"GET".equals(request.getMethod()) || !"/api/login".equals(path)) {
			return false;
		}
		if (!checkPassword(request.getParameter("u"), request.getParameter("pw"))) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return true;
		}
		String ticket = "TICKET_" + UUID.randomUUID().toString().replace("-", "");
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write("{\"data\":{\"ticket\":\"" + ticket + "\"}}");
		return true;
	}
}
