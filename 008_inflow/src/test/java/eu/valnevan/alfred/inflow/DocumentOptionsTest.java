/*
 * Runs import jobs against a repository host and then inspects the nodes through NodeService and
 * the host's recording services. Each test posts JSON tasks with the job helpers statically
 * imported from ImportJobsTest, which are started once for the class. Every test works under its
 * own folder below company home, so tests sharing the host do not collide. run turns task strings,
 * content paths and package markers into one multipart job and returns each document's status and
 * messages, keyed by name. The tests cover existing-document actions, versions, permissions,
 * associations, categories, policy and rule filters, node locators, deletes and type conversion.
 */
package eu.valnevan.alfred.inflow;

import static eu.valnevan.alfred.inflow.ImportJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.TypeConverter;
import eu.valnevan.alfred.inflow.model.associations.Ancestor;
import eu.valnevan.alfred.inflow.model.associations.QNamePathMatch;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.QName;
import org.alfresco.stub.HostBehaviourFilter;
import org.alfresco.stub.HostDictionaryService;
import org.alfresco.stub.HostNamespaceService;
import org.alfresco.stub.HostPermissionService;
import org.alfresco.stub.HostRuleService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.springframework.context.ApplicationContext;

/** What a document asks beyond a plain create, as tasks posted to jobs on the repository stand-in. */
class DocumentOptionsTest {

	/**
	 * Noderef prefix for the workspace store; tests append fixed ids so they can create nodes with
	 * known refs and find them afterwards.
	 */
	private static final String WS = "workspace://SpacesStore/";
	/**
	 * The pre-increment in doc gives every document in the class a distinct uniqueId, starting at
	 * 1.
	 */
	private static int ids;
	/**
	 * Set in startHost after the host starts, so it is usable only inside tests.
	 */
	private static NodeService nodes;

	@BeforeAll
	static void startHost() throws Exception {
		start();
		nodes = host.getContext().getBean("NodeService", NodeService.class);
	}

	@AfterAll
	static void stopHost() {
		stop();
	}

	/** A cm:content task: its name, folder, more metadata and more of the task, as JSON with ' for ". */
	private static String doc(String name, String path, String metadata, String task) {
		// Written with single quotes that are turned into double quotes, so no value may contain a
		// real apostrophe. doc("a.txt", "/x", "", "") gives
		// {"uniqueId":1,"metadata":{"name":"a.txt","type":"cm:content","path":"/x"}}; metadata
		// lands inside "metadata" and task after it.
		return ("{'uniqueId':" + ++ids + ",'metadata':{'name':'" + name + "','type':'cm:content','path':'" + path
				+ "'" + metadata + "}" + task + "}").replace('\'', '"');
	}

	/**
	 * Starts with a comma, so it can be passed directly as doc's task argument.
	 */
	private static String exists(String action) {
		return ",'uploadActions':{'onDocumentExistsAction':'" + action + "'}";
	}

	/**
	 * One job of these tasks ("start" and "end" delimit a package, a Path is the content of the task
	 * before it); the results by document name: status and messages.
	 */
	private static Map<String, String> run(Object... tasks) throws Exception {
		List<Object> fields = new ArrayList<>();
		int count = 0;
		for (Object task : tasks) {
			boolean mark = "start".equals(task) || "end".equals(task);
			// Each argument adds a field name and its value. run("start", d, Path.of("x"), "end")
			// gives package/start, task/d, content/x, package/end, with count 1.
			fields.add(task instanceof Path ? "content" : mark ? "package" : "task");
			fields.add(task);
			// Only real tasks are counted, because completeAndWait waits for that many reports.
			count += task instanceof Path || mark ? 0 : 1;
		}
		int job = createJob();
		ok(post(job, form(fields.toArray())));
		Map<String, String> results = new HashMap<>();
		// Results are keyed by document name, so two documents with the same name in one run would
		// overwrite each other.
		completeAndWait(job, count).forEach(report -> results.put(report.get("metadata").get("name").asText(),
				report.get("status").asText() + " " + report.get("messages")));
		return results;
	}

	private static NodeRef companyHome() {
		// Company home is resolved through the locator service rather than by path.
		return host.getContext().getBean(NodeLocatorService.class).getNode("companyhome", null, null);
	}

	private static NodeRef node(String path) {
		NodeRef node = companyHome();
		// The path must start with "/"; each segment is looked up as a child by name, starting
		// from company home.
		for (String name : path.substring(1).split("/")) {
			node = child(node, name);
		}
		return node;
	}

