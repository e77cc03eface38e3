/*
 * Compares an existing repository node against expected values and records each mismatch as a
 * typed difference in a ValidationResult, rather than throwing. checkNodeExists is the gate: the
 * other checks query the node directly, so callers should stop when it returns false. Nodes in the
 * version store are handled differently: parent checks are skipped and more properties are
 * ignored. Properties are read multilingual-aware and the expected values are converted to their
 * dictionary types before comparison. Content is compared first by its ContentData string, then by
 * an MD5 hash computed with DigestResult.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.ValidationResult;
import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.ValidationResult.ValidationDifference;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.MLPropertyInterceptor;
import org.alfresco.repo.version.Version2Model;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.MLText;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.repository.datatype.DefaultTypeConverter;
import org.alfresco.service.cmr.repository.datatype.TypeConverter;
import org.alfresco.service.namespace.QName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeValidator.class);

    /**
     * Nodes whose store ref equals this store count as versions in isAVersion, which switches off
     * parent validation and widens the ignored-property set.
     */
    private static final StoreRef VERSION_STORE_REF = Version2Model.VERSION_STORE;

    /**
     * Skipped for every node in validateProperties, even when the expected map holds a value for
     * it.
     */
    private static final Set<QName> PROPS_TO_IGNORE = Set.of(
        ContentModel.PROP_NODE_DBID);
    /**
     * Applied only to version nodes, on top of PROPS_TO_IGNORE; these identity and owner
     * properties are not compared there.
     */
    private static final Set<QName> PROPS_TO_IGNORE_FOR_VERSIONS = Set.of(
        ContentModel.PROP_STORE_IDENTIFIER,
        ContentModel.PROP_STORE_PROTOCOL,
        ContentModel.PROP_NODE_UUID,
        ContentModel.PROP_NODE_DBID,
        ContentModel.PROP_OWNER);

    private final NodeService nodeService;
    private final ContentService contentService;
    private final DictionaryService dictionaryService;
    private final TypeConverter typeConverter;

    public NodeValidator(ServiceRegistry serviceRegistry) {
        this.nodeService = serviceRegistry.getNodeService();
        this.contentService = serviceRegistry.getContentService();
        this.dictionaryService = serviceRegistry.getDictionaryService();
        // Used by normalizePropertyValue to coerce expected values into the data type the
        // dictionary declares for each property.
        this.typeConverter = DefaultTypeConverter.INSTANCE;
    }

    /**
     * Records exactly one difference (DOESNTEXIST or DELETED) and returns false when the node
     * cannot be validated; a true result lets callers run the other checks.
     */
    public boolean checkNodeExists(ValidationResult result, NodeRef nodeRef) {
        if (!this.nodeService.exists(nodeRef)) {
            result.addDifference(ValidationDifference.DOESNTEXIST, "Node to validate does not exist %s", nodeRef);
            return false;
        }

        // The status can be null, so it is null-checked before isDeleted is read.
        if (this.nodeService.getNodeStatus(nodeRef) != null
            && this.nodeService.getNodeStatus(nodeRef).isDeleted()) {
            result.addDifference(ValidationDifference.DELETED, "Node to validate is deleted");
            return false;
        }

        return true;
    }

    /**
     * Objects.equals lets a null expected type match a null actual type without recording a
     * difference.
     */
    public void validateType(ValidationResult result, QName expectedType, NodeRef nodeRef) {
        QName actualType = this.nodeService.getType(nodeRef);
        if (!Objects.equals(actualType, expectedType)) {
            result.addDifference(ValidationDifference.TYPE, "Expected %s but was %s", expectedType, actualType);
        }
    }

    /**
     * Parent and association name are checked independently, so a node under the right parent with
     * the wrong name yields only CHILDASSOC_NAME.
     */
    public void validateParentAssoc(ValidationResult result, NodeRef expectedParent, QName expectedAssocQName,
        NodeRef nodeRef) {
        if (isAVersion(nodeRef)) {
            LOGGER.debug("Parent validation is not enabled for version node '{}', since here the primary parent is the"
                + "versionHistory node", nodeRef);
            return;

        }
        ChildAssociationRef assoc = this.nodeService.getPrimaryParent(nodeRef);
        if (!Objects.equals(assoc.getParentRef(), expectedParent)) {
            result.addDifference(ValidationDifference.PARENT, "Expected %s but was %s", expectedParent,
                assoc.getParentRef());
        }
        if (!Objects.equals(assoc.getQName(), expectedAssocQName)) {
            result.addDifference(ValidationDifference.CHILDASSOC_NAME, "Expected %s but was %s", expectedAssocQName,
                assoc.getQName());
        }
    }

    /**
     * Only keys in the expected map are checked, so extra properties on the node are never
     * reported.
     */
    public void validateProperties(ValidationResult result, Map<QName, Serializable> expectedProperties,
        NodeRef nodeRef) {
        // MLText values can come back here instead of single strings; propertyValueEquals
        // reconciles the two forms.
        Map<QName, Serializable> actualProperties = this.getPropertiesMLAware(nodeRef);
        for (Map.Entry<QName, Serializable> expectedProperty : expectedProperties.entrySet()) {
            if (this.shouldIgnoreProperty(nodeRef, expectedProperty.getKey())) {
                LOGGER.debug("Property with key '{}' is ignored during node validation against existing node '{}'",
                    expectedProperty.getKey(), nodeRef);
                continue;
            }
            // There is no continue after this, so a missing key also goes through the value
            // comparison with a null actual value and yields PROPERTY_DIFFERENT unless the
            // normalized expected value is null.
            if (!actualProperties.containsKey(expectedProperty.getKey())) {
                result.addDifference(ValidationDifference.PROPERTY_MISSING, "Missing property %s",
                    expectedProperty.getKey());
            }

            Serializable alfrescoValue = actualProperties.get(expectedProperty.getKey());
            // An unknown key gives a null definition, which makes normalizePropertyValue turn the
            // expected value into a string.
            Object expectedValue = this.normalizePropertyValue(expectedProperty.getValue(),
                dictionaryService.getProperty(expectedProperty.getKey()));

            if (!this.propertyValueEquals(alfrescoValue, expectedValue)) {
                result.addDifference(ValidationDifference.PROPERTY_DIFFERENT,
                    "Property %s is different, expect %s but was %s, with types %s vs %s", expectedProperty.getKey(),
                    expectedValue,
                    alfrescoValue, (expectedValue != null ? expectedValue.getClass() : null),
                    (alfrescoValue != null ? alfrescoValue.getClass() : null));
            }
        }
    }

    /**
     * Only presence is checked: extra aspects pass, and each missing aspect is recorded separately
     * together with the full actual set.
     */
    public void validateAspects(ValidationResult result, Set<QName> expectedAspects, NodeRef nodeRef) {
        Set<QName> actualAspects = this.nodeService.getAspects(nodeRef);
        for (QName expectedAspect : expectedAspects) {
            if (!actualAspects.contains(expectedAspect)) {
                result.addDifference(ValidationDifference.ASPECT, "Missing aspect %s, has aspects %s", expectedAspect,
                    actualAspects);
            }
        }
    }

    /**
     * Both inputs null records nothing. Equal ContentData returns at once with no hash check.
     * Unequal ContentData without a hash records CONTENT_DIFFERENT. Unequal ContentData with a
     * hash lets the MD5 comparison decide alone.
     */
    public void validateContent(ValidationResult result, String expectedContentDataString, byte[] expectedContentHash,
        NodeRef nodeRef) {
        if (expectedContentDataString != null) {
            // The string form is parsed into a ContentData so the comparison below uses its fields
            // rather than raw text.
            ContentData expectedContentData = ContentData.createContentProperty(expectedContentDataString);
            ContentData actualContentData = (ContentData) this.nodeService
                .getProperty(nodeRef, ContentModel.PROP_CONTENT);
            LOGGER.debug("Performing content validation based on contentData. "
                    + "Expecting: '{}', actual: '{}'",
                expectedContentData, actualContentData);
            if (Objects.equals(expectedContentData, actualContentData)) {
                return;
            } else if (expectedContentHash == null) {
                // Since we already compared the normal way ^, we can stop if there is no md5, otherwise we should do the
                // md5 check as well.
                result.addDifference(ValidationDifference.CONTENT_DIFFERENT,
                    "Content Url's mismatch, expected '%s' but was '%s'",
                    expectedContentData, actualContentData);
            }
        }
        // Reached both when no ContentData string was given and when the ContentData differed but
        // a hash exists.
        if (expectedContentHash != null) {
            validateContent(result, expectedContentHash, nodeRef);
        }
    }

    /**
     * MD5 of the stored content is compared byte for byte with the given hash; missing algorithms
     * and read failures are recorded as VALIDATION_ERROR instead of propagating.
     */
    public void validateContent(ValidationResult result, byte[] contentHash, NodeRef nodeRef) {
        InputStream existingInputstream = null;
        try {
            //test if both streams hash to the same value:
            ContentReader contentReader = this.contentService.getReader(nodeRef, ContentModel.PROP_CONTENT);
            // A null reader and a reader without stored content are both reported as
            // CONTENT_MISSING.
            if (contentReader == null || !contentReader.exists()) {
                result.addDifference(ValidationDifference.CONTENT_MISSING, "Existing node has no content");
                return;
            }

            existingInputstream = contentReader.getContentInputStream();
            DigestResult existingHash = DigestResult.create(existingInputstream);

            // Arrays.equals returns false when contentHash is null and the computed hash is not,
            // so that case is reported as a mismatch.
            if (!Arrays.equals(existingHash.hash, contentHash)) {
                result.addDifference(ValidationDifference.CONTENT_DIFFERENT,
                    "Content MD5 hashes mismatch, expected %s but was %s",
                    toHex(contentHash), toHex(existingHash.hash));
            }
        } catch (NoSuchAlgorithmException e) {
            result.addDifference(ValidationDifference.VALIDATION_ERROR, "Did not find java MD5 digest: %s", e);
            return;
        } catch (IOException e) {
            result.addDifference(ValidationDifference.VALIDATION_ERROR, "Could not hash content %s", e);
            return;
        } finally {
            // Closing in finally releases the stream on every path after it was opened; a failed
            // close is recorded too.
            if (existingInputstream != null) {
                try {
                    existingInputstream.close();
                } catch (IOException e) {
                    result.addDifference(ValidationDifference.VALIDATION_ERROR,
                        "Error closing existing node's inputstream: %s", e);
                }
            }
        }
    }

    private boolean shouldIgnoreProperty(NodeRef nodeRef, QName propertyKey) {
        if (PROPS_TO_IGNORE.contains(propertyKey)) {
            return true;
        }
        if (this.isAVersion(nodeRef) && PROPS_TO_IGNORE_FOR_VERSIONS.contains(propertyKey)) {
            return true;
        }
        return false;
    }

    /**
     * Only the store ref decides, so any node living in the version store counts as a version.
     */
    private boolean isAVersion(NodeRef nodeRef) {
        return VERSION_STORE_REF.equals(nodeRef.getStoreRef());
    }

    /**
     * The flag is switched on just for this read and switched off again afterwards.
     */
    private Map<QName, Serializable> getPropertiesMLAware(NodeRef nodeRef) {
        MLPropertyInterceptor.setMLAware(true);
        Map<QName, Serializable> ret = nodeService
            .getProperties(nodeRef);
        MLPropertyInterceptor.setMLAware(false);
        return ret;
    }

    /**
     * Example: "Report" against an MLText whose default value is "Report" recurses into
     * Objects.equals("Report", "Report") and returns true. Two MLTexts are compared whole with
     * Objects.equals.
     */
    private boolean propertyValueEquals(Object first, Object second) {
        /*
         MLTexts are not Strings, if one value is a MLText and the other a string, the evaluation should be based on
         the "default" locale of the MLText
         */
        if ((first instanceof String || first == null) && second instanceof MLText) {
            return this.propertyValueEquals(first, ((MLText) second).getDefaultValue());
        } else if (first instanceof MLText && (second instanceof String || second == null)) {
            return this.propertyValueEquals(((MLText) first).getDefaultValue(), second);
        } else {
            return Objects.equals(first, second);
        }
    }

    /**
     * Multi-valued properties are converted element-wise as collections; single values are
     * converted to the declared data type.
     */
    private Object normalizePropertyValue(Serializable value, PropertyDefinition property) {
        if (value instanceof Collection && property != null && property.isMultiValued()) {
            Collection<Serializable> typed = (Collection<Serializable>) value;
            // A list holding only null, e.g. [null], becomes null so it matches a property that is
            // absent or null on the node.
            if (typed.size() == 1 && typed.iterator().next() == null) {
                return null;
            }
            return this.typeConverter.convert(property.getDataType(), typed);
        } else {
            // Without a definition the value becomes its string form, e.g. Integer 42 becomes
            // "42", and null stays null.
            return property == null ? Objects.toString(value, null) : this.typeConverter.convert(property.getDataType(), value);
        }
    }

    /**
     * Produces uppercase hex used only in the mismatch message.
     */
    private static String toHex(byte[] data) {
        return DatatypeConverter.printHexBinary(data);
    }

    /**
     * Holds the MD5 of a stream together with the number of bytes read, both filled by create.
     */
    public static class DigestResult {

        private static final int STREAM_BUFFER_LENGTH = 1024;

        private byte[] hash;
        private long length;

        private DigestResult() {
        }

        public static DigestResult create(InputStream existing)
            throws IOException, NoSuchAlgorithmException {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[STREAM_BUFFER_LENGTH];

            // Example: a 2500-byte stream is read as 1024, 1024 and 452 bytes, then -1 ends the
            // loop with length 2500.
            int read = existing.read(buffer, 0, STREAM_BUFFER_LENGTH);
            DigestResult ret = new DigestResult();
            while (read > -1) {
                ret.length += read;
                digest.update(buffer, 0, read);
                read = existing.read(buffer, 0, STREAM_BUFFER_LENGTH);
            }

            // digest() finalizes the hash after the whole stream is consumed; the stream itself is
            // not closed here.
            ret.hash = digest.digest();
            return ret;
        }

        public byte[] getHash() {
            return hash;
        }

        public long getLength() {
            return length;
        }
    }
}
