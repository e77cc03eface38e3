// Stands in for one node of a Swarm object store cluster, as 001's client speaks to it over HTTP:
// POST stores an object (201 + Location: a new name for POST "/", else the path given as
// /<bucket>/<name>), GET answers it (206 for "Range: bytes=a-b"), HEAD its Content-Length (404 when
// missing), COPY sets its "lifepoint" headers (an open-ended "[] delete" removes the object once the
// dated lifepoints before it have ended). With a user set, every request needs those HTTP Basic
// credentials; with a redirect set, every request is answered 301 to the same path on that node.
// Objects are kept in memory, or in a folder when one is given.
package eu.valnevan.alfred.stub.swarm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class SwarmStandIn {

	private final Server server = new Server();
	/** Object bodies by name when no folder is given. */
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
	/** When an object is to go (epoch ms), from its lifepoints. */
	private final Map<String, Long> deleteAt = new ConcurrentHashMap<>();
	private final File folder;
	private volatile String user;
	private volatile String redirect;

	private SwarmStandIn(File folder) {
		this.folder = folder;
	}

	/**
	 * Starts a node on 127.0.0.1.
	 *
	 * @param port 0 for a free port (see {@link #getPort()})
	 * @param folder where objects are kept, or null: in memory
	 */
	public static SwarmStandIn start(int port, File folder) throws Exception {
		SwarmStandIn node = new SwarmStandIn(folder);
		ServerConnector connector = new ServerConnector(node.server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		node.server.addConnector(connector);
		node.server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws IOException {
				baseRequest.setHandled(true);
				node.serve(target, request, response);
			}
		});
		node.server.start();
		return node;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The node's name as the cluster lists it: {@code 127.0.0.1:<port>} */
	public String getNode() {
		return "127.0.0.1:" + getPort();
	}

	/** @param user {@code name:password}, or null: no authentication */
	public void setUser(String user) {
		this.user = user;
	}

	/** @param redirect the node to send every request to ({@code http://host:port}), or null */
	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	/** True while the node holds the object ({@code <name>} or {@code <bucket>/<name>}). */
	public boolean holds(String name) {
		return read(name) != null;
	}

	private void serve(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
		if (user != null && !authorized(request.getHeader("Authorization"))) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"swarm\"");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if (redirect != null) {
			response.setHeader("Location", redirect + request.getRequestURI() + query);
			response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
			return;
		}
		String name = target.substring(1);
		switch (request.getMethod()) {
		case "POST":
			if (name.isEmpty()) {
				name = UUID.randomUUID().toString().replace("-", "");
			}
			write(name, request.getInputStream().readAllBytes());
			if (request.getContentType() != null) {
				contentTypes.put(name, request.getContentType());
			}
			setLifepoints(name, Collections.list(request.getHeaders("lifepoint")));
			response.setHeader("Location", "http://" + request.getHeader("Host") + "/" + name + query);
			response.setStatus(HttpServletResponse.SC_CREATED);
			return;
		case "GET":
		case "HEAD":
			byte[] body = read(name);
			if (body == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			int from = 0;
			int to = body.length - 1;
			String range = request.getHeader("Range");
			if (range != null && range.startsWith("bytes=")) {
				String[] bounds = range.substring("bytes=".length()).split("-", -1);
				from = Integer.parseInt(bounds[0].trim());
				if (!bounds[1].isBlank()) {
					to = Math.min(to, Integer.parseInt(bounds[1].trim()));
				}
				if (from > to) {
					response.setHeader("Content-Range", "bytes */" + body.length);
					response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					return;
				}
				response.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			}
			response.setContentType(contentTypes.getOrDefault(name, "application/octet-stream"));
			response.setContentLength(to - from + 1);
			if ("GET".equals(request.getMethod())) {
				response.getOutputStream().write(body, from, to - from + 1);
			}
			return;
		case "COPY":
			if (read(name) == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			setLifepoints(name, Collections.list(request.getHeaders("lifepoint")));
			response.setStatus(HttpServletResponse.SC_CREATED);
			return;
		default:
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}

	private boolean authorized(String header) {
		return header != null && header.startsWith("Basic ")
				&& user.equals(new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
	}

	/**
	 * Each lifepoint is {@code [<end date>] <policy>}; the last one has no end date. When its policy is
	 * "delete", the object goes once the latest end date has passed.
	 */
	private void setLifepoints(String name, List<String> lifepoints) {
		long latestEnd = 0;
		boolean delete = false;
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		for (String lifepoint : lifepoints) {
			int close = lifepoint.indexOf(']');
			String end = lifepoint.substring(lifepoint.indexOf('[') + 1, close).trim();
			if (end.isEmpty()) {
				delete = lifepoint.substring(close + 1).trim().startsWith("delete");
			} else {
				try {
					latestEnd = Math.max(latestEnd, format.parse(end).getTime());
				} catch (ParseException e) {
					throw new IllegalArgumentException("Bad lifepoint: " + lifepoint, e);
				}
			}
		}
		if (delete) {
			deleteAt.put(name, latestEnd);
		} else {
			deleteAt.remove(name);
		}
	}

	private File file(String name) {
		return new File(folder, URLEncoder.encode(name, StandardCharsets.UTF_8));
	}

	private void write(String name, byte[] body) throws IOException {
		if (folder == null) {
			bodies.put(name, body);
		} else {
			Files.write(file(name).toPath(), body);
		}
	}

	/** The object's body, or null when it is missing or its lifepoints have ended. */
	private byte[] read(String name) {
		Long end = deleteAt.get(name);
		if (end != null && end <= System.currentTimeMillis()) {
			deleteAt.remove(name);
			contentTypes.remove(name);
			if (folder == null) {
				bodies.remove(name);
			} else {
				file(name).delete();
			}
		}
		if (folder == null) {
			return bodies.get(name);
		}
		try {
			return file(name).isFile() ? Files.readAllBytes(file(name).toPath()) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Arguments {@code key=value}: {@code port} (default 8090), {@code folder} (default: in memory),
	 * {@code user} ({@code name:password}), {@code redirect} ({@code http://host:port}).
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> settings = new ConcurrentHashMap<>();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			if (equals < 0) {
				System.err.println("usage: SwarmStandIn [port=8090] [folder=<dir>] [user=<name:password>] [redirect=http://host:port]");
				System.exit(2);
			}
			settings.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		String folder = settings.get("folder");
		if (folder != null) {
			new File(folder).mkdirs();
		}
		SwarmStandIn node = start(Integer.parseInt(settings.getOrDefault("port", "8090")),
				folder == null ? null : new File(folder));
		node.setUser(settings.get("user"));
		node.setRedirect(settings.get("redirect"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				node.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("Swarm stand-in serving http://" + node.getNode());
		node.server.join();
	}
}
