/*
 * Connects pipeline documents to the Alfresco repository: it finds existing nodes, creates or
 * overwrites them with properties, aspects, permissions, associations and versions, stores
 * standalone content, deletes nodes after child checks, and compares a node with expected
 * metadata. The constructor takes the core services from the ServiceRegistry and builds helper
 * handlers that share one TypeConverter and one pair of policy and rule filters. Write paths
 * disable the requested policies and rules first, then change the node, and create a version last,
 * so the version captures the final state. Transactions and content storage run as the configured
 * user through runAs; the other methods run in the caller's security context. overwriteNodeInfo
 * reuses validateNode against a frozen version to decide whether an existing version label makes
 * the update a no-op.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.backend.api.NodeLocatorService;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.associations.AlfrescoAncestorHandler;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.associations.AlfrescoAssociationHandler;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.categories.CategoryHelper;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.NodeInfo;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.ValidationResult;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.permissions.AlfrescoPermissionHandler;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.policy.AlfrescoPolicyFilter;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.rules.AlfrescoRuleFilter;
import eu.valnevan.alfred.inflow.model.NodePermissions;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.VersionInfo;
import eu.valnevan.alfred.inflow.model.action.DeleteOptions;
import eu.valnevan.alfred.inflow.model.associations.Ancestor;
import eu.valnevan.alfred.inflow.model.associations.Associations;
import eu.valnevan.alfred.inflow.model.associations.ChildAssociation;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;
import eu.valnevan.alfred.inflow.utils.AssociationsUtils;
import eu.valnevan.alfred.inflow.utils.StringUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.ChildAssociationDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionDoesNotExistException;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.ParameterCheck;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final and set once in the constructor; the helper handlers are built here rather
 * than injected.
 */
