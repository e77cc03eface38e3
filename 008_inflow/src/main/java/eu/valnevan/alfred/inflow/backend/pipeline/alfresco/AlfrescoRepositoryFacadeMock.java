package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.NodeInfo;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.ValidationResult;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.associations.Ancestor;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;
import eu.valnevan.alfred.inflow.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;

public class AlfrescoRepositoryFacadeMock implements AlfrescoRepositoryFacade {

    /**
     * Being ThreadLocal, a transaction open on one thread does not satisfy assertions or nesting
     * checks on another; writing is only set by doInWriteTransaction.
     */
    ThreadLocal<Boolean> writing = ThreadLocal.withInitial(() -> false);
    ThreadLocal<Boolean> reading = ThreadLocal.withInitial(() -> false);

    AtomicInteger nextNoderef = new AtomicInteger();
    /**
     * pathToRef and refToPath are filled together by both createNode variants and
     * getOrCreateAncestors.
     */
    private final Map<String, String> pathToRef = new HashMap<>();
    private final Map<String, String> refToPath = new HashMap<>();
    private final Map<String, NodeData> nodeData = new HashMap<>();

    AtomicInteger nextContenturl = new AtomicInteger();
    private final Map<String, ContentData> contentData = new HashMap<>();

    private final AtomicInteger nbRollbackTransactions = new AtomicInteger(0);
    private final AtomicInteger nbCommittedTransactions = new AtomicInteger(0);
    /**
     * Starts enabled; when false, assertReadTransaction and assertWriteTransaction pass outside
     * any transaction.
     */
    private boolean transactionChecksEnabled = true;

    @Override
    public String getOrCreatePath(String path, boolean createIfNotExists) {
        // Known paths need only a read transaction, but a miss also needs a write one, even when
        // createIfNotExists is false and null is returned.
        assertReadTransaction();
        // The keyword check runs before the lookup, so even a registered path containing
        // "exception" throws.
        if (path.contains("exception")) {
            throw new IllegalArgumentException("keyword 'exception' found, throwing 'mock' exception!");
        }

        if (pathToRef.containsKey(path)) {
            return pathToRef.get(path);
        } else {
            assertWriteTransaction();
            if (createIfNotExists) {
                return createNode(path);
            } else {
                return null;
            }
        }
    }

    /**
     * Registers an empty NodeData plus both path mappings under the next ref; callers check the
     * path first, as put would replace an existing mapping.
     */
    private String createNode(String path) {
        String ret = "noderef://" + nextNoderef.incrementAndGet();
        nodeData.put(ret, new NodeData());
        pathToRef.put(path, ret);
        refToPath.put(ret, path);
        return ret;
    }

    private String createContent(ContentData data) {
        String ret = "content://" + nextContenturl.incrementAndGet();
        contentData.put(ret, data);
        return ret;
    }

    @Override
    public String getExistingNode(PipelineDocument d) {
        // Exact string lookup of metadata path + "/" + name, e.g. path "/a", name "b" gives
        // "/a/b"; no transaction is asserted and nothing is created.
        return getPath(d.getMetadata().getPath() + "/" + d.getMetadata().getName());
    }

    /**
     * The node registered under the path, or null; nothing is created.
     */
    private String getPath(String path) {
        return pathToRef.get(path);
    }

    @Override
    public <T> T doInWriteTransaction(Callable<T> callable) throws Exception {
        // A maxRetries of 0 means a single attempt.
        return doInWriteTransaction(callable, 0);
    }

    @Override
    public <T> T doInWriteTransaction(Callable<T> callable, int maxRetries) throws Exception {
        // Any open transaction on this thread, read or write, blocks starting another.
        if (reading.get() || writing.get()) {
            throw new UnsupportedOperationException("nested transactions not allowed");
        }
        // Both flags are set so read assertions also pass inside a write transaction.
        writing.set(true);
        reading.set(true);
        int retries = 0;
        T ret = null;
        try {

            // Up to maxRetries + 1 attempts: with maxRetries 2, failures at retries 0 and 1 are
            // swallowed and a third failure is rethrown.
            while (retries <= maxRetries) {
                try {
                    ret = callable.call();
                    break;
                } catch (Exception e) {
                    if (retries == maxRetries) {
                        throw e;
                    }
                    retries++;
                }
            }
            // One commit is counted per call no matter how many attempts it took.
            nbCommittedTransactions.incrementAndGet();
            return ret;
        } catch (Exception ex) {
            // Only the final failure is counted; the maps keep whatever the failed attempts
            // changed.
            nbRollbackTransactions.incrementAndGet();
            throw ex;
        } finally {
            // Clearing the flags in finally lets the thread open a new transaction after a
            // failure.
            reading.set(false);
            writing.set(false);
        }
    }

