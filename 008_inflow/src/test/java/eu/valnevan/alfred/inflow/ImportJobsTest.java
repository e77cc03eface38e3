/*
 * Drives the import job web API over HTTP against a RepositoryHost started once for the whole
 * class, then checks the results through the host's own repository beans. Each test creates its
 * own job with createJob, posts tasks as multipart forms built by form, completes the job and
 * polls its reports through completeAndWait. Tests share the static host and the jobs URL set in
 * start, and each test that writes documents uses its own folder path (/reports, /failures,
 * /meters or the example tree). Because jobs are not always removed, nothing assumes an empty job
 * list.
 */
package eu.valnevan.alfred.inflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.AlfrescoRepositoryFacadeMock;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.stub.RepositoryHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The import jobs over HTTP on the repository stand-in, with the example form of example/. */
class ImportJobsTest {

	/**
	 * Parts are written raw, so this string must not occur inside any part body; post repeats it
	 * in the Content-Type header.
	 */
	private static final String BOUNDARY = "inflow-test-boundary";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * Set in start before any test runs; child and the tests read repository beans from its Spring
	 * context.
	 */
	static RepositoryHost host;
	private static String jobs;

	@BeforeAll
	static void start() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("stub.port", "0");
		// The same user:password pair that call sends in every Basic authorization header.
		settings.setProperty("stub.users", "admin:admin");
		host = RepositoryHost.start(settings);
		// The base of every request URL; the job id and the tasks, complete, reports or ping paths
		// are appended to it.
		jobs = host.getBaseUrl() + "/s/inflow/v1/jobs";
	}

	@AfterAll
	static void stop() {
		host.stop();
	}

	private static HttpResponse<String> call(String method, String url, String contentType, byte[] body)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
		// GET, DELETE and complete calls pass null and send no Content-Type.
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		// A null body becomes noBody, so the same builder serves GET and DELETE.
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofByteArray(body));
		// The status is not checked here; tests expecting 409 or 500 use call directly, and ok
		// handles success.
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static JsonNode ok(HttpResponse<String> response) throws Exception {
		// The response body is the failure message, so a refused call shows the server's answer.
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body());
	}

	static int createJob() throws Exception {
		// A job without a config is refused with 500, as createListAndGetJobs checks, so every job
		// here carries packageCreationBatchSize 2.
		return ok(call("POST", jobs, "application/json",
				"{\"jobName\":\"test\",\"config\":{\"packageCreationBatchSize\":2}}".getBytes())).get("id").asInt();
	}

	/** A multipart form of name, value pairs; a Path value sends that file of example/. */
	static byte[] form(Object... fields) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come in name and value pairs; an odd count throws at fields[i + 1]. For example,
		// form("task", "x") gives one part named task with body x.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			// A Path is resolved under example/ relative to the working directory and sent as raw
			// bytes; any other value is sent as its UTF-8 toString. Parts carry no filename or
			// content type.
			body.write(fields[i + 1] instanceof Path ? Files.readAllBytes(Path.of("example").resolve((Path) fields[i + 1]))
					: fields[i + 1].toString().getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return body.toByteArray();
	}

	static HttpResponse<String> post(int job, byte[] form) throws Exception {
		return call("POST", jobs + "/" + job + "/tasks", "multipart/form-data; boundary=" + BOUNDARY, form);
	}

	private static String task(int id, String name, String path, String extra) {
		// Name and path are pasted in unescaped, so they must not contain quotes; extra is
		// appended after the metadata object and must start with a comma. task(1, "a.txt", "/f",
		// "") gives
		// {"uniqueId":1,"metadata":{"name":"a.txt","type":"cm:content","path":"/f","aspects":[],"properties":{}}}.
		return "{\"uniqueId\":" + id + ",\"metadata\":{\"name\":\"" + name + "\",\"type\":\"cm:content\",\"path\":\""
				+ path + "\",\"aspects\":[],\"properties\":{}}" + extra + "}";
	}

	/** Completes the job and waits for that many reports. */
	static JsonNode completeAndWait(int job, int count) throws Exception {
		ok(call("POST", jobs + "/" + job + "/complete", null, null));
		// Polls up to 200 times, 50 ms apart, until the reported end reaches count, then returns
		// that page's reports array.
		for (int i = 0; i < 200; i++) {
			JsonNode reports = ok(call("GET", jobs + "/" + job + "/reports?start=0&count=100", null, null));
			if (reports.get("end").asInt() >= count) {
				return reports.get("reports");
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + count + " reports for job " + job);
	}

	static NodeRef child(NodeRef parent, String name) {
		// Looks the name up over cm:contains and fails the test with "<name> missing" when absent.
		NodeRef child = host.getContext().getBean("NodeService", NodeService.class)
				.getChildByName(parent, ContentModel.ASSOC_CONTAINS, name);
		assertTrue(child != null, name + " missing");
		return child;
	}

	static QName cm(String name) {
		// Builds cm: names that ContentModel does not declare here, such as title, titled and
		// author.
		return QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name);
	}

	@Test
	void createListAndGetJobs() throws Exception {
		int id = createJob();
		JsonNode job = ok(call("GET", jobs + "/" + id, null, null));
		assertEquals("test", job.get("jobName").asText());
		assertEquals("ACTIVE", job.get("stateDesc").asText());
		List<Integer> listed = new ArrayList<>();
		ok(call("GET", jobs, null, null)).get("jobs").forEach(j -> listed.add(j.get("id").asInt()));
		assertTrue(listed.contains(id), listed.toString());

		// Without config the job is refused with 500.
		HttpResponse<String> refused = call("POST", jobs, "application/json", "{\"jobName\":\"x\"}".getBytes());
		assertEquals(500, refused.statusCode());
	}

	@Test
	void formOfTwoPackagesAndABareTaskImportsDocuments() throws Exception {
		int job = createJob();
		// Two package start and end groups, each of task and content pairs, then task4 outside any
		// package and without content: four tasks, four reports.
		ok(post(job, form("package", "start", "task1", Path.of("task-letter.json"), "content1", Path.of("letter.txt"),
				"task2", Path.of("task-reply.json"), "content2", Path.of("reply.txt"), "package", "end",
				"package", "start", "task3", Path.of("task-note.json"), "content3", Path.of("note.txt"), "package", "end",
				"task4", Path.of("task-archive.json"))));
		JsonNode reports = completeAndWait(job, 4);
		reports.forEach(report -> assertEquals("UPLOADED", report.get("status").asText(), report.toString()));

		NodeService nodes = host.getContext().getBean("NodeService", NodeService.class);
		// Documents land under companyhome/example, in the folders named by the task files.
		NodeRef example = child(host.getContext().getBean(NodeLocatorService.class).getNode("companyhome", null, null),
				"example");
		NodeRef letter = child(child(example, "letters"), "letter.txt");
		assertEquals(ContentModel.TYPE_CONTENT, nodes.getType(letter));
		assertEquals("A letter", nodes.getProperty(letter, cm("title")));
		assertTrue(nodes.hasAspect(letter, cm("titled")));
		assertEquals("Dear Ann,\nthe import works.\n", host.getContext().getBean(ContentService.class)
				.getReader(letter, ContentModel.PROP_CONTENT).getContentString());
		NodeRef reply = child(child(example, "letters"), "reply.txt");
		assertEquals("Ann", nodes.getProperty(reply, cm("author")));
		assertTrue(nodes.hasAspect(reply, cm("author")));
		child(child(example, "notes"), "note.txt");
		// task4 sent no content part; its node is expected to be a folder.
		assertEquals(ContentModel.TYPE_FOLDER, nodes.getType(child(example, "archive")));
	}

	@Test
	void reportsArePagedAndDeletedBefore() throws Exception {
		int job = createJob();
		for (int i = 0; i < 4; i++) {
			ok(post(job, form("task", task(i, "r" + i + ".txt", "/reports", ""))));
		}
		completeAndWait(job, 4);
		// The end is exclusive: start 1 with count 2 gives end 3 and reports 1 and 2.
		JsonNode page = ok(call("GET", jobs + "/" + job + "/reports?start=1&count=2", null, null));
		assertEquals(1, page.get("start").asInt());
		assertEquals(3, page.get("end").asInt());
		assertEquals(2, page.get("reports").size());

		// before=2 removes reports 0 and 1; asking again with before=1 fails with 500, since
		// nothing below 2 remains, and firstAvailableReport becomes 2.
		assertEquals("\"Deleted a number of reports: 2\"",
				ok(call("DELETE", jobs + "/" + job + "/reports?before=2", null, null)).toString());
		assertEquals(500, call("DELETE", jobs + "/" + job + "/reports?before=1", null, null).statusCode());
		JsonNode rest = ok(call("GET", jobs + "/" + job + "/reports?start=0&count=10", null, null));
		assertEquals(2, rest.get("firstAvailableReport").asInt());
		assertEquals(2, rest.get("reports").size());
		assertEquals("\"Deleted a number of reports: 2\"",
				ok(call("DELETE", jobs + "/" + job + "/reports?before=4", null, null)).toString());
	}

	@Test
	void completeStopAndDeleteJobs() throws Exception {
		int completed = createJob();
		// An active job cannot be deleted without force and answers 409.
		assertEquals(409, call("DELETE", jobs + "/" + completed, null, null).statusCode());
		assertEquals("Completed job " + completed, ok(call("POST", jobs + "/" + completed + "/complete", null, null))
				.asText());
		// Waits up to 100 times 50 ms for the state to leave ACTIVE; the loop does not fail on its
		// own, but the delete that follows asserts 200.
		for (int i = 0; i < 100 && ok(call("GET", jobs + "/" + completed, null, null)).get("stateDesc").asText()
				.equals("ACTIVE"); i++) {
			Thread.sleep(50);
		}
		ok(call("DELETE", jobs + "/" + completed, null, null));

		int stopped = createJob();
		assertEquals(200, call("POST", jobs + "/" + stopped + "/stop", null, null).statusCode());
		int forced = createJob();
		// force=true deletes even an active job, and a later GET of it answers 500.
		assertEquals("Forcefully deleted job '" + forced + "'",
				ok(call("DELETE", jobs + "/" + forced + "?force=true", null, null)).asText());
		assertEquals(500, call("GET", jobs + "/" + forced, null, null).statusCode());
	}

	@Test
	void pingAnswersTheModulesOwnManifest() throws Exception {
		Attributes manifest;
		// The manifest is read from the build output, so the ping must answer the Bundle-Version
		// found there.
		try (InputStream in = Files.newInputStream(Path.of("target/classes/META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(in).getMainAttributes();
		}
		JsonNode ping = ok(call("GET", jobs + "/ping", null, null));
		assertEquals("Inflow", ping.get("name").asText());
		assertEquals(manifest.getValue("Bundle-Version"), ping.get("version").asText());
	}

	@Test
	void badTypeAndMissingPathFailTheirDocumentsOnly() throws Exception {
		int job = createJob();
		ok(post(job, form("task", task(1, "typed.txt", "/failures", "").replace("cm:content", "cm:nosuchtype"))));
		// The parent path /failures/missing does not exist, and the FAIL action makes that
		// document fail instead of being placed.
		ok(post(job, form("task", task(2, "lost.txt", "/failures/missing",
				",\"uploadActions\":{\"onDocumentDoesNotExistAction\":\"FAIL\"}"))));
		ok(post(job, form("task", task(3, "good.txt", "/failures", ""))));
		JsonNode reports = completeAndWait(job, 3);
		List<String> results = new ArrayList<>();
		reports.forEach(report -> results.add(report.get("metadata").get("name").asText() + " "
				+ report.get("status").asText() + " " + report.get("messages").findValuesAsText("message")));
		// Natural order gives good, lost, typed, so the indexes below hold whatever order the
		// reports come in.
		results.sort(null);
		assertTrue(results.get(0).matches("good.txt UPLOADED \\[]"), results.toString());
		assertTrue(results.get(1).matches("(?s)lost.txt FAILED .*node does not exist.*"), results.toString());
		assertTrue(results.get(2).matches("(?s)typed.txt FAILED .*Type is not defined.*nosuchtype.*"), results.toString());
	}

	@Test
	void metersCountTheDocuments() throws Exception {
		SimpleMeterRegistry registry = new SimpleMeterRegistry();
		// Meters registered through the global registry reach this registry; it is removed in
		// finally so later tests see no extra registry.
		Metrics.globalRegistry.add(registry);
		try {
			int job = createJob();
			// Only m1 has a content part; m2 is created without content.
			ok(post(job, form("task", task(1, "m1.txt", "/meters", ""), "content", Path.of("letter.txt"),
					"task", task(2, "m2.txt", "/meters", ""))));
			completeAndWait(job, 2);
			assertEquals(2, registry.get("inflow.backend.documents.in.counter").tag("operation", "all").counter()
					.count());
			assertEquals(2, registry.get("inflow.backend.documents.out.counter").tag("operation", "create-node")
					.counter().count());
			// 28 is the byte length of letter.txt: "Dear Ann," (9) + newline (1) + "the import
			// works." (17) + newline (1).
			assertEquals(28, registry.get("inflow.backend.store-content.size").counter().count());
			// Jobs from other tests may still count, so the sum is only required to be at least 1.
			assertTrue(registry.get("inflow.backend.jobs").gauges().stream().mapToDouble(g -> g.value()).sum() >= 1);
		} finally {
			Metrics.globalRegistry.remove(registry);
		}
	}

	@Test
	void aWriteTransactionRunsAVoidTaskOnce() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// The preemptive timeout fails the test after 10 seconds rather than letting the call
		// hang; the task must run exactly once.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new AlfrescoRepositoryFacadeMock()
				.doInWriteTransaction(() -> {
					calls.incrementAndGet();
					return null;
				}, 2));
		assertEquals(1, calls.get());
	}
}
