/*
 * Collects the fields of a pipeline document in a mutable builder and turns them into documents of
 * two kinds: complete ones, which need uniqueId, and partial ones, which allow it to be missing.
 * Four nested parts (upload actions, content, metadata, version info) sit in Object fields. Each
 * holds either a built value or a nested builder, and becomes a builder only when someone asks to
 * edit it. Messages live in a list that also mixes built messages and builders, while options go
 * into an insertion-ordered set. build and buildPartial copy this state into Value or Partial;
 * their toBuilder, together with from and the two mergeFrom methods, turn documents back into
 * builders.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.valnevan.alfred.inflow.model.action.DeleteOptions;
import eu.valnevan.alfred.inflow.model.action.UploadActions;
import eu.valnevan.alfred.inflow.model.associations.Associations;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;

import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;
import java.util.function.UnaryOperator;
import java.util.stream.BaseStream;

import javax.annotation.Nullable;

/**
 * Every method returns this cast to PipelineDocument.Builder, so each instance must be that
 * subclass. mergeFrom(PipelineDocument.Builder) also assigns one to a variable of this type, so
 * the subclass relationship is needed for the code to compile.
 */
abstract class PipelineDocument_Builder {
	/**
	 * Has no null to mark absence, so whether it was assigned is tracked in _unsetProperties
	 * rather than by its value.
	 */
	private long uniqueId_field;
	private long cycleId_field;
	/**
	 * Holds null, a built UploadActions or an UploadActions.Builder. getUploadActionsBuilder
	 * switches it to the builder form, and the Value and Partial constructors turn it back into a
	 * value. Null becomes a freshly built default there.
	 */
	private Object uploadActions_field = null;
	private Object content_field = null;
	private Object metadata_field = null;
	private String noderef_field = null;
	private String parentNoderef_field = null;
	private boolean isValidated_field;
	private Status status_field;
	/**
	 * Final, so clearing, merging and mutating all work on this one list object. Entries may be
	 * built messages or message builders side by side.
	 */
	private final PipelineDocumentMessageBuilderList messages_field = new PipelineDocumentMessageBuilderList();
	/**
	 * A LinkedHashSet drops duplicate options and keeps the order in which each was first added.
	 * immutableSet carries that order into built documents.
	 */
	private final LinkedHashSet<PipelineDocument.Option> options_field = new LinkedHashSet<>();
	private NodePermissions permissions_field = null;
	private Object versionInfo_field = null;
	private Associations associations_field = null;
	private PolicyFilter policyFilter_field = null;
	private RuleFilter ruleFilter_field = null;
	private DeleteOptions deleteOptions_field = null;
	/**
	 * Starts with every required property marked unset, and UNIQUE_ID is the only one. setUniqueId
	 * removes it, clear restores the set of a fresh builder, and build refuses to run while the
	 * set is non-empty.
	 */
	private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

	/**
	 * Value and Partial are both Rebuildable and copy themselves straight into a builder; a
	 * Partial keeps its partial behaviour. Any other implementation is copied field by field
	 * through mergeFrom on a new builder, which always reads its uniqueId, so whatever that getter
	 * throws propagates from here.
	 */
	public static PipelineDocument.Builder from(PipelineDocument value) {
		return value instanceof Rebuildable
				? ((Rebuildable) value).toBuilder()
				: new PipelineDocument.Builder().mergeFrom(value);
	}

	/**
	 * Names the properties that must be set before build. toString gives the JSON name, so the
	 * build error reads, for example, Not set: [uniqueId].
	 */
	private enum Property {
		UNIQUE_ID("uniqueId"),
		;

		private final String name;

