package org.alfresco.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginCallTest {

	private static RepositoryHost host;

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("stub.port", "0");
		settings.setProperty("stub.users", "alice:secret");
		host = RepositoryHost.start(settings);
	}

	@AfterAll
	static void stop() {
		host.stop();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void loginAnswersTicketForUserOfSettingsAndRefusesBadPassword() throws Exception {
		HttpResponse<String> ok = get("/s/api/login?u=alice&pw=secret&format=json");
		assertEquals(200, ok.statusCode());
		assertTrue(ok.body().matches("\\{\"data\":\\{\"ticket\":\"TICKET_\\w+\"}}"), ok.body());
		assertEquals(403, get("/service/api/login?u=alice&pw=wrong&format=json").statusCode());
	}
}
