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
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.alfresco.repo.content.ContentContext;
import org.alfresco.repo.content.ContentStore;
import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.stub.RepositoryHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import eu.valnevan.alfred.objectstorage.swarm.SwarmStoreAdapter;
import eu.valnevan.alfred.objectstorage.swarm.http.HttpClientFactory;
import eu.valnevan.alfred.objectstorage.swarm.http.SwarmRedirectStrategy;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmCluster;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmNode;
import eu.valnevan.alfred.objectstorage.swarm.scsp.ScspMethodFactory;
import eu.valnevan.alfred.objectstorage.telemetry.NullTelemetryService;
import eu.valnevan.alfred.stub.swarm.SwarmStandIn;
import eu.valnevan.alfresco.customstore.CASContentStore;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

class SwarmStoreTest {

	/**
	 * Added to the global registry before any host starts, so meters registered through the global
	 * registry can be read back here.
	 */
	private static final SimpleMeterRegistry registry = new SimpleMeterRegistry();
	/**
	 * Every host started through host() is kept here and stopped after all tests.
	 */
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
		// Removed last, so this registry stops receiving the global registry's meters.
		Metrics.globalRegistry.remove(registry);
	}

	/** A host with the module on the given Swarm nodes and settings (key, value, ...). */
	static RepositoryHost host(String cluster, String nodes, String... settings) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("stub.port", "0");
		properties.setProperty("stub.users", "admin:admin");
		properties.setProperty("object-storage.cluster.name", cluster);
		properties.setProperty("object-storage.swarm.nodes", nodes);
		// Settings come in key, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException on the last key. Example: ("a", "1", "b", "2") sets a=1
		// and b=2.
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

	/** The module's HTTP client factory, without telemetry. */
	static HttpClientFactory clientFactory() {
		return new HttpClientFactory(10, 5, 5000, "", new ScspMethodFactory(0, new BasicHeader("lifepoint", "[] reps=3")),
				new NullTelemetryService());
	}

	/** Reads "hello world" back: exists, size, content and a random-access read of "world". */
	static void assertReadsHelloWorld(ContentReader reader) throws Exception {
		assertTrue(reader.exists());
		assertEquals(11, reader.getSize());
		assertEquals("hello world", reader.getContentString());
		ByteBuffer range = ByteBuffer.allocate(5);
		// Reads at position 6, so the five bytes are indices 6 to 10 of "hello world", which spell
		// "world".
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
		// The failed delete left the object in place.
		assertTrue(store(host).exists(url));
	}

	@Test
	void writesNamedObjectsWithLegacyProtocolAndDeletesThem() throws Exception {
		// The node now demands these credentials; the finally block clears them so that other
		// tests on the shared node need none.
		node.setUser("swarm:secret");
		try {
			RepositoryHost host = host("cluster2", node.getNode(), "object-storage.swarm.bucket", "content",
					"object-storage.alfresco.url-protocol", "castor", "object-storage.swarm.credentials",
					"swarm:secret");
			String url = write(host, "named");
			assertTrue(url.startsWith("castor://cluster2/"), url);
			// Named objects sit on the node under the bucket name, a slash and the part of the URL
			// after the prefix.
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
		// The socket is closed at once, so its port is free and most likely has no listener, which
		// stands for a failing node.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadNode = "127.0.0.1:" + socket.getLocalPort();
		}
		// The second node answers with a redirect to the first until the finally block clears it.
		secondNode.setRedirect("http://" + node.getNode());
		try {
			// The dead node comes first in the list, yet the write still succeeds through the
			// second node and its redirect.
			RepositoryHost host = host("cluster4", deadNode + "," + secondNode.getNode());
			String url = write(host, "moved");
			assertTrue(node.holds(url.substring("swarm://cluster4/".length())));
			assertEquals("moved", store(host).getReader(url).getContentString());

			SwarmStoreAdapter adapter = host.getContext().getBean(SwarmStoreAdapter.class);
			// The cluster now lists the node it was redirected to, although that node was never
			// configured.
			assertTrue(adapter.getSwarmCluster().getNodeNames().contains(node.getNode()));
			// Exactly one failure is counted for the dead node, tagged with this test's cluster
			// name.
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
		// The route gauge is tagged with the host only, without the port.
		assertEquals(300.0, registry.get("object-storage.http.pool.route.max").tags("cluster", "cluster7", "node", "127.0.0.1")
				.gauge().value());
		// The single write shows up as exactly one POST timed with status 201.
		assertEquals(1, registry.get("object-storage.http.client.request")
				.tags("cluster", "cluster7", "method", "POST", "status", "201").timer().count());
	}

	@Test
	void dualStoreReadsFromEitherAndWritesToTheMutable() throws Exception {
		RepositoryHost host = host("cluster6", node.getNode(), "object-storage.swarm.bucket", "dual");
		ContentStore dual = host.getContext().getBean("dualContentStore", ContentStore.class);
		ContentStore archive = host.getContext().getBean("archiveContentStore", ContentStore.class);
		// Content is written straight to the archive store, not through the dual store.
		ContentWriter archived = archive.getWriter(new ContentContext(null, null));
		archived.putContent("archived");

		// The dual store reads content it did not write.
		assertEquals("archived", dual.getReader(archived.getContentUrl()).getContentString());
		ContentWriter writer = dual.getWriter(new ContentContext(null, null));
		writer.putContent("new");
		assertTrue(writer.getContentUrl().startsWith("swarm://cluster6/"));
		assertTrue(dual.exists(writer.getContentUrl()));
		assertEquals("new", dual.getReader(writer.getContentUrl()).getContentString());

		assertTrue(dual.delete(writer.getContentUrl()));
		assertFalse(dual.exists(writer.getContentUrl()));
		// The return value is not checked; what counts is that the archived content remains.
		dual.delete(archived.getContentUrl());
		assertTrue(dual.exists(archived.getContentUrl()));
	}

	@Test
	void adminPageShowsVersionAndStores() throws Exception {
		RepositoryHost host = host("cluster8", node.getNode(), "object-storage.swarm.domain", "example.org");
		HttpClient client = HttpClient.newHttpClient();
		URI page = URI.create(host.getBaseUrl() + "/s/admin/object-storage");
		// Without credentials the page answers 401; the admin:admin user comes from stub.users,
		// set in host().
		assertEquals(401, client.send(HttpRequest.newBuilder(page).build(), HttpResponse.BodyHandlers.discarding())
				.statusCode());
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(page)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		String body = response.body();
		// Each fragment must appear in the page: the version, the root store, the store and
		// adapter classes, the cluster settings, the node, and the dual store with its immutable
		// store.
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
		// This older constructor takes the nodes as one comma-separated string with a space after
		// the comma; the size check shows that both nodes are registered.
		eu.valnevan.alfresco.swarm.SwarmStoreAdapter split = new eu.valnevan.alfresco.swarm.SwarmStoreAdapter("old1",
				secondNode.getNode() + ", " + node.getNode(), 10, 5, 5000, 2, "", 0, "", "old");
		// The list variant of the older constructor; its protocol comes out as "castor".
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

	@Test
	void sizeOfMissingObjectFailsAndFileChannelCloses() throws Exception {
		RepositoryHost host = host("cluster10", node.getNode());
		String url = write(host, "hello world");
		SwarmStoreAdapter adapter = host.getContext().getBean(SwarmStoreAdapter.class);
		// "hello world" is 11 bytes, so the size matches the stored object.
		assertEquals(11, adapter.getObjectSize(url));
		// A missing object fails with ContentIOException rather than giving a size.
		assertThrows(ContentIOException.class, () -> adapter.getObjectSize("swarm://cluster10/missing"));

		FileChannel channel = store(host).getReader(url).getFileChannel();
		assertEquals(5, channel.read(ByteBuffer.allocate(5), 0));
		channel.close();
		assertFalse(channel.isOpen());
	}

	@Test
	void clientsOfOneFactoryOutliveEachOther() throws Exception {
		HttpClientFactory factory = clientFactory();
		CloseableHttpClient first = factory.createHttpClient();
		try (CloseableHttpClient second = factory.createHttpClient()) {
			// Closing the first client must leave the factory's connection manager working for the
			// second client.
			first.close();
			try (CloseableHttpResponse response = second.execute(new HttpHead("http://" + node.getNode() + "/missing"))) {
				assertEquals(404, response.getStatusLine().getStatusCode());
			}
		} finally {
			// The factory's manager is shut down here, whatever the outcome of the test.
			factory.getHttpClientConnectionManager().shutdown();
		}
	}

	@Test
	void redirectsOnlyToAnotherHost() throws Exception {
		SwarmRedirectStrategy redirects = new SwarmRedirectStrategy(null);
		BasicHttpRequest get = new BasicHttpRequest("GET", "/object");
		get.addHeader("Host", "swarm1");
		BasicHttpResponse moved = new BasicHttpResponse(HttpVersion.HTTP_1_1, 301, "Moved Permanently");
		moved.addHeader("Location", "http://swarm1/object");
		// A Location that points at the host named in the request's Host header is not treated as
		// a redirect.
		assertFalse(redirects.isRedirected(get, moved, new BasicHttpContext()));
		moved.setHeader("Location", "http://swarm2/object");
		// A Location on another host is treated as a redirect.
		assertTrue(redirects.isRedirected(get, moved, new BasicHttpContext()));
	}

	@Test
	void postWithoutBodyIsNotRedirected() throws Exception {
		HttpClientFactory factory = clientFactory();
		secondNode.setRedirect("http://" + node.getNode());
		try (CloseableHttpClient client = factory.createHttpClient()) {
			// The redirect answer to a POST with no body is not followed, and the client throws
			// ClientProtocolException instead.
			assertThrows(ClientProtocolException.class,
					() -> client.execute(new HttpPost("http://" + secondNode.getNode() + "/")));
		} finally {
			secondNode.setRedirect(null);
			factory.getHttpClientConnectionManager().shutdown();
		}
	}

	@Test
	void handsOutRecentlyFailedNodeLast() throws Exception {
		// Two nodes, a and b; the last argument is paired with the sleep of 300 milliseconds
		// below, which outlasts it.
		SwarmCluster cluster = new SwarmCluster("cluster11", List.of("a", "b"), 200);
		String first = cluster.getBestNode();
		// Asking for the node after the first hands out the other one.
		String second = cluster.getNextBestNode(first);
		Thread.sleep(300); // the failure of the first node is forgotten
		// Once the first node's failure has been forgotten, it is handed out again after the
		// second.
		assertEquals(first, cluster.getNextBestNode(second));
		Thread.sleep(10);
		assertEquals(first, cluster.getBestNode());
		// Asked twice in a row, the best node stays the same.
		assertEquals(first, cluster.getBestNode());
	}

	@Test
	void listsNodesWhileNodesComeAndGo() throws Exception {
		SwarmCluster cluster = new SwarmCluster("cluster12", List.of("a", "b"), 1000);
		// Registering while looping over getNodes must not break the loop. Each of a and b gains a
		// copy, giving 4 nodes.
		for (SwarmNode listed : cluster.getNodes()) {
			cluster.register(listed.getNodeName() + "2");
		}
		assertEquals(4, cluster.size());

		Thread changes = new Thread(() -> {
			// Registers n0 to n99999 and removes the name registered 50 steps earlier; the first
			// 50 removals name nodes that were never registered.
			for (int i = 0; i < 100000; i++) {
				cluster.register("n" + i);
				cluster.unregister("n" + (i - 50));
			}
		});
		changes.start();
		try {
			// Busy-polls the node names while the other thread changes them; "a" must be present
			// on every read.
			while (changes.isAlive()) {
				assertTrue(cluster.getNodeNames().contains("a"));
			}
		} finally {
			// Joined in the finally block so the thread ends before the test returns, even when an
			// assertion fails.
			changes.join();
		}
	}
}
