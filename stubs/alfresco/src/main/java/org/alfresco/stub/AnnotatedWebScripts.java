// Stands in for the document repository's annotated web script framework: each module on the class
// path whose META-INF/MANIFEST.MF has a "Web-Script-Packages" header (packages, comma-separated) is
// loaded with its own class loader (its classes and resources first) into its own Spring context,
// a child of the host's with the bean "bundleContext" (the system bundle of an embedded OSGi
// framework), by scanning those packages. The @Uri methods of its @WebScript beans answer under
// /s/: path variables, request parameters with their defaults, WebScriptRequest/WebScriptResponse
// arguments, multipart forms as FormData (HostWebScriptRequest). The caller must give HTTP Basic
// credentials of a host user, whom the call runs as; a failure answers 500 with its messages.
package org.alfresco.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.TypeMismatchException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;
import org.springframework.util.FileSystemUtils;

import com.github.dynamicextensionsalfresco.webscripts.annotations.RequestParam;
import com.github.dynamicextensionsalfresco.webscripts.annotations.Uri;
import com.github.dynamicextensionsalfresco.webscripts.annotations.UriVariable;
import com.github.dynamicextensionsalfresco.webscripts.annotations.WebScript;

public class AnnotatedWebScripts implements HostServlet.Route, AutoCloseable {

	public static final String PACKAGES_HEADER = "Web-Script-Packages";

	private static final Pattern VARIABLE = Pattern.compile("\\{([^}/]+)}");

	/** One @Uri method. */
	private static final class Handler {
		Object bean;
		Method method;
		String httpMethod;
		Pattern path;
		List<String> variables = new ArrayList<>();
		String defaultFormat;
		boolean multipart;
	}

	/** A module's classes and resources before those of the host. */
	private static final class ModuleClassLoader extends URLClassLoader {

		ModuleClassLoader(URL root, ClassLoader parent) {
			super(new URL[] { root }, parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded == null && findResource(name.replace('.', '/') + ".class") != null) {
					loaded = findClass(name);
				}
				if (loaded == null) {
					return super.loadClass(name, resolve);
				}
				if (resolve) {
					resolveClass(loaded);
				}
				return loaded;
			}
		}

		@Override
		public URL getResource(String name) {
			URL own = findResource(name);
			return own != null ? own : super.getResource(name);
		}

