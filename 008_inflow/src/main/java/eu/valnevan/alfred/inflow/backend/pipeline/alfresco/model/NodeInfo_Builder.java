package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model;

import eu.valnevan.alfred.inflow.model.NodePermissions;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.VersionInfo;
import eu.valnevan.alfred.inflow.model.action.DeleteOptions;
import eu.valnevan.alfred.inflow.model.associations.Associations;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.BaseStream;

import org.springframework.lang.Nullable;

/**
 * A builder for {@link NodeInfo} instances. Use {@link #setNodeRef}, {@link #setName}, {@link #setTypeQname},
 * {@link #addAspectQnames}, {@link #putProperties}, {@link #setParentNoderef}, {@link #setContentDataString},
 * {@link #setNodePermissions}, {@link #addOptions}, {@link #setVersionInfo}, {@link #setAssociations},
 * {@link #setPolicyFilter}, {@link #setRuleFilter} and {@link #setDeleteOptions} to set each property
 * (some have default values), and {@link #build} to build the {@code NodeInfo}.
 */
abstract class NodeInfo_Builder {
  /**
   * Rebuildable values, both Value and Partial, copy their fields straight into a builder, so a
   * partial value comes back as a PartialBuilder with its unset set preserved. Any other NodeInfo
   * goes through mergeFrom, which reads getParentNoderef and so requires that property to be
   * available.
   */
  public static NodeInfo.Builder from(NodeInfo value) {
    if (value instanceof Rebuildable) {
      return ((Rebuildable) value).toBuilder();
    }
    return new NodeInfo.Builder().mergeFrom(value);
  }

  /**
   * Lists only the properties that must be set before build. Their toString names appear in the
   * "Not set" message, so renaming a constant's string changes that message.
   */
  private enum Property {
    PARENT_NODEREF("parentNoderef");

    private final String name;

