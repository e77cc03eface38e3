// Stands in for the document repository's service registry (bean "ServiceRegistry"): hands out the
// host's services.
package org.alfresco.stub;

import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.module.ModuleService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.rule.RuleService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.transaction.TransactionService;

public class HostServiceRegistry implements ServiceRegistry {

	/**
	 * Each getter in this stub returns only what its setter was given, or null when it was never
	 * set. Alfresco's registry instead fetches each service from the application context by its
	 * bean name. It also offers many more services than the twelve held here.
	 */
	private ModuleService moduleService;
	private NodeService nodeService;
	private ContentService contentService;
	private MimetypeService mimetypeService;
	private DictionaryService dictionaryService;
	private NamespaceService namespaceService;
	private TransactionService transactionService;
	private PermissionService permissionService;
	private AuthorityService authorityService;
	private RuleService ruleService;
	private NodeLocatorService nodeLocatorService;
	private DescriptorService descriptorService;

	public void setModuleService(ModuleService moduleService) {
		this.moduleService = moduleService;
	}

	@Override
	public ModuleService getModuleService() {
		return moduleService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	@Override
	public NodeService getNodeService() {
		return nodeService;
	}

	public void setContentService(ContentService contentService) {
		this.contentService = contentService;
	}

	@Override
	public ContentService getContentService() {
		return contentService;
	}

	public void setMimetypeService(MimetypeService mimetypeService) {
		this.mimetypeService = mimetypeService;
	}

	@Override
	public MimetypeService getMimetypeService() {
		return mimetypeService;
	}

	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

	@Override
	public DictionaryService getDictionaryService() {
		return dictionaryService;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

	@Override
	public NamespaceService getNamespaceService() {
		return namespaceService;
	}

	public void setTransactionService(TransactionService transactionService) {
		this.transactionService = transactionService;
	}

	@Override
	public TransactionService getTransactionService() {
		return transactionService;
	}

	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	@Override
	public PermissionService getPermissionService() {
		return permissionService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	@Override
	public AuthorityService getAuthorityService() {
		return authorityService;
	}

	public void setRuleService(RuleService ruleService) {
		this.ruleService = ruleService;
	}

	@Override
	public RuleService getRuleService() {
		return ruleService;
	}

	public void setNodeLocatorService(NodeLocatorService nodeLocatorService) {
		this.nodeLocatorService = nodeLocatorService;
	}

	@Override
	public NodeLocatorService getNodeLocatorService() {
		return nodeLocatorService;
	}

	public void setDescriptorService(DescriptorService descriptorService) {
		this.descriptorService = descriptorService;
	}

	@Override
	public DescriptorService getDescriptorService() {
		return descriptorService;
	}
}