		@Override
		public Enumeration<URL> getResources(String name) throws IOException {
			LinkedHashSet<URL> all = new LinkedHashSet<>(Collections.list(findResources(name)));
			all.addAll(Collections.list(getParent().getResources(name)));
			return Collections.enumeration(all);
		}
	}

	private final Function<HttpServletRequest, String> users;
	private final List<AnnotationConfigApplicationContext> modules = new ArrayList<>();
	private final List<Handler> handlers = new ArrayList<>();
	private Framework osgi;
	private File osgiStorage;

	/** @param users the host user whose credentials a request carries, or null */
	public AnnotatedWebScripts(ApplicationContext host, Function<HttpServletRequest, String> users) throws Exception {
		this.users = users;
		ClassLoader hostLoader = getClass().getClassLoader();
		try {
			for (URL manifestUrl : Collections.list(hostLoader.getResources("META-INF/MANIFEST.MF"))) {
				String packages;
				try (InputStream in = manifestUrl.openStream()) {
					packages = new Manifest(in).getMainAttributes().getValue(PACKAGES_HEADER);
				}
				if (packages != null) {
					load(host, moduleRoot(manifestUrl), packages.trim().split("\\s*,\\s*"));
				}
			}
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	private static URL moduleRoot(URL manifestUrl) throws IOException {
		String url = manifestUrl.toString();
		url = url.substring(0, url.length() - "META-INF/MANIFEST.MF".length());
		if (url.startsWith("jar:") && url.endsWith("!/")) {
			url = url.substring("jar:".length(), url.length() - "!/".length());
		}
		return new URL(url);
	}

	private void load(ApplicationContext host, URL root, String[] packages) throws Exception {
		AnnotationConfigApplicationContext module = new AnnotationConfigApplicationContext();
		modules.add(module);
		module.setParent(host);
		module.setClassLoader(new ModuleClassLoader(root, getClass().getClassLoader()));
		module.getBeanFactory().registerSingleton("bundleContext", osgi().getBundleContext());
		module.scan(packages);
		module.refresh();
		for (Object bean : module.getBeansWithAnnotation(WebScript.class).values()) {
			WebScript webScript = AnnotationUtils.findAnnotation(bean.getClass(), WebScript.class);
			for (Method method : bean.getClass().getMethods()) {
				Uri uri = AnnotationUtils.findAnnotation(method, Uri.class);
				if (uri != null) {
					handlers.add(handler(bean, method, uri, webScript.defaultFormat()));
				}
			}
		}
	}

	private static Handler handler(Object bean, Method method, Uri uri, String defaultFormat) {
		Handler handler = new Handler();
		handler.bean = bean;
		handler.method = method;
		handler.httpMethod = uri.method().name();
		handler.defaultFormat = defaultFormat;
		handler.multipart = uri.multipartProcessing();
		StringBuilder regex = new StringBuilder();
		Matcher variable = VARIABLE.matcher(uri.value());
		int literal = 0;
		while (variable.find()) {
			regex.append(Pattern.quote(uri.value().substring(literal, variable.start()))).append("([^/]+)");
			handler.variables.add(variable.group(1));
			literal = variable.end();
		}
		handler.path = Pattern.compile(regex.append(Pattern.quote(uri.value().substring(literal))).toString());
		return handler;
	}

	/** The framework starts with the first module. */
	private Framework osgi() throws Exception {
		if (osgi == null) {
			osgiStorage = Files.createTempDirectory("osgi").toFile();
			osgi = ServiceLoader.load(FrameworkFactory.class, getClass().getClassLoader()).iterator().next()
					.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, osgiStorage.getAbsolutePath(),
							Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
			osgi.start();
		}
		return osgi;
	}

	/** The module contexts, in the order loaded. */
	public List<AnnotationConfigApplicationContext> getModules() {
		return modules;
	}

	@Override
	public boolean serve(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		Handler found = null;
		Matcher values = null;
		for (Handler handler : handlers) {
			Matcher matcher = handler.path.matcher(path);
			// a literal segment wins over a variable: /jobs/ping before /jobs/{id}
			if (handler.httpMethod.equals(request.getMethod()) && matcher.matches()
					&& (found == null || handler.variables.size() < found.variables.size())) {
				found = handler;
				values = matcher;
			}
		}
		if (found == null) {
			return false;
		}
		String user = users.apply(request);
		if (user == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"repository\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return true;
		}
		Object[] arguments;
		try {
			arguments = arguments(found, values, request, response);
		} catch (IllegalArgumentException | TypeMismatchException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return true;
		}
		// Sets the @WebScript default format as the content type exactly as written, so json
		// becomes the content type json; the web script framework instead reads such a value as a
		// format name and maps it to a MIME type.
		if (!found.defaultFormat.isEmpty()) {
			response.setContentType(found.defaultFormat);
		}
		AuthenticationUtil.setFullyAuthenticatedUser(user);
		try {
			found.method.invoke(found.bean, arguments);
		} catch (InvocationTargetException | IllegalAccessException e) {
			Throwable failure = e instanceof InvocationTargetException ? e.getCause() : e;
			if (!response.isCommitted()) {
				// A failure answers with a plain-text list of the exception and its causes,
				// whereas the web script framework renders its status template for the error.
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.setContentType("text/plain;charset=UTF-8");
				response.getWriter().write(messages(failure));
			}
		} finally {
			AuthenticationUtil.clearCurrentSecurityContext();
		}
		return true;
	}

	private static String messages(Throwable failure) {
		StringBuilder text = new StringBuilder(String.valueOf(failure));
		for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
			text.append("\ncaused by: ").append(cause);
		}
		return text.append('\n').toString();
	}

	private static Object[] arguments(Handler handler, Matcher values, HttpServletRequest request,
			HttpServletResponse response) {
		Class<?>[] types = handler.method.getParameterTypes();
		// Each argument is matched by the parameter name that DefaultParameterNameDiscoverer
		// finds, and nothing else; a name given in the @UriVariable or @RequestParam annotation,
		// which Dynamic Extensions uses, is not read here.
		String[] names = new DefaultParameterNameDiscoverer().getParameterNames(handler.method);
		SimpleTypeConverter converter = new SimpleTypeConverter();
		Object[] arguments = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Parameter parameter = handler.method.getParameters()[i];
			RequestParam param = parameter.getAnnotation(RequestParam.class);
			if (types[i] == WebScriptRequest.class) {
				arguments[i] = new HostWebScriptRequest(request, handler.multipart);
			} else if (types[i] == WebScriptResponse.class) {
				arguments[i] = response(response);
			} else if (parameter.isAnnotationPresent(UriVariable.class)) {
				arguments[i] = converter.convertIfNecessary(
						values.group(handler.variables.indexOf(names[i]) + 1), types[i]);
			} else if (param != null) {
				String value = request.getParameter(names[i]);
				if (value == null && !param.defaultValue().isEmpty()) {
					value = param.defaultValue();
				}
				if (value == null && param.required()) {
					throw new IllegalArgumentException("Missing request parameter: " + names[i]);
				}
				arguments[i] = converter.convertIfNecessary(value, types[i]);
			}
		}
		return arguments;
	}

	private static WebScriptResponse response(HttpServletResponse response) {
		return new WebScriptResponse() {
			@Override
			public void setStatus(int status) {
				response.setStatus(status);
			}

			@Override
			public void setContentType(String contentType) {
				response.setContentType(contentType);
			}

			@Override
			public OutputStream getOutputStream() throws IOException {
				return response.getOutputStream();
			}
		};
	}

	/** Closes the module contexts and stops the OSGi framework. */
	@Override
	public void close() throws Exception {
		for (AnnotationConfigApplicationContext module : modules) {
			module.close();
		}
		if (osgi != null) {
			osgi.stop();
			osgi.waitForStop(10_000);
			FileSystemUtils.deleteRecursively(osgiStorage);
		}
	}
}
