package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model;

import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.associations.Ancestor;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the pipeline asks of the repository. Noderefs travel as strings; null means "not found".
 */
public interface AlfrescoRepositoryFacade {

    /**
     * The folder at the display path (names below company home), created when missing and asked
     * for; null when missing and not created.
     */
    String getOrCreatePath(String path, boolean createIfNotExists);

    /**
     * The node this document stands for, or null when it does not exist yet.
     */
    String getExistingNode(PipelineDocument pipelineDocument);

    <T> T doInWriteTransaction(Callable<T> callable) throws Exception;

    <T> T doInWriteTransaction(Callable<T> callable, int maxRetries) throws Exception;

    <T> T doInReadTransaction(Callable<T> callable) throws Exception;

    boolean checkNodeExists(String noderef);

    String findNodeById(String uuid);

    String findNodeByNodeRef(String noderef);

    void deleteNode(String noderef, NodeInfo nodeInfo);

    /**
     * Stores the stream on its own and answers the content data string that createNode takes.
     */
    String storeContent(String fileName, InputStream dataStream);

    String storeContent(String fileName, InputStream dataStream, String mimeType, String encoding);

    String getOrCreateAncestors(List<Ancestor> ancestors, PolicyFilter policyFilter, RuleFilter ruleFilter,
            boolean createNodeIfNotExists);

    String createNode(NodeInfo nodeInfo);

    /**
     * @return false when nothing was written (the version already exists)
     */
    boolean overwriteNodeInfo(String existing, NodeInfo nodeInfo, boolean replaceMetadata);

    ValidationResult validateNode(NodeInfo nodeInfo, byte[] contentHash, String existing);
}