public class AlfrescoRepositoryFacadeImpl implements AlfrescoRepositoryFacade {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoRepositoryFacadeImpl.class);

    private final NodeService nodeService;
    private final ContentService contentService;
    private final MimetypeService mimetypeService;
    private final DictionaryService dictionaryService;
    private final VersionService versionService;

    private final AlfrescoPermissionHandler permissionHandler;
    private final AlfrescoAssociationHandler assocHandler;
    private final AlfrescoAncestorHandler ancestorHandler;
    private final AlfrescoPolicyFilter policyFilter;
    private final AlfrescoRuleFilter ruleFilter;

    private final NodeValidator nodeValidator;
    private final CategoryHelper categoryHelper;

    private final TransactionService transactionService;
    /**
     * User that runAs executes as; when null, every transaction and storeContent call throws
     * IllegalStateException, while lookups that don't go through runAs still work.
     */
    private final String authenticatedUser;
    /**
     * OSGi context that getExistingNode queries on each call, so NodeLocatorService registrations
     * added or removed later are seen.
     */
    private final BundleContext bundleContext;
    private final FileFolderService fileFolderService;
    private final TypeConverter typeConverter;

    public AlfrescoRepositoryFacadeImpl(ServiceRegistry serviceRegistry,
                                        BehaviourFilter behaviourFilter,
                                        FileFolderService fileFolderService,
                                        VersionService versionService,
                                        String authenticatedUser,
                                        BundleContext bundleContext
    ) {
        this.fileFolderService = fileFolderService;
        this.transactionService = serviceRegistry.getTransactionService();
        this.authenticatedUser = authenticatedUser;
        this.nodeService = serviceRegistry.getNodeService();
        this.contentService = serviceRegistry.getContentService();
        this.mimetypeService = serviceRegistry.getMimetypeService();
        this.dictionaryService = serviceRegistry.getDictionaryService();
        this.versionService = versionService;

        this.nodeValidator = new NodeValidator(serviceRegistry);
        this.categoryHelper = new CategoryHelper(nodeService, dictionaryService, transactionService,
                fileFolderService);

        this.bundleContext = bundleContext;
        this.permissionHandler = new AlfrescoPermissionHandler(serviceRegistry.getPermissionService(),
                serviceRegistry.getAuthorityService());
        this.assocHandler = new AlfrescoAssociationHandler(
                serviceRegistry.getNodeService(),
                serviceRegistry.getNamespaceService()
        );
        // The converter must exist before policyFilter and ancestorHandler, which both receive it;
        // ancestorHandler also gets the same policyFilter and ruleFilter instances this facade
        // uses.
        this.typeConverter = new TypeConverter(
                serviceRegistry.getNamespaceService(),
                dictionaryService);
        this.policyFilter = new AlfrescoPolicyFilter(
                behaviourFilter,
                typeConverter);
        this.ruleFilter = new AlfrescoRuleFilter(serviceRegistry.getRuleService());
        this.ancestorHandler = new AlfrescoAncestorHandler(serviceRegistry.getNodeService(),
                policyFilter, ruleFilter, typeConverter);
    }

    /**
     * Splits a path into its different elements. Removes the empty elements.
     */
    private String[] splitPath(String path) {
        // Per the comment above, a leading, trailing or doubled slash gives no element, so
        // '/a//b/' becomes ['a','b'].
        return StringUtils.splitAndRemoveEmpty(path, "/");
    }

    @Override
    public String getOrCreatePath(String path, boolean createIfNotExists) {
        // Path elements are display names, not association QNames; the folder found, or created
        // when createIfNotExists is true, is turned back into a noderef string.
        return TypeConverter.toString(
                fileFolderService.getFolderByDisplayPath(splitPath(path), createIfNotExists)
        );
    }

    /**
     * Lookup order is: an explicit or ancestor-derived noderef, then the ancestor handler, then
     * registered NodeLocatorService instances, and only when none is registered, a lookup by
     * parent and name or by display path.
     */
    @Override
    public String getExistingNode(PipelineDocument pipelineDocument) {
        String expectedNodeRef = extractExpectedNodeRef(pipelineDocument);

        if (StringUtils.hasText(expectedNodeRef)) {
            // findNodeByNodeRef keeps only the uuid and probes the workspace store, then the
            // archive store, so an archived node can be returned here.
            String foundNoderef = findNodeByNodeRef(expectedNodeRef);
            if (foundNoderef != null) {
                return foundNoderef;
            }
        }

        // When ancestors exist, the search ends here with the ancestor handler's result, which may
        // be null; locators and the path lookup are never tried.
        if (AssociationsUtils.hasAncestors(pipelineDocument)) {
            return ancestorHandler.locateExistingChild(
                    pipelineDocument.getParentNoderef().orElse(null),
                    AssociationsUtils.getFirstAncestor(pipelineDocument.getAssociations().orElse(null)));
        }

        Collection<ServiceReference<NodeLocatorService>> nodeLocatorServiceReferences;
        try {
            // A null filter selects every registration of the interface; the framework returns
            // null rather than an empty collection when there are none, hence the null check
            // below.
            nodeLocatorServiceReferences = bundleContext.getServiceReferences(NodeLocatorService.class, null);
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException("'null' filter will never have a valid syntax", e);
        }
        // The path-based lookup only runs when no locator is registered; if locators exist but all
        // return null, the method returns null without trying the path.
        if (nodeLocatorServiceReferences == null || nodeLocatorServiceReferences.isEmpty()) {
            return getExistingNodePathBased(pipelineDocument);
        }
        for (ServiceReference<NodeLocatorService> nodeLocatorRef : nodeLocatorServiceReferences) {
            // The bean name is read only when debug logging is on; otherwise the placeholder
            // stays, but it is never printed because both messages log at debug level.
            String beanName = "UNKNOWN";
            if (logger.isDebugEnabled()) {
                beanName = (String) nodeLocatorRef.getProperty("org.springframework.osgi.bean.name");
                logger.debug(String.format("Searching for node '%s' with NodeLocatorService '%s'",
                        pipelineDocument.getMetadata().getName(), beanName));
            }
            // Each getService is matched by ungetService in the finally block, on continue and on
            // return alike, so every locator that is tried is released; the first non-null result
            // wins, in the order the framework returned the references.
            NodeLocatorService nodeLocator = bundleContext.getService(nodeLocatorRef);
            try {
                String locatedNode = nodeLocator.locateNode(pipelineDocument);
                if (locatedNode == null) {
                    continue;
                }
                logger.debug(String.format("Node '%s' located by NodeLocatorService '%s': '%s'",
                        pipelineDocument.getMetadata().getName(), beanName, locatedNode));
                return locatedNode;
            } finally {
                bundleContext.ungetService(nodeLocatorRef);
            }
        }

        return null;
    }

    /**
     * @param pd PipelineDocument
     * @return the noderef provided by pd, or the child noderef (of the first ancestor) if no direct noderef
     */
    private String extractExpectedNodeRef(PipelineDocument pd) {
        if (pd.getNoderef().isPresent()) {
            return pd.getNoderef().get();
        }

        // The first ancestor's child ref only serves as the expected noderef when the document
        // carries no direct noderef.
        if (AssociationsUtils.hasAncestors(pd)) {
            Ancestor leafAncestor = AssociationsUtils.getFirstAncestor(pd.getAssociations().orElse(null));
            if (leafAncestor != null) {
                return leafAncestor.getChildRef();
            }
        }

        return null;
    }

    private String getExistingNodePathBased(PipelineDocument pipelineDocument) {
        // With a parent given, the node is looked up by name under that parent through the
        // association type derived from the associations, defaulting to cm:contains; the metadata
        // path is then ignored.
        if (pipelineDocument.getParentNoderef().isPresent()) {
            logger.debug("Locating node '{}' in parent '{}'",
                    pipelineDocument.getMetadata().getName(),
                    pipelineDocument.getParentNoderef().get());
            return TypeConverter.toString(fileFolderService.getChildByName(
                    TypeConverter.toNodeRef(pipelineDocument.getParentNoderef().get()),
                    extractAssocTypeQName(pipelineDocument.getAssociations().orElse(null)),
                    pipelineDocument.getMetadata().getName()));
        }

        // Without a parent, the metadata path and name are joined, e.g. path '/Sites/docs' and
        // name 'a.txt' give '/Sites/docs/a.txt', which splitPath turns into
        // ['Sites','docs','a.txt'].
        String path = pipelineDocument.getMetadata().getPath() + "/" + pipelineDocument.getMetadata().getName();
        logger.debug("Locating node by path: '{}'", path);
        return getPath(path);
    }

    /**
     * The node at the display path (names below company home), or null; nothing is created.
     */
    private String getPath(String path) {
        return getOrCreatePath(path, false);
    }

    @Override
    public <T> T doInWriteTransaction(Callable<T> callable) {
        // Zero retries: the callable runs once and a retryable failure propagates instead of
        // re-running it.
        return doInWriteTransaction(callable, 0);
    }

    @Override
    public <T> T doInWriteTransaction(Callable<T> callable, int maxRetries) {
        // The retry count is set on the helper returned by the transaction service before the
        // transaction starts.
        RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
        helper.setMaxRetries(maxRetries);
        // The flags mean read-write and requiresNew, so the callable gets its own transaction even
        // when called inside another one; runAs wraps the whole transaction so it executes as
        // authenticatedUser.
        return runAs(() -> helper.doInTransaction(callable::call, false, true));
    }

    @Override
    public <T> T doInReadTransaction(Callable<T> callable) {
        RetryingTransactionHelper helper = transactionService.getRetryingTransactionHelper();
        helper.setMaxRetries(0);
        // Read-only, in its own new transaction, and never retried.
        return runAs(() -> helper.doInTransaction(callable::call, true, true));
    }

    @Override
    public boolean checkNodeExists(String noderef) {
        return nodeService.exists(new NodeRef(noderef));
    }

    @Override
    public String findNodeById(String uuid) {
        // The workspace store is checked before the archive store, so a uuid present in both
        // resolves to workspace; null means neither store has it.
        NodeRef workSpaceNodeRef = new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, uuid);
        if (checkNodeExists(workSpaceNodeRef.toString())) {
            return workSpaceNodeRef.toString();
        }

        NodeRef archiveSpaceNodeRef = new NodeRef(StoreRef.STORE_REF_ARCHIVE_SPACESSTORE, uuid);
        if (checkNodeExists(archiveSpaceNodeRef.toString())) {
            return archiveSpaceNodeRef.toString();
        }

        return null;
    }

    @Override
    public String findNodeByNodeRef(String noderef) {
        NodeRef nodeRef = new NodeRef(noderef);
        return findNodeById(nodeRef.getId());
    }

    @Override
    public void deleteNode(String noderef, NodeInfo nodeInfo) {
        final NodeRef toDelete = TypeConverter.toNodeRef(noderef);

        // A null nodeInfo skips the filters and the child check, so the node is deleted without
        // conditions.
        if (nodeInfo != null) {
            // Policies and rules named by the filters are turned off before the check and the
            // delete, so they do not fire during the delete.
            policyFilter.disablePolicies(nodeInfo.getPolicyFilter().orElse(null));
            ruleFilter.disableRules(nodeInfo.getRuleFilter().orElse(null));

            assertMayDelete(toDelete, nodeInfo.getDeleteOptions().orElse(null));
        }

        nodeService.deleteNode(TypeConverter.toNodeRef(noderef));
    }

    /**
     * Checks if this node can be deleted
     */
    private void assertMayDelete(NodeRef toDelete, DeleteOptions options) {
        // Null options allow the delete.
        if (options == null) {
            return;
        }

        // countChildAssocs with true counts only primary children; when there are none, the check
        // passes without listing associations.
        if (!options.getAllowDeleteIfHasChildren() &&
                nodeService.countChildAssocs(toDelete, true) != 0) {

            Set<QName> assocTypeQNamesToIgnore = typeConverter.toQNames(
                    options.getChildAssocTypeQNamesToIgnore());
            // An empty ignore set matches every association type; otherwise only types outside the
            // set match, e.g. with cm:rendition ignored, a node whose only children are renditions
            // may be deleted.
            QNamePattern assocTypeQNameMatcher = assocTypeQNamesToIgnore.isEmpty()
                    ? RegexQNamePattern.MATCH_ALL
                    : qname -> {
                        return !assocTypeQNamesToIgnore.contains(qname);
                    };

            // At most one result and no preloading: a single matching child is enough to refuse
            // the delete.
            List<ChildAssociationRef> blockingAssocs = nodeService.getChildAssocs(
                    toDelete,
                    assocTypeQNameMatcher,
                    RegexQNamePattern.MATCH_ALL,
                    1,
                    false
            );

            if (blockingAssocs != null && !blockingAssocs.isEmpty()) {
                String message = "Node cannot be deleted because it contains at least 1 relevant child ('"
                        + blockingAssocs.get(0).toString() + "')";
                // Throwing here stops the method before nodeService.deleteNode is reached.
                throw new IllegalStateException(message);
            } else {
                logger.debug("Node '{}' doesn't have any child assocs with assocTypeQName NOT IN ({}), delete allowed",
                        toDelete, assocTypeQNamesToIgnore);
            }
        }
    }


    @Override
    public String storeContent(String fileName, InputStream dataStream) {
        return storeContent(fileName, dataStream, null, null);
    }

    @Override
    public String storeContent(String fileName, InputStream dataStream, String mimeType, String encoding) {
        return runAs(() -> {
            // A writer with no node and no property writes content not yet bound to a node;
            // ContentData.toString gives the form ContentData.createContentProperty parses, which
            // appendPropertiesNameAndContent uses to set cm:content.
            ContentWriter writer = contentService.getWriter(null, null, true);
            // When not given, the encoding defaults to UTF-8 and the mimetype is guessed from the
            // file name by the MimetypeService, e.g. from the extension of 'report.pdf'.
            writer.setEncoding(Objects.nonNull(encoding) ? encoding : "UTF-8");
            writer.setMimetype(Objects.nonNull(mimeType) ? mimeType : mimetypeService.guessMimetype(fileName));
            writer.putContent(dataStream);
            return writer.getContentData().toString();
        });
    }

    @Override
    public String getOrCreateAncestors(List<Ancestor> ancestors,
                                       PolicyFilter disablePolicyFilter,
                                       RuleFilter ruleFilter,
                                       boolean createNodeIfNotExists) {
        return ancestorHandler.getOrCreateAncestors(ancestors, disablePolicyFilter, ruleFilter, createNodeIfNotExists);
    }

    @Override
    public String createNode(NodeInfo nodeInfo) {
        // A missing or empty type defaults to cm:content.
        String type = nodeInfo.getTypeQname();
        if (StringUtils.nullOrEmpty(type)) {
            type = ContentModel.TYPE_CONTENT.toString();
        }

        String name = nodeInfo.getName();

        // The parent must be a full noderef string; it is not checked for existence here.
        NodeRef parent = new NodeRef(nodeInfo.getParentNoderef());

        // Whether the document's AllowResidualProperties option is set is passed on to the
        // converter.
        Map<QName, Serializable> properties = typeConverter.toPropertyQnameMap(nodeInfo.getProperties(),
                nodeInfo.getOptions().contains(PipelineDocument.Option.AllowResidualProperties));
        // Content and name are added after conversion; a cm:name already in the properties wins
        // over nodeInfo's name.
        appendPropertiesNameAndContent(name, properties, nodeInfo.getContentDataString().orElse(null));
        // Putting sys:store-protocol, sys:store-identifier and sys:node-uuid in the create
        // properties makes the repository create the node under that noderef, so a given or
        // ancestor-derived noderef is reproduced.
        appendSysNodeProperties(properties, nodeInfo.getNodeRef(), nodeInfo.getAssociations().orElse(null));
        // A null node ref is passed because the node does not exist yet.
        categoryHelper.createCategoriesIfRequired(null, properties);


        // Filters are turned off right before createNode so the creation and the aspect,
        // permission, association and version steps after it run without them.
        policyFilter.disablePolicies(nodeInfo.getPolicyFilter().orElse(null));
        ruleFilter.disableRules(nodeInfo.getRuleFilter().orElse(null));
        // Association type and name come from the first ancestor, else the primary parent
        // association, else cm:contains and the name in the cm namespace.
        final NodeRef child = nodeService.createNode(parent,
                extractAssocTypeQName(nodeInfo.getAssociations().orElse(null)),
                extractAssocQName(nodeInfo),
                typeConverter.toQName(type),
                properties
        ).getChildRef();

        // With replace off, new aspects are only added; aspects the node already has, such as
        // those its type applies, are kept.
        setAspects(child, nodeInfo, /* replace= */false);

        if (nodeInfo.getNodePermissions().isPresent()) {
            // Creation passes false here, while overwriteNodeInfo always passes true for
            // permissions.
            permissionHandler.setPermissions(child, nodeInfo.getNodePermissions().get(), false);
        }
        if (nodeInfo.getAssociations().isPresent()) {
            assocHandler.setAssociations(child, nodeInfo.getAssociations().get(), false);
        }
        // Versioning runs last so the snapshot includes aspects, permissions and associations.
        freezeVersionIfVersioningEnabled(child, nodeInfo.getVersionInfo());

        logger.debug("Created node (name: '{}') with noderef '{}' with parent '{}'", name, child, parent);
        return child.toString();
    }


    private void appendPropertiesNameAndContent(String name, Map<QName, Serializable> properties,
                                                String contentUrl) {
        // A null or empty content URL leaves cm:content unset.
        if (contentUrl != null && !contentUrl.isEmpty()) {
            ContentData contentData = ContentData.createContentProperty(contentUrl);
            properties.put(ContentModel.PROP_CONTENT, contentData);
        }

        // cm:name is only filled when missing, so a converted property is not overwritten, and a
        // null or empty name is never set.
        if (!properties.containsKey(ContentModel.PROP_NAME)) {
            if (!StringUtils.nullOrEmpty(name)) {
                properties.put(ContentModel.PROP_NAME, name);
            }
        }
    }

    /**
     * Sets the store and uuid properties from the predefined noderef, or else from the first ancestor's child ref.
     */
    private void appendSysNodeProperties(Map<QName, Serializable> properties,
                                         String predefinedNodeRef,
                                         Associations associations) {
        Ancestor parentAncestor = AssociationsUtils.getFirstAncestor(associations);

        // With neither a noderef nor an ancestor, nothing is added and the repository assigns a
        // new id.
        if (StringUtils.nullOrEmpty(predefinedNodeRef) && parentAncestor == null) {
            return;
        }

        NodeRef nodeRef = StringUtils.hasText(predefinedNodeRef)
                ? TypeConverter.toNodeRef(predefinedNodeRef)
                : TypeConverter.toNodeRef(parentAncestor.getChildRef());
        properties.put(ContentModel.PROP_STORE_PROTOCOL, nodeRef.getStoreRef().getProtocol());
        properties.put(ContentModel.PROP_STORE_IDENTIFIER, nodeRef.getStoreRef().getIdentifier());
        properties.put(ContentModel.PROP_NODE_UUID, nodeRef.getId());
    }

    private QName extractAssocTypeQName(Associations assocs) {
        // Order is: the first ancestor's child association type, then the primary parent
        // association type, then cm:contains; this method never returns null.
        Ancestor primaryAncestor = AssociationsUtils.getFirstAncestor(assocs);
        if (primaryAncestor != null) {
            return typeConverter.toQName(primaryAncestor.getChildAssocType());
        }

        ChildAssociation primaryParent = AssociationsUtils.extractPrimaryParentAssoc(assocs);
        if (primaryParent != null) {
            return typeConverter.toQName(primaryParent.getAssocTypeQName());
        }

        return ContentModel.ASSOC_CONTAINS;
    }

    /**
     * Returns the primary parent assoc qname for the given document, following these steps:
     * <ol>
     * <li> If first ancestor exists, use this ancestor's assocName
     * <li> If no ancestors, but primary parent assoc exists, use this assocName
     * <li> Use QName (i.e. document name, if existing)
     * </ol>
     */
    private QName extractAssocQName(NodeInfo nodeInfo) {
        Ancestor primaryAncestor = AssociationsUtils.getFirstAncestor(nodeInfo.getAssociations().orElse(null));
        if (primaryAncestor != null) {
            return typeConverter.toQName(primaryAncestor.getChildAssocName());
        }

        ChildAssociation primaryParent = AssociationsUtils.extractPrimaryParentAssoc(
                nodeInfo.getAssociations().orElse(null)
        );
        if (primaryParent != null) {
            return typeConverter.toQName(primaryParent.getChildQName());
        }

        // Last fallback is the name in the content model namespace, so name 'a.txt' becomes
        // cm:a.txt.
        if (nodeInfo.getName() != null) {
            return QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, nodeInfo.getName());
        }

        // Null means no name could be derived: moveNodeIfNecessary then keeps the old association
        // name and validateNode skips the parent check.
        return null;
    }

    /**
     * Returns false without changing anything when the requested version label already exists and
     * matches; throws if it exists but differs; otherwise it updates type, properties, aspects,
     * parent, permissions and associations, creates a version when versioning is on, and returns
     * true.
     */
    @Override
    public boolean overwriteNodeInfo(String existing, NodeInfo nodeInfo, boolean replaceMetadata) {
        logger.debug("Trying to override node ({}) with ({})", existing, nodeInfo);

        NodeRef ref = new NodeRef(existing);

        if (versionAlreadyExists(ref, nodeInfo)) {
            return false;
        }

        // Runs before any write, so the auditable check sees the node and the incoming properties
        // before they change.
        policyFilter.disableAuditableBehaviorIfNecessary(ref, nodeInfo.getProperties());
        policyFilter.disablePolicies(nodeInfo.getPolicyFilter().orElse(null));
        ruleFilter.disableRules(nodeInfo.getRuleFilter().orElse(null));

        // The type only changes when one is given; unlike createNode there is no cm:content
        // default.
        if (!StringUtils.nullOrEmpty(nodeInfo.getTypeQname())) {
            nodeService.setType(ref, typeConverter.toQName(nodeInfo.getTypeQname()));
        }

        setProperties(ref, nodeInfo, replaceMetadata);

        setAspects(ref, nodeInfo, replaceMetadata);

        // The node is compared with nodeInfo's parent, association name and type, and moved when
        // any of them differs.
        moveNodeIfNecessary(ref, nodeInfo);

        if (nodeInfo.getNodePermissions().isPresent()) {
            // Permissions always get true here whatever replaceMetadata is, while associations
            // follow replaceMetadata.
            permissionHandler.setPermissions(ref, nodeInfo.getNodePermissions().get(), true);
        }
        if (nodeInfo.getAssociations().isPresent()) {
            assocHandler.setAssociations(ref, nodeInfo.getAssociations().get(), replaceMetadata);
        }

        freezeVersionIfVersioningEnabled(ref, nodeInfo.getVersionInfo());

        return true;
    }

    /**
     * Checks the parent assoc (name, primary parent, etc) and moves the node if required.
     */
    private void moveNodeIfNecessary(NodeRef nodeRef, NodeInfo nodeInfo) {
        // Any of three differences triggers a single moveNode: parent, association name or
        // association type; a null new name or type counts as no change and the old value is
        // reused in the move, e.g. same parent but name cm:a versus cm:b moves in place only to
        // rename the association.
        boolean shouldMove = false;

        // nodeInfo's parent noderef is required here; it is compared with the node's current
        // primary parent.
        NodeRef newParent = new NodeRef(nodeInfo.getParentNoderef());
        QName newChildAssocQName = extractAssocQName(nodeInfo);
        QName newChildAssocTypeQName = extractAssocTypeQName(nodeInfo.getAssociations().orElse(null));

        ChildAssociationRef oldChildAssoc = nodeService.getPrimaryParent(nodeRef);


        if (!oldChildAssoc.getParentRef().equals(newParent)) {
            shouldMove = true;
        }

        QName oldChildAssocQName = oldChildAssoc.getQName();
        if (newChildAssocQName != null && !oldChildAssocQName.equals(newChildAssocQName)) {
            shouldMove = true;
        }

        QName oldChildAssocTypeQName = oldChildAssoc.getTypeQName();
        if (newChildAssocTypeQName != null && !oldChildAssocTypeQName.equals(newChildAssocTypeQName)) {
            shouldMove = true;
        }


        if (shouldMove) {
            nodeService.moveNode(nodeRef, newParent,
                    newChildAssocTypeQName == null ? oldChildAssocTypeQName : newChildAssocTypeQName,
                    newChildAssocQName == null ? oldChildAssocQName : newChildAssocQName);
            logger.info("Moving existing node '{}' to new parent '{}' for {}", nodeRef, newParent, nodeInfo);
        }
    }

    /**
     * With replaceMetadata the node's properties become exactly the new map, plus the existing
     * cm:versionLabel; otherwise new values are merged over the old ones, e.g. existing {title:A,
     * desc:B} and new {title:C} give {title:C} when replacing and {title:C, desc:B} when merging.
     */
    private void setProperties(NodeRef nodeRef, NodeInfo nodeInfo, boolean replaceMetadata) {
        final Map<QName, Serializable> newProps = typeConverter.toPropertyQnameMap(nodeInfo.getProperties(),
                nodeInfo.getOptions().contains(PipelineDocument.Option.AllowResidualProperties));
        appendPropertiesNameAndContent(nodeInfo.getName(), newProps, nodeInfo.getContentDataString().orElse(null));
        final Map<QName, Serializable> originalProperties = nodeService.getProperties(nodeRef);

        if (replaceMetadata) {
            // Carrying the existing version label over keeps a full replace from clearing it.
            copyIfNotNull(ContentModel.PROP_VERSION_LABEL, originalProperties, newProps);
            doSetProperties(nodeRef, newProps);
        } else {
            originalProperties.putAll(newProps);
            doSetProperties(nodeRef, originalProperties);
        }
    }

    private void doSetProperties(NodeRef nodeRef, Map<QName, Serializable> properties) {
        // The category helper gets the node ref and the final map just before it is written.
        categoryHelper.createCategoriesIfRequired(nodeRef, properties);
        nodeService.setProperties(nodeRef, properties);
    }

    private <K, V> void copyIfNotNull(K key, Map<K, V> source, Map<K, V> target) {
        // An absent key and a null value are handled alike: nothing is copied and the target keeps
        // its own value, if any.
        if (source.get(key) == null) {
            return;
        }
        target.put(key, source.get(key));
    }

    private void setAspects(NodeRef nodeRef, NodeInfo nodeInfo, boolean replaceMetadata) {
        // With replaceMetadata, existing aspects not requested are removed unless canRemoveAspect
        // refuses; requested aspects the node lacks are then added. Both loops test against the
        // aspect set read before any change.
        Set<QName> newAspects = typeConverter.toQNames(nodeInfo.getAspectQnames());

        Set<QName> oldAspects = nodeService.getAspects(nodeRef);
        if (replaceMetadata) {
            for (QName oldAspect : oldAspects) {
                if (!newAspects.contains(oldAspect) && canRemoveAspect(nodeRef, oldAspect)) {
                    nodeService.removeAspect(nodeRef, oldAspect);
                }
            }
        }

        for (QName newAspect : newAspects) {
            if (!oldAspects.contains(newAspect)) {
                // Added with no properties of its own; its values come from properties written
                // before this step.
                nodeService.addAspect(nodeRef, newAspect, Collections.emptyMap());
            }
        }
    }

    /**
     * Versionable and auditable are never removed by setAspects, even when the new aspect list
     * leaves them out.
     */
    private static final Set<QName> aspectsThatShouldNotBeRemoved = Set.of(
            ContentModel.ASPECT_VERSIONABLE,
            ContentModel.ASPECT_AUDITABLE
    );

    private boolean canRemoveAspect(NodeRef nodeRef, QName aspect) {
        logger.debug("Checking if aspect '{}' can be removed from node '{}", aspect, nodeRef);
        // All three must hold: not in the sys namespace, not in the protected set, and no existing
        // child under any of the aspect's child association types.
        return !isSysQName(aspect)
                && !aspectsThatShouldNotBeRemoved.contains(aspect)
                && isAspectWithoutChildAssocs(nodeRef, aspect);
    }

    private static boolean isSysQName(QName qName) {
        // ParameterCheck.mandatory throws on a null qName.
        ParameterCheck.mandatory("qName", qName);
        return ContentModel.SYSTEM_MODEL_1_0_URI.equals(qName.getNamespaceURI());
    }

    private boolean isAspectWithoutChildAssocs(NodeRef nodeRef, QName qName) {
        // An aspect without child association definitions is always removable; otherwise it is
        // kept while this node has a child under any of those association types.
        Map<QName, ChildAssociationDefinition> aspectModelChildAssocs = dictionaryService.getAspect(qName)
                .getChildAssociations();
        if (aspectModelChildAssocs.isEmpty()) {
            return true;
        }
        return aspectModelChildAssocs.values().stream()
                .map(AssociationDefinition::getName)
                .allMatch(hasNoChildAssocOfType(nodeRef));
    }

    private Predicate<QName> hasNoChildAssocOfType(NodeRef nodeRef) {
        // Fetches at most one child per type, enough to know whether any exists.
        return assocTypeQName -> nodeService.getChildAssocs(nodeRef, assocTypeQName, null, 1, false)
                .isEmpty();
    }

    /**
     * Throws an error if the version at nodeInfo already exists and the nodes are not identical.
     *
     * @return true if valid, false if the version doesn't exist yet
     */
    private boolean versionAlreadyExists(NodeRef workingNode, NodeInfo nodeInfo) {
        VersionInfo versionInfo = nodeInfo.getVersionInfo();
        // With versioning off or no label there is nothing to compare, so the overwrite goes
        // ahead.
        if (!versionInfo.isEnableVersioning() ||
                versionInfo.getVersionLabel().isEmpty()) {
            return false;
        }

        // A node without the versionable aspect has no history to check.
        if (!nodeService.hasAspect(workingNode, ContentModel.ASPECT_VERSIONABLE)) {
            return false;
        }

        VersionHistory versionHistory = versionService.getVersionHistory(workingNode);
        if (versionHistory == null || versionHistory.getAllVersions().isEmpty()) {
            return false;
        }

        String versionLabel = versionInfo.getVersionLabel().get();
        Version version;
        try {
            version = versionHistory.getVersion(versionLabel);
        } catch (VersionDoesNotExistException ex) {
            // If the version does not exist, we can return false.
            return false;
        }

        // The expected metadata is compared with the frozen version node, with a null content
        // hash; a match makes overwriteNodeInfo skip the update.
        ValidationResult validationResult = validateNode(nodeInfo, null,
                version.getFrozenStateNodeRef().toString());
        if (validationResult.isValid()) {
            return true;
        } else {
            // A version with the same label but different data aborts the overwrite rather than
            // creating a second version under that label.
            throw new IllegalStateException("Version '"
                    + versionLabel
                    + "' already exists but is different"
                    + " - differences: "
                    + validationResult.summarizeDifferences()
                    + " - working node: " + workingNode
                    + " - version node: " + version.getFrozenStateNodeRef()
            );
        }
    }

    /**
     * Runs after all changes; label and description go into the version properties only when
     * given, otherwise the version service picks the label from the version type.
     */
    private void freezeVersionIfVersioningEnabled(NodeRef nodeRef, VersionInfo versionInfo) {
        if (!versionInfo.isEnableVersioning()) {
            return;
        }
        // Alfresco expects the version properties as a map.
        Map<String, Serializable> versionProperties = new HashMap<String, Serializable>();
        versionProperties.put("versionType",
                Util.toAlfresco(versionInfo.getVersionType()));
        if (versionInfo.getVersionDescription().isPresent()) {
            versionProperties.put("description", versionInfo.getVersionDescription().get());
        }
        if (versionInfo.getVersionLabel().isPresent()) {
            versionProperties.put("versionLabel", versionInfo.getVersionLabel().get());
        }
        versionService.createVersion(nodeRef, versionProperties);
    }

    /**
     * Collects every difference in one ValidationResult rather than stopping at the first; only a
     * missing node returns early. Type and parent association are checked only when they can be
     * derived, while properties, aspects and content are always checked.
     */
    @Override
    public ValidationResult validateNode(NodeInfo nodeInfo, byte[] contentHash, String existing) {
        NodeRef ref = new NodeRef(existing);
        ValidationResult result = new ValidationResult();

        if (!nodeValidator.checkNodeExists(result, ref)) {
            return result;
        }

        if (!StringUtils.nullOrEmpty(nodeInfo.getTypeQname())) {
            nodeValidator.validateType(result, typeConverter.toQName(nodeInfo.getTypeQname()), ref);
        }

        QName childAssocQName = extractAssocQName(nodeInfo);
        if (childAssocQName != null) {
            // The association name uses the same precedence as createNode, so a node created from
            // this nodeInfo compares equal here.
            nodeValidator.validateParentAssoc(result,
                    new NodeRef(nodeInfo.getParentNoderef()),
                    childAssocQName,
                    ref
            );
        }

        boolean allowResidualProperties =
                nodeInfo.getOptions().contains(PipelineDocument.Option.AllowResidualProperties);

        // Properties are converted as in createNode but without the name and content additions, so
        // cm:name is only compared when it is given as a property.
        nodeValidator.validateProperties(result, typeConverter.toPropertyQnameMap(nodeInfo.getProperties(),
                allowResidualProperties), ref);

        nodeValidator.validateAspects(result, typeConverter.toQNames(nodeInfo.getAspectQnames()), ref);

        nodeValidator.validateContent(result, nodeInfo.getContentDataString().orElse(null), contentHash, ref);

        return result;
    }

    private <T> T runAs(Callable<T> callable) {
        // Without a configured user no work is run at all.
        if (authenticatedUser == null) {
            throw new IllegalStateException("You must initialize this repositoryservice with a valid user.");
        }
        // The callable runs with authenticatedUser as the current user and the previous user is
        // restored afterwards.
        return AuthenticationUtil.runAs(callable::call, authenticatedUser);
    }
}
