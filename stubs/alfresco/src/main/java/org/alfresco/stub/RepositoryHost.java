// Stands in for the document repository host program: a Spring context with the host's beans
// under the host's names, each module's module-context.xml found on the class path, and HTTP on
// 127.0.0.1 under /alfresco (see HostServlet).
package org.alfresco.stub;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.alfresco.repo.web.filter.beans.DependencyInjectedFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.extensions.webscripts.DeclarativeWebScriptRoute;

/**
 * Settings (one properties file, which is also the {@code global-properties} bean):
 * {@code stub.port} (0 = a free port, see {@link #getPort()}) and {@code stub.users}
 * ({@code user:password,...}).
 */
public class RepositoryHost {

	/** The host's own beans; later stand-in services are defined there. */
	public static final String HOST_CONTEXT = "classpath:alfresco/stub/host-context.xml";
	/** Each module on the class path, as the host loads it. */
	public static final String MODULE_CONTEXTS = "classpath*:alfresco/module/*/module-context.xml";

	private final GenericApplicationContext context;
	private final AnnotatedWebScripts webScripts;
	private final Server server;

	private RepositoryHost(GenericApplicationContext context, AnnotatedWebScripts webScripts, Server server) {
		this.context = context;
		this.webScripts = webScripts;
		this.server = server;
	}

	/** Starts the host in this process; {@link #stop()} ends it. */
	public static RepositoryHost start(Properties settings) throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("global-properties", settings);
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
		reader.loadBeanDefinitions(HOST_CONTEXT);
		reader.loadBeanDefinitions(MODULE_CONTEXTS);
		context.refresh();

		List<DependencyInjectedFilter> filters = new ArrayList<>(
				context.getBeansOfType(DependencyInjectedFilter.class).values());
		AnnotationAwareOrderComparator.sort(filters);
		// The dispatch under /s/ and /service/, first entry first.
		LoginCall login = new LoginCall(settings.getProperty("stub.users", ""));
		AnnotatedWebScripts webScripts;
		try {
			webScripts = new AnnotatedWebScripts(context, login::basicUser);
		} catch (Exception e) {
			context.close();
			throw e;
		}
		List<HostServlet.Route> routes = List.of(login, new DeclarativeWebScriptRoute(context, login::basicUser),
				webScripts);

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.parseInt(settings.getProperty("stub.port", "8080").trim()));
		server.addConnector(connector);
		ServletContextHandler web = new ServletContextHandler();
		web.setContextPath("/alfresco");
		web.addServlet(new ServletHolder(new HostServlet(filters, routes)), "/*");
		server.setHandler(web);
		RepositoryHost host = new RepositoryHost(context, webScripts, server);
		try {
			server.start();
		} catch (Exception e) {
			host.stop();
			throw e;
		}
		return host;
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** {@code http://127.0.0.1:<port>/alfresco} */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/alfresco";
	}

	public GenericApplicationContext getContext() {
		return context;
	}

	/** The contexts of the web-script modules, in the order loaded. */
	public List<AnnotationConfigApplicationContext> getModules() {
		return webScripts.getModules();
	}

	public void stop() {
		try {
			server.stop();
			webScripts.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			context.close();
		}
	}

	/** Argument: the settings file. */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: RepositoryHost <settings.properties>");
			System.exit(2);
		}
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
			settings.load(in);
		}
		RepositoryHost host = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("Repository stand-in serving " + host.getBaseUrl());
		host.server.join();
	}
}
