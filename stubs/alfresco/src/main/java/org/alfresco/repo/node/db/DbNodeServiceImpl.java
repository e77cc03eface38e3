// Stands in for the document repository's node service (beans "NodeService" and "dbNodeService"):
// nodes in memory, each store with a root node, the workspace store with company home
// (app:company_home) and the category root (cm:categoryRoot) under its root, the archive store
// (deleted nodes) and the version store (Version2Model). Property values of the model are kept as
// their data type's Java type. Peer associations between nodes; child associations ordered by their
// index (NodeDAO). Changes made in a transaction are undone when it fails.
package org.alfresco.repo.node.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.version.Version2Model;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.AssociationExistsException;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.repository.datatype.DefaultTypeConverter;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;
import org.alfresco.stub.HostTransactions;

/**
 * Unlike the repository's database-backed service, all state lives in maps guarded by this
 * object's lock, and each change registers its own undo through HostTransactions.onRollback rather
 * than relying on a database rollback. Database ids are handed out from a counter starting at 1,
 * so they restart with each instance.
 */
public class DbNodeServiceImpl implements NodeService {

	public static final QName COMPANY_HOME = QName.createQName("http://www.alfresco.org/model/application/1.0",
			"company_home");
	private static final QName CATEGORY_ROOT = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI,
			"categoryRoot");
	private static final QName TYPE_CATEGORY_ROOT = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI,
			"category_root");
	private static final QName TYPE_STORE_ROOT = QName.createQName(ContentModel.SYSTEM_MODEL_1_0_URI, "store_root");
	private static final Set<QName> SYSTEM_PROPERTIES = Set.of(ContentModel.PROP_NODE_UUID,
			ContentModel.PROP_NODE_DBID, ContentModel.PROP_STORE_PROTOCOL, ContentModel.PROP_STORE_IDENTIFIER);

	private static final class Node {
		final NodeRef ref;
		QName type;
		final Map<QName, Serializable> properties = new HashMap<>();
		final Set<QName> aspects = new LinkedHashSet<>();
		/** the primary one first */
		final List<ChildAssociationRef> parentAssocs = new ArrayList<>();
		final List<ChildAssociationRef> childAssocs = new ArrayList<>();

		Node(NodeRef ref, QName type) {
			this.ref = ref;
			this.type = type;
		}
	}

	private final Map<NodeRef, Node> nodes = new HashMap<>();
	private final Map<StoreRef, NodeRef> roots = new HashMap<>();
	private final AtomicLong nextDbid = new AtomicLong(1);
	private final Map<ChildAssociationRef, Integer> childIndexes = new HashMap<>();
	private final List<AssociationRef> peers = new ArrayList<>();
	private DictionaryService dictionaryService;

	public DbNodeServiceImpl() {
		NodeRef root = createRoot(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		Map<QName, Serializable> name = new HashMap<>(Map.of(ContentModel.PROP_NAME, "Company Home"));
		addNode(root, ContentModel.ASSOC_CHILDREN, COMPANY_HOME, ContentModel.TYPE_FOLDER, name);
		addNode(root, ContentModel.ASSOC_CHILDREN, CATEGORY_ROOT, TYPE_CATEGORY_ROOT, new HashMap<>());
		createRoot(StoreRef.STORE_REF_ARCHIVE_SPACESSTORE);
		createRoot(Version2Model.VERSION_STORE);
	}

	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

	private NodeRef createRoot(StoreRef store) {
		Node root = new Node(new NodeRef(store, UUID.randomUUID().toString()), TYPE_STORE_ROOT);
		setSystemProperties(root);
		nodes.put(root.ref, root);
		roots.put(store, root.ref);
		return root.ref;
	}

	private void setSystemProperties(Node node) {
		node.properties.put(ContentModel.PROP_NODE_UUID, node.ref.getId());
		node.properties.put(ContentModel.PROP_STORE_PROTOCOL, node.ref.getStoreRef().getProtocol());
		node.properties.put(ContentModel.PROP_STORE_IDENTIFIER, node.ref.getStoreRef().getIdentifier());
		node.properties.computeIfAbsent(ContentModel.PROP_NODE_DBID, key -> nextDbid.getAndIncrement());
	}

	private Node node(NodeRef nodeRef) {
		Node node = nodes.get(nodeRef);
		if (node == null) {
			// A missing node gives IllegalArgumentException here, where the repository's node
			// service throws InvalidNodeRefException.
			throw new IllegalArgumentException("Node does not exist: " + nodeRef);
		}
		return node;
	}

	private void checkClass(QName className, boolean aspect) {
		ClassDefinition definition = dictionaryService == null ? null : dictionaryService.getClass(className);
		if (definition == null || definition.isAspect() != aspect) {
			// The repository's node service throws InvalidTypeException or InvalidAspectException
			// here. This stub throws IllegalArgumentException, and with no dictionary service set
			// it rejects every type and aspect.
			throw new IllegalArgumentException((aspect ? "Aspect" : "Type") + " is not defined: " + className);
		}
	}

	/** A value of a property of the model, as its data type's Java type (a date as a Date, ...). */
	private Serializable typed(QName property, Serializable value) {
		PropertyDefinition definition = dictionaryService == null ? null : dictionaryService.getProperty(property);
		return definition == null || value == null ? value
				: (Serializable) DefaultTypeConverter.INSTANCE.convert(definition.getDataType(), value);
	}

	private static boolean matches(QNamePattern pattern, QName qname) {
		return pattern == null || pattern.isMatch(qname);
	}

	@Override
	public synchronized NodeRef getRootNode(StoreRef storeRef) {
		NodeRef root = roots.get(storeRef);
		if (root == null) {
			// An unknown store gives IllegalArgumentException here, where the repository throws
			// InvalidStoreRefException.
			throw new IllegalArgumentException("Store does not exist: " + storeRef);
		}
		return root;
	}

	@Override
	public synchronized boolean exists(NodeRef nodeRef) {
		return nodes.containsKey(nodeRef);
	}

	@Override
	public synchronized NodeRef.Status getNodeStatus(NodeRef nodeRef) {
		return nodes.containsKey(nodeRef) ? new NodeRef.Status(false) : null;
	}

	@Override
	public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
			QName nodeTypeQName) {
		return createNode(parentRef, assocTypeQName, assocQName, nodeTypeQName, new HashMap<>());
	}

	@Override
	public synchronized ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
			QName nodeTypeQName, Map<QName, Serializable> properties) {
		checkClass(nodeTypeQName, false);
		// Unlike the repository's node service, this adds none of the type's mandatory aspects or
		// default property values, so the node holds only the given properties and the sys: ids.
		return addNode(parentRef, assocTypeQName, assocQName, nodeTypeQName, properties);
	}

	private ChildAssociationRef addNode(NodeRef parentRef, QName assocTypeQName, QName assocQName, QName type,
			Map<QName, Serializable> properties) {
		Node parent = node(parentRef);
		Object uuid = properties.get(ContentModel.PROP_NODE_UUID);
		Object protocol = properties.get(ContentModel.PROP_STORE_PROTOCOL);
		Object identifier = properties.get(ContentModel.PROP_STORE_IDENTIFIER);
		StoreRef store = protocol != null && identifier != null ? new StoreRef(protocol.toString(), identifier.toString())
				: parentRef.getStoreRef();
		NodeRef ref = new NodeRef(store, uuid != null ? uuid.toString() : UUID.randomUUID().toString());
		if (nodes.containsKey(ref)) {
			throw new IllegalStateException("Node already exists: " + ref);
		}
		Node node = new Node(ref, type);
		properties.forEach((key, value) -> node.properties.put(key, typed(key, value)));
		node.properties.remove(ContentModel.PROP_NODE_DBID);
		setSystemProperties(node);
		ChildAssociationRef assoc = new ChildAssociationRef(assocTypeQName, parentRef, assocQName, ref, true);
		node.parentAssocs.add(assoc);
		parent.childAssocs.add(assoc);
		nodes.put(ref, node);
		HostTransactions.onRollback(() -> {
			synchronized (this) {
				nodes.remove(ref);
				parent.childAssocs.remove(assoc);
			}
		});
		return assoc;
	}

	@Override
	public synchronized QName getType(NodeRef nodeRef) {
		return node(nodeRef).type;
	}

	@Override
	public synchronized Set<QName> getAspects(NodeRef nodeRef) {
		return new LinkedHashSet<>(node(nodeRef).aspects);
	}

	@Override
	public synchronized boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName) {
		return node(nodeRef).aspects.contains(aspectTypeQName);
	}

	@Override
	public synchronized void addAspect(NodeRef nodeRef, QName aspectTypeQName,
			Map<QName, Serializable> aspectProperties) {
		checkClass(aspectTypeQName, true);
		Node node = node(nodeRef);
		if (aspectProperties != null) {
			addProperties(nodeRef, aspectProperties);
		}
		// The aspect's default property values and mandatory aspects are not added, unlike in the
		// repository's node service, which applies both.
		if (node.aspects.add(aspectTypeQName)) {
			HostTransactions.onRollback(() -> {
				synchronized (this) {
					node.aspects.remove(aspectTypeQName);
				}
			});
		}
	}

	@Override
	public synchronized Map<QName, Serializable> getProperties(NodeRef nodeRef) {
		return new HashMap<>(node(nodeRef).properties);
	}

	@Override
	public synchronized Serializable getProperty(NodeRef nodeRef, QName qname) {
		return node(nodeRef).properties.get(qname);
	}

	/** The node's own sys: ids are kept. */
	@Override
	public synchronized void setProperties(NodeRef nodeRef, Map<QName, Serializable> properties) {
		Node node = node(nodeRef);
		Map<QName, Serializable> before = new HashMap<>(node.properties);
		node.properties.keySet().retainAll(SYSTEM_PROPERTIES);
		properties.forEach((key, value) -> {
			if (!SYSTEM_PROPERTIES.contains(key)) {
				node.properties.put(key, typed(key, value));
			}
		});
		HostTransactions.onRollback(() -> {
			synchronized (this) {
				node.properties.clear();
				node.properties.putAll(before);
			}
		});
	}

	@Override
	public synchronized void addProperties(NodeRef nodeRef, Map<QName, Serializable> properties) {
		Map<QName, Serializable> all = getProperties(nodeRef);
		all.putAll(properties);
		setProperties(nodeRef, all);
	}

	@Override
	public synchronized void setProperty(NodeRef nodeRef, QName qname, Serializable value) {
		Map<QName, Serializable> all = getProperties(nodeRef);
		all.put(qname, value);
		setProperties(nodeRef, all);
	}

	@Override
	public synchronized ChildAssociationRef getPrimaryParent(NodeRef nodeRef) {
		Node node = node(nodeRef);
		return node.parentAssocs.isEmpty() ? new ChildAssociationRef(null, null, null, nodeRef, true)
				: node.parentAssocs.get(0);
	}

	@Override
	public synchronized List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef) {
		return new ArrayList<>(node(nodeRef).parentAssocs);
	}

	@Override
	public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef) {
		return getChildAssocs(nodeRef, null, null, Integer.MAX_VALUE, false);
	}

	@Override
	public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern,
			QNamePattern qnamePattern) {
		return getChildAssocs(nodeRef, typeQNamePattern, qnamePattern, Integer.MAX_VALUE, false);
	}

	@Override
	public synchronized List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern,
			QNamePattern qnamePattern, int maxResults, boolean preload) {
		List<ChildAssociationRef> ret = new ArrayList<>();
		List<ChildAssociationRef> ordered = new ArrayList<>(node(nodeRef).childAssocs);
		ordered.sort(Comparator.comparingInt(assoc -> childIndexes.getOrDefault(assoc, 0)));
		for (ChildAssociationRef assoc : ordered) {
			if (ret.size() < maxResults && matches(typeQNamePattern, assoc.getTypeQName())
					&& matches(qnamePattern, assoc.getQName())) {
				ret.add(assoc);
			}
		}
		return ret;
	}

	/** Names compare without case, as names of one folder are unique without case. */
	@Override
	public synchronized NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName) {
		for (ChildAssociationRef assoc : node(nodeRef).childAssocs) {
			Object name = node(assoc.getChildRef()).properties.get(ContentModel.PROP_NAME);
			if (assoc.getTypeQName().equals(assocTypeQName) && childName.equalsIgnoreCase(String.valueOf(name))) {
				return assoc.getChildRef();
			}
		}
		return null;
	}

	@Override
	public synchronized int countChildAssocs(NodeRef nodeRef, boolean isPrimary) {
		return (int) node(nodeRef).childAssocs.stream().filter(assoc -> !isPrimary || assoc.isPrimary()).count();
	}

	@Override
	public synchronized ChildAssociationRef moveNode(NodeRef nodeToMoveRef, NodeRef newParentRef,
			QName assocTypeQName, QName assocQName) {
		ChildAssociationRef moved = new ChildAssociationRef(assocTypeQName, newParentRef, assocQName, nodeToMoveRef,
				true);
		unlink(getPrimaryParent(nodeToMoveRef));
		link(moved);
		return moved;
	}

	/** The node and its primary descendants leave their store; workspace nodes go to the archive store. */
	@Override
	public synchronized void deleteNode(NodeRef nodeRef) {
		boolean archive = nodeRef.getStoreRef().equals(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		delete(node(nodeRef), archive ? getRootNode(StoreRef.STORE_REF_ARCHIVE_SPACESSTORE) : null,
				ContentModel.ASSOC_CHILDREN, getPrimaryParent(nodeRef).getQName());
	}

	private void delete(Node node, NodeRef archiveParent, QName assocTypeQName, QName assocQName) {
		NodeRef archived = null;
		if (archiveParent != null) {
			Map<QName, Serializable> properties = new HashMap<>(node.properties);
			properties.put(ContentModel.PROP_STORE_PROTOCOL, archiveParent.getStoreRef().getProtocol());
			properties.put(ContentModel.PROP_STORE_IDENTIFIER, archiveParent.getStoreRef().getIdentifier());
			archived = addNode(archiveParent, assocTypeQName, assocQName, node.type, properties)
					.getChildRef();
			nodes.get(archived).aspects.addAll(node.aspects);
		}
		new ArrayList<>(node.parentAssocs).forEach(this::unlink);
		for (ChildAssociationRef assoc : new ArrayList<>(node.childAssocs)) {
			if (assoc.isPrimary()) {
				delete(node(assoc.getChildRef()), archived, assoc.getTypeQName(), assoc.getQName());
			} else {
				unlink(assoc);
			}
		}
		for (AssociationRef peer : new ArrayList<>(peers)) {
			if (peer.getSourceRef().equals(node.ref) || peer.getTargetRef().equals(node.ref)) {
				remove(peers, peer);
			}
		}
		nodes.remove(node.ref);
		HostTransactions.onRollback(() -> {
			synchronized (this) {
				nodes.put(node.ref, node);
			}
		});
	}

	@Override
	public synchronized void setType(NodeRef nodeRef, QName typeQName) {
		checkClass(typeQName, false);
		Node node = node(nodeRef);
		QName before = node.type;
		node.type = typeQName;
		HostTransactions.onRollback(() -> {
			synchronized (this) {
				node.type = before;
			}
		});
	}

	@Override
	public synchronized void removeAspect(NodeRef nodeRef, QName aspectTypeQName) {
		Node node = node(nodeRef);
		// Only the aspect name is dropped: its properties stay on the node, whereas the
		// repository's node service removes them along with the aspect.
		if (node.aspects.remove(aspectTypeQName)) {
			HostTransactions.onRollback(() -> {
				synchronized (this) {
					node.aspects.add(aspectTypeQName);
				}
			});
		}
	}

	@Override
	public synchronized ChildAssociationRef addChild(NodeRef parentRef, NodeRef childRef, QName assocTypeQName,
			QName qname) {
		ChildAssociationRef assoc = new ChildAssociationRef(assocTypeQName, parentRef, qname, childRef, false);
		link(assoc);
		return assoc;
	}

	@Override
	public synchronized boolean removeChildAssociation(ChildAssociationRef childAssocRef) {
		return unlink(childAssocRef);
	}

	/** A primary association comes first among the child's parent associations. */
	private void link(ChildAssociationRef assoc) {
		List<ChildAssociationRef> parentAssocs = node(assoc.getChildRef()).parentAssocs;
		add(node(assoc.getParentRef()).childAssocs, assoc);
		add(parentAssocs, assoc);
		if (assoc.isPrimary()) {
			Collections.rotate(parentAssocs, 1);
			HostTransactions.onRollback(() -> {
				synchronized (this) {
					Collections.rotate(parentAssocs, -1);
				}
			});
		}
	}

	private boolean unlink(ChildAssociationRef assoc) {
		boolean removed = remove(node(assoc.getParentRef()).childAssocs, assoc);
		remove(node(assoc.getChildRef()).parentAssocs, assoc);
		return removed;
	}

	/** Appends the item, undone when the transaction fails. */
	private <T> void add(List<T> list, T item) {
		list.add(item);
		HostTransactions.onRollback(() -> {
			synchronized (this) {
				list.remove(list.size() - 1);
			}
		});
	}

	/** Removes the item, put back in its place when the transaction fails. */
	private <T> boolean remove(List<T> list, T item) {
		int index = list.indexOf(item);
		if (index < 0) {
			return false;
		}
		T removed = list.remove(index);
		HostTransactions.onRollback(() -> {
			synchronized (this) {
				list.add(index, removed);
			}
		});
		return true;
	}

	@Override
	public synchronized AssociationRef createAssociation(NodeRef sourceRef, NodeRef targetRef,
			QName assocTypeQName) {
		node(sourceRef);
		node(targetRef);
		AssociationRef assoc = new AssociationRef(sourceRef, assocTypeQName, targetRef);
		if (peers.contains(assoc)) {
			throw new AssociationExistsException("Association exists: " + assoc);
		}
		add(peers, assoc);
		return assoc;
	}

	@Override
	public synchronized void removeAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName) {
		remove(peers, new AssociationRef(sourceRef, assocTypeQName, targetRef));
	}

	@Override
	public synchronized List<AssociationRef> getSourceAssocs(NodeRef targetRef, QNamePattern qnamePattern) {
		return peers.stream().filter(assoc -> assoc.getTargetRef().equals(targetRef)
				&& matches(qnamePattern, assoc.getTypeQName())).collect(Collectors.toList());
	}

	@Override
	public synchronized List<AssociationRef> getTargetAssocs(NodeRef sourceRef, QNamePattern qnamePattern) {
		return peers.stream().filter(assoc -> assoc.getSourceRef().equals(sourceRef)
				&& matches(qnamePattern, assoc.getTypeQName())).collect(Collectors.toList());
	}

	/** For the stand-in's NodeDAO: the node of that sys:node-dbid, or null. */
	public synchronized NodeRef getNodeRef(Long dbid) {
		for (Node node : nodes.values()) {
			if (dbid.equals(node.properties.get(ContentModel.PROP_NODE_DBID))) {
				return node.ref;
			}
		}
		return null;
	}

	/** For the stand-in's NodeDAO: the index that orders the association among its parent's children (0 by default). */
	public synchronized void setChildAssocIndex(ChildAssociationRef assoc, int index) {
		Integer before = childIndexes.put(assoc, index);
		HostTransactions.onRollback(() -> {
			synchronized (this) {
				childIndexes.put(assoc, before == null ? 0 : before);
			}
		});
	}
}
