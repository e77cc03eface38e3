package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import eu.valnevan.alfred.inflow.model.action.DeleteOptions;
import eu.valnevan.alfred.inflow.model.action.OnDocumentDoesNotExistAction;
import eu.valnevan.alfred.inflow.model.action.OnDocumentExistsAction;
import eu.valnevan.alfred.inflow.model.action.UploadActions;
import eu.valnevan.alfred.inflow.model.associations.Associations;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Jackson deserializes through Builder, so JSON fields map to its setters.
 */
@JsonDeserialize(builder = PipelineDocument.Builder.class)
public interface PipelineDocument {

    // ----------------------- required fields

    /**
     * An identifier for this document. Must be unique within the Inflow run.
     */
    long getUniqueId();

    /**
     * An identifier for this run. Will always be the same for the same Inflow run.
     */
    long getCycleId();

    /**
     * The UploadActions define the behaviour of the pipeline on how to process this document.
     */
    UploadActions getUploadActions();

    /**
     * The content of this node.
     */
    NodeContent getContent();

    /**
     * The metadata of this node.
     */
    NodeMetadata getMetadata();

    // --------------------------- optional fields

    /**
     * The optional node reference of the node that this document represents.
     */
    Optional<String> getNoderef();

    /**
     * The optional node reference of the parent node of this document.
     */
    Optional<String> getParentNoderef();

    /**
     * Indicates whether this document has already been validated.
     */
    boolean getIsValidated();

    /**
     * Overall status of the document after being processed by the pipeline
     */
    Status getStatus();

    /**
     * List of all messages introduced by the pipeline related to this document
     */
    List<PipelineDocumentMessage> getMessages();

    /**
     * Options associated with the processing of this document
     */
    Set<Option> getOptions();

    /**
     * Explicit permissions that should be set on the node
     */
    Optional<NodePermissions> getPermissions();

    /**
     * The Version Info allows for controlling versions of documents
     */
    VersionInfo getVersionInfo();

    /**
     * The associations that the endpoint should create when creating or updating this document.
     */
    Optional<Associations> getAssociations();

    /**
     * The policy filter for this document.
     */
    Optional<PolicyFilter> getPolicyFilter();

    /**
     * The rule filter is used to filter the rules that get executed on the document.
     */
    Optional<RuleFilter> getRuleFilter();

    Optional<DeleteOptions> getDeleteOptions();

    enum MessageLevel {
        ERROR,
        WARN,
        INFO,
        DEBUG,
        TRACE
    }

    enum Option {
        /** <p>Indicates that the path of this document must not be created if it doesn't yet exist.</p> */
        DontCreatePath,

        /**
         * <p>The document will be overwritten.</p>
         *
         * @deprecated Use {@link UploadActions#onDocumentExistsAction()} with {@link OnDocumentExistsAction#UPDATE}
         * instead.
         */
        @Deprecated
        Overwrite,
        /**
         * <p>Existing metadata on the node will be cleared.</p>
         *
         * @deprecated Use {@link UploadActions#onDocumentExistsAction()} with {@link OnDocumentExistsAction#REPLACE}
         * instead.
         */
        @Deprecated
        ReplaceMetadata,

        /**
         * <p>The document does not need content and can be omitted during whole pipeline.</p>
         *
         * @deprecated Use {@link UploadActions#onDocumentDoesNotExistAction()} with
         * {@link OnDocumentDoesNotExistAction#SKIP} instead.
         */
        @Deprecated
        Contentless,
        /**
         * <p>The existing folder will be updated with the provided metadata.</p>
         *
         * @deprecated Use {@link UploadActions#onDocumentExistsAction()} with {@link OnDocumentExistsAction#UPDATE}
         * instead.
         */
        @Deprecated
        UpdateFolderMetadata,

        /**
         * <p>MetadataTemplateProperty (residual) properties in the source data are allowed</p>
         */
        AllowResidualProperties,
    }

    /**
     * JSON properties that have no matching setter are skipped instead of failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends PipelineDocument_Builder {

        /**
         * Defaults for the fields not required. uniqueId, content and metadata are left for the
         * caller to set.
         */
        public Builder() {
            super();
            setCycleId(-1); // Default cycle is -1
            setUploadActions(UploadActions.DEFAULT());
            setIsValidated(false);
            setStatus(Status.NONE);
            setVersionInfo(new VersionInfo.Builder().build());
        }

        @Override
        public PipelineDocument.Builder addOptions(Option element) {

            // Deprecated options are translated into the exists action, and the option is still
            // recorded below. The last one added wins: Overwrite then ReplaceMetadata leaves
            // REPLACE. Contentless is not translated here.
            if (Option.Overwrite.equals(element)) {
                withExistsAction(OnDocumentExistsAction.UPDATE);
            }
            if (Option.ReplaceMetadata.equals(element)) {
                withExistsAction(OnDocumentExistsAction.REPLACE);
            }
            if (Option.UpdateFolderMetadata.equals(element)) {
                withExistsAction(OnDocumentExistsAction.UPDATE);
            }

            return super.addOptions(element);
        }

        /**
         * Always sets the status to FAILED, whatever it was before. The message is stamped with
         * the current time.
         */
        public PipelineDocument.Builder addError(InflowError inflowError) {
            addMessages(new PipelineDocumentMessage.Builder()
                    .setType("GENERIC ERROR")
                    .setLevel(MessageLevel.ERROR)
                    .setMessage(inflowError.getText())
                    .setTimestamp(new Date())
                    .build());
            setStatus(Status.FAILED);
            return this;
        }

        public Builder withExistsAction(OnDocumentExistsAction existsAction) {
            // Edits the nested UploadActions builder in place, keeping its other settings.
            getUploadActionsBuilder().setOnDocumentExistsAction(existsAction);
            return this;
        }

        public Builder withNotExistsAction(OnDocumentDoesNotExistAction notExistsAction) {
            getUploadActionsBuilder().setOnDocumentDoesNotExistAction(notExistsAction);
            return this;
        }

        /**
         * Test helper that gives placeholder metadata. The int id is widened to long, and content
         * is left unset.
         */
        public static PipelineDocument.Builder createTest(int uniqueId) {
            return new Builder()
                    .setMetadata(new NodeMetadata.Builder()
                            .setName("Doc" + uniqueId)
                            .setType("thetype")
                            .setPath("somepath"))
                    .setUniqueId(uniqueId);
        }

        public static PipelineDocument.Builder createTestWithContent(int uniqueId, InputStream stream) {
            return createTest(uniqueId)
                    .setContent(new NodeContent.Builder().setInputStream(stream));
        }

        /**
         * Like the two-argument form, but also records the given size on the content.
         */
        public static PipelineDocument.Builder createTestWithContent(int uniqueId, InputStream stream, long filesize) {
            return createTest(uniqueId)
                    .setContent(new NodeContent.Builder()
                            .setInputStream(stream)
                            .setSize(filesize));
        }
    }
}
