// Stands in for the document repository's version service (Version2ServiceImpl), the base of the
// parts' own version service: a node's versions are frozen copies, children of its version history
// node in the version store (Version2Model), ordered by their child association index.
package org.alfresco.repo.version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.policy.PolicyScope;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.version.ReservedVersionNameException;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionDoesNotExistException;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;

public class Version2ServiceImpl implements VersionService {

	private static final QName TYPE_VERSION_HISTORY = QName.createQName(Version2Model.NAMESPACE_URI,
			"versionHistory");
	private static final QName PROP_FROZEN_NODE_REF = QName.createQName(Version2Model.NAMESPACE_URI, "frozenNodeRef");

	protected NodeService nodeService;
	protected NodeService dbNodeService;
	protected DictionaryService dictionaryService;
	protected BehaviourFilter policyBehaviourFilter;

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setDbNodeService(NodeService dbNodeService) {
		this.dbNodeService = dbNodeService;
	}

	public void setSearcher(SearchService searcher) {
		// the stand-in finds versions without searching
	}

	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

	public void setPolicyComponent(PolicyComponent policyComponent) {
		// the stand-in registers no policies
	}

	public void setPolicyBehaviourFilter(BehaviourFilter policyBehaviourFilter) {
		this.policyBehaviourFilter = policyBehaviourFilter;
	}

	public void setPermissionService(PermissionService permissionService) {
		// versions are made by the stand-in without permission checks
	}

	/** Called once all collaborators are set. */
	public void initialise() {
		// the stand-in binds no policies
	}

	/** The next version number: one more than the versions the node has. */
	@Override
	public Version createVersion(NodeRef nodeRef, Map<String, Serializable> versionProperties) {
		VersionHistory history = getVersionHistory(nodeRef);
		return createVersion(nodeRef, versionProperties, history == null ? 1 : history.getAllVersions().size() + 1);
	}

