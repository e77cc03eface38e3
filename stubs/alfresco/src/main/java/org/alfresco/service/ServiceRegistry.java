// Stands in for the document repository's ServiceRegistry: hands out the host's services.
package org.alfresco.service;

import org.alfresco.repo.nodelocator.NodeLocatorService;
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

/**
 * Declares only some of the getters of Alfresco's ServiceRegistry, which also hands out search,
 * file-folder and other services that this stub omits.
 */
public interface ServiceRegistry {

	ModuleService getModuleService();

	NodeService getNodeService();

	ContentService getContentService();

	MimetypeService getMimetypeService();

	DictionaryService getDictionaryService();

	NamespaceService getNamespaceService();

	TransactionService getTransactionService();

	PermissionService getPermissionService();

	AuthorityService getAuthorityService();

	RuleService getRuleService();

	NodeLocatorService getNodeLocatorService();

	DescriptorService getDescriptorService();
}