    Property(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private @Nullable String nodeRef = null;
  private @Nullable String name = null;
  private @Nullable String typeQname = null;
  private final LinkedHashSet<String> aspectQnames = new LinkedHashSet<String>();
  private final LinkedHashMap<String, List<String>> properties = new LinkedHashMap<String, List<String>>();
  private String parentNoderef;
  private String contentDataString = null;
  private NodePermissions nodePermissions = null;
  private final LinkedHashSet<PipelineDocument.Option> options = new LinkedHashSet<PipelineDocument.Option>();
  /**
   * Holds one of three states: null when nothing is set, an immutable VersionInfo after a plain
   * set or merge, or a VersionInfo.Builder once getVersionInfoBuilder or mutateVersionInfo has
   * been called. Every reader checks the type with instanceof before casting, so any new code
   * touching this field must handle all three states.
   */
  private Object versionInfo = null;
  private Associations associations = null;
  private PolicyFilter policyFilter = null;
  private RuleFilter ruleFilter = null;
  private DeleteOptions deleteOptions = null;
  /**
   * Tracks required properties that have no default; it starts with all of them. build refuses to
   * run while this set is non-empty, and only setParentNoderef removes the entry.
   */
  private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

  /**
   * Initializes the value for the {@link NodeInfo#getNodeRef() nodeRef} attribute.
   * @param nodeRef The value for nodeRef (can be {@code null})
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNodeRef(@Nullable String nodeRef) {
    this.nodeRef = nodeRef;
    return (NodeInfo.Builder) this;
  }

  public NodeInfo.Builder mapNodeRef(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    // The mapper is skipped when nodeRef is null. It may itself return null, which the setter
    // accepts and which clears the value.
    String nodeRef = getNodeRef();
    if (nodeRef != null) {
      setNodeRef(mapper.apply(nodeRef));
    }
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setNodeRef(String)}.
   * It will return {@code null} if none has been set.
   * @return The value for nodeRef (can be {@code null})
   */
  public @Nullable String getNodeRef() {
    return nodeRef;
  }

  /**
   * Initializes the value for the {@link NodeInfo#getName() name} attribute.
   * @param name The value for name (can be {@code null})
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setName(@Nullable String name) {
    this.name = name;
    return (NodeInfo.Builder) this;
  }

  public NodeInfo.Builder mapName(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    String name = getName();
    if (name != null) {
      setName(mapper.apply(name));
    }
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setName(String)}.
   * It will return {@code null} if none has been set.
   * @return The value for name (can be {@code null})
   */
  public @Nullable String getName() {
    return name;
  }

  /**
   * Initializes the value for the {@link NodeInfo#getTypeQname() typeQname} attribute.
   * @param typeQname The value for typeQname (can be {@code null})
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setTypeQname(@Nullable String typeQname) {
    this.typeQname = typeQname;
    return (NodeInfo.Builder) this;
  }

  public NodeInfo.Builder mapTypeQname(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    String typeQname = getTypeQname();
    if (typeQname != null) {
      setTypeQname(mapper.apply(typeQname));
    }
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setTypeQname(String)}.
   * It will return {@code null} if none has been set.
   * @return The value for typeQname (can be {@code null})
   */
  public @Nullable String getTypeQname() {
    return typeQname;
  }

  /**
   * Adds one element to {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @param element A aspectQnames element
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addAspectQnames(String element) {
    // A duplicate is ignored, and the element keeps its first insertion position. A null element
    // throws NullPointerException.
    this.aspectQnames.add(Objects.requireNonNull(element));
    return (NodeInfo.Builder) this;
  }

  /**
   * Adds elements to {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @param elements An array of aspectQnames elements
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addAspectQnames(String... elements) {
    return addAllAspectQnames(Arrays.asList(elements));
  }

  /**
   * Adds elements to {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @param elements A spliterator of aspectQnames elements
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addAllAspectQnames(Spliterator<? extends String> elements) {
    // Each element goes through the single-element add and its null check. A null part-way through
    // throws after the earlier elements have already been added.
    elements.forEachRemaining(this::addAspectQnames);
    return (NodeInfo.Builder) this;
  }

  /**
   * Adds elements to {@link NodeInfo#getAspectQnames() aspectQnames} set.
   *
   * This is a convenience overload of {@link #addAllAspectQnames(Spliterator)}.
   * @param elements A stream of aspectQnames elements
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addAllAspectQnames(BaseStream<? extends String, ?> elements) {
    return addAllAspectQnames(elements.spliterator());
  }

  /**
   * Adds elements to {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @param elements A iterable of aspectQnames elements
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addAllAspectQnames(Iterable<? extends String> elements) {
    // Same per-element null check as the spliterator form, with the same partial effect on
    // failure.
    elements.forEach(this::addAspectQnames);
    return (NodeInfo.Builder) this;
  }

  /**
   * Removes one element from {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @param element A aspectQnames element
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder removeAspectQnames(String element) {
    this.aspectQnames.remove(Objects.requireNonNull(element));
    return (NodeInfo.Builder) this;
  }

  /**
   * Applies a mutator to the {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @param mutator A mutator that receives the {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder mutateAspectQnames(Consumer<? super Set<String>> mutator) {
    // The mutator receives the backing set itself, not the unmodifiable view, so its changes skip
    // the null check in addAspectQnames.
    mutator.accept(this.aspectQnames);
    return (NodeInfo.Builder) this;
  }

  /**
   * Removes all elements from {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearAspectQnames() {
    aspectQnames.clear();
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the live view of {@link NodeInfo#getAspectQnames() aspectQnames} set.
   * @return Live view of {@code aspectQnames} elements.
   */
  public Set<String> getAspectQnames() {
    // The view reflects later changes made through this builder but rejects modification.
    return Collections.unmodifiableSet(aspectQnames);
  }

  /**
   * Put one entry to the {@link NodeInfo#getProperties() properties} map.
   * @param key The key in properties map
   * @param value The associated value in properties map
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder putProperties(String key, List<String> value) {
    // A second put with the same key replaces the earlier list. Null keys and null lists are
    // rejected.
    this.properties.put(Objects.requireNonNull(key), Objects.requireNonNull(value));
    return (NodeInfo.Builder) this;
  }

  /**
   * Put entries to the {@link NodeInfo#getProperties() properties} map. Nulls are not permitted
   * @param entries The entries that will be added to the properties map
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder putAllProperties(Map<? extends String, ? extends List<String>> entries) {
    // Entries are added one by one, so a null key or value throws after the preceding entries were
    // stored.
    for (Map.Entry<? extends String, ? extends List<String>> e : entries.entrySet()) {
      putProperties(e.getKey(), e.getValue());
    }
    return (NodeInfo.Builder) this;
  }

  /**
   * Remove one entry from the {@link NodeInfo#getProperties() properties} map.
   * @param key The key in properties map
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder removeProperties(String key) {
    this.properties.remove(Objects.requireNonNull(key));
    return (NodeInfo.Builder) this;
  }

  /**
   * Applies a mutator to the {@link NodeInfo#getProperties() properties} map.
   * @param mutator A function applied to the {@link NodeInfo#getProperties() properties} map.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder mutateProperties(Consumer<? super Map<String, List<String>>> mutator) {
    // Like mutateAspectQnames, this hands over the backing map, so the null checks in
    // putProperties do not apply to changes made here.
    mutator.accept(this.properties);
    return (NodeInfo.Builder) this;
  }

  /**
   * Removes all entries from the {@link NodeInfo#getProperties() properties} map.
   *
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearProperties() {
    properties.clear();
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the live view of {@link NodeInfo#getProperties() properties} map.
   * @return Live view of {@code properties} map.
   */
  public Map<String, List<String>> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  /**
   * Initializes the value for the {@link NodeInfo#getParentNoderef() parentNoderef} attribute.
   * @param parentNoderef The value for parentNoderef
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setParentNoderef(String parentNoderef) {
    // The only way to mark the required property as set. A null argument throws before the unset
    // marker is removed, so a failed call leaves the property still missing.
    this.parentNoderef = Objects.requireNonNull(parentNoderef);
    _unsetProperties.remove(Property.PARENT_NODEREF);
    return (NodeInfo.Builder) this;
  }

  public NodeInfo.Builder mapParentNoderef(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    // Throws IllegalStateException when parentNoderef was never set, because the getter is read
    // before the mapper runs.
    return setParentNoderef(mapper.apply(getParentNoderef()));
  }

  /**
   * Returns the value that was set via {@link #setParentNoderef(String)}.
   * @return The value that was set
   * @throws IllegalStateException if the value was not set
   */
  public String getParentNoderef() {
    // An unset property is reported here rather than returning a null field.
    if (_unsetProperties.contains(Property.PARENT_NODEREF)) {
      throw new IllegalStateException("parentNoderef not set");
    }
    return parentNoderef;
  }

  /**
   * Initializes the optional value {@link NodeInfo#getContentDataString() contentDataString} to contentDataString.
   * @param contentDataString The value for contentDataString
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setContentDataString(String contentDataString) {
    // Null is rejected. Use setNullableContentDataString or clearContentDataString to unset the
    // value.
    this.contentDataString = Objects.requireNonNull(contentDataString);
    return (NodeInfo.Builder) this;
  }

  /**
   * Initializes the optional value {@link NodeInfo#getContentDataString() contentDataString} to contentDataString.
   * @param contentDataString The value for contentDataString
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setContentDataString(Optional<? extends String> contentDataString) {
    if (contentDataString.isPresent()) {
      return setContentDataString(contentDataString.get());
    } else {
      return clearContentDataString();
    }
  }

  /**
   * Initializes the nullable value {@link NodeInfo#getContentDataString() contentDataString} to contentDataString.
   * @param contentDataString The nullable value for contentDataString
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNullableContentDataString(@Nullable String contentDataString) {
    if (contentDataString != null) {
      return setContentDataString(contentDataString);
    } else {
      return clearContentDataString();
    }
  }

  /**
   * Replaces {@link NodeInfo#getContentDataString() contentDataString} value with result of a mapping function if the value is present.
   * @param mapper A function to be applied to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   * @see java.util.Optional#map
   */
  public NodeInfo.Builder mapContentDataString(UnaryOperator<String> mapper) {
    // A mapper returning null makes Optional.map yield empty, which clears the value instead of
    // storing null. Nothing happens when no value is present.
    return setContentDataString(getContentDataString().map(mapper));
  }

  /**
   * Clears the value for {@link NodeInfo#getContentDataString() contentDataString} to absent {@link Optional#empty()} value.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearContentDataString() {
    contentDataString = null;
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setContentDataString(String)}.
   * It will return an {@link Optional#empty() empty optional} if a value was not set.
   * @return An {@code Optional} with the stored attribute's value
   */
  public Optional<String> getContentDataString() {
    return Optional.ofNullable(contentDataString);
  }

  /**
   * Initializes the optional value {@link NodeInfo#getNodePermissions() nodePermissions} to nodePermissions.
   * @param nodePermissions The value for nodePermissions
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNodePermissions(NodePermissions nodePermissions) {
    // Null is rejected. Use the nullable setter or clearNodePermissions to unset.
    this.nodePermissions = Objects.requireNonNull(nodePermissions);
    return (NodeInfo.Builder) this;
  }

  /**
   * Initializes the optional value {@link NodeInfo#getNodePermissions() nodePermissions} to nodePermissions.
   * @param nodePermissions The value for nodePermissions
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNodePermissions(Optional<? extends NodePermissions> nodePermissions) {
    if (nodePermissions.isPresent()) {
      return setNodePermissions(nodePermissions.get());
    } else {
      return clearNodePermissions();
    }
  }

  /**
   * Initializes the nullable value {@link NodeInfo#getNodePermissions() nodePermissions} to nodePermissions.
   * @param nodePermissions The nullable value for nodePermissions
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNullableNodePermissions(@Nullable NodePermissions nodePermissions) {
    if (nodePermissions != null) {
      return setNodePermissions(nodePermissions);
    } else {
      return clearNodePermissions();
    }
  }

  /**
   * Replaces {@link NodeInfo#getNodePermissions() nodePermissions} value with result of a mapping function if the value is present.
   * @param mapper A function to be applied to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   * @see java.util.Optional#map
   */
  public NodeInfo.Builder mapNodePermissions(UnaryOperator<NodePermissions> mapper) {
    // As with contentDataString, a null result from the mapper clears nodePermissions.
    return setNodePermissions(getNodePermissions().map(mapper));
  }

  /**
   * Clears the value for {@link NodeInfo#getNodePermissions() nodePermissions} to absent {@link Optional#empty()} value.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearNodePermissions() {
    nodePermissions = null;
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setNodePermissions(NodePermissions)}.
   * It will return an {@link Optional#empty() empty optional} if a value was not set.
   * @return An {@code Optional} with the stored attribute's value
   */
  public Optional<NodePermissions> getNodePermissions() {
    return Optional.ofNullable(nodePermissions);
  }

  /**
   * Adds one element to {@link NodeInfo#getOptions() options} set.
   * @param element A options element
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addOptions(PipelineDocument.Option element) {
    // A duplicate option is ignored, and null throws NullPointerException.
    this.options.add(Objects.requireNonNull(element));
    return (NodeInfo.Builder) this;
  }

  /**
   * Adds elements to {@link NodeInfo#getOptions() options} set.
   * @param elements An array of options elements
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addOptions(PipelineDocument.Option... elements) {
    return addAllOptions(Arrays.asList(elements));
  }

  /**
   * Adds elements to {@link NodeInfo#getOptions() options} set.
   * @param elements A spliterator of options elements
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addAllOptions(Spliterator<? extends PipelineDocument.Option> elements) {
    elements.forEachRemaining(this::addOptions);
    return (NodeInfo.Builder) this;
  }

  /**
   * Adds elements to {@link NodeInfo#getOptions() options} set.
   *
   * This is a convenience overload of {@link #addAllOptions(Spliterator)}.
   * @param elements A stream of options elements
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addAllOptions(BaseStream<? extends PipelineDocument.Option, ?> elements) {
    return addAllOptions(elements.spliterator());
  }

  /**
   * Adds elements to {@link NodeInfo#getOptions() options} set.
   * @param elements A iterable of options elements
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder addAllOptions(Iterable<? extends PipelineDocument.Option> elements) {
    // A null element throws after the earlier ones were added.
    elements.forEach(this::addOptions);
    return (NodeInfo.Builder) this;
  }

  /**
   * Removes one element from {@link NodeInfo#getOptions() options} set.
   * @param element A options element
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder removeOptions(PipelineDocument.Option element) {
    this.options.remove(Objects.requireNonNull(element));
    return (NodeInfo.Builder) this;
  }

  /**
   * Applies a mutator to the {@link NodeInfo#getOptions() options} set.
   * @param mutator A mutator that receives the {@link NodeInfo#getOptions() options} set.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder mutateOptions(Consumer<? super Set<PipelineDocument.Option>> mutator) {
    // The backing set is passed, so null checks in addOptions do not apply here.
    mutator.accept(this.options);
    return (NodeInfo.Builder) this;
  }

  /**
   * Removes all elements from {@link NodeInfo#getOptions() options} set.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearOptions() {
    options.clear();
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the live view of {@link NodeInfo#getOptions() options} set.
   * @return Live view of {@code options} elements.
   */
  public Set<PipelineDocument.Option> getOptions() {
    return Collections.unmodifiableSet(options);
  }

  /**
   * Initializes the value for the {@link NodeInfo#getVersionInfo() versionInfo} attribute.
   * <p><em>If the builder was already initialized with a versionInfo builder, this value will
   * be copied into the existing {@code versionInfo} builder.</em>
   * @param versionInfo The value for versionInfo
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setVersionInfo(VersionInfo versionInfo) {
    Objects.requireNonNull(versionInfo);
    // When a nested builder already exists, it is cleared and refilled in place instead of being
    // replaced. A caller still holding the builder returned by getVersionInfoBuilder therefore
    // keeps seeing the current value. Otherwise the value is simply stored, replacing any previous
    // VersionInfo.
    if (this.versionInfo != null && !(this.versionInfo instanceof VersionInfo)) {
      VersionInfo.Builder builder = (VersionInfo.Builder) this.versionInfo;
      builder.clear();
      builder.mergeFrom(versionInfo);
    } else {
      this.versionInfo = versionInfo;
    }
    return (NodeInfo.Builder) this;
  }

  /**
   * Sets or replaces existing value for {@link NodeInfo#getVersionInfo() versionInfo} attribute by the builder.
   * @param builder The builder value for versionInfo
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setVersionInfo(VersionInfo.Builder builder) {
    // The given builder is built immediately, so later changes to it do not affect this builder.
    return setVersionInfo(builder.build());
  }

  /**
   * Applies a mutator to the {@code versionInfo} builder, which is created on demand.
   * @param mutator a builder mutator
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder mutateVersionInfo(Consumer<VersionInfo.Builder> mutator) {
    // Creates the nested builder on demand, which switches versionInfo into builder state for the
    // rest of this builder's life.
    mutator.accept(getVersionInfoBuilder());
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the builder for the {@link NodeInfo#getVersionInfo() versionInfo} attribute, creating it if needed.
   * <em>If a versionInfo value was already set, the builder is initialized from that value.</em>
   * @return The builder instance for {@code versionInfo} attribute
   */
  public VersionInfo.Builder getVersionInfoBuilder() {
    // Converts the stored state into a builder on first use, and the field stays a builder from
    // then on. A null becomes an empty builder, and a stored VersionInfo is copied into a new
    // builder. Repeated calls return the same builder instance.
    if (versionInfo == null) {
      versionInfo = new VersionInfo.Builder();
    } else if (versionInfo instanceof VersionInfo) {
      VersionInfo value = (VersionInfo) versionInfo;
      versionInfo = new VersionInfo.Builder().mergeFrom(value);
    }

    VersionInfo.Builder builder = (VersionInfo.Builder) versionInfo;
    return builder;
  }

  /**
   * Initializes the optional value {@link NodeInfo#getAssociations() associations} to associations.
   * @param associations The value for associations
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setAssociations(Associations associations) {
    this.associations = Objects.requireNonNull(associations);
    return (NodeInfo.Builder) this;
  }

  /**
   * Initializes the optional value {@link NodeInfo#getAssociations() associations} to associations.
   * @param associations The value for associations
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setAssociations(Optional<? extends Associations> associations) {
    if (associations.isPresent()) {
      return setAssociations(associations.get());
    } else {
      return clearAssociations();
    }
  }

  /**
   * Initializes the nullable value {@link NodeInfo#getAssociations() associations} to associations.
   * @param associations The nullable value for associations
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNullableAssociations(@Nullable Associations associations) {
    if (associations != null) {
      return setAssociations(associations);
    } else {
      return clearAssociations();
    }
  }

  /**
   * Replaces {@link NodeInfo#getAssociations() associations} value with result of a mapping function if the value is present.
   * @param mapper A function to be applied to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   * @see java.util.Optional#map
   */
  public NodeInfo.Builder mapAssociations(UnaryOperator<Associations> mapper) {
    return setAssociations(getAssociations().map(mapper));
  }

  /**
   * Clears the value for {@link NodeInfo#getAssociations() associations} to absent {@link Optional#empty()} value.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearAssociations() {
    associations = null;
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setAssociations(Associations)}.
   * It will return an {@link Optional#empty() empty optional} if a value was not set.
   * @return An {@code Optional} with the stored attribute's value
   */
  public Optional<Associations> getAssociations() {
    return Optional.ofNullable(associations);
  }

  /**
   * Initializes the optional value {@link NodeInfo#getPolicyFilter() policyFilter} to policyFilter.
   * @param policyFilter The value for policyFilter
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setPolicyFilter(PolicyFilter policyFilter) {
    this.policyFilter = Objects.requireNonNull(policyFilter);
    return (NodeInfo.Builder) this;
  }

  /**
   * Initializes the optional value {@link NodeInfo#getPolicyFilter() policyFilter} to policyFilter.
   * @param policyFilter The value for policyFilter
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setPolicyFilter(Optional<? extends PolicyFilter> policyFilter) {
    if (policyFilter.isPresent()) {
      return setPolicyFilter(policyFilter.get());
    } else {
      return clearPolicyFilter();
    }
  }

  /**
   * Initializes the nullable value {@link NodeInfo#getPolicyFilter() policyFilter} to policyFilter.
   * @param policyFilter The nullable value for policyFilter
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNullablePolicyFilter(@Nullable PolicyFilter policyFilter) {
    if (policyFilter != null) {
      return setPolicyFilter(policyFilter);
    } else {
      return clearPolicyFilter();
    }
  }

  /**
   * Replaces {@link NodeInfo#getPolicyFilter() policyFilter} value with result of a mapping function if the value is present.
   * @param mapper A function to be applied to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   * @see java.util.Optional#map
   */
  public NodeInfo.Builder mapPolicyFilter(UnaryOperator<PolicyFilter> mapper) {
    return setPolicyFilter(getPolicyFilter().map(mapper));
  }

  /**
   * Clears the value for {@link NodeInfo#getPolicyFilter() policyFilter} to absent {@link Optional#empty()} value.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearPolicyFilter() {
    policyFilter = null;
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setPolicyFilter(PolicyFilter)}.
   * It will return an {@link Optional#empty() empty optional} if a value was not set.
   * @return An {@code Optional} with the stored attribute's value
   */
  public Optional<PolicyFilter> getPolicyFilter() {
    return Optional.ofNullable(policyFilter);
  }

  /**
   * Initializes the optional value {@link NodeInfo#getRuleFilter() ruleFilter} to ruleFilter.
   * @param ruleFilter The value for ruleFilter
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setRuleFilter(RuleFilter ruleFilter) {
    this.ruleFilter = Objects.requireNonNull(ruleFilter);
    return (NodeInfo.Builder) this;
  }

  /**
   * Initializes the optional value {@link NodeInfo#getRuleFilter() ruleFilter} to ruleFilter.
   * @param ruleFilter The value for ruleFilter
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setRuleFilter(Optional<? extends RuleFilter> ruleFilter) {
    if (ruleFilter.isPresent()) {
      return setRuleFilter(ruleFilter.get());
    } else {
      return clearRuleFilter();
    }
  }

  /**
   * Initializes the nullable value {@link NodeInfo#getRuleFilter() ruleFilter} to ruleFilter.
   * @param ruleFilter The nullable value for ruleFilter
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNullableRuleFilter(@Nullable RuleFilter ruleFilter) {
    if (ruleFilter != null) {
      return setRuleFilter(ruleFilter);
    } else {
      return clearRuleFilter();
    }
  }

  /**
   * Replaces {@link NodeInfo#getRuleFilter() ruleFilter} value with result of a mapping function if the value is present.
   * @param mapper A function to be applied to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   * @see java.util.Optional#map
   */
  public NodeInfo.Builder mapRuleFilter(UnaryOperator<RuleFilter> mapper) {
    return setRuleFilter(getRuleFilter().map(mapper));
  }

  /**
   * Clears the value for {@link NodeInfo#getRuleFilter() ruleFilter} to absent {@link Optional#empty()} value.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearRuleFilter() {
    ruleFilter = null;
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setRuleFilter(RuleFilter)}.
   * It will return an {@link Optional#empty() empty optional} if a value was not set.
   * @return An {@code Optional} with the stored attribute's value
   */
  public Optional<RuleFilter> getRuleFilter() {
    return Optional.ofNullable(ruleFilter);
  }

  /**
   * Initializes the optional value {@link NodeInfo#getDeleteOptions() deleteOptions} to deleteOptions.
   * @param deleteOptions The value for deleteOptions
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setDeleteOptions(DeleteOptions deleteOptions) {
    this.deleteOptions = Objects.requireNonNull(deleteOptions);
    return (NodeInfo.Builder) this;
  }

  /**
   * Initializes the optional value {@link NodeInfo#getDeleteOptions() deleteOptions} to deleteOptions.
   * @param deleteOptions The value for deleteOptions
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setDeleteOptions(Optional<? extends DeleteOptions> deleteOptions) {
    if (deleteOptions.isPresent()) {
      return setDeleteOptions(deleteOptions.get());
    } else {
      return clearDeleteOptions();
    }
  }

  /**
   * Initializes the nullable value {@link NodeInfo#getDeleteOptions() deleteOptions} to deleteOptions.
   * @param deleteOptions The nullable value for deleteOptions
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder setNullableDeleteOptions(@Nullable DeleteOptions deleteOptions) {
    if (deleteOptions != null) {
      return setDeleteOptions(deleteOptions);
    } else {
      return clearDeleteOptions();
    }
  }

  /**
   * Replaces {@link NodeInfo#getDeleteOptions() deleteOptions} value with result of a mapping function if the value is present.
   * @param mapper A function to be applied to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   * @see java.util.Optional#map
   */
  public NodeInfo.Builder mapDeleteOptions(UnaryOperator<DeleteOptions> mapper) {
    return setDeleteOptions(getDeleteOptions().map(mapper));
  }

  /**
   * Clears the value for {@link NodeInfo#getDeleteOptions() deleteOptions} to absent {@link Optional#empty()} value.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clearDeleteOptions() {
    deleteOptions = null;
    return (NodeInfo.Builder) this;
  }

  /**
   * Returns the value that was set via {@link #setDeleteOptions(DeleteOptions)}.
   * It will return an {@link Optional#empty() empty optional} if a value was not set.
   * @return An {@code Optional} with the stored attribute's value
   */
  public Optional<DeleteOptions> getDeleteOptions() {
    return Optional.ofNullable(deleteOptions);
  }

  /**
   * Copy the current immutable state of {@link NodeInfo} value.
   * @param value A value instance
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder mergeFrom(NodeInfo value) {
    // Only values that differ from a fresh builder overwrite scalar fields. A null nodeRef, name
    // or typeQname in the value therefore never clears a value already set here. Sets and the map
    // are added to, not replaced, so merging {a} into a builder holding {b} yields {b, a}.
    // Optional fields overwrite only when present.
    NodeInfo_Builder defaultInstance = new NodeInfo.Builder();
    // Unwrapped attribute
    if (!Objects.equals(value.getNodeRef(), defaultInstance.getNodeRef())) {
      setNodeRef(value.getNodeRef());
    }
    // Unwrapped attribute
    if (!Objects.equals(value.getName(), defaultInstance.getName())) {
      setName(value.getName());
    }
    // Unwrapped attribute
    if (!Objects.equals(value.getTypeQname(), defaultInstance.getTypeQname())) {
      setTypeQname(value.getTypeQname());
    }
    // Collection elements and entries will be added
    addAllAspectQnames(value.getAspectQnames());
    // Collection elements and entries will be added
    putAllProperties(value.getProperties());
    // Unwrapped attribute
    if (defaultInstance._unsetProperties.contains(Property.PARENT_NODEREF)
        || !Objects.equals(value.getParentNoderef(), defaultInstance.getParentNoderef())) {
      setParentNoderef(value.getParentNoderef());
    }
    // Optional unwrapped attribute
    value.getContentDataString().ifPresent(this::setContentDataString);
    // Optional unwrapped attribute
    value.getNodePermissions().ifPresent(this::setNodePermissions);
    // Collection elements and entries will be added
    addAllOptions(value.getOptions());
    // Attribute builder
    if (this.versionInfo == null) {
      this.versionInfo = value.getVersionInfo(); // Shared immutable not builder, safe
    } else {
      getVersionInfoBuilder().mergeFrom(value.getVersionInfo());
    }
    // Optional unwrapped attribute
    value.getAssociations().ifPresent(this::setAssociations);
    // Optional unwrapped attribute
    value.getPolicyFilter().ifPresent(this::setPolicyFilter);
    // Optional unwrapped attribute
    value.getRuleFilter().ifPresent(this::setRuleFilter);
    // Optional unwrapped attribute
    value.getDeleteOptions().ifPresent(this::setDeleteOptions);
    return (NodeInfo.Builder) this;
  }

  /**
   * Copy the current state of a {@link NodeInfo.Builder}.
   * @param template A template instance
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder mergeFrom(NodeInfo.Builder template) {
    // Reads the template's private collections directly rather than through its unmodifiable
    // getter views. Unlike the value overload, parentNoderef is copied only when the template has
    // set it, so an incomplete template never throws here.
    NodeInfo_Builder templateInstance = template;
    NodeInfo_Builder defaultInstance = new NodeInfo.Builder();
    // Unwrapped attribute
    if (!Objects.equals(template.getNodeRef(), defaultInstance.getNodeRef())) {
      setNodeRef(template.getNodeRef());
    }
    // Unwrapped attribute
    if (!Objects.equals(template.getName(), defaultInstance.getName())) {
      setName(template.getName());
    }
    // Unwrapped attribute
    if (!Objects.equals(template.getTypeQname(), defaultInstance.getTypeQname())) {
      setTypeQname(template.getTypeQname());
    }
    // Collection elements and entries will be added
    addAllAspectQnames(templateInstance.aspectQnames);
    // Collection elements and entries will be added
    putAllProperties(templateInstance.properties);
    // Unwrapped attribute
    if (!templateInstance._unsetProperties.contains(Property.PARENT_NODEREF)) {
      if (defaultInstance._unsetProperties.contains(Property.PARENT_NODEREF)
          || !Objects.equals(template.getParentNoderef(), defaultInstance.getParentNoderef())) {
        setParentNoderef(template.getParentNoderef());
      }
    }
    // Optional unwrapped attribute
    template.getContentDataString().ifPresent(this::setContentDataString);
    // Optional unwrapped attribute
    template.getNodePermissions().ifPresent(this::setNodePermissions);
    // Collection elements and entries will be added
    addAllOptions(templateInstance.options);
    // Attribute builder (isSet in template)
    if (templateInstance.versionInfo != null) {
      if (templateInstance.versionInfo instanceof VersionInfo) {
        VersionInfo versionInfoValue = (VersionInfo) templateInstance.versionInfo;
        if (this.versionInfo == null) {
          this.versionInfo = versionInfoValue; // Shared immutable not builder, safe
        }
        else {
          getVersionInfoBuilder().mergeFrom(versionInfoValue);
        }
      } else {
        getVersionInfoBuilder().mergeFrom(templateInstance.getVersionInfoBuilder());
      }
    }
    // Optional unwrapped attribute
    template.getAssociations().ifPresent(this::setAssociations);
    // Optional unwrapped attribute
    template.getPolicyFilter().ifPresent(this::setPolicyFilter);
    // Optional unwrapped attribute
    template.getRuleFilter().ifPresent(this::setRuleFilter);
    // Optional unwrapped attribute
    template.getDeleteOptions().ifPresent(this::setDeleteOptions);
    return (NodeInfo.Builder) this;
  }

  /**
   * Resets all properties to the values of a freshly created builder.
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeInfo.Builder clear() {
    // A throwaway default builder supplies the reset values, so defaults stay defined in one
    // place, the field initialisers.
    NodeInfo_Builder defaultInstance = new NodeInfo.Builder();
    nodeRef = defaultInstance.nodeRef;
    name = defaultInstance.name;
    typeQname = defaultInstance.typeQname;
    clearAspectQnames();
    properties.clear();
    parentNoderef = defaultInstance.parentNoderef;
    contentDataString = defaultInstance.contentDataString;
    nodePermissions = defaultInstance.nodePermissions;
    clearOptions();
    // Attribute builder (isSet reset)
    if (this.versionInfo != null && !(this.versionInfo instanceof VersionInfo)) {
      VersionInfo.Builder builder = (VersionInfo.Builder) this.versionInfo;
      builder.clear();
    } else {
      this.versionInfo = null;
    }
    associations = defaultInstance.associations;
    policyFilter = defaultInstance.policyFilter;
    ruleFilter = defaultInstance.ruleFilter;
    deleteOptions = defaultInstance.deleteOptions;
    // The set is final, so it is refilled rather than reassigned. After this, parentNoderef is
    // required again before build.
    _unsetProperties.clear();
    _unsetProperties.addAll(defaultInstance._unsetProperties);
    return (NodeInfo.Builder) this;
  }

  /**
   * Builds a new {@link NodeInfo}.
   * @return An immutable instance of NodeInfo
   * @throws IllegalStateException if any required attributes are missing
   */
  public NodeInfo build() {
    // For example, building without setParentNoderef throws "Not set: [parentNoderef]".
    if (!_unsetProperties.isEmpty()) {
      throw new IllegalStateException("Not set: " + _unsetProperties);
    }
    return new Value(this);
  }

  /**
   * Builds a new partial {@link NodeInfo}.
   * Partial builds allows the construction of values that are not yet fully
   * built or validated at this time.
   * A 'partial' instance should not leak to other parts of the codebase.
   * @return A partial instance of NodeInfo
   */
  public NodeInfo buildPartial() {
    // Skips the required-property check. A Partial records which properties were missing and
    // throws only when one of them is read.
    return new Partial(this);
  }

  /**
   * Lets from() recognise values produced here and copy them without going through the public
   * getters.
   */
  private static abstract class Rebuildable implements NodeInfo {
    public abstract NodeInfo.Builder toBuilder();
  }

  /**
   * Immutable result of build. All required properties are guaranteed set, and optional fields are
   * stored as nullable references and wrapped in Optional on each read.
   */
  private static final class Value extends Rebuildable {
    private final @Nullable String nodeRef;
    private final @Nullable String name;
    private final @Nullable String typeQname;
    private final Set<String> aspectQnames;
    private final Map<String, List<String>> properties;
    private final String parentNoderef;
    private final String contentDataString;
    private final NodePermissions nodePermissions;
    private final Set<PipelineDocument.Option> options;
    private final VersionInfo versionInfo;
    private final Associations associations;
    private final PolicyFilter policyFilter;
    private final RuleFilter ruleFilter;
    private final DeleteOptions deleteOptions;

    /**
     * Sets and the map are copied at this point, so later changes to the builder do not reach the
     * built value. Only the map itself is copied; each List stored in properties is the same
     * object that was passed to putProperties.
     */
    private Value(NodeInfo_Builder builder) {
      this.nodeRef = builder.nodeRef;
      this.name = builder.name;
      this.typeQname = builder.typeQname;
      this.aspectQnames = immutableSet(builder.aspectQnames);
      this.properties = immutableMap(builder.properties);
      this.parentNoderef = builder.parentNoderef;
      this.contentDataString = builder.contentDataString;
      this.nodePermissions = builder.nodePermissions;
      this.options = immutableSet(builder.options);
      // The built value never has a null versionInfo. An unset one becomes an empty built
      // VersionInfo, and a nested builder is built at this moment.
      if (builder.versionInfo == null) {
        this.versionInfo = new VersionInfo.Builder().build();
      } else if (builder.versionInfo instanceof VersionInfo) {
        this.versionInfo = (VersionInfo) builder.versionInfo;
      } else {
          VersionInfo.Builder builder1 = (VersionInfo.Builder) builder.versionInfo;
          this.versionInfo = builder1.build();
      }
      this.associations = builder.associations;
      this.policyFilter = builder.policyFilter;
      this.ruleFilter = builder.ruleFilter;
      this.deleteOptions = builder.deleteOptions;
    }

    /**
     * @return The value of the {@code nodeRef} attribute
     */
    @Override
    public @Nullable String getNodeRef() {
      return nodeRef;
    }

    /**
     * @return The value of the {@code name} attribute
     */
    @Override
    public @Nullable String getName() {
      return name;
    }

    /**
     * @return The value of the {@code typeQname} attribute
     */
    @Override
    public @Nullable String getTypeQname() {
      return typeQname;
    }

    /**
     * @return The value of the {@code aspectQnames} attribute
     */
    @Override
    public Set<String> getAspectQnames() {
      return aspectQnames;
    }

    /**
     * @return The value of the {@code properties} attribute
     */
    @Override
    public Map<String, List<String>> getProperties() {
      return properties;
    }

    /**
     * @return The value of the {@code parentNoderef} attribute
     */
    @Override
    public String getParentNoderef() {
      return parentNoderef;
    }

    /**
     * @return The value of the {@code contentDataString} attribute
     */
    @Override
    public Optional<String> getContentDataString() {
      return Optional.ofNullable(contentDataString);
    }

    /**
     * @return The value of the {@code nodePermissions} attribute
     */
    @Override
    public Optional<NodePermissions> getNodePermissions() {
      return Optional.ofNullable(nodePermissions);
    }

    /**
     * @return The value of the {@code options} attribute
     */
    @Override
    public Set<PipelineDocument.Option> getOptions() {
      return options;
    }

    /**
     * @return The value of the {@code versionInfo} attribute
     */
    @Override
    public VersionInfo getVersionInfo() {
      return versionInfo;
    }

    /**
     * @return The value of the {@code associations} attribute
     */
    @Override
    public Optional<Associations> getAssociations() {
      return Optional.ofNullable(associations);
    }

    /**
     * @return The value of the {@code policyFilter} attribute
     */
    @Override
    public Optional<PolicyFilter> getPolicyFilter() {
      return Optional.ofNullable(policyFilter);
    }

    /**
     * @return The value of the {@code ruleFilter} attribute
     */
    @Override
    public Optional<RuleFilter> getRuleFilter() {
      return Optional.ofNullable(ruleFilter);
    }

    /**
     * @return The value of the {@code deleteOptions} attribute
     */
    @Override
    public Optional<DeleteOptions> getDeleteOptions() {
      return Optional.ofNullable(deleteOptions);
    }

    /**
     * Copy the current immutable state of {@link NodeInfo}.
     * @return A value builder restored from the current state of this object.
     */
    @Override
    public NodeInfo.Builder toBuilder() {
      // Fields are assigned directly, bypassing the setters and their null checks. versionInfo is
      // turned into a fresh builder, so editing the new builder cannot alter this value.
      NodeInfo_Builder builder = new NodeInfo.Builder();
      builder.nodeRef = nodeRef;
      builder.name = name;
      builder.typeQname = typeQname;
      builder.aspectQnames.addAll(aspectQnames);
      builder.properties.putAll(properties);
      builder.parentNoderef = parentNoderef;
      builder.contentDataString = contentDataString;
      builder.nodePermissions = nodePermissions;
      builder.options.addAll(options);
      builder.versionInfo = new VersionInfo.Builder().mergeFrom(versionInfo);
      builder.associations = associations;
      builder.policyFilter = policyFilter;
      builder.ruleFilter = ruleFilter;
      builder.deleteOptions = deleteOptions;
      // A Value only exists after build succeeded, so every required property is known to be set.
      builder._unsetProperties.clear();
      return (NodeInfo.Builder) builder;
    }

    /**
     * This instance is equal to all instances of {@code Value} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object obj) {
      // Matches only other Value instances. A Partial with identical fields is never equal to a
      // Value, and the reverse also holds.
      if (!(obj instanceof Value)) {
        return false;
      }
      Value other = (Value) obj;
      return Objects.equals(nodeRef, other.nodeRef)
          && Objects.equals(name, other.name)
          && Objects.equals(typeQname, other.typeQname)
          && Objects.equals(aspectQnames, other.aspectQnames)
          && Objects.equals(properties, other.properties)
          && Objects.equals(parentNoderef, other.parentNoderef)
          && Objects.equals(contentDataString, other.contentDataString)
          && Objects.equals(nodePermissions, other.nodePermissions)
          && Objects.equals(options, other.options)
          && Objects.equals(versionInfo, other.versionInfo)
          && Objects.equals(associations, other.associations)
          && Objects.equals(policyFilter, other.policyFilter)
          && Objects.equals(ruleFilter, other.ruleFilter)
          && Objects.equals(deleteOptions, other.deleteOptions);
    }

    @Override
    public int hashCode() {
      // Uses the same fields as equals, so equal values hash alike.
      return Objects.hash(
          nodeRef,
          name,
          typeQname,
          aspectQnames,
          properties,
          parentNoderef,
          contentDataString,
          nodePermissions,
          options,
          versionInfo,
          associations,
          policyFilter,
          ruleFilter,
          deleteOptions);
    }

    /**
     * Prints the immutable value {@code NodeInfo} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("NodeInfo{");
      // Null scalar fields are left out. The trailing ", " is safe because aspectQnames is always
      // printed next.
      if (nodeRef != null) {
        result.append("nodeRef=").append(nodeRef).append(", ");
      }
      if (name != null) {
        result.append("name=").append(name).append(", ");
      }
      if (typeQname != null) {
        result.append("typeQname=").append(typeQname).append(", ");
      }
      result.append("aspectQnames=").append(aspectQnames);
      result.append(", ");
      result.append("properties=").append(properties);
      result.append(", ");
      result.append("parentNoderef=").append(parentNoderef);
      if (contentDataString != null) {
        result.append(", ");
        result.append("contentDataString=").append(contentDataString);
      }
      if (nodePermissions != null) {
        result.append(", ");
        result.append("nodePermissions=").append(nodePermissions);
      }
      result.append(", ");
      result.append("options=").append(options);
      result.append(", ");
      result.append("versionInfo=").append(versionInfo);
      if (associations != null) {
        result.append(", ");
        result.append("associations=").append(associations);
      }
      if (policyFilter != null) {
        result.append(", ");
        result.append("policyFilter=").append(policyFilter);
      }
      if (ruleFilter != null) {
        result.append(", ");
        result.append("ruleFilter=").append(ruleFilter);
      }
      if (deleteOptions != null) {
        result.append(", ");
        result.append("deleteOptions=").append(deleteOptions);
      }
      return result.append("}").toString();
    }
  }

  /**
   * Result of buildPartial. It keeps a snapshot of which required properties were unset, and
   * reading one of them throws UnsupportedOperationException rather than returning null.
   */
  private static final class Partial extends Rebuildable {
    private final @Nullable String nodeRef;
    private final @Nullable String name;
    private final @Nullable String typeQname;
    private final Set<String> aspectQnames;
    private final Map<String, List<String>> properties;
    private final String parentNoderef;
    private final String contentDataString;
    private final NodePermissions nodePermissions;
    private final Set<PipelineDocument.Option> options;
    private final VersionInfo versionInfo;
    private final Associations associations;
    private final PolicyFilter policyFilter;
    private final RuleFilter ruleFilter;
    private final DeleteOptions deleteOptions;
    private final EnumSet<Property> _unsetProperties;

    Partial(NodeInfo_Builder builder) {
      this.nodeRef = builder.nodeRef;
      this.name = builder.name;
      this.typeQname = builder.typeQname;
      this.aspectQnames = immutableSet(builder.aspectQnames);
      this.properties = immutableMap(builder.properties);
      this.parentNoderef = builder.parentNoderef;
      this.contentDataString = builder.contentDataString;
      this.nodePermissions = builder.nodePermissions;
      this.options = immutableSet(builder.options);
      // Mirrors the Value constructor but uses buildPartial for the nested version info, so
      // missing nested fields do not fail here either.
      if (builder.versionInfo == null) {
        this.versionInfo = new VersionInfo.Builder().buildPartial();
      } else if (builder.versionInfo instanceof VersionInfo) {
          this.versionInfo = (VersionInfo) builder.versionInfo;
      } else {
          VersionInfo.Builder builder1 = (VersionInfo.Builder) builder.versionInfo;
          this.versionInfo = builder1.buildPartial();
      }
      this.associations = builder.associations;
      this.policyFilter = builder.policyFilter;
      this.ruleFilter = builder.ruleFilter;
      this.deleteOptions = builder.deleteOptions;
      // Cloned so that later edits to the builder's unset set do not change this partial value.
      this._unsetProperties = builder._unsetProperties.clone();
    }

    /**
     * @return The value of the {@code nodeRef} attribute
     */
    @Override
    public @Nullable String getNodeRef() {
      return nodeRef;
    }

    /**
     * @return The value of the {@code name} attribute
     */
    @Override
    public @Nullable String getName() {
      return name;
    }

    /**
     * @return The value of the {@code typeQname} attribute
     */
    @Override
    public @Nullable String getTypeQname() {
      return typeQname;
    }

    /**
     * @return The value of the {@code aspectQnames} attribute
     */
    @Override
    public Set<String> getAspectQnames() {
      return aspectQnames;
    }

    /**
     * @return The value of the {@code properties} attribute
     */
    @Override
    public Map<String, List<String>> getProperties() {
      return properties;
    }

    /**
     * @return The value of the {@code parentNoderef} attribute
     */
    @Override
    public String getParentNoderef() {
      // A different exception from the builder's getter, which throws IllegalStateException for
      // the same condition.
      if (_unsetProperties.contains(Property.PARENT_NODEREF)) {
        throw new UnsupportedOperationException("parentNoderef not set");
      }
      return parentNoderef;
    }

    /**
     * @return The value of the {@code contentDataString} attribute
     */
    @Override
    public Optional<String> getContentDataString() {
      return Optional.ofNullable(contentDataString);
    }

    /**
     * @return The value of the {@code nodePermissions} attribute
     */
    @Override
    public Optional<NodePermissions> getNodePermissions() {
      return Optional.ofNullable(nodePermissions);
    }

    /**
     * @return The value of the {@code options} attribute
     */
    @Override
    public Set<PipelineDocument.Option> getOptions() {
      return options;
    }

    /**
     * @return The value of the {@code versionInfo} attribute
     */
    @Override
    public VersionInfo getVersionInfo() {
      return versionInfo;
    }

    /**
     * @return The value of the {@code associations} attribute
     */
    @Override
    public Optional<Associations> getAssociations() {
      return Optional.ofNullable(associations);
    }

    /**
     * @return The value of the {@code policyFilter} attribute
     */
    @Override
    public Optional<PolicyFilter> getPolicyFilter() {
      return Optional.ofNullable(policyFilter);
    }

    /**
     * @return The value of the {@code ruleFilter} attribute
     */
    @Override
    public Optional<RuleFilter> getRuleFilter() {
      return Optional.ofNullable(ruleFilter);
    }

    /**
     * @return The value of the {@code deleteOptions} attribute
     */
    @Override
    public Optional<DeleteOptions> getDeleteOptions() {
      return Optional.ofNullable(deleteOptions);
    }

    /**
     * Overriding build to call buildPartial means a builder obtained from a partial value stays
     * partial. Calling build on it never fails on missing required properties; it yields another
     * Partial.
     */
    private static class PartialBuilder extends NodeInfo.Builder {
      @Override
      public NodeInfo build() {
        return buildPartial();
      }
    }

    /**
     * Copy the current immutable state of {@link NodeInfo}.
     * @return A value builder restored from the current state of this object.
     */
    @Override
    public NodeInfo.Builder toBuilder() {
      // A PartialBuilder, so building from this copy again gives a partial value.
      NodeInfo_Builder builder = new PartialBuilder();
      builder.nodeRef = nodeRef;
      builder.name = name;
      builder.typeQname = typeQname;
      builder.aspectQnames.addAll(aspectQnames);
      builder.properties.putAll(properties);
      builder.parentNoderef = parentNoderef;
      builder.contentDataString = contentDataString;
      builder.nodePermissions = nodePermissions;
      builder.options.addAll(options);
      // The builder gets its own nested builder, a copy of this value's version info.
      builder.versionInfo = new VersionInfo.Builder().mergeFrom(versionInfo);
      builder.associations = associations;
      builder.policyFilter = policyFilter;
      builder.ruleFilter = ruleFilter;
      builder.deleteOptions = deleteOptions;
      builder._unsetProperties.clear();
      // Restores exactly the properties that were unset when the partial was built, so build on
      // the returned builder still reports them through the partial path.
      builder._unsetProperties.addAll(_unsetProperties);
      return (NodeInfo.Builder) builder;
    }

    /**
     * This instance is equal to all instances of {@code Partial} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object obj) {
      // Equality also compares _unsetProperties, so two partials with the same fields differ if
      // one had parentNoderef set and the other did not.
      if (!(obj instanceof Partial)) {
        return false;
      }
      Partial other = (Partial) obj;
      return Objects.equals(nodeRef, other.nodeRef)
          && Objects.equals(name, other.name)
          && Objects.equals(typeQname, other.typeQname)
          && Objects.equals(aspectQnames, other.aspectQnames)
          && Objects.equals(properties, other.properties)
          && Objects.equals(parentNoderef, other.parentNoderef)
          && Objects.equals(contentDataString, other.contentDataString)
          && Objects.equals(nodePermissions, other.nodePermissions)
          && Objects.equals(options, other.options)
          && Objects.equals(versionInfo, other.versionInfo)
          && Objects.equals(associations, other.associations)
          && Objects.equals(policyFilter, other.policyFilter)
          && Objects.equals(ruleFilter, other.ruleFilter)
          && Objects.equals(deleteOptions, other.deleteOptions)
          && Objects.equals(_unsetProperties, other._unsetProperties);
    }

    @Override
    public int hashCode() {
      // Includes _unsetProperties to stay consistent with equals.
      return Objects.hash(
          nodeRef,
          name,
          typeQname,
          aspectQnames,
          properties,
          parentNoderef,
          contentDataString,
          nodePermissions,
          options,
          versionInfo,
          associations,
          policyFilter,
          ruleFilter,
          deleteOptions,
          _unsetProperties);
    }

    /**
     * Prints the partial value {@code NodeInfo} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("partial NodeInfo{");
      if (nodeRef != null) {
        result.append("nodeRef=").append(nodeRef).append(", ");
      }
      if (name != null) {
        result.append("name=").append(name).append(", ");
      }
      if (typeQname != null) {
        result.append("typeQname=").append(typeQname).append(", ");
      }
      result.append("aspectQnames=").append(aspectQnames);
      result.append(", ");
      result.append("properties=").append(properties);
      // Printed only when set. Reading the field when unset would show a meaningless null.
      if (!_unsetProperties.contains(Property.PARENT_NODEREF)) {
        result.append(", ");
        result.append("parentNoderef=").append(parentNoderef);
      }
      if (contentDataString != null) {
        result.append(", ");
        result.append("contentDataString=").append(contentDataString);
      }
      if (nodePermissions != null) {
        result.append(", ");
        result.append("nodePermissions=").append(nodePermissions);
      }
      result.append(", ");
      result.append("options=").append(options);
      result.append(", ");
      result.append("versionInfo=").append(versionInfo);
      if (associations != null) {
        result.append(", ");
        result.append("associations=").append(associations);
      }
      if (policyFilter != null) {
        result.append(", ");
        result.append("policyFilter=").append(policyFilter);
      }
      if (ruleFilter != null) {
        result.append(", ");
        result.append("ruleFilter=").append(ruleFilter);
      }
      if (deleteOptions != null) {
        result.append(", ");
        result.append("deleteOptions=").append(deleteOptions);
      }
      return result.append("}").toString();
    }
  }

  /**
   * Returns the smallest unmodifiable form. A map with no entries gives the shared empty map, and
   * one entry such as {a=[x]} gives a singleton map. Two or more entries are copied into a
   * LinkedHashMap, so insertion order is kept and the source can change afterwards without effect.
   */
  private static <K, V> Map<K, V> immutableMap(Map<K, V> entries) {
    switch (entries.size()) {
    case 0: return Collections.emptyMap();
    case 1:
      Map.Entry<K, V> entry = entries.entrySet().iterator().next();
      return Collections.singletonMap(entry.getKey(), entry.getValue());
    // Wrapped after copying, so callers cannot modify the result through the returned reference.
    default: return Collections.unmodifiableMap(new LinkedHashMap<K, V>(entries));
    }
  }

  /**
   * Same size-based choice as immutableMap. Larger sets are copied into a LinkedHashSet so the
   * built set keeps the builder's insertion order.
   */
  private static <E> Set<E> immutableSet(Set<E> elements) {
    switch (elements.size()) {
    case 0: return Collections.emptySet();
    // Collections.singleton is already unmodifiable, so no extra wrapping is needed for a single
    // element.
    case 1: return Collections.singleton(elements.iterator().next());
    default: return Collections.unmodifiableSet(new LinkedHashSet<E>(elements));
    }
  }
}
