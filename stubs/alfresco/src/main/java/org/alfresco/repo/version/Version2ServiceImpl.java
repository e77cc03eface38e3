// Stands in for the document repository's version service (Version2ServiceImpl), the base of the
// parts' own version service.
package org.alfresco.repo.version;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.policy.PolicyScope;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.version.ReservedVersionNameException;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.QName;

public class Version2ServiceImpl implements VersionService {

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

	@Override
	public Version createVersion(NodeRef nodeRef, Map<String, Serializable> versionProperties) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	protected Version createVersion(NodeRef nodeRef, Map<String, Serializable> origVersionProperties,
			int versionNumber) throws ReservedVersionNameException {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	protected void defaultOnCreateVersion(QName classRef, NodeRef nodeRef, Map<String, Serializable> versionProperties,
			PolicyScope nodeDetails) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	protected NodeRef createNewVersion(QName sourceTypeRef, NodeRef versionHistoryRef,
			Map<QName, Serializable> standardVersionProperties, Map<String, Serializable> versionProperties,
			int versionNumber, PolicyScope nodeDetails) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}

	@Override
	public VersionHistory getVersionHistory(NodeRef nodeRef) {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}
}
