// Stands in for the web script framework's dispatch of declarative web scripts: each
// alfresco/extension/templates/webscripts/<package path>/<id>.<method>.desc.xml on the class path
// answers its <url> paths; the bean "webscript.<package>.<id>.<method>" (a DeclarativeWebScript)
// builds the model and <id>.<method>.<format>.ftl beside the descriptor renders it with FreeMarker.
// A descriptor whose <authentication> is not "none" asks for HTTP Basic credentials of a host user.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.stub.HostServlet;
import org.alfresco.stub.HostWebScriptRequest;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/**
 * The constructor reads every descriptor once, and serve takes the first whose method and path
 * match, answering 401 or rendering it; render fills the model only when the bean exists, then
 * applies the Status code the bean set and a text/<format> or application/json type. Paths are
 * matched whole against each <url> with its query cut off, so a URI template such as /api/{id}
 * matches only that literal text, unlike the framework, which binds its variables.
 */
public class DeclarativeWebScriptRoute implements HostServlet.Route {

	private static final String ROOT = "alfresco/extension/templates/webscripts/";

	private final ApplicationContext context;
	private final Function<HttpServletRequest, String> users;
	private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_31);
	private final List<Descriptor> descriptors = new ArrayList<>();

	private static final class Descriptor {
		String method;
		String beanId;
		List<String> urls = new ArrayList<>();
		String authentication;
		String format;
		Resource template;
	}

	/** @param users the host user whose credentials a request carries, or null */
	public DeclarativeWebScriptRoute(ApplicationContext context, Function<HttpServletRequest, String> users)
			throws Exception {
		this.context = context;
		this.users = users;
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		for (Resource resource : resolver.getResources("classpath*:" + ROOT + "**/*.desc.xml")) {
			String location = resource.getURL().toString();
			String path = location.substring(location.lastIndexOf(ROOT) + ROOT.length());
			String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".desc.xml".length());
			String packageName = path.substring(0, Math.max(path.lastIndexOf('/'), 0)).replace('/', '.');
			Descriptor descriptor = new Descriptor();
			descriptor.method = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
			descriptor.beanId = "webscript." + (packageName.isEmpty() ? "" : packageName + ".") + name;
			Document xml;
			try (InputStream in = resource.getInputStream()) {
				xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			NodeList urls = xml.getElementsByTagName("url");
			for (int i = 0; i < urls.getLength(); i++) {
				String url = urls.item(i).getTextContent().trim();
				descriptor.urls.add(url.contains("?") ? url.substring(0, url.indexOf('?')) : url);
			}
			NodeList authentication = xml.getElementsByTagName("authentication");
			descriptor.authentication = authentication.getLength() == 0 ? "none"
					: authentication.item(0).getTextContent().trim();
			NodeList format = xml.getElementsByTagName("format");
			String defaultFormat = format.getLength() == 0 ? "" : ((Element) format.item(0)).getAttribute("default");
			descriptor.format = defaultFormat.isEmpty() ? "html" : defaultFormat;
			descriptor.template = resource.createRelative(name + "." + descriptor.format + ".ftl");
			descriptors.add(descriptor);
		}
	}

	@Override
	public boolean serve(String path, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		for (Descriptor descriptor : descriptors) {
			if (descriptor.method.equals(request.getMethod()) && descriptor.urls.contains(path)) {
				if (!"none".equals(descriptor.authentication) && users.apply(request) == null) {
					response.setHeader("WWW-Authenticate", "Basic realm=\"repository\"");
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				} else {
					render(descriptor, request, response);
				}
				return true;
			}
		}
		return false;
	}

	private void render(Descriptor descriptor, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Status status = new Status();
		Map<String, Object> model = new HashMap<>();
		if (context.containsBean(descriptor.beanId)) {
			DeclarativeWebScript webScript = context.getBean(descriptor.beanId, DeclarativeWebScript.class);
			model.putAll(webScript.executeImpl(new HostWebScriptRequest(request, false), status, new Cache()));
		}
		try (InputStreamReader in = new InputStreamReader(descriptor.template.getInputStream(), StandardCharsets.UTF_8)) {
			Template template = new Template(descriptor.template.getFilename(), in, freemarker);
			response.setStatus(status.getCode());
			response.setContentType(("json".equals(descriptor.format) ? "application/json" : "text/" + descriptor.format)
					+ ";charset=UTF-8");
			template.process(model, response.getWriter());
		} catch (TemplateException e) {
			throw new ServletException(e);
		}
	}
}
