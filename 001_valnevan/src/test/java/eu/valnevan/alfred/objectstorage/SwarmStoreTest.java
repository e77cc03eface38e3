package eu.valnevan.alfred.objectstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.alfresco.repo.content.ContentContext;
import org.alfresco.repo.content.ContentStore;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.stub.RepositoryHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import eu.valnevan.alfred.objectstorage.swarm.SwarmStoreAdapter;
import eu.valnevan.alfred.stub.swarm.SwarmStandIn;
import eu.valnevan.alfresco.customstore.CASContentStore;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

class SwarmStoreTest {

	private static final SimpleMeterRegistry registry = new SimpleMeterRegistry();
	private static final List<RepositoryHost> hosts = new ArrayList<>();
	private static SwarmStandIn node;
	private static SwarmStandIn secondNode;

	@BeforeAll
	static void start() throws Exception {
		Metrics.globalRegistry.add(registry);
		node = SwarmStandIn.start(0, null);
		secondNode = SwarmStandIn.start(0, null);
	}

	@AfterAll
	static void stop() throws Exception {
		hosts.forEach(RepositoryHost::stop);
		node.stop();
		secondNode.stop();
		Metrics.globalRegistry.remove(registry);
	}

	/** A host with the module on the given Swarm nodes and settings (key, value, ...). */
	static RepositoryHost host(String cluster, String nodes, String... settings) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("stub.port", "0");
		properties.setProperty("stub.users", "admin:admin");
		properties.setProperty("object-storage.cluster.name", cluster);
		properties.setProperty("object-storage.swarm.nodes", nodes);
		for (int i = 0; i < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1]);
		}
		RepositoryHost host = RepositoryHost.start(properties);
		hosts.add(host);
		return host;
	}

	static ContentStore store(RepositoryHost host) {
		return host.getContext().getBean("fileContentStore", ContentStore.class);
	}

	static String write(RepositoryHost host, String content) {
		ContentWriter writer = host.getContext().getBean("contentService", ContentService.class).getWriter(null, null,
				true);
		writer.putContent(content);
		return writer.getContentUrl();
	}

	/** Reads "hello world" back: exists, size, content and a random-access read of "world". */
	static void assertReadsHelloWorld(ContentReader reader) throws Exception {
		assertTrue(reader.exists());
		assertEquals(11, reader.getSize());
		assertEquals("hello world", reader.getContentString());
		ByteBuffer range = ByteBuffer.allocate(5);
		assertEquals(5, reader.getFileChannel().read(range, 6));
		assertEquals("world", new String(range.array(), StandardCharsets.UTF_8));
	}

	@Test
	void writesImmutableObjectsAndReadsThemBack() throws Exception {
		RepositoryHost host = host("cluster1", node.getNode());
		assertTrue(store(host) instanceof CASContentStore);
		String url = write(host, "hello world");
		assertTrue(url.startsWith("swarm://cluster1/"), url);
		assertTrue(node.holds(url.substring("swarm://cluster1/".length())));

		assertReadsHelloWorld(store(host).getReader(url));
		assertFalse(store(host).exists("swarm://cluster1/missing"));

		// immutable objects are never deleted
		assertThrows(UnsupportedOperationException.class, () -> store(host).delete(url));
		assertTrue(store(host).exists(url));
	}

	@Test
	void writesNamedObjectsWithLegacyProtocolAndDeletesThem() throws Exception {
		node.setUser("swarm:secret");
		try {
			RepositoryHost host = host("cluster2", node.getNode(), "object-storage.swarm.bucket", "content",
					"object-storage.alfresco.url-protocol", "castor", "object-storage.swarm.credentials",
					"swarm:secret");
			String url = write(host, "named");
			assertTrue(url.startsWith("castor://cluster2/"), url);
			String name = "content/" + url.substring("castor://cluster2/".length());
			assertTrue(node.holds(name));
			assertEquals("named", store(host).getReader(url).getContentString());

			assertTrue(store(host).delete(url));
			assertFalse(node.holds(name));
			assertFalse(store(host).exists(url));
		} finally {
			node.setUser(null);
		}
	}

	@Test
	void leavesFailingNodeAndFollowsRedirect() throws Exception {
		String deadNode;
		try (ServerSocket socket = new ServerSocket(0)) {
			deadNode = "127.0.0.1:" + socket.getLocalPort();
		}
		secondNode.setRedirect("http://" + node.getNode());
		try {
			RepositoryHost host = host("cluster4", deadNode + "," + secondNode.getNode());
			String url = write(host, "moved");
			assertTrue(node.holds(url.substring("swarm://cluster4/".length())));
			assertEquals("moved", store(host).getReader(url).getContentString());

			SwarmStoreAdapter adapter = host.getContext().getBean(SwarmStoreAdapter.class);
			assertTrue(adapter.getSwarmCluster().getNodeNames().contains(node.getNode()));
			assertEquals(1.0, registry.get("object-storage.nodes.failures").tags("cluster", "cluster4", "node", deadNode)
					.counter().count());
		} finally {
			secondNode.setRedirect(null);
		}
	}

	@Test
	void telemetryShowsNodesPoolAndRequests() throws Exception {
		RepositoryHost host = host("cluster7", node.getNode());
		write(host, "metered");
		assertEquals(1.0, registry.get("object-storage.nodes.count").tag("cluster", "cluster7").gauge().value());
		assertEquals(1000.0, registry.get("object-storage.http.pool.total.max").tag("cluster", "cluster7").gauge().value());
		assertEquals(300.0, registry.get("object-storage.http.pool.route.max").tags("cluster", "cluster7", "node", "127.0.0.1")
				.gauge().value());
		assertEquals(1, registry.get("object-storage.http.client.request")
				.tags("cluster", "cluster7", "method", "POST", "status", "201").timer().count());
	}

	@Test
	void dualStoreReadsFromEitherAndWritesToTheMutable() throws Exception {
		RepositoryHost host = host("cluster6", node.getNode(), "object-storage.swarm.bucket", "dual");
		ContentStore dual = host.getContext().getBean("dualContentStore", ContentStore.class);
		ContentStore archive = host.getContext().getBean("archiveContentStore", ContentStore.class);
		ContentWriter archived = archive.getWriter(new ContentContext(null, null));
		archived.putContent("archived");

		assertEquals("archived", dual.getReader(archived.getContentUrl()).getContentString());
		ContentWriter writer = dual.getWriter(new ContentContext(null, null));
		writer.putContent("new");
		assertTrue(writer.getContentUrl().startsWith("swarm://cluster6/"));
		assertTrue(dual.exists(writer.getContentUrl()));
		assertEquals("new", dual.getReader(writer.getContentUrl()).getContentString());

		assertTrue(dual.delete(writer.getContentUrl()));
		assertFalse(dual.exists(writer.getContentUrl()));
		dual.delete(archived.getContentUrl());
		assertTrue(dual.exists(archived.getContentUrl()));
	}

	@Test
	void adminPageShowsVersionAndStores() throws Exception {
		RepositoryHost host = host("cluster8", node.getNode(), "object-storage.swarm.domain", "example.org");
		HttpClient client = HttpClient.newHttpClient();
		URI page = URI.create(host.getBaseUrl() + "/s/admin/object-storage");
		assertEquals(401, client.send(HttpRequest.newBuilder(page).build(), HttpResponse.BodyHandlers.discarding())
				.statusCode());
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(page)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		String body = response.body();
		for (String expected : new String[] { "<span id=\"version\">1.0.0</span>",
				"<span id=\"rootContentStore\">fileContentStore</span>", "<td>CASContentStore</td>",
				"<td>SwarmStoreAdapter</td>", "<th>cluster.name</th><td>cluster8</td>",
				"<th>swarm.domain</th><td>example.org</td>", "<td>" + node.getNode() + "</td>",
				"<td>DualContentStore</td>", "<th>immutableStore</th><td>archiveContentStore</td>" }) {
			assertTrue(body.contains(expected), expected + " in " + body);
		}
	}

	@Test
	void olderAdapterConstructorsConfigureWorkingAdapters() throws Exception {
		eu.valnevan.alfresco.swarm.SwarmStoreAdapter split = new eu.valnevan.alfresco.swarm.SwarmStoreAdapter("old1",
				secondNode.getNode() + ", " + node.getNode(), 10, 5, 5000, 2, "", 0, "", "old");
		eu.valnevan.alfresco.swarm.SwarmStoreAdapter listed = new eu.valnevan.alfresco.swarm.SwarmStoreAdapter("old2",
				List.of(node.getNode()), 10, 5, 5000, 2, "", 0, "", "", "", true);
		split.afterPropertiesSet();
		listed.afterPropertiesSet();
		assertEquals(2, split.getSwarmCluster().size());
		assertEquals("old", split.getSwarmBucket());
		assertEquals("castor", listed.getProtocolId());

		CASContentStore store = new CASContentStore(listed);
		ContentWriter writer = store.getWriter(new ContentContext(null, null));
		writer.putContent("old");
		assertTrue(writer.getContentUrl().startsWith("castor://old2/"));
		assertEquals("old", store.getReader(writer.getContentUrl()).getContentString());
		assertNotNull(split.getHttpClient());
	}
}