	private static void assertResult(String regex, String result) {
		// (?s) lets . match the newlines inside messages; matches() requires the whole string to
		// fit.
		assertTrue(result.matches("(?s)" + regex), result);
	}

	@Test
	void eachActionOnADocumentThatExistsOrNot() throws Exception {
		String titled = ",'aspects':['cm:titled','cm:author'],'properties':{'cm:title':['T'],'cm:author':['Ann']}";
		String dated = ",'properties':{'cm:created':['2021-01-02T03:04:05.000Z']}";
		// The first run creates the existing nodes: u.txt and r.txt each take the Path that
		// follows them as content, and same.txt carries a fixed creation date.
		run(doc("v.txt", "/actions", ",'aspects':['cm:titled'],'properties':{'cm:title':['T']}", ""),
				doc("u.txt", "/actions", titled, ""), Path.of("letter.txt"), doc("r.txt", "/actions", titled, ""),
				Path.of("letter.txt"), doc("f.txt", "/actions", "", ""), doc("d.txt", "/actions", "", ""),
				doc("n.txt", "/actions", "", ""), doc("same.txt", "/actions", dated, ""));
		// Captured before the second run deletes d.txt, after which a lookup by path could no
		// longer reach it.
		NodeRef deleted = node("/actions/d.txt");
		// v.txt has no upload action and differs in title and aspects; its expected result shows
		// that an existing node is validated by default and fails on differences.
		Map<String, String> results = run(doc("v.txt", "/actions", titled.replace("'T'", "'X'"), ""),
				doc("same.txt", "/actions", dated, ""),
				doc("u.txt", "/actions", ",'properties':{'cm:title':['U']}", exists("UPDATE")), Path.of("reply.txt"),
				doc("r.txt", "/actions", ",'aspects':['cm:titled'],'properties':{'cm:title':['R']}", exists("REPLACE")),
				doc("f.txt", "/actions", "", exists("FAIL")),
				doc("d.txt", "/actions", "", ",'uploadActions':{'onDocumentDoesNotExistAction':'NONE',"
						+ "'onDocumentExistsAction':'DELETE'}"),
				doc("n.txt", "/actions", "", exists("NONE")),
				doc("missing.txt", "/actions", "", ",'uploadActions':{'onDocumentDoesNotExistAction':'NONE'}"),
				doc("nopath.txt", "/actions/none", "", ",'options':['DontCreatePath']"));

		assertResult("FAILED .*PROPERTY_DIFFERENT.*title.*ASPECT: Missing aspect.*author.*", results.get("v.txt"));
		assertResult("UPLOADED .*identical content and metadata.*", results.get("same.txt"));
		// UPDATE changes the sent title, keeps the author it was not sent, and replaces the
		// content with reply.txt.
		NodeRef updated = node("/actions/u.txt");
		assertEquals("U", nodes.getProperty(updated, cm("title")));
		assertEquals("Ann", nodes.getProperty(updated, cm("author")));
		assertEquals("Thank you!\n", host.getContext().getBean(ContentService.class)
				.getReader(updated, ContentModel.PROP_CONTENT).getContentString());
		// REPLACE keeps only the sent aspect and property and leaves no content, because none was
		// sent.
		NodeRef replaced = node("/actions/r.txt");
		assertEquals("R", nodes.getProperty(replaced, cm("title")));
		assertNull(nodes.getProperty(replaced, cm("author")));
		assertNull(nodes.getProperty(replaced, ContentModel.PROP_CONTENT));
		assertFalse(nodes.hasAspect(replaced, cm("author")));
		assertResult("FAILED .*already exists.*", results.get("f.txt"));
		assertResult("UPLOADED .*Deleted.*", results.get("d.txt"));
		assertFalse(nodes.exists(deleted));
		// The deleted node now lives in the archive store under the same id.
		assertTrue(nodes.exists(new NodeRef(StoreRef.STORE_REF_ARCHIVE_SPACESSTORE, deleted.getId())));
		assertResult("UPLOADED .*Node already exists.*", results.get("n.txt"));
		assertResult("UPLOADED .*Node does not exist.*", results.get("missing.txt"));
		assertNull(nodes.getChildByName(node("/actions"), ContentModel.ASSOC_CONTAINS, "missing.txt"));
		assertResult("FAILED .*creating path is disabled.*", results.get("nopath.txt"));

		// Combining CREATE with DELETE is refused when the job is posted, with status 500, before
		// any document runs.
		String createOrDelete = ",'uploadActions':{'onDocumentDoesNotExistAction':'CREATE',"
				+ "'onDocumentExistsAction':'DELETE'}";
		HttpResponse<String> refused = post(createJob(), form("task", doc("x.txt", "/actions", "", createOrDelete)));
		assertEquals(500, refused.statusCode());
		assertTrue(refused.body().contains("CREATE and DELETE actions cannot be used together"), refused.body());
	}