    @Override
    public <T> T doInReadTransaction(Callable<T> callable) throws Exception {
        if (reading.get() || writing.get()) {
            throw new UnsupportedOperationException("nested transactions not allowed");
        }
        // Only reading is set, so write assertions fail inside a read transaction.
        reading.set(true);
        try {
            T ret = callable.call();
            nbCommittedTransactions.incrementAndGet();
            return ret;
        } catch (Exception ex) {
            nbRollbackTransactions.incrementAndGet();
            throw ex;
        } finally {
            reading.set(false);
        }
    }

    @Override
    public boolean checkNodeExists(String noderef) {
        assertReadTransaction();
        if (noderef.contains("exception")) {
            throw new RuntimeException("keyword 'exception' found, throwing 'mock' exception!");
        }
        return nodeData.containsKey(noderef);
    }

    @Override
    public String findNodeById(String uuid) {
        return findNodeByNodeRef(new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, uuid).toString());
    }

    @Override
    public String findNodeByNodeRef(String noderef) {
        // No transaction is asserted; the ref is found only if it is a key in nodeData.
        if (nodeData.containsKey(noderef)) {
            return noderef;
        } else {
            return null;
        }
    }

    @Override
    public void deleteNode(String nodeRef, NodeInfo nodeInfo) {
        assertWriteTransaction();
        // Only nodeData is cleared: checkNodeExists then reports false, while getExistingNode and
        // getOrCreatePath still return the ref. nodeInfo is ignored.
        nodeData.remove(nodeRef);
    }

    @Override
    public String getOrCreateAncestors(List<Ancestor> ancestors, PolicyFilter policyFilter, RuleFilter ruleFilter,
            boolean createNodeIfNotExists) {
        // A write transaction is required even when createNodeIfNotExists is false.
        assertWriteTransaction();

        if (ancestors.size() < 2) {
            throw new IllegalArgumentException("ancestors should contain at least store_root & company_home");
        }

        // Index 0 (the store root) is skipped; each later ancestor is registered under its
        // normalized path with its own ref, replacing earlier entries.
        for (int i = 1; i < ancestors.size(); i++) {
            Ancestor a = ancestors.get(i);
            List<String> path = a.getPath();
            String pathAsString = normalizePath(StringUtils.toString(path, "/"));
            if (!nodeData.containsKey(pathAsString) && !createNodeIfNotExists) {
                // Ancestors registered earlier in this loop stay registered when a later one is
                // missing.
                return null;
            }
            nodeData.put(pathAsString, new NodeData());
            pathToRef.put(pathAsString, a.getRef());
            refToPath.put(a.getRef(), pathAsString);
        }
        // Dumps the whole ref-to-path map to standard output on every call.
        printRefToPathCache();

        return ancestors.get(ancestors.size() - 1).getRef();
    }

    /**
     * Strips one leading slash, drops any element containing "company_home", and keeps only the
     * text after each element's first colon, always adding a trailing slash. E.g.
     * "/app:company_home/cm:a/cm:b" becomes "a/b/"; an empty string becomes "/".
     */
    private String normalizePath(String qnamePath) {
        StringBuilder retBuilder = new StringBuilder();
        if (qnamePath.startsWith("/")) {
            qnamePath = qnamePath.replaceFirst("/", "");
        }
        for (String pathElement : qnamePath.trim().split("/")) {
            if (!pathElement.contains("company_home")) {
                if (pathElement.contains(":")) {
                    retBuilder.append(pathElement.substring(pathElement.indexOf(":") + 1));
                } else {
                    retBuilder.append(pathElement);
                }
                retBuilder.append("/");
            }
        }
        return retBuilder.toString();
    }

    private void printRefToPathCache() {
        for (Map.Entry<String, String> entry : refToPath.entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }
    }

    @Override
    public String storeContent(String fileName, InputStream dataStream) {
        // Mime type and encoding are passed as null; this implementation ignores them anyway.
        return storeContent(fileName, dataStream, null, null);
    }

    @Override
    public String storeContent(String fileName, InputStream dataStream, String mimeType, String encoding) {
        if (fileName.contains("exception")) {
            throw new RuntimeException("keyword 'exception' found, throwing 'mock' exception!");
        }
        byte[] data = new byte[] {};
        try {
            // The whole stream is read into memory; an IOException is rethrown unchecked. No
            // transaction is asserted.
            data = dataStream.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return createContent(new ContentData(fileName, data));
    }

    @Override
    public synchronized String createNode(NodeInfo nodeInfo) {
        assertWriteTransaction();
        // A null name skips this check and gives a path ending in "/null" below.
        if (nodeInfo.getName() != null && nodeInfo.getName().contains("exception")) {
            throw new IllegalArgumentException("keyword 'exception' found, throwing 'mock' exception!");
        }
        if (nodeInfo.getParentNoderef() == null) {
            throw new IllegalArgumentException("Parentnoderef is null!");
        }

        // The parent must already be in refToPath, i.e. registered through createNode,
        // getOrCreatePath or getOrCreateAncestors.
        String parentPath = refToPath.get(nodeInfo.getParentNoderef());
        if (parentPath == null) {
            throw new IllegalArgumentException("Can't find parent!");
        }
        String path = parentPath + "/" + nodeInfo.getName();
        // Sibling uniqueness is checked by the full joined path.
        if (pathToRef.containsKey(path)) {
            throw new IllegalStateException("Duplicate child name!");
        }
        String noderef = createNode(path);
        NodeData data = nodeData.get(noderef);
        // NodeInfo is attached after createNode(path) has registered an empty NodeData.
        data.setNodeInfo(nodeInfo);
        return noderef;
    }

    public NodeInfo getNodeInfo(String noderef) {
        // An unknown ref gives a NullPointerException; nodes made through getOrCreatePath return
        // null.
        return nodeData.get(noderef).getNodeInfo();
    }

    @Override
    public boolean overwriteNodeInfo(String existing, NodeInfo nodeInfo, boolean replaceMetadata) {
        assertWriteTransaction();
        if (!nodeData.containsKey(existing)) {
            throw new IllegalArgumentException("Node does not exist!");
        }
        // Replaces the whole NodeInfo whatever replaceMetadata says, and returns true whenever the
        // node exists.
        nodeData.get(existing).setNodeInfo(nodeInfo);
        return true;
    }

    @Override
    public ValidationResult validateNode(NodeInfo nodeInfo, byte[] contentHash, String existing) {
        ValidationResult result = new ValidationResult();
        NodeInfo existingNodeInfo = getNodeInfo(existing);
        NodeInfo.Builder niBuilder = NodeInfo.Builder.from(nodeInfo);
        NodeInfo.Builder eniBuilder = NodeInfo.Builder.from(existingNodeInfo);

        // Both infos are rebuilt with an empty content data string, so this compares metadata
        // only; any difference returns GENERIC at once.
        if (!eniBuilder.setContentDataString("").build().equals(niBuilder.setContentDataString("").build())) {
            result.addDifference(ValidationResult.ValidationDifference.GENERIC, "Metadata is different, mocked");
            return result;
        }

        Optional<String> contentDataString = existingNodeInfo.getContentDataString();
        ContentData existingContent = contentDataString.isPresent() ? contentData.get(contentDataString.get()) : null;
        // With no stored content and no hash, the result has no differences.
        if (existingContent == null && contentHash == null) {
            return new ValidationResult();
        }

        // A stored content with a null hash also lands here, because Arrays.equals with null is
        // false.
        if (existingContent == null || !Arrays.equals(md5(existingContent.contentData), contentHash)) {
            result.addDifference(ValidationResult.ValidationDifference.CONTENT_DIFFERENT,
                    "Content is different, mocked");
            return result;
        }

        // Reaching here means metadata and MD5 both matched, so the result is empty.
        return result;
    }

    private void assertWriteTransaction() {
        if (transactionChecksEnabled && !writing.get()) {
            throw new UnsupportedOperationException("Need write transaction");
        }
    }

    private void assertReadTransaction() {
        if (transactionChecksEnabled && !reading.get()) {
            throw new UnsupportedOperationException("Need read transaction");
        }
    }

    public int getNbRollbackTransactions() {
        return nbRollbackTransactions.get();
    }

    public int getNbCommittedTransactions() {
        return nbCommittedTransactions.get();
    }

    public void enableTransactionChecks() {
        transactionChecksEnabled = true;
    }

    public void disableTransactionChecks() {
        transactionChecksEnabled = false;
    }

    /**
     * Returns the internal map itself, so callers see and can change stored content.
     */
    public Map<String, ContentData> getContentData() {
        return contentData;
    }

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is rethrown as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException("No MD5 Algorithm available");
        }
    }


    public static class NodeData {

        /**
         * Null until setNodeInfo is called, as for nodes made by getOrCreatePath or
         * getOrCreateAncestors.
         */
        private NodeInfo nodeInfo;

        public void setNodeInfo(NodeInfo nodeInfo) {

            this.nodeInfo = nodeInfo;
        }

        public NodeInfo getNodeInfo() {
            return nodeInfo;
        }
    }

    public static class ContentData {

        private String contentFilename;
        private byte[] contentData;

        public ContentData() {
        }

        public ContentData(String contentFilename, byte[] contentData) {
            this.contentFilename = contentFilename;
            // The array is kept as given, not copied.
            this.contentData = contentData;
        }

        public void setContentFilename(String contentFilename) {
            this.contentFilename = contentFilename;
        }

        public void setContentData(byte[] contentData) {
            this.contentData = contentData;
        }

        public String getContentFilename() {
            return contentFilename;
        }

        public byte[] getContentData() {
            return contentData;
        }
    }


}
