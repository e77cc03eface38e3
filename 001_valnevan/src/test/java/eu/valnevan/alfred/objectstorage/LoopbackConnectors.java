package eu.valnevan.alfred.objectstorage;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;

/**
 * Added to S3Mock's application as a source: binds each of its connectors (its plain HTTP one
 * included) to 127.0.0.1.
 */
public class LoopbackConnectors implements WebServerFactoryCustomizer<JettyServletWebServerFactory> {

	@Override
	public void customize(JettyServletWebServerFactory factory) {
		factory.addServerCustomizers(server -> {
			for (Connector connector : server.getConnectors()) {
				((ServerConnector) connector).setHost("127.0.0.1");
			}
		});
	}
}