	@Test
	void versionsAndALowerLabelThatKeepsTheHead() throws Exception {
		// The fragment is left open so each call can add versionType or versionLabel before
		// closing the brace.
		String versioning = ",'versionInfo':{'enableVersioning':true";
		// The runs give 1.0, then 1.1 (MINOR), then 2.0 (default major). The last run asks for
		// 1.5, below the head.
		run(doc("v.txt", "/versions", "", versioning + "}"));
		run(doc("v.txt", "/versions", "", exists("UPDATE") + versioning + ",'versionType':'MINOR'}"));
		run(doc("v.txt", "/versions", ",'properties':{'cm:title':['two']}", exists("UPDATE") + versioning + "}"));
		run(doc("v.txt", "/versions", ",'properties':{'cm:title':['old']}",
				exists("UPDATE") + versioning + ",'versionLabel':'1.5'}"));

		NodeRef node = node("/versions/v.txt");
		assertEquals("2.0", nodes.getProperty(node, ContentModel.PROP_VERSION_LABEL));
		assertEquals("two", nodes.getProperty(node, cm("title")));
		// VersionService comes from the first module's context, not the host's.
		VersionHistory history = host.getModules().get(0).getBean(VersionService.class).getVersionHistory(node);
		assertEquals(List.of("1.0", "1.1", "1.5", "2.0"),
				history.getAllVersions().stream().map(Version::getVersionLabel).collect(Collectors.toList()));
		// The 1.5 entry keeps its own frozen title, while the head stays at 2.0 with "two".
		assertEquals("old", nodes.getProperty(history.getVersion("1.5").getFrozenStateNodeRef(), cm("title")));
	}

	@Test
	void permissionsReplaceThoseSetBefore() throws Exception {
		// Switches off inheritance and grants exactly one role to one authority.
		String permissions = ",'permissions':{'inheritsFromParent':false,'accessPermissions':[{'role':'Consumer',"
				+ "'authority':'admin'}]}";
		run(doc("p.txt", "/permissions", "", permissions));
		NodeRef node = node("/permissions/p.txt");
		HostPermissionService service = host.getContext().getBean(HostPermissionService.class);
		assertFalse(service.getInheritParentPermissions(node));
		// HostPermissionService reports each entry as "authority role ALLOWED".
		assertEquals(Set.of("admin Consumer ALLOWED"), service.getSetPermissions(node));

		// After the update only Collaborator remains, so an update replaces the previous entries
		// instead of adding to them. q.txt names an authority the repository lacks, and only that
		// document fails.
		Map<String, String> results = run(
				doc("p.txt", "/permissions", "", exists("UPDATE") + permissions.replace("Consumer", "Collaborator")),
				doc("q.txt", "/permissions", "", permissions.replace("admin", "nobody")));
		assertEquals(Set.of("admin Collaborator ALLOWED"), service.getSetPermissions(node));
		assertResult("FAILED .*Authority does not exist.*nobody.*", results.get("q.txt"));
	}