		Property(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	@JsonProperty("uniqueId")
	public PipelineDocument.Builder setUniqueId(long uniqueId) {
		uniqueId_field = uniqueId;
		_unsetProperties.remove(Property.UNIQUE_ID);
		return (PipelineDocument.Builder) this;
	}

	/**
	 * Reads through getUniqueId, so it throws IllegalStateException when uniqueId was never set
	 * instead of mapping the field's initial value. For example, a stored 41 with x -> x + 1
	 * becomes 42 and stays marked as set.
	 */
	public PipelineDocument.Builder mapUniqueId(LongUnaryOperator mapper) {
		Objects.requireNonNull(mapper);
		return setUniqueId(mapper.applyAsLong(getUniqueId()));
	}

	public long getUniqueId() {
		// The unset set, not the field value, decides whether uniqueId exists. Reading before
		// setUniqueId throws instead of returning whatever the primitive field happens to hold.
		if (_unsetProperties.contains(Property.UNIQUE_ID)) {
			throw new IllegalStateException("uniqueId not set");
		}
		return uniqueId_field;
	}

	@JsonProperty("cycleId")
	public PipelineDocument.Builder setCycleId(long cycleId) {
		cycleId_field = cycleId;
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder mapCycleId(LongUnaryOperator mapper) {
		// There is no unset check here, so the mapper always receives the field's current value,
		// even if cycleId was never assigned.
		return setCycleId(mapper.applyAsLong(getCycleId()));
	}

	public long getCycleId() {
		return cycleId_field;
	}

	@JsonProperty("uploadActions")
	public PipelineDocument.Builder setUploadActions(UploadActions uploadActions) {
		// A null is rejected before the field is touched, so a failed call leaves the old state in
		// place.
		Objects.requireNonNull(uploadActions);
		// While no nested builder exists, the new value is stored as is. Once a builder has been
		// handed out, it is cleared and refilled instead. That builder object therefore stays the
		// one this document uses, and edits made later through a reference to it still land here.
		if (uploadActions_field == null || uploadActions_field instanceof UploadActions) {
			uploadActions_field = uploadActions;
		}
		else {
			UploadActions.Builder builder = (UploadActions.Builder) uploadActions_field;
			builder.clear();
			builder.mergeFrom(uploadActions);
		}
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder setUploadActions(UploadActions.Builder builder) {
		// Stores the result of builder.build(), not the builder itself. Later changes to the
		// passed builder are not seen here, and any failure of that build propagates from this
		// call.
		return setUploadActions(builder.build());
	}

	public PipelineDocument.Builder mutateUploadActions(Consumer<UploadActions.Builder> mutator) {
		// The mutator gets the same nested builder that getUploadActionsBuilder returns, so its
		// changes are kept without a separate set call.
		mutator.accept(getUploadActionsBuilder());
		return (PipelineDocument.Builder) this;
	}

	public UploadActions.Builder getUploadActionsBuilder() {
		// On first access with nothing stored, an empty nested builder is created and kept as the
		// field.
		if (uploadActions_field == null) {
			UploadActions.Builder builder = new UploadActions.Builder();
			uploadActions_field = builder;
			return builder;
		}
		// A stored value is copied into a new builder, which replaces it in the field. Later edits
		// go to that builder, and build reads them back from it.
		if (uploadActions_field instanceof UploadActions) {
			UploadActions value = (UploadActions) uploadActions_field;
			uploadActions_field = new UploadActions.Builder().mergeFrom(value);
		}
		UploadActions.Builder builder = (UploadActions.Builder) uploadActions_field;
		return builder;
	}

	@JsonProperty("content")
	public PipelineDocument.Builder setContent(NodeContent content) {
		Objects.requireNonNull(content);
		if (content_field == null || content_field instanceof NodeContent) {
			content_field = content;
		}
		else {
			NodeContent.Builder builder = (NodeContent.Builder) content_field;
			builder.clear();
			builder.mergeFrom(content);
		}
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder setContent(NodeContent.Builder builder) {
		// Stores the built result of the given builder, not the builder itself.
		return setContent(builder.build());
	}

	public PipelineDocument.Builder mutateContent(Consumer<NodeContent.Builder> mutator) {
		// Edits are applied to the builder from getContentBuilder, which turns a stored value into
		// a builder first.
		mutator.accept(getContentBuilder());
		return (PipelineDocument.Builder) this;
	}

	/**
	 * Works like getUploadActionsBuilder: it creates an empty builder when nothing is stored, and
	 * copies a stored NodeContent into a new builder that replaces it.
	 */
	public NodeContent.Builder getContentBuilder() {
		if (content_field == null) {
			NodeContent.Builder builder = new NodeContent.Builder();
			content_field = builder;
			return builder;
		}
		if (content_field instanceof NodeContent) {
			NodeContent value = (NodeContent) content_field;
			content_field = new NodeContent.Builder().mergeFrom(value);
		}
		NodeContent.Builder builder = (NodeContent.Builder) content_field;
		return builder;
	}

	@JsonProperty("metadata")
	public PipelineDocument.Builder setMetadata(NodeMetadata metadata) {
		Objects.requireNonNull(metadata);
		if (metadata_field == null || metadata_field instanceof NodeMetadata) {
			metadata_field = metadata;
		}
		else {
			NodeMetadata.Builder builder = (NodeMetadata.Builder) metadata_field;
			builder.clear();
			builder.mergeFrom(metadata);
		}
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder setMetadata(NodeMetadata.Builder builder) {
		return setMetadata(builder.build());
	}

	public PipelineDocument.Builder mutateMetadata(Consumer<NodeMetadata.Builder> mutator) {
		// Edits are applied to the nested metadata builder in place, so no set call is needed
		// afterwards.
		mutator.accept(getMetadataBuilder());
		return (PipelineDocument.Builder) this;
	}

	/**
	 * Works like getUploadActionsBuilder for metadata. Repeated calls return the same builder
	 * until clear or a set of a built value changes the field.
	 */
	public NodeMetadata.Builder getMetadataBuilder() {
		if (metadata_field == null) {
			NodeMetadata.Builder builder = new NodeMetadata.Builder();
			metadata_field = builder;
			return builder;
		}
		if (metadata_field instanceof NodeMetadata) {
			NodeMetadata value = (NodeMetadata) metadata_field;
			metadata_field = new NodeMetadata.Builder().mergeFrom(value);
		}
		NodeMetadata.Builder builder = (NodeMetadata.Builder) metadata_field;
		return builder;
	}

	public PipelineDocument.Builder setNoderef(String noderef) {
		// Null is rejected here; setNullableNoderef or clearNoderef removes the value instead.
		noderef_field = Objects.requireNonNull(noderef);
		return (PipelineDocument.Builder) this;
	}

	@JsonProperty("noderef")
	public PipelineDocument.Builder setNoderef(Optional<? extends String> noderef) {
		return noderef.isPresent()
				? setNoderef(noderef.get())
				: clearNoderef();
	}

	/**
	 * Routes null to clearNoderef and anything else to the non-null setter, so callers with a
	 * possibly-null string need no branch.
	 */
	public PipelineDocument.Builder setNullableNoderef(@Nullable String noderef) {
		return noderef != null
				? setNoderef(noderef)
				: clearNoderef();
	}

	public PipelineDocument.Builder mapNoderef(UnaryOperator<String> mapper) {
		// Optional.map skips the mapper when noderef is absent and turns a null result into empty,
		// so mapping to null clears the field. For example, "a" with s -> s.toUpperCase() becomes
		// "A".
		return setNoderef(getNoderef().map(mapper));
	}

	public PipelineDocument.Builder clearNoderef() {
		noderef_field = null;
		return (PipelineDocument.Builder) this;
	}

	public Optional<String> getNoderef() {
		// The field is null exactly when noderef is cleared, which Optional.ofNullable turns into
		// an empty result.
		return Optional.ofNullable(noderef_field);
	}

	public PipelineDocument.Builder setParentNoderef(String parentNoderef) {
		parentNoderef_field = Objects.requireNonNull(parentNoderef);
		return (PipelineDocument.Builder) this;
	}

	@JsonProperty("parentNoderef")
	public PipelineDocument.Builder setParentNoderef(Optional<? extends String> parentNoderef) {
		return parentNoderef.isPresent()
				? setParentNoderef(parentNoderef.get())
				: clearParentNoderef();
	}

	public PipelineDocument.Builder setNullableParentNoderef(@Nullable String parentNoderef) {
		return parentNoderef != null
				? setParentNoderef(parentNoderef)
				: clearParentNoderef();
	}

	public PipelineDocument.Builder mapParentNoderef(UnaryOperator<String> mapper) {
		// As in mapNoderef, an absent parent noderef is left absent, and a mapper returning null
		// clears it.
		return setParentNoderef(getParentNoderef().map(mapper));
	}

	public PipelineDocument.Builder clearParentNoderef() {
		parentNoderef_field = null;
		return (PipelineDocument.Builder) this;
	}

	public Optional<String> getParentNoderef() {
		return Optional.ofNullable(parentNoderef_field);
	}

	@JsonProperty("isValidated")
	public PipelineDocument.Builder setIsValidated(boolean isValidated) {
		isValidated_field = isValidated;
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder mapIsValidated(UnaryOperator<Boolean> mapper) {
		// The mapper works on a boxed Boolean. A null result fails with NullPointerException when
		// it is unboxed for setIsValidated.
		return setIsValidated(mapper.apply(getIsValidated()));
	}

	public boolean getIsValidated() {
		return isValidated_field;
	}

	@JsonProperty("status")
	public PipelineDocument.Builder setStatus(Status status) {
		// Only non-null values are accepted, and status has no clear method. Once set, it can only
		// be replaced, or reset through clear.
		status_field = Objects.requireNonNull(status);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder mapStatus(UnaryOperator<Status> mapper) {
		// The mapper receives whatever getStatus returns. Its result must be non-null, because
		// setStatus rejects null.
		return setStatus(mapper.apply(getStatus()));
	}

	public Status getStatus() {
		return status_field;
	}

	public PipelineDocument.Builder addMessages(PipelineDocumentMessage element) {
		// addValue rejects null and stores the built message itself. It becomes a builder only
		// when it is read through the list.
		messages_field.addValue(element);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder addMessages(PipelineDocumentMessage.Builder builder) {
		// Copies the given builder into a fresh one before storing it, so later changes to the
		// caller's builder do not reach this list.
		messages_field.add(new PipelineDocumentMessage.Builder().mergeFrom(builder));
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder addMessages(PipelineDocumentMessage... elements) {
		// Arrays.asList wraps the array, and the elements then go through the Iterable overload
		// one at a time.
		return addAllMessages(Arrays.asList(elements));
	}

	public PipelineDocument.Builder addMessages(PipelineDocumentMessage.Builder... elementBuilders) {
		// The builders pass through addAllBuildersOfMessages, which stores a copy of each.
		return addAllBuildersOfMessages(Arrays.asList(elementBuilders));
	}

	public PipelineDocument.Builder addAllMessages(Spliterator<? extends PipelineDocumentMessage> elements) {
		// For a SIZED source the list is grown once in advance. With 3 messages stored and an
		// estimate of 5, the capacity becomes at least 8. The sum is kept as a long and used only
		// when it fits in an int, so a huge estimate skips the presizing instead of overflowing
		// the cast.
		if ((elements.characteristics() & Spliterator.SIZED) != 0) {
			long newSize = elements.estimateSize() + messages_field.size();
			if (newSize <= Integer.MAX_VALUE) {
				messages_field.ensureCapacity((int) newSize);
			}
		}
		// this::addMessages resolves to the single-message overload. Each element is null-checked
		// and stored as a value in iteration order; a null partway through leaves the earlier
		// elements added.
		elements.forEachRemaining(this::addMessages);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder addAllBuildersOfMessages(
			Spliterator<? extends PipelineDocumentMessage.Builder> elementBuilders) {
		// Uses the same presizing as addAllMessages: existing size plus the estimate, applied only
		// when it fits in an int.
		if ((elementBuilders.characteristics() & Spliterator.SIZED) != 0) {
			long newSize = elementBuilders.estimateSize() + messages_field.size();
			if (newSize <= Integer.MAX_VALUE) {
				messages_field.ensureCapacity((int) newSize);
			}
		}
		// Here this::addMessages resolves to the builder overload, so every incoming builder is
		// copied rather than shared.
		elementBuilders.forEachRemaining(this::addMessages);
		return (PipelineDocument.Builder) this;
	}

	@JsonProperty("messages")
	public PipelineDocument.Builder addAllMessages(Iterable<? extends PipelineDocumentMessage> elements) {
		return addAllMessages(elements.spliterator());
	}

	public PipelineDocument.Builder addAllBuildersOfMessages(
			Iterable<? extends PipelineDocumentMessage.Builder> elementBuilders) {
		return addAllBuildersOfMessages(elementBuilders.spliterator());
	}

	public PipelineDocument.Builder addAllMessages(BaseStream<? extends PipelineDocumentMessage, ?> elements) {
		return addAllMessages(elements.spliterator());
	}

	public PipelineDocument.Builder addAllBuildersOfMessages(
			BaseStream<? extends PipelineDocumentMessage.Builder, ?> elementBuilders) {
		return addAllBuildersOfMessages(elementBuilders.spliterator());
	}

	public PipelineDocument.Builder mutateMessages(Consumer<? super List<PipelineDocumentMessage.Builder>> mutator) {
		// The mutator gets the live list, not a copy, so every list operation it makes changes
		// this builder directly. Reading elements turns stored values into builders in place.
		mutator.accept(messages_field);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder clearMessages() {
		// Empties the same list object, so views returned earlier by getBuildersOfMessages show it
		// as empty.
		messages_field.clear();
		return (PipelineDocument.Builder) this;
	}

	public List<PipelineDocumentMessage.Builder> getBuildersOfMessages() {
		// An unmodifiable view backed by the live list, so it reflects later additions. Its get
		// still goes through the backing list, which turns stored values into builders.
		return Collections.unmodifiableList(messages_field);
	}

	public PipelineDocument.Builder addOptions(PipelineDocument.Option element) {
		// Null is rejected before it reaches the set; a duplicate option is silently ignored.
		options_field.add(Objects.requireNonNull(element));
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder addOptions(PipelineDocument.Option... elements) {
		return addAllOptions(Arrays.asList(elements));
	}

	public PipelineDocument.Builder addAllOptions(Spliterator<? extends PipelineDocument.Option> elements) {
		// Adds each element through addOptions, so a null element throws after the earlier ones
		// were already added.
		elements.forEachRemaining(this::addOptions);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder addAllOptions(BaseStream<? extends PipelineDocument.Option, ?> elements) {
		return addAllOptions(elements.spliterator());
	}

	@JsonProperty("options")
	public PipelineDocument.Builder addAllOptions(Iterable<? extends PipelineDocument.Option> elements) {
		elements.forEach(this::addOptions);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder removeOptions(PipelineDocument.Option element) {
		// Removing an option that is not present does nothing, while null still throws.
		options_field.remove(Objects.requireNonNull(element));
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder mutateOptions(Consumer<? super Set<PipelineDocument.Option>> mutator) {
		// The mutator sees a wrapper whose add goes through addOptions, so the null check still
		// applies. remove, contains and iteration act directly on the live set.
		mutator.accept(new CheckedSet<>(options_field, this::addOptions));
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder clearOptions() {
		options_field.clear();
		return (PipelineDocument.Builder) this;
	}

	public Set<PipelineDocument.Option> getOptions() {
		// A read-only view backed by the live set, not a snapshot.
		return Collections.unmodifiableSet(options_field);
	}

	public PipelineDocument.Builder setPermissions(NodePermissions permissions) {
		// Null is rejected; setNullablePermissions or clearPermissions are the ways to remove
		// permissions.
		permissions_field = Objects.requireNonNull(permissions);
		return (PipelineDocument.Builder) this;
	}

	@JsonProperty("permissions")
	public PipelineDocument.Builder setPermissions(Optional<? extends NodePermissions> permissions) {
		return permissions.isPresent()
				? setPermissions(permissions.get())
				: clearPermissions();
	}

	public PipelineDocument.Builder setNullablePermissions(@Nullable NodePermissions permissions) {
		return permissions != null
				? setPermissions(permissions)
				: clearPermissions();
	}

	public PipelineDocument.Builder mapPermissions(UnaryOperator<NodePermissions> mapper) {
		// Works as in mapNoderef: absent permissions stay absent, and a null result from the
		// mapper clears them.
		return setPermissions(getPermissions().map(mapper));
	}

	public PipelineDocument.Builder clearPermissions() {
		permissions_field = null;
		return (PipelineDocument.Builder) this;
	}

	public Optional<NodePermissions> getPermissions() {
		return Optional.ofNullable(permissions_field);
	}

	@JsonProperty("versionInfo")
	public PipelineDocument.Builder setVersionInfo(VersionInfo versionInfo) {
		Objects.requireNonNull(versionInfo);
		if (versionInfo_field == null || versionInfo_field instanceof VersionInfo) {
			versionInfo_field = versionInfo;
		}
		else {
			VersionInfo.Builder builder = (VersionInfo.Builder) versionInfo_field;
			builder.clear();
			builder.mergeFrom(versionInfo);
		}
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder setVersionInfo(VersionInfo.Builder builder) {
		// Stores the built result of the given builder, so later edits to that builder are not
		// seen here.
		return setVersionInfo(builder.build());
	}

	public PipelineDocument.Builder mutateVersionInfo(Consumer<VersionInfo.Builder> mutator) {
		// The mutator edits the nested version-info builder in place.
		mutator.accept(getVersionInfoBuilder());
		return (PipelineDocument.Builder) this;
	}

	/**
	 * Creates an empty builder on first use, or converts a stored VersionInfo into a builder that
	 * replaces it.
	 */
	public VersionInfo.Builder getVersionInfoBuilder() {
		if (versionInfo_field == null) {
			VersionInfo.Builder builder = new VersionInfo.Builder();
			versionInfo_field = builder;
			return builder;
		}
		if (versionInfo_field instanceof VersionInfo) {
			VersionInfo value = (VersionInfo) versionInfo_field;
			versionInfo_field = new VersionInfo.Builder().mergeFrom(value);
		}
		VersionInfo.Builder builder = (VersionInfo.Builder) versionInfo_field;
		return builder;
	}

	public PipelineDocument.Builder setAssociations(Associations associations) {
		// Null is rejected here; an empty Optional or setNullableAssociations(null) clears
		// associations instead.
		associations_field = Objects.requireNonNull(associations);
		return (PipelineDocument.Builder) this;
	}

	@JsonProperty("associations")
	public PipelineDocument.Builder setAssociations(Optional<? extends Associations> associations) {
		return associations.isPresent()
				? setAssociations(associations.get())
				: clearAssociations();
	}

	public PipelineDocument.Builder setNullableAssociations(@Nullable Associations associations) {
		return associations != null
				? setAssociations(associations)
				: clearAssociations();
	}

	public PipelineDocument.Builder mapAssociations(UnaryOperator<Associations> mapper) {
		// The mapper runs only when associations are present, and a null result clears them.
		return setAssociations(getAssociations().map(mapper));
	}

	public PipelineDocument.Builder clearAssociations() {
		associations_field = null;
		return (PipelineDocument.Builder) this;
	}

	public Optional<Associations> getAssociations() {
		return Optional.ofNullable(associations_field);
	}

	public PipelineDocument.Builder setPolicyFilter(PolicyFilter policyFilter) {
		// Null is rejected; the Optional and nullable overloads route absence to
		// clearPolicyFilter.
		policyFilter_field = Objects.requireNonNull(policyFilter);
		return (PipelineDocument.Builder) this;
	}

	@JsonProperty("policyFilter")
	public PipelineDocument.Builder setPolicyFilter(Optional<? extends PolicyFilter> policyFilter) {
		return policyFilter.isPresent()
				? setPolicyFilter(policyFilter.get())
				: clearPolicyFilter();
	}

	public PipelineDocument.Builder setNullablePolicyFilter(@Nullable PolicyFilter policyFilter) {
		return policyFilter != null
				? setPolicyFilter(policyFilter)
				: clearPolicyFilter();
	}

	public PipelineDocument.Builder mapPolicyFilter(UnaryOperator<PolicyFilter> mapper) {
		// The mapper runs only when a policy filter is present, and a null result clears it.
		return setPolicyFilter(getPolicyFilter().map(mapper));
	}

	public PipelineDocument.Builder clearPolicyFilter() {
		policyFilter_field = null;
		return (PipelineDocument.Builder) this;
	}

	public Optional<PolicyFilter> getPolicyFilter() {
		return Optional.ofNullable(policyFilter_field);
	}

	public PipelineDocument.Builder setRuleFilter(RuleFilter ruleFilter) {
		// Null is rejected; use the nullable or Optional overloads to express absence.
		ruleFilter_field = Objects.requireNonNull(ruleFilter);
		return (PipelineDocument.Builder) this;
	}

	@JsonProperty("ruleFilter")
	public PipelineDocument.Builder setRuleFilter(Optional<? extends RuleFilter> ruleFilter) {
		return ruleFilter.isPresent()
				? setRuleFilter(ruleFilter.get())
				: clearRuleFilter();
	}

	public PipelineDocument.Builder setNullableRuleFilter(@Nullable RuleFilter ruleFilter) {
		return ruleFilter != null
				? setRuleFilter(ruleFilter)
				: clearRuleFilter();
	}

	public PipelineDocument.Builder mapRuleFilter(UnaryOperator<RuleFilter> mapper) {
		// The mapper runs only when a rule filter is present, and a null result clears it.
		return setRuleFilter(getRuleFilter().map(mapper));
	}

	public PipelineDocument.Builder clearRuleFilter() {
		ruleFilter_field = null;
		return (PipelineDocument.Builder) this;
	}

	public Optional<RuleFilter> getRuleFilter() {
		return Optional.ofNullable(ruleFilter_field);
	}

	public PipelineDocument.Builder setDeleteOptions(DeleteOptions deleteOptions) {
		// Null is rejected; clearDeleteOptions or the nullable overload removes the value.
		deleteOptions_field = Objects.requireNonNull(deleteOptions);
		return (PipelineDocument.Builder) this;
	}

	@JsonProperty("deleteOptions")
	public PipelineDocument.Builder setDeleteOptions(Optional<? extends DeleteOptions> deleteOptions) {
		return deleteOptions.isPresent()
				? setDeleteOptions(deleteOptions.get())
				: clearDeleteOptions();
	}

	public PipelineDocument.Builder setNullableDeleteOptions(@Nullable DeleteOptions deleteOptions) {
		return deleteOptions != null
				? setDeleteOptions(deleteOptions)
				: clearDeleteOptions();
	}

	public PipelineDocument.Builder mapDeleteOptions(UnaryOperator<DeleteOptions> mapper) {
		// The mapper runs only when delete options are present, and a null result clears them.
		return setDeleteOptions(getDeleteOptions().map(mapper));
	}

	public PipelineDocument.Builder clearDeleteOptions() {
		deleteOptions_field = null;
		return (PipelineDocument.Builder) this;
	}

	public Optional<DeleteOptions> getDeleteOptions() {
		return Optional.ofNullable(deleteOptions_field);
	}

	public PipelineDocument.Builder mergeFrom(PipelineDocument value) {
		// A fresh builder supplies the default values. Scalar fields are copied only where the
		// source differs from them, so merging never resets a field here back to its default. For
		// example, if this builder has cycleId 7 and the source has the default value, 7 stays.
		PipelineDocument_Builder defaults = new PipelineDocument.Builder();
		// Both branches read value.getUniqueId(), so a source lacking uniqueId makes its getter
		// throw; a Partial throws UnsupportedOperationException. When a fresh builder has uniqueId
		// unset, the source's id is always copied, even if it equals the field's default.
		if (defaults._unsetProperties.contains(Property.UNIQUE_ID)
				|| value.getUniqueId() != defaults.getUniqueId()) {
			setUniqueId(value.getUniqueId());
		}
		if (value.getCycleId() != defaults.getCycleId()) {
			setCycleId(value.getCycleId());
		}
		// With nothing stored yet, the source's UploadActions object is kept as is. Otherwise it
		// is merged into the nested builder, and a stored value here is turned into a builder
		// first.
		if (uploadActions_field == null) {
			uploadActions_field = value.getUploadActions();
		}
		else {
			getUploadActionsBuilder().mergeFrom(value.getUploadActions());
		}
		if (content_field == null) {
			content_field = value.getContent();
		}
		else {
			getContentBuilder().mergeFrom(value.getContent());
		}
		if (metadata_field == null) {
			metadata_field = value.getMetadata();
		}
		else {
			getMetadataBuilder().mergeFrom(value.getMetadata());
		}
		// Optional fields overwrite only when the source has them, so an absent noderef in the
		// source keeps this builder's noderef.
		value.getNoderef().ifPresent(this::setNoderef);
		value.getParentNoderef().ifPresent(this::setParentNoderef);
		if (value.getIsValidated() != defaults.getIsValidated()) {
			setIsValidated(value.getIsValidated());
		}
		if (!Objects.equals(value.getStatus(), defaults.getStatus())) {
			setStatus(value.getStatus());
		}
		// Messages and options are added, not replaced. Merging a source with messages [m2] into a
		// builder holding [m1] gives [m1, m2], and options already present stay once.
		addAllMessages(value.getMessages());
		addAllOptions(value.getOptions());
		value.getPermissions().ifPresent(this::setPermissions);
		// Version info follows the same rule as the other nested parts: the source value is
		// adopted when nothing is stored, and merged into the builder otherwise.
		if (versionInfo_field == null) {
			versionInfo_field = value.getVersionInfo();
		}
		else {
			getVersionInfoBuilder().mergeFrom(value.getVersionInfo());
		}
		value.getAssociations().ifPresent(this::setAssociations);
		value.getPolicyFilter().ifPresent(this::setPolicyFilter);
		value.getRuleFilter().ifPresent(this::setRuleFilter);
		value.getDeleteOptions().ifPresent(this::setDeleteOptions);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder mergeFrom(PipelineDocument.Builder template) {
		PipelineDocument_Builder base = template;
		// As in mergeFrom(PipelineDocument), the fields of a fresh builder decide which scalar
		// values count as worth copying.
		PipelineDocument_Builder defaults = new PipelineDocument.Builder();
		// The template's own unset set is checked first, so getUniqueId is never called on a
		// template without uniqueId, which would throw IllegalStateException. In that case this
		// builder keeps its current uniqueId.
		if (!base._unsetProperties.contains(Property.UNIQUE_ID)
				&& (defaults._unsetProperties.contains(Property.UNIQUE_ID)
				|| template.getUniqueId() != defaults.getUniqueId())) {
			setUniqueId(template.getUniqueId());
		}
		if (template.getCycleId() != defaults.getCycleId()) {
			setCycleId(template.getCycleId());
		}
		// A template holding a built value lends it directly when this builder has nothing stored.
		// A template holding a nested builder is merged into this builder's own nested builder, so
		// the template's builder object is never adopted here.
		if (base.uploadActions_field != null) {
			if (base.uploadActions_field instanceof UploadActions) {
				UploadActions uploadActionsValue = (UploadActions) base.uploadActions_field;
				if (uploadActions_field == null) {
					uploadActions_field = uploadActionsValue;
				}
				else {
					getUploadActionsBuilder().mergeFrom(uploadActionsValue);
				}
			}
			else {
				getUploadActionsBuilder().mergeFrom(base.getUploadActionsBuilder());
			}
		}
		if (base.content_field != null) {
			if (base.content_field instanceof NodeContent) {
				NodeContent contentValue = (NodeContent) base.content_field;
				if (content_field == null) {
					content_field = contentValue;
				}
				else {
					getContentBuilder().mergeFrom(contentValue);
				}
			}
			else {
				getContentBuilder().mergeFrom(base.getContentBuilder());
			}
		}
		if (base.metadata_field != null) {
			if (base.metadata_field instanceof NodeMetadata) {
				NodeMetadata metadataValue = (NodeMetadata) base.metadata_field;
				if (metadata_field == null) {
					metadata_field = metadataValue;
				}
				else {
					getMetadataBuilder().mergeFrom(metadataValue);
				}
			}
			else {
				getMetadataBuilder().mergeFrom(base.getMetadataBuilder());
			}
		}
		// Only the template's present optional values overwrite this builder's, the same as when
		// merging from a built document.
		template.getNoderef().ifPresent(this::setNoderef);
		template.getParentNoderef().ifPresent(this::setParentNoderef);
		if (template.getIsValidated() != defaults.getIsValidated()) {
			setIsValidated(template.getIsValidated());
		}
		if (!Objects.equals(template.getStatus(), defaults.getStatus())) {
			setStatus(template.getStatus());
		}
		// The template's list is read directly. Each entry goes through the builder overload of
		// addMessages and is copied, so the two builders do not share message builders afterwards.
		addAllBuildersOfMessages(base.messages_field);
		addAllOptions(base.options_field);
		template.getPermissions().ifPresent(this::setPermissions);
		if (base.versionInfo_field != null) {
			if (base.versionInfo_field instanceof VersionInfo) {
				VersionInfo versionInfoValue = (VersionInfo) base.versionInfo_field;
				if (versionInfo_field == null) {
					versionInfo_field = versionInfoValue;
				}
				else {
					getVersionInfoBuilder().mergeFrom(versionInfoValue);
				}
			}
			else {
				getVersionInfoBuilder().mergeFrom(base.getVersionInfoBuilder());
			}
		}
		template.getAssociations().ifPresent(this::setAssociations);
		template.getPolicyFilter().ifPresent(this::setPolicyFilter);
		template.getRuleFilter().ifPresent(this::setRuleFilter);
		template.getDeleteOptions().ifPresent(this::setDeleteOptions);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument.Builder clear() {
		// Scalar and optional fields take the values a fresh builder starts with, not hard-coded
		// ones, so clear and a new builder stay consistent.
		PipelineDocument_Builder defaults = new PipelineDocument.Builder();
		uniqueId_field = defaults.uniqueId_field;
		cycleId_field = defaults.cycleId_field;
		// A nested builder already handed out is cleared in place rather than dropped, so
		// references callers hold stay attached to this builder. A stored value is simply
		// discarded.
		if (uploadActions_field == null || uploadActions_field instanceof UploadActions) {
			uploadActions_field = null;
		}
		else {
			UploadActions.Builder uploadActionsBuilder = (UploadActions.Builder) uploadActions_field;
			uploadActionsBuilder.clear();
		}
		if (content_field == null || content_field instanceof NodeContent) {
			content_field = null;
		}
		else {
			NodeContent.Builder contentBuilder = (NodeContent.Builder) content_field;
			contentBuilder.clear();
		}
		if (metadata_field == null || metadata_field instanceof NodeMetadata) {
			metadata_field = null;
		}
		else {
			NodeMetadata.Builder metadataBuilder = (NodeMetadata.Builder) metadata_field;
			metadataBuilder.clear();
		}
		noderef_field = defaults.noderef_field;
		parentNoderef_field = defaults.parentNoderef_field;
		isValidated_field = defaults.isValidated_field;
		status_field = defaults.status_field;
		// Messages and options are emptied in place, because those collection fields are final.
		clearMessages();
		clearOptions();
		permissions_field = defaults.permissions_field;
		if (versionInfo_field == null || versionInfo_field instanceof VersionInfo) {
			versionInfo_field = null;
		}
		else {
			VersionInfo.Builder versionInfoBuilder = (VersionInfo.Builder) versionInfo_field;
			versionInfoBuilder.clear();
		}
		associations_field = defaults.associations_field;
		policyFilter_field = defaults.policyFilter_field;
		ruleFilter_field = defaults.ruleFilter_field;
		deleteOptions_field = defaults.deleteOptions_field;
		// Resets the unset set to a fresh builder's, so the uniqueId requirement comes back
		// exactly as it is at the start.
		_unsetProperties.clear();
		_unsetProperties.addAll(defaults._unsetProperties);
		return (PipelineDocument.Builder) this;
	}

	public PipelineDocument build() {
		// This is the only required-property check. A builder never given uniqueId fails with
		// IllegalStateException "Not set: [uniqueId]". Nested and message builders are built
		// inside Value, so their own failures also surface from this call.
		if (!_unsetProperties.isEmpty()) {
			throw new IllegalStateException("Not set: " + _unsetProperties);
		}
		return new Value(this);
	}

	public PipelineDocument buildPartial() {
		// Skips the required check. Partial keeps a copy of the unset set and throws only when a
		// missing property is read.
		return new Partial(this);
	}

	/**
	 * A shared base that lets from recognise both Value and Partial and ask them for a builder
	 * directly.
	 */
	private abstract static class Rebuildable implements PipelineDocument {
		public abstract PipelineDocument.Builder toBuilder();
	}

	/**
	 * Holds final copies of the builder's state as produced by build. Every nested part is
	 * non-null, because any that was never touched is replaced by a freshly built default.
	 */
	private static final class Value extends Rebuildable {
		private final long uniqueId_field;
		private final long cycleId_field;
		private final UploadActions uploadActions_field;
		private final NodeContent content_field;
		private final NodeMetadata metadata_field;
		private final String noderef_field;
		private final String parentNoderef_field;
		private final boolean isValidated_field;
		private final Status status_field;
		private final List<PipelineDocumentMessage> messages_field;
		private final Set<PipelineDocument.Option> options_field;
		private final NodePermissions permissions_field;
		private final VersionInfo versionInfo_field;
		private final Associations associations_field;
		private final PolicyFilter policyFilter_field;
		private final RuleFilter ruleFilter_field;
		private final DeleteOptions deleteOptions_field;

		/**
		 * Built only after build's check has passed, so uniqueId is known to be set and no unset
		 * set is kept.
		 */
		private Value(PipelineDocument_Builder builder) {
			this.uniqueId_field = builder.uniqueId_field;
			this.cycleId_field = builder.cycleId_field;
			// An untouched nested part becomes the result of building an empty builder, so
			// getUploadActions does not return null.
			if (builder.uploadActions_field == null) {
				this.uploadActions_field = new UploadActions.Builder().build();
			}
			else {
				if (builder.uploadActions_field instanceof UploadActions) {
					this.uploadActions_field = (UploadActions) builder.uploadActions_field;
				}
				else {
					UploadActions.Builder uploadActionsBuilder = (UploadActions.Builder) builder.uploadActions_field;
					this.uploadActions_field = uploadActionsBuilder.build();
				}
			}
			if (builder.content_field == null) {
				this.content_field = new NodeContent.Builder().build();
			}
			else {
				if (builder.content_field instanceof NodeContent) {
					this.content_field = (NodeContent) builder.content_field;
				}
				else {
					NodeContent.Builder contentBuilder = (NodeContent.Builder) builder.content_field;
					this.content_field = contentBuilder.build();
				}
			}
			if (builder.metadata_field == null) {
				this.metadata_field = new NodeMetadata.Builder().build();
			}
			else {
				if (builder.metadata_field instanceof NodeMetadata) {
					this.metadata_field = (NodeMetadata) builder.metadata_field;
				}
				else {
					NodeMetadata.Builder metadataBuilder = (NodeMetadata.Builder) builder.metadata_field;
					this.metadata_field = metadataBuilder.build();
				}
			}
			this.noderef_field = builder.noderef_field;
			this.parentNoderef_field = builder.parentNoderef_field;
			this.isValidated_field = builder.isValidated_field;
			this.status_field = builder.status_field;
			// Built messages are reused and builders are built into an unmodifiable list, so later
			// changes to the builder's message list do not reach this document.
			this.messages_field = builder.messages_field.build();
			// A new set is produced in every size case, so later option changes in the builder are
			// not seen here.
			this.options_field = PipelineDocument_Builder.immutableSet(builder.options_field);
			this.permissions_field = builder.permissions_field;
			if (builder.versionInfo_field == null) {
				this.versionInfo_field = new VersionInfo.Builder().build();
			}
			else {
				if (builder.versionInfo_field instanceof VersionInfo) {
					this.versionInfo_field = (VersionInfo) builder.versionInfo_field;
				}
				else {
					VersionInfo.Builder versionInfoBuilder = (VersionInfo.Builder) builder.versionInfo_field;
					this.versionInfo_field = versionInfoBuilder.build();
				}
			}
			this.associations_field = builder.associations_field;
			this.policyFilter_field = builder.policyFilter_field;
			this.ruleFilter_field = builder.ruleFilter_field;
			this.deleteOptions_field = builder.deleteOptions_field;
		}

		@Override
		@JsonProperty("uniqueId")
		public long getUniqueId() {
			return uniqueId_field;
		}

		@Override
		@JsonProperty("cycleId")
		public long getCycleId() {
			return cycleId_field;
		}

		@Override
		@JsonProperty("uploadActions")
		public UploadActions getUploadActions() {
			return uploadActions_field;
		}

		@Override
		@JsonProperty("content")
		public NodeContent getContent() {
			return content_field;
		}

		@Override
		@JsonProperty("metadata")
		public NodeMetadata getMetadata() {
			return metadata_field;
		}

		@Override
		@JsonProperty("noderef")
		public Optional<String> getNoderef() {
			return Optional.ofNullable(noderef_field);
		}

		@Override
		@JsonProperty("parentNoderef")
		public Optional<String> getParentNoderef() {
			return Optional.ofNullable(parentNoderef_field);
		}

		@Override
		@JsonProperty("isValidated")
		public boolean getIsValidated() {
			return isValidated_field;
		}

		@Override
		@JsonProperty("status")
		public Status getStatus() {
			return status_field;
		}

		@Override
		@JsonProperty("messages")
		public List<PipelineDocumentMessage> getMessages() {
			return messages_field;
		}

		@Override
		@JsonProperty("options")
		public Set<PipelineDocument.Option> getOptions() {
			return options_field;
		}

		@Override
		@JsonProperty("permissions")
		public Optional<NodePermissions> getPermissions() {
			return Optional.ofNullable(permissions_field);
		}

		@Override
		@JsonProperty("versionInfo")
		public VersionInfo getVersionInfo() {
			return versionInfo_field;
		}

		@Override
		@JsonProperty("associations")
		public Optional<Associations> getAssociations() {
			return Optional.ofNullable(associations_field);
		}

		@Override
		@JsonProperty("policyFilter")
		public Optional<PolicyFilter> getPolicyFilter() {
			return Optional.ofNullable(policyFilter_field);
		}

		@Override
		@JsonProperty("ruleFilter")
		public Optional<RuleFilter> getRuleFilter() {
			return Optional.ofNullable(ruleFilter_field);
		}

		@Override
		@JsonProperty("deleteOptions")
		public Optional<DeleteOptions> getDeleteOptions() {
			return Optional.ofNullable(deleteOptions_field);
		}

		@Override
		public PipelineDocument.Builder toBuilder() {
			// Nested values are wrapped in new builders right away, while messages are re-added as
			// values and become builders only when read.
			PipelineDocument_Builder builder = new PipelineDocument.Builder();
			builder.uniqueId_field = this.uniqueId_field;
			builder.cycleId_field = this.cycleId_field;
			builder.uploadActions_field =
					new UploadActions.Builder().mergeFrom(this.uploadActions_field);
			builder.content_field =
					new NodeContent.Builder().mergeFrom(this.content_field);
			builder.metadata_field =
					new NodeMetadata.Builder().mergeFrom(this.metadata_field);
			builder.noderef_field = this.noderef_field;
			builder.parentNoderef_field = this.parentNoderef_field;
			builder.isValidated_field = this.isValidated_field;
			builder.status_field = this.status_field;
			builder.addAllMessages(this.messages_field);
			builder.options_field.addAll(this.options_field);
			builder.permissions_field = this.permissions_field;
			builder.versionInfo_field =
					new VersionInfo.Builder().mergeFrom(this.versionInfo_field);
			builder.associations_field = this.associations_field;
			builder.policyFilter_field = this.policyFilter_field;
			builder.ruleFilter_field = this.ruleFilter_field;
			builder.deleteOptions_field = this.deleteOptions_field;
			// Emptied because a Value is built only after uniqueId was set, so the new builder can
			// build again without another setUniqueId.
			builder._unsetProperties.clear();
			return (PipelineDocument.Builder) builder;
		}

		@Override
		public boolean equals(Object obj) {
			// Checks only for Value, so a Partial never equals a Value even when every field
			// matches.
			if (!(obj instanceof Value)) {
				return false;
			}
			Value other = (Value) obj;
			return uniqueId_field == other.uniqueId_field
					&& cycleId_field == other.cycleId_field
					&& Objects.equals(uploadActions_field, other.uploadActions_field)
					&& Objects.equals(content_field, other.content_field)
					&& Objects.equals(metadata_field, other.metadata_field)
					&& Objects.equals(noderef_field, other.noderef_field)
					&& Objects.equals(parentNoderef_field, other.parentNoderef_field)
					&& isValidated_field == other.isValidated_field
					&& Objects.equals(status_field, other.status_field)
					&& Objects.equals(messages_field, other.messages_field)
					&& Objects.equals(options_field, other.options_field)
					&& Objects.equals(permissions_field, other.permissions_field)
					&& Objects.equals(versionInfo_field, other.versionInfo_field)
					&& Objects.equals(associations_field, other.associations_field)
					&& Objects.equals(policyFilter_field, other.policyFilter_field)
					&& Objects.equals(ruleFilter_field, other.ruleFilter_field)
					&& Objects.equals(deleteOptions_field, other.deleteOptions_field);
		}

		@Override
		public int hashCode() {
			// Hashes the same fields that equals compares, keeping the two consistent.
			return Objects.hash(
					uniqueId_field,
					cycleId_field,
					uploadActions_field,
					content_field,
					metadata_field,
					noderef_field,
					parentNoderef_field,
					isValidated_field,
					status_field,
					messages_field,
					options_field,
					permissions_field,
					versionInfo_field,
					associations_field,
					policyFilter_field,
					ruleFilter_field,
					deleteOptions_field);
		}

		@Override
		public String toString() {
			// Fields backed by Optional appear only when present; the others are always printed,
			// so a null status shows as null.
			StringBuilder result = new StringBuilder("PipelineDocument{");
			result.append("uniqueId=").append(uniqueId_field);
			result.append(", cycleId=").append(cycleId_field);
			result.append(", uploadActions=").append(uploadActions_field);
			result.append(", content=").append(content_field);
			result.append(", metadata=").append(metadata_field);
			if (noderef_field != null) {
				result.append(", noderef=").append(noderef_field);
			}
			if (parentNoderef_field != null) {
				result.append(", parentNoderef=").append(parentNoderef_field);
			}
			result.append(", isValidated=").append(isValidated_field);
			result.append(", status=").append(status_field);
			result.append(", messages=").append(messages_field);
			result.append(", options=").append(options_field);
			if (permissions_field != null) {
				result.append(", permissions=").append(permissions_field);
			}
			result.append(", versionInfo=").append(versionInfo_field);
			if (associations_field != null) {
				result.append(", associations=").append(associations_field);
			}
			if (policyFilter_field != null) {
				result.append(", policyFilter=").append(policyFilter_field);
			}
			if (ruleFilter_field != null) {
				result.append(", ruleFilter=").append(ruleFilter_field);
			}
			if (deleteOptions_field != null) {
				result.append(", deleteOptions=").append(deleteOptions_field);
			}
			return result.append("}").toString();
		}
	}

	/**
	 * Produced by buildPartial. It carries the same fields as Value plus a copy of the unset set,
	 * so it can tell which required properties are missing.
	 */
	private static final class Partial extends Rebuildable {
		private final long uniqueId_field;
		private final long cycleId_field;
		private final UploadActions uploadActions_field;
		private final NodeContent content_field;
		private final NodeMetadata metadata_field;
		private final String noderef_field;
		private final String parentNoderef_field;
		private final boolean isValidated_field;
		private final Status status_field;
		private final List<PipelineDocumentMessage> messages_field;
		private final Set<PipelineDocument.Option> options_field;
		private final NodePermissions permissions_field;
		private final VersionInfo versionInfo_field;
		private final Associations associations_field;
		private final PolicyFilter policyFilter_field;
		private final RuleFilter ruleFilter_field;
		private final DeleteOptions deleteOptions_field;
		private final EnumSet<Property> _unsetProperties;

		Partial(PipelineDocument_Builder builder) {
			this.uniqueId_field = builder.uniqueId_field;
			this.cycleId_field = builder.cycleId_field;
			// Nested parts use buildPartial, both for defaults and for stored builders, so an
			// incomplete nested part does not make the partial build fail.
			if (builder.uploadActions_field == null) {
				this.uploadActions_field = new UploadActions.Builder().buildPartial();
			}
			else {
				if (builder.uploadActions_field instanceof UploadActions) {
					this.uploadActions_field = (UploadActions) builder.uploadActions_field;
				}
				else {
					UploadActions.Builder uploadActionsBuilder = (UploadActions.Builder) builder.uploadActions_field;
					this.uploadActions_field = uploadActionsBuilder.buildPartial();
				}
			}
			if (builder.content_field == null) {
				this.content_field = new NodeContent.Builder().buildPartial();
			}
			else {
				if (builder.content_field instanceof NodeContent) {
					this.content_field = (NodeContent) builder.content_field;
				}
				else {
					NodeContent.Builder contentBuilder = (NodeContent.Builder) builder.content_field;
					this.content_field = contentBuilder.buildPartial();
				}
			}
			if (builder.metadata_field == null) {
				this.metadata_field = new NodeMetadata.Builder().buildPartial();
			}
			else {
				if (builder.metadata_field instanceof NodeMetadata) {
					this.metadata_field = (NodeMetadata) builder.metadata_field;
				}
				else {
					NodeMetadata.Builder metadataBuilder = (NodeMetadata.Builder) builder.metadata_field;
					this.metadata_field = metadataBuilder.buildPartial();
				}
			}
			this.noderef_field = builder.noderef_field;
			this.parentNoderef_field = builder.parentNoderef_field;
			this.isValidated_field = builder.isValidated_field;
			this.status_field = builder.status_field;
			// Message builders are built partially here too, so an incomplete message is kept
			// rather than rejected.
			this.messages_field = builder.messages_field.buildPartial();
			this.options_field = PipelineDocument_Builder.immutableSet(builder.options_field);
			this.permissions_field = builder.permissions_field;
			if (builder.versionInfo_field == null) {
				this.versionInfo_field = new VersionInfo.Builder().buildPartial();
			}
			else {
				if (builder.versionInfo_field instanceof VersionInfo) {
					this.versionInfo_field = (VersionInfo) builder.versionInfo_field;
				}
				else {
					VersionInfo.Builder versionInfoBuilder = (VersionInfo.Builder) builder.versionInfo_field;
					this.versionInfo_field = versionInfoBuilder.buildPartial();
				}
			}
			this.associations_field = builder.associations_field;
			this.policyFilter_field = builder.policyFilter_field;
			this.ruleFilter_field = builder.ruleFilter_field;
			this.deleteOptions_field = builder.deleteOptions_field;
			// Cloned so that a later setUniqueId on the same builder does not change this
			// document.
			this._unsetProperties = builder._unsetProperties.clone();
		}

		@Override
		@JsonProperty("uniqueId")
		public long getUniqueId() {
			// Throws UnsupportedOperationException, where the builder's getter throws
			// IllegalStateException, when uniqueId was never set.
			if (_unsetProperties.contains(Property.UNIQUE_ID)) {
				throw new UnsupportedOperationException("uniqueId not set");
			}
			return uniqueId_field;
		}

		@Override
		@JsonProperty("cycleId")
		public long getCycleId() {
			return cycleId_field;
		}

		@Override
		@JsonProperty("uploadActions")
		public UploadActions getUploadActions() {
			return uploadActions_field;
		}

		@Override
		@JsonProperty("content")
		public NodeContent getContent() {
			return content_field;
		}

		@Override
		@JsonProperty("metadata")
		public NodeMetadata getMetadata() {
			return metadata_field;
		}

		@Override
		@JsonProperty("noderef")
		public Optional<String> getNoderef() {
			return Optional.ofNullable(noderef_field);
		}

		@Override
		@JsonProperty("parentNoderef")
		public Optional<String> getParentNoderef() {
			return Optional.ofNullable(parentNoderef_field);
		}

		@Override
		@JsonProperty("isValidated")
		public boolean getIsValidated() {
			return isValidated_field;
		}

		@Override
		@JsonProperty("status")
		public Status getStatus() {
			return status_field;
		}

		@Override
		@JsonProperty("messages")
		public List<PipelineDocumentMessage> getMessages() {
			return messages_field;
		}

		@Override
		@JsonProperty("options")
		public Set<PipelineDocument.Option> getOptions() {
			return options_field;
		}

		@Override
		@JsonProperty("permissions")
		public Optional<NodePermissions> getPermissions() {
			return Optional.ofNullable(permissions_field);
		}

		@Override
		@JsonProperty("versionInfo")
		public VersionInfo getVersionInfo() {
			return versionInfo_field;
		}

		@Override
		@JsonProperty("associations")
		public Optional<Associations> getAssociations() {
			return Optional.ofNullable(associations_field);
		}

		@Override
		@JsonProperty("policyFilter")
		public Optional<PolicyFilter> getPolicyFilter() {
			return Optional.ofNullable(policyFilter_field);
		}

		@Override
		@JsonProperty("ruleFilter")
		public Optional<RuleFilter> getRuleFilter() {
			return Optional.ofNullable(ruleFilter_field);
		}

		@Override
		@JsonProperty("deleteOptions")
		public Optional<DeleteOptions> getDeleteOptions() {
			return Optional.ofNullable(deleteOptions_field);
		}

		/**
		 * Its build delegates to buildPartial, so a builder obtained from a Partial keeps
		 * producing partial documents and never fails the required check.
		 */
		private static class PartialBuilder extends PipelineDocument.Builder {
			@Override
			public PipelineDocument build() {
				return buildPartial();
			}
		}

		@Override
		public PipelineDocument.Builder toBuilder() {
			PipelineDocument_Builder builder = new PartialBuilder();
			builder.uniqueId_field = this.uniqueId_field;
			builder.cycleId_field = this.cycleId_field;
			builder.uploadActions_field =
					new UploadActions.Builder().mergeFrom(this.uploadActions_field);
			builder.content_field =
					new NodeContent.Builder().mergeFrom(this.content_field);
			builder.metadata_field =
					new NodeMetadata.Builder().mergeFrom(this.metadata_field);
			builder.noderef_field = this.noderef_field;
			builder.parentNoderef_field = this.parentNoderef_field;
			builder.isValidated_field = this.isValidated_field;
			builder.status_field = this.status_field;
			builder.addAllMessages(this.messages_field);
			builder.options_field.addAll(this.options_field);
			builder.permissions_field = this.permissions_field;
			builder.versionInfo_field =
					new VersionInfo.Builder().mergeFrom(this.versionInfo_field);
			builder.associations_field = this.associations_field;
			builder.policyFilter_field = this.policyFilter_field;
			builder.ruleFilter_field = this.ruleFilter_field;
			builder.deleteOptions_field = this.deleteOptions_field;
			builder._unsetProperties.clear();
			// Copies the unset set back, so the rebuilt builder still knows uniqueId is missing.
			// Calling setUniqueId on it clears that mark, yet build still returns a Partial.
			builder._unsetProperties.addAll(this._unsetProperties);
			return (PipelineDocument.Builder) builder;
		}

		@Override
		public boolean equals(Object obj) {
			// Checks only for Partial, so a Partial never equals a Value.
			if (!(obj instanceof Partial)) {
				return false;
			}
			Partial other = (Partial) obj;
			// The unset set takes part in equality. A partial with uniqueId 0 set and one with
			// uniqueId unset differ, even though their uniqueId fields hold the same number.
			return uniqueId_field == other.uniqueId_field
					&& cycleId_field == other.cycleId_field
					&& Objects.equals(uploadActions_field, other.uploadActions_field)
					&& Objects.equals(content_field, other.content_field)
					&& Objects.equals(metadata_field, other.metadata_field)
					&& Objects.equals(noderef_field, other.noderef_field)
					&& Objects.equals(parentNoderef_field, other.parentNoderef_field)
					&& isValidated_field == other.isValidated_field
					&& Objects.equals(status_field, other.status_field)
					&& Objects.equals(messages_field, other.messages_field)
					&& Objects.equals(options_field, other.options_field)
					&& Objects.equals(permissions_field, other.permissions_field)
					&& Objects.equals(versionInfo_field, other.versionInfo_field)
					&& Objects.equals(associations_field, other.associations_field)
					&& Objects.equals(policyFilter_field, other.policyFilter_field)
					&& Objects.equals(ruleFilter_field, other.ruleFilter_field)
					&& Objects.equals(deleteOptions_field, other.deleteOptions_field)
					&& Objects.equals(_unsetProperties, other._unsetProperties);
		}

		@Override
		public int hashCode() {
			// Includes the unset set, so it matches what equals compares.
			return Objects.hash(
					uniqueId_field,
					cycleId_field,
					uploadActions_field,
					content_field,
					metadata_field,
					noderef_field,
					parentNoderef_field,
					isValidated_field,
					status_field,
					messages_field,
					options_field,
					permissions_field,
					versionInfo_field,
					associations_field,
					policyFilter_field,
					ruleFilter_field,
					deleteOptions_field,
					_unsetProperties);
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder("partial PipelineDocument{");
			// uniqueId is left out when unset. Its trailing ", " is written here so cycleId, which
			// is always printed next, can start without a separator.
			if (!_unsetProperties.contains(Property.UNIQUE_ID)) {
				result.append("uniqueId=").append(uniqueId_field).append(", ");
			}
			result.append("cycleId=").append(cycleId_field);
			result.append(", uploadActions=").append(uploadActions_field);
			result.append(", content=").append(content_field);
			result.append(", metadata=").append(metadata_field);
			if (noderef_field != null) {
				result.append(", noderef=").append(noderef_field);
			}
			if (parentNoderef_field != null) {
				result.append(", parentNoderef=").append(parentNoderef_field);
			}
			result.append(", isValidated=").append(isValidated_field);
			result.append(", status=").append(status_field);
			result.append(", messages=").append(messages_field);
			result.append(", options=").append(options_field);
			if (permissions_field != null) {
				result.append(", permissions=").append(permissions_field);
			}
			result.append(", versionInfo=").append(versionInfo_field);
			if (associations_field != null) {
				result.append(", associations=").append(associations_field);
			}
			if (policyFilter_field != null) {
				result.append(", policyFilter=").append(policyFilter_field);
			}
			if (ruleFilter_field != null) {
				result.append(", ruleFilter=").append(ruleFilter_field);
			}
			if (deleteOptions_field != null) {
				result.append(", deleteOptions=").append(deleteOptions_field);
			}
			return result.append("}").toString();
		}
	}

	/**
	 * A Set view over a live set that sends additions through a callback. mutateOptions uses it so
	 * that additions still pass through addOptions.
	 */
	private static class CheckedSet<E> extends AbstractSet<E> {
		private final Set<E> set;
		private final Consumer<E> add;

		CheckedSet(Set<E> set, Consumer<E> add) {
			this.set = set;
			this.add = add;
		}

		@Override
		public Iterator<E> iterator() {
			// Iteration uses the backing set's iterator, so removal through the iterator changes
			// the live set.
			return set.iterator();
		}

		@Override
		public int size() {
			return set.size();
		}

		@Override
		public boolean contains(Object e) {
			return set.contains(e);
		}

		@Override
		public boolean add(E e) {
			// contains is checked first so the method can return the Set.add result without asking
			// the callback. A duplicate returns false without running the callback. A null reaches
			// the callback, where addOptions rejects it.
			if (!set.contains(e)) {
				add.accept(e);
				return true;
			}
			return false;
		}

		@Override
		public boolean remove(Object e) {
			// Removal skips the callback and acts on the backing set directly.
			return set.remove(e);
		}
	}

	// Holds built messages and message builders side by side; values are turned into builders on access.
	private class PipelineDocumentMessageBuilderList extends AbstractList<PipelineDocumentMessage.Builder>
			implements RandomAccess {
		/**
		 * A raw list, because entries are either PipelineDocumentMessage or
		 * PipelineDocumentMessage.Builder. Every reader checks the type before casting.
		 */
		private final ArrayList elements = new ArrayList<>();

		@Override
		public int size() {
			return elements.size();
		}

		@Override
		public PipelineDocumentMessage.Builder get(int index) {
			Object element = elements.get(index);
			if (element instanceof PipelineDocumentMessage) {
				// The new builder is written back into the slot, so edits made through it persist
				// and later calls return the same builder.
				element = new PipelineDocumentMessage.Builder().mergeFrom((PipelineDocumentMessage) element);
				elements.set(index, element);
			}
			return (PipelineDocumentMessage.Builder) element;
		}

		@Override
		public PipelineDocumentMessage.Builder set(int index, PipelineDocumentMessage.Builder element) {
			// The old entry comes back as a builder. A stored value is copied into a fresh builder
			// first, so the result matches the list's element type.
			Object oldElement = elements.set(index, element);
			if (oldElement instanceof PipelineDocumentMessage) {
				oldElement = new PipelineDocumentMessage.Builder().mergeFrom((PipelineDocumentMessage) oldElement);
			}
			return (PipelineDocumentMessage.Builder) oldElement;
		}

		@Override
		public void add(int index, PipelineDocumentMessage.Builder element) {
			// AbstractList.add(E) delegates here with the current size as index, so
			// addMessages(Builder) stores its copy through this method. The builder given is
			// stored itself, not copied.
			elements.add(index, element);
		}

		@Override
		public PipelineDocumentMessage.Builder remove(int index) {
			// As with set, a removed value is returned wrapped in a fresh builder.
			Object oldElement = elements.remove(index);
			if (oldElement instanceof PipelineDocumentMessage) {
				oldElement = new PipelineDocumentMessage.Builder().mergeFrom((PipelineDocumentMessage) oldElement);
			}
			return (PipelineDocumentMessage.Builder) oldElement;
		}

		void ensureCapacity(int minCapacity) {
			// Called by the Spliterator-based add methods to grow the backing list once before
			// many additions.
			elements.ensureCapacity(minCapacity);
		}

		void addValue(PipelineDocumentMessage element) {
			// Keeps the built message unconverted, avoiding a builder until someone reads the
			// entry.
			Objects.requireNonNull(element);
			elements.add(element);
		}

		List<PipelineDocumentMessage> build() {
			// Sizes 0 and 1 get the compact collections; larger lists are built into an array that
			// is wrapped unmodifiable. The result is read-only in every case.
			switch (elements.size()) {
				case 0:
					return Collections.emptyList();
				case 1:
					return Collections.singletonList(build(elements.get(0)));
				default:
					PipelineDocumentMessage[] values = new PipelineDocumentMessage[elements.size()];
					for (int i = 0; i < elements.size(); i++) {
						values[i] = build(elements.get(i));
					}
					return Collections.unmodifiableList(Arrays.asList(values));
			}
		}

		private PipelineDocumentMessage build(Object element) {
			// Values are reused unchanged and builders are built, so an incomplete message builder
			// makes build fail.
			return element instanceof PipelineDocumentMessage
					? (PipelineDocumentMessage) element
					: ((PipelineDocumentMessage.Builder) element).build();
		}

		List<PipelineDocumentMessage> buildPartial() {
			// Mirrors build, but calls buildPartial on builders, so incomplete messages are
			// accepted in partial documents.
			switch (elements.size()) {
				case 0:
					return Collections.emptyList();
				case 1:
					return Collections.singletonList(buildPartial(elements.get(0)));
				default:
					PipelineDocumentMessage[] values = new PipelineDocumentMessage[elements.size()];
					for (int i = 0; i < elements.size(); i++) {
						values[i] = buildPartial(elements.get(i));
					}
					return Collections.unmodifiableList(Arrays.asList(values));
			}
		}

		private PipelineDocumentMessage buildPartial(Object element) {
			return element instanceof PipelineDocumentMessage
					? (PipelineDocumentMessage) element
					: ((PipelineDocumentMessage.Builder) element).buildPartial();
		}
	}

	private static <E> Set<E> immutableSet(Set<E> elements) {
		// Returns a read-only copy in every case. For two or more elements, a new LinkedHashSet
		// keeps the builder's insertion order: options added as B then A stay B, A.
		switch (elements.size()) {
			case 0:
				return Collections.emptySet();
			case 1:
				return Collections.singleton(elements.iterator().next());
			default:
				return Collections.unmodifiableSet(new LinkedHashSet<E>(elements));
		}
	}
}