	/**
	 * Makes the node versionable, runs defaultOnCreateVersion for its type and each aspect, and
	 * freezes it (createNewVersion) with the label that follows the head version's ("versionType"
	 * MAJOR: 1.1 to 2.0, else 1.1 to 1.2; the first is 1.0 or 0.1). The node takes the frozen
	 * version's label.
	 */
	protected Version createVersion(NodeRef nodeRef, Map<String, Serializable> origVersionProperties,
			int versionNumber) throws ReservedVersionNameException {
		Map<String, Serializable> versionProperties = new HashMap<>(origVersionProperties);
		if (!nodeService.hasAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE)) {
			nodeService.addAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE, null);
		}
		QName type = nodeService.getType(nodeRef);
		PolicyScope nodeDetails = new PolicyScope();
		defaultOnCreateVersion(type, nodeRef, versionProperties, nodeDetails);
		for (QName aspect : nodeService.getAspects(nodeRef)) {
			defaultOnCreateVersion(aspect, nodeRef, versionProperties, nodeDetails);
		}

		VersionHistory history = getVersionHistory(nodeRef);
		String[] head = (history == null ? "0.0" : history.getHeadVersion().getVersionLabel()).split("\\.");
		int major = Integer.parseInt(head[0]);
		int minor = head.length > 1 ? Integer.parseInt(head[1]) : 0;
		Map<QName, Serializable> standardVersionProperties = new HashMap<>();
		standardVersionProperties.put(Version2Model.PROP_QNAME_VERSION_LABEL,
				VersionType.MAJOR.equals(versionProperties.get("versionType")) ? (major + 1) + ".0"
						: major + "." + (minor + 1));
		standardVersionProperties.put(PROP_FROZEN_NODE_REF, nodeRef);

		NodeRef versionRef = createNewVersion(type, versionHistory(nodeRef, true), standardVersionProperties,
				versionProperties, versionNumber, nodeDetails);
		Version version = version(versionRef);
		nodeService.setProperty(nodeRef, ContentModel.PROP_VERSION_LABEL, version.getVersionLabel());
		return version;
	}

	/** The stand-in freezes all the node's properties in createNewVersion: a class adds nothing. */
	protected void defaultOnCreateVersion(QName classRef, NodeRef nodeRef, Map<String, Serializable> versionProperties,
			PolicyScope nodeDetails) {
	}

	/**
	 * A child of the version history (association type ver2:version) of the node's type, with the
	 * node's properties (less its sys: ids), the standard and the other version properties (in the
	 * version store model), the aspects of nodeDetails and the node's target associations.
	 */
	protected NodeRef createNewVersion(QName sourceTypeRef, NodeRef versionHistoryRef,
			Map<QName, Serializable> standardVersionProperties, Map<String, Serializable> versionProperties,
			int versionNumber, PolicyScope nodeDetails) {
		NodeRef versioned = (NodeRef) standardVersionProperties.get(PROP_FROZEN_NODE_REF);
		Map<QName, Serializable> frozen = dbNodeService.getProperties(versioned);
		frozen.keySet().removeIf(name -> ContentModel.SYSTEM_MODEL_1_0_URI.equals(name.getNamespaceURI()));
		versionProperties.forEach((name, value) -> frozen.put(QName.createQName(Version2Model.NAMESPACE_URI, name),
				value));
		frozen.putAll(standardVersionProperties);
		NodeRef version = dbNodeService.createNode(versionHistoryRef, Version2Model.CHILD_QNAME_VERSIONS,
				QName.createQName(Version2Model.NAMESPACE_URI, "version-" + versionNumber), sourceTypeRef, frozen)
				.getChildRef();
		for (QName aspect : nodeDetails.getAspects()) {
			dbNodeService.addAspect(version, aspect, null);
		}
		for (AssociationRef assoc : dbNodeService.getTargetAssocs(versioned, RegexQNamePattern.MATCH_ALL)) {
			dbNodeService.createAssociation(version, assoc.getTargetRef(), assoc.getTypeQName());
		}
		return version;
	}

	/** The versions in the order of their child associations, the last one the head. */
	@Override
	public VersionHistory getVersionHistory(NodeRef nodeRef) {
		NodeRef historyRef = versionHistory(nodeRef, false);
		if (historyRef == null) {
			return null;
		}
		List<Version> versions = new ArrayList<>();
		for (ChildAssociationRef assoc : dbNodeService.getChildAssocs(historyRef, Version2Model.CHILD_QNAME_VERSIONS,
				RegexQNamePattern.MATCH_ALL)) {
			versions.add(version(assoc.getChildRef()));
		}
		return new VersionHistory() {
			@Override
			public Version getHeadVersion() {
				return versions.get(versions.size() - 1);
			}

			@Override
			public Collection<Version> getAllVersions() {
				return versions;
			}

			@Override
			public Version getVersion(String versionLabel) {
				return versions.stream().filter(version -> versionLabel.equals(version.getVersionLabel())).findFirst()
						.orElseThrow(() -> new VersionDoesNotExistException(versionLabel));
			}
		};
	}

	/** The node's version history: a child of the version store's root named after the node's id. */
	private NodeRef versionHistory(NodeRef nodeRef, boolean create) {
		NodeRef root = dbNodeService.getRootNode(Version2Model.VERSION_STORE);
		QName name = QName.createQName(Version2Model.NAMESPACE_URI, nodeRef.getId());
		List<ChildAssociationRef> found = dbNodeService.getChildAssocs(root, ContentModel.ASSOC_CHILDREN, name);
		if (!found.isEmpty() || !create) {
			return found.isEmpty() ? null : found.get(0).getChildRef();
		}
		return dbNodeService.createNode(root, ContentModel.ASSOC_CHILDREN, name, TYPE_VERSION_HISTORY).getChildRef();
	}

	/** Its properties are those of the version node in the version store model, by local name. */
	private Version version(NodeRef versionRef) {
		Map<String, Serializable> properties = new HashMap<>();
		dbNodeService.getProperties(versionRef).forEach((name, value) -> {
			if (Version2Model.NAMESPACE_URI.equals(name.getNamespaceURI())) {
				properties.put(name.getLocalName(), value);
			}
		});
		return new FrozenVersion(versionRef, properties);
	}

	private record FrozenVersion(NodeRef frozenStateNodeRef, Map<String, Serializable> properties)
			implements Version {

		@Override
		public String getVersionLabel() {
			return (String) properties.get(Version2Model.PROP_QNAME_VERSION_LABEL.getLocalName());
		}

		@Override
		public NodeRef getFrozenStateNodeRef() {
			return frozenStateNodeRef;
		}

		@Override
		public Serializable getVersionProperty(String name) {
			return properties.get(name);
		}
	}
}