	@Test
	void peerAndSecondaryChildAssociationsAndAnAncestorFoundByItsPathMatch() throws Exception {
		// s gets a fixed noderef, a peer association to t, and a non-primary child association
		// under folder f named cm:link.
		String links = ",'noderef':'" + WS + "assoc-s','associations':{'targetAssociations':[{'sourceRef':'" + WS
				+ "assoc-s','targetRef':'" + WS + "assoc-t','assocTypeQName':'cm:references'}],'parentAssociations':"
				+ "[{'parentRef':'" + WS + "assoc-f','childRef':'" + WS + "assoc-s','assocTypeQName':'cm:contains',"
				+ "'childQName':'cm:link','primary':false}]}";
		// The ancestor chain runs from root through a node reached as app:company_home to anc. The
		// assertions expect anc to land under the existing company home rather than at the
		// document's path.
		String ancestors = ",'associations':{'ancestors':[{'ref':'" + WS + "root','childRef':'" + WS + "no-home',"
				+ "'childType':'cm:folder','childAssocType':'sys:children','childAssocName':'app:company_home'},"
				+ "{'ref':'" + WS + "no-home','childRef':'" + WS + "anc','childType':'cm:content',"
				+ "'childAssocType':'cm:contains','childAssocName':'cm:anc.txt'}]}";
		// The f document is turned into a folder by rewriting its type. f, t and s share one
		// package; anc.txt is posted after it.
		Map<String, String> results = run("start",
				doc("f", "/assocs", "", ",'noderef':'" + WS + "assoc-f'").replace("cm:content", "cm:folder"),
				doc("t.txt", "/assocs", "", ",'noderef':'" + WS + "assoc-t'"), doc("s.txt", "/assocs", "", links),
				"end", doc("anc.txt", "/elsewhere", "", ancestors));
		results.values().forEach(result -> assertResult("UPLOADED.*", result));

		NodeRef source = new NodeRef(WS + "assoc-s");
		assertEquals(new NodeRef(WS + "assoc-t"), nodes.getTargetAssocs(source, cm("references")).get(0).getTargetRef());
		// The second parent association is the secondary one to f.
		assertEquals(new NodeRef(WS + "assoc-f"), nodes.getParentAssocs(source).get(1).getParentRef());
		NodeRef placed = new NodeRef(WS + "anc");
		assertEquals(companyHome(), nodes.getPrimaryParent(placed).getParentRef());
		assertNull(nodes.getChildByName(companyHome(), ContentModel.ASSOC_CONTAINS, "elsewhere"));
	}

	@Test
	void missingCategoriesAreCreatedUnderTheUnclassifiedRoot() throws Exception {
		// Both category noderefs name nodes that do not exist before the run.
		String categories = ",'properties':{'cm:categories':['" + WS + "cat-a','" + WS + "cat-b']}";
		Map<String, String> results = run("start", doc("c1.txt", "/categories", categories, ""),
				doc("c2.txt", "/categories", categories.replace("cat-b", "cat-a"), ""), "end");
		results.values().forEach(result -> assertResult("UPLOADED.*", result));

		for (String category : List.of("cat-a", "cat-b")) {
			// Each missing category is created as cm:category, and its parent sits under an
			// association named cm:alfredInflowUnclassifiedCategories.
			NodeRef unclassified = nodes.getPrimaryParent(new NodeRef(WS + category)).getParentRef();
			assertEquals(ContentModel.TYPE_CATEGORY, nodes.getType(new NodeRef(WS + category)));
			assertEquals(cm("alfredInflowUnclassifiedCategories"), nodes.getPrimaryParent(unclassified).getQName());
		}
	}

	@Test
	void policiesAndRulesAreOffWhileTheDocumentIsWrittenOnly() throws Exception {
		List<String> behaviours = host.getContext().getBean(HostBehaviourFilter.class).getCalls();
		List<String> rules = host.getContext().getBean(HostRuleService.class).getCalls();
		// The call logs are shared by all tests on the host, so only the entries added by this run
		// are compared.
		int behavioursBefore = behaviours.size();
		int rulesBefore = rules.size();
		run("start", doc("p1.txt", "/filters", "", ",'policyFilter':{'disableClassPolicies':['cm:author']},"
				+ "'ruleFilter':{'disableAllRules':true}"),
				doc("p2.txt", "/filters", "", ",'policyFilter':{'disableAllPolicies':true}"), "end");

		// Each filter is switched off just before its document is written and back on afterwards,
		// in the same order: p1's class policy, then p2's all-policies filter.
		assertEquals(List.of("disable cm:author", "disable all", "enable cm:author", "enable all"),
				behaviours.subList(behavioursBefore, behaviours.size()));
		// Only p1 asks for rules to be disabled, so one disable/enable pair appears.
		assertEquals(List.of("disable", "enable"), rules.subList(rulesBefore, rules.size()));
	}

