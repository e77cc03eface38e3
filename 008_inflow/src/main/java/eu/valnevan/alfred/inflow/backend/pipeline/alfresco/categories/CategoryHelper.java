package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.categories;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.FileFolderService;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.repository.datatype.DefaultTypeConverter;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates placeholder category nodes for d:category property values that point to nodes that are
 * not present. The placeholders go under one shared parent below the category root.
 */
public class CategoryHelper {

    private static final Logger logger = LoggerFactory.getLogger(CategoryHelper.class);
    private static final QName NODE_UNCLASSIFIED_QNAME = QName
            .createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "alfredInflowUnclassifiedCategories");

    private final NodeService nodeService;
    private final DictionaryService dictionaryService;
    private final TransactionService transactionService;
    private final FileFolderService fileFolderService;

    private NodeRef unclassifiedParentCategory;

    public CategoryHelper(NodeService nodeService, DictionaryService dictionaryService,
            TransactionService transactionService, FileFolderService fileFolderService) {
        this.nodeService = nodeService;
        this.dictionaryService = dictionaryService;
        this.transactionService = transactionService;
        this.fileFolderService = fileFolderService;
    }

    /**
     * Gets (or creates upon the first invocation) the unclassified parent category.
     *
     * Whenever a category is missing while processing category property
     * it will be created under "a" parent category.
     *
     * @return the unclassified parent category {@index NodeRef} _inside_ a new transaction
     */
    public NodeRef getOrCreateUnclassifiedParentCategory() {
        // The parent is looked up once per instance and then cached. Later calls return the cached
        // reference without checking that the node still exists.
        if (unclassifiedParentCategory == null) {
            synchronized (this) {
                // The flags mean read-write and requiresNew, so the parent is created and
                // committed in its own transaction, independent of the caller's.
                unclassifiedParentCategory = transactionService.getRetryingTransactionHelper()
                        .doInTransaction(() -> fileFolderService
                                .getOrCreateChild(getCategoryRootNode(),
                                        ContentModel.ASSOC_CATEGORIES,
                                        NODE_UNCLASSIFIED_QNAME,
                                        ContentModel.TYPE_CATEGORY), false, true);
            }
        }
        return unclassifiedParentCategory;
    }

    private NodeRef getCategoryRootNode() {
        NodeRef wsRootNode = nodeService
                .getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        NodeRef ret = fileFolderService.getUniqueChildByAssocTypeAndChildQName(wsRootNode,
                ContentModel.ASSOC_CHILDREN, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "categoryRoot")
        );
        // Without the category root there is nowhere to place the shared parent, so this fails
        // instead of returning null.
        if (ret == null) {
            throw new IllegalStateException(
                    "'/cm:categoryRoot' node not found in parent '" + wsRootNode + "'"
            );
        }
        return ret;
    }

    /**
     * Inspect the properties of the provided node, and if any of them are of type 'd:category',
     * check if the corresponding category node actually exists in Alfresco.
     * If the category does not exist, it is created.
     *
     * It is imporant to note that this will also create a node for an archived category(!),
     * in which case the category will be inaccessible when the user realises it.
     *
     * @param nodeRef  the nodeRef of the node that is being processed
     * @param properties the property map of the node that contains the category property
     */
    public void createCategoriesIfRequired(NodeRef nodeRef, Map<QName, Serializable> properties) {
        properties.forEach((propertyKey, propertyValue) -> {
            if (propertyValue == null) {
                return;
            }

            final PropertyDefinition propertyDefinition = dictionaryService.getProperty(propertyKey);

            // Properties with no dictionary definition are skipped, as are those whose data type
            // is not d:category.
            if (propertyDefinition == null) {
                return;
            }

            if (!DataTypeDefinition.CATEGORY.isMatch(propertyDefinition.getDataType().getName())) {
                return;
            }

            // getCollection accepts a single NodeRef or a collection, so single- and multi-valued
            // properties take the same path.
            createCategoriesIfRequired(nodeRef, propertyKey,
                    DefaultTypeConverter.INSTANCE.getCollection(NodeRef.class, propertyValue));
        });
    }

    private void createCategoriesIfRequired(NodeRef nodeRef, QName propertyKey,
            Collection<NodeRef> categoryNodeRefs) {
        logger.debug("'{}': checking that categories exist for property '{}'. Property value: '{}'", nodeRef,
                propertyKey, categoryNodeRefs);

        if (categoryNodeRefs == null || categoryNodeRefs.isEmpty()) {
            return;
        }

        categoryNodeRefs
                .forEach(this::createCategoryIfRequired);
    }

    private void createCategoryIfRequired(NodeRef categoryNodeRef) {
        if (categoryNodeRef == null) {
            return;
        }

        // A node that exists but whose status is deleted counts as missing and is created again.
        if (nodeService.exists(categoryNodeRef) && !nodeService.getNodeStatus(categoryNodeRef).isDeleted()) {
            logger.debug("Category '{}' already exists", categoryNodeRef);
            return;
        }

        // The store protocol, store identifier and uuid come from the referenced NodeRef, so the
        // new node takes the same store and id that the property value already holds.
        final Map<QName, Serializable> properties = new HashMap<>();
        properties.put(ContentModel.PROP_STORE_PROTOCOL, categoryNodeRef.getStoreRef().getProtocol());
        properties.put(ContentModel.PROP_STORE_IDENTIFIER, categoryNodeRef.getStoreRef().getIdentifier());
        properties.put(ContentModel.PROP_NODE_UUID, categoryNodeRef.getId());

        final ChildAssociationRef childAssoc = nodeService.createNode(
                // A category can only exist if it has a parent,
                // and categories can never be created without this parent node.
                getOrCreateUnclassifiedParentCategory(),
                ContentModel.ASSOC_SUBCATEGORIES,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, categoryNodeRef.getId()),
                ContentModel.TYPE_CATEGORY,
                properties
        );

        logger.info("Pro-actively created category. Created child association: {}", childAssoc);
    }
}