	@Test
	void aRegisteredNodeLocatorFindsTheExistingNode() throws Exception {
		run(doc("found.txt", "/locator/a", "", ""));
		NodeRef found = node("/locator/a/found.txt");
		ApplicationContext module = host.getModules().get(0);
		// Loaded through the module's class loader, so the proxy implements the same type that the
		// module looks up.
		Class<?> api = module.getClassLoader().loadClass("eu.valnevan.alfred.inflow.backend.api.NodeLocatorService");
		// Object methods are delegated to the found NodeRef. Every other call returns its string,
		// so any lookup answers that node.
		Object locator = Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[] { api },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(found, args)
						: found.toString());
		// Registered in the module's BundleContext and unregistered in finally, so later tests
		// never see this locator.
		ServiceRegistration<?> registration = module.getBean(BundleContext.class).registerService(api.getName(),
				locator, null);
		try {
			// The document names /locator/b, but the locator points at the node under /locator/a.
			// The assertions show that node is updated and moved rather than a new one created.
			run(doc("found.txt", "/locator/b", ",'properties':{'cm:title':['located']}", exists("UPDATE")));
		} finally {
			registration.unregister();
		}
		assertEquals(found, node("/locator/b/found.txt"));
		assertEquals("located", nodes.getProperty(found, cm("title")));
		assertNull(nodes.getChildByName(node("/locator/a"), ContentModel.ASSOC_CONTAINS, "found.txt"));
	}

	@Test
	void deleteOfANodeWithChildrenIsRefusedUnlessTheirAssociationsAreIgnored() throws Exception {
		// Each folder is given a child, c.txt, before the delete is attempted.
		run(doc("c.txt", "/delete/kept", "", ""), doc("c.txt", "/delete/gone", "", ""));
		String delete = ",'uploadActions':{'onDocumentDoesNotExistAction':'FAIL','onDocumentExistsAction':'DELETE'},"
				+ "'deleteOptions':{'allowDeleteIfHasChildren':false";
		// Both deletes forbid deleting a node that has children; "gone" ignores cm:contains
		// children, so its child does not block it.
		Map<String, String> results = run(doc("kept", "/delete", "", delete + "}"),
				doc("gone", "/delete", "", delete + ",'childAssocTypeQNamesToIgnore':['cm:contains']}"));

		assertResult("FAILED .*cannot be deleted.*", results.get("kept"));
		// Looks up the child to show that the refused delete left it in place.
		node("/delete/kept/c.txt");
		assertResult("UPLOADED .*Deleted.*", results.get("gone"));
		assertNull(nodes.getChildByName(node("/delete"), ContentModel.ASSOC_CONTAINS, "gone"));
	}

	@Test
	void aResidualPropertyWithoutAValueValidatesAgainstTheNodeItMade() throws Exception {
		// A JSON null as the only value of a property the dictionary does not declare;
		// AllowResidualProperties lets it be written.
		String residual = ",'properties':{'cm:extra':[null]}";
		run(doc("res.txt", "/residual", residual, ",'options':['AllowResidualProperties']"));
		// Posting the same document again checks it against the node the first run made.
		Map<String, String> results = run(doc("res.txt", "/residual", residual, ",'options':['AllowResidualProperties']"));
		assertResult("UPLOADED .*identical content and metadata.*", results.get("res.txt"));
	}

	@Test
	void anyValuesTakeTheTypeTheyRead() {
		QName any = cm("anything");
		// The dictionary is overridden only for cm:anything, giving it the ANY type,
		// single-valued.
		TypeConverter converter = new TypeConverter(new HostNamespaceService(), new HostDictionaryService() {
			@Override
			public PropertyDefinition getProperty(QName propertyName) {
				return !any.equals(propertyName) ? super.getProperty(propertyName) : new PropertyDefinition() {
					@Override
					public DataTypeDefinition getDataType() {
						return () -> DataTypeDefinition.ANY;
					}

					@Override
					public boolean isMultiValued() {
						return false;
					}
				};
			}
		});
		// " true " is trimmed and becomes Boolean.TRUE, and "42" becomes the Integer 42.
		assertEquals(Boolean.TRUE, converter.convertPropertyValue(any, false, List.of(" true ")));
		assertEquals(42, converter.convertPropertyValue(any, false, List.of("42")));
		// 12345678901 is above the int maximum 2147483647, so the value stays a String.
		assertEquals("12345678901", converter.convertPropertyValue(any, false, List.of("12345678901")));
	}

	@Test
	void aRebuiltPathMatchKeepsItsCreators() {
		QNamePathMatch match = new QNamePathMatch.Builder().addCreators("alice").build();
		assertEquals(match, QNamePathMatch.Builder.from(match).build());
		QNamePathMatch partial = new QNamePathMatch.Builder().buildPartial();
		assertEquals(partial, QNamePathMatch.Builder.from(partial).build());
		Ancestor ancestor = new Ancestor.Builder().setRef(WS + "r").setChildRef(WS + "c").setChildType("cm:folder")
				.setChildAssocType("cm:contains").setChildAssocName("cm:c").build();
		assertEquals(ancestor, Ancestor.Builder.from(ancestor).build());
		// A fresh Ancestor builder's path match starts with "System" as its only creator.
		assertEquals(List.of("System"), new Ancestor.Builder().getQNamePathMatchBuilder().getCreators());
	}
}
