package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * Builder for PipelineInputDocument. Only cycleId is tracked as required. The content field holds
 * null, an immutable NodeContent, or a NodeContent.Builder, and it switches to the builder form
 * only when one is requested.
 */
abstract class PipelineInputDocument_Builder {

  private long cycleId;
  private Status status;

  /**
   * Creates a builder for {@link PipelineInputDocument PipelineInputDocument} initialized with the given value.
   * @param template instance to copy the initial value settings and properties from
   * @return A new PipelineInputDocument builder
   * @throws NullPointerException if the {@code template} is {@code null}
   */
  public static PipelineInputDocument.Builder from(PipelineInputDocument template) {
    // Rebuildable values go straight to toBuilder. For a Partial this returns a PartialBuilder
    // that keeps its unset properties, so build() on it will not throw. Any other implementation
    // is copied with mergeFrom.
    return (template instanceof Rebuildable)
        ? ((Rebuildable) template).toBuilder()
        : new PipelineInputDocument
            .Builder()
            .mergeFrom(template);
  }

  private enum Property {
    /**
     * The name given here appears in the "Not set: [...]" message from build().
     */
    CYCLE_ID("cycleId");

    private final String name;

    Property(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private String inputPath = null;
  private String relativePath = null;
  /**
   * Typed as Object so the same field can hold either a NodeContent or a NodeContent.Builder,
   * without keeping two fields in sync.
   */
  private Object content = null;
  /**
   * Every property starts unset. A long cannot be null, so this set is the only way to tell "never
   * set" from a deliberate 0.
   */
  private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

  /**
   * Initializes the value for the {@link PipelineInputDocument#getCycleId() cycleId} attribute.
   * @param cycleId The value for cycleId 
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("cycleId")
  public PipelineInputDocument.Builder setCycleId(long cycleId) {
    this.cycleId = cycleId;
    // Any value marks cycleId as set, including 0 and negative values.
    _unsetProperties.remove(Property.CYCLE_ID);
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Transforms the value of {@link PipelineInputDocument#getCycleId() cycleId} attribute.
   * @param mapper The mapping transformation to apply to current value of attribute
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder mapCycleId(LongUnaryOperator mapper) {
    Objects.requireNonNull(mapper);
    // getCycleId throws IllegalStateException when cycleId is unset, so this is only usable after
    // cycleId has a value.
    return setCycleId(mapper.applyAsLong(getCycleId()));
  }

  /**
   * Returns value of {@link PipelineInputDocument#getCycleId() cycleId} attribute.
   * @throws IllegalStateException if the attribute was not set 
   * @return the {@code long} value
   */
  public long getCycleId() {
    if (_unsetProperties.contains(Property.CYCLE_ID)) {
      throw new IllegalStateException("cycleId not set");
    }
    return cycleId;
  }

  /**
   * Initializes the value for the {@link PipelineInputDocument#getStatus() status} attribute.
   * @param status The value for status 
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("status")
  public PipelineInputDocument.Builder setStatus(Status status) {
    // Null is rejected here, although getStatus returns null until a status is first set.
    this.status = Objects.requireNonNull(status);
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Transforms the value of {@link PipelineInputDocument#getStatus() status} attribute.
   * @param mapper The mapping transformation to apply to current value of attribute
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder mapStatus(UnaryOperator<Status> mapper) {
    // If status was never set, the mapper receives null. If the mapper returns null, setStatus
    // throws NullPointerException.
    return setStatus(mapper.apply(getStatus()));
  }

  /**
   * Returns value of {@link PipelineInputDocument#getStatus() status} attribute.
   * @return the {@code Status} value, {@code null} if not set
   */
  public Status getStatus() {
    return status;
  }

  /**
   * Initializes the optional value for the {@link PipelineInputDocument#getInputPath() inputPath} attribute.
   * @param inputPath The value for inputPath 
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder setInputPath(String inputPath) {
    // Null is rejected. Use setNullableInputPath or clearInputPath to leave the path absent.
    this.inputPath = Objects.requireNonNull(inputPath);
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Initializes the optional value for the {@link PipelineInputDocument#getInputPath() inputPath} attribute, clearing it when empty.
   * @param inputPath The optional value for inputPath
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("inputPath")
  public PipelineInputDocument.Builder setInputPath(Optional<? extends String> inputPath) {
    if (inputPath.isPresent()) {
      return setInputPath(inputPath.get());
    } else {
      return clearInputPath();
    }
  }

  /**
   * Initializes the optional value for the {@link PipelineInputDocument#getInputPath() inputPath} attribute, unless {@code null}.
   * @param inputPath The nullable value for inputPath
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder setNullableInputPath(@Nullable String inputPath) {
    if (inputPath != null) {
      return setInputPath(inputPath);
    } else {
      return clearInputPath();
    }
  }

  /**
   * Transforms the value of the optional {@link PipelineInputDocument#getInputPath() inputPath} attribute.
   * @param mapper The mapping transformation to apply to {@code Optional<String>} value of attribute
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder mapInputPath(UnaryOperator<String> mapper) {
    // The mapper runs only when a path is present. If it returns null, Optional.map yields empty
    // and the path is cleared.
    return setInputPath(getInputPath().map(mapper));
  }

  /**
   * Clears the value of {@link PipelineInputDocument#getInputPath() inputPath} attribute.
   * Resets to an optional with possibly {@code null} value
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder clearInputPath() {
    inputPath = null;
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Returns optional value of {@link PipelineInputDocument#getInputPath() inputPath} attribute.
   * @return value of {@code Optional<String>} possibly absent, but never nulls
   */
  public Optional<String> getInputPath() {
    return Optional.ofNullable(inputPath);
  }

  /**
   * Initializes the optional value for the {@link PipelineInputDocument#getRelativePath() relativePath} attribute.
   * @param relativePath The value for relativePath 
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder setRelativePath(String relativePath) {
    // Null is rejected. Use setNullableRelativePath or clearRelativePath to leave the path absent.
    this.relativePath = Objects.requireNonNull(relativePath);
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Initializes the optional value for the {@link PipelineInputDocument#getRelativePath() relativePath} attribute, clearing it when empty.
   * @param relativePath The optional value for relativePath
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("relativePath")
  public PipelineInputDocument.Builder setRelativePath(Optional<? extends String> relativePath) {
    if (relativePath.isPresent()) {
      return setRelativePath(relativePath.get());
    } else {
      return clearRelativePath();
    }
  }

  /**
   * Initializes the optional value for the {@link PipelineInputDocument#getRelativePath() relativePath} attribute, unless {@code null}.
   * @param relativePath The nullable value for relativePath
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder setNullableRelativePath(@Nullable String relativePath) {
    if (relativePath != null) {
      return setRelativePath(relativePath);
    } else {
      return clearRelativePath();
    }
  }

  /**
   * Transforms the value of the optional {@link PipelineInputDocument#getRelativePath() relativePath} attribute.
   * @param mapper The mapping transformation to apply to {@code Optional<String>} value of attribute
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder mapRelativePath(UnaryOperator<String> mapper) {
    // The mapper runs only when a path is present. If it returns null, the path is cleared.
    return setRelativePath(getRelativePath().map(mapper));
  }

  /**
   * Clears the value of {@link PipelineInputDocument#getRelativePath() relativePath} attribute.
   * Resets to an optional with possibly {@code null} value
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder clearRelativePath() {
    relativePath = null;
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Returns optional value of {@link PipelineInputDocument#getRelativePath() relativePath} attribute.
   * @return value of {@code Optional<String>} possibly absent, but never nulls
   */
  public Optional<String> getRelativePath() {
    return Optional.ofNullable(relativePath);
  }

  /**
   * Initializes the value for the {@link PipelineInputDocument#getContent() content} attribute.
   * @param content The value for content 
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("content")
  public PipelineInputDocument.Builder setContent(NodeContent content) {
    Objects.requireNonNull(content);
    // A builder may already have been handed out through getContentBuilder or mutateContent. It is
    // reset and refilled in place, so callers holding it see the new content instead of a detached
    // copy.
    if (this.content != null && !(this.content instanceof NodeContent)) {
      NodeContent.Builder builder = (NodeContent.Builder) this.content;
      builder.clear();
      builder.mergeFrom(content);
    } else {
      this.content = content;
    }
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Initializes the value for the {@link PipelineInputDocument#getContent() content} attribute.
   * @param builder builder of content to set
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder setContent(NodeContent.Builder builder) {
    // The builder is built immediately. Later changes to it are not reflected here, and build() on
    // it may throw if it is incomplete.
    return setContent(builder.build());
  }

  /**
   * Calls a function passing current {@code contentBuilder} in the {@code consumer}.
   * If no builder exists yet, one is created from the current content using
   * {@link #getContentBuilder()}.
   * 
   * @param consumer for modifying {@code contentBuilder}
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder mutateContent(Consumer<NodeContent.Builder> consumer) {
    // The consumer edits the stored builder directly, so its changes need no setter call
    // afterwards.
    consumer.accept(getContentBuilder());
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Returns value of {@link PipelineInputDocument#getContent() content} attribute.
   * @return {@link NodeContent.Builder} builder of value
   */
  public NodeContent.Builder getContentBuilder() {
    // A stored NodeContent is swapped for a builder seeded from it. From then on content stays in
    // builder form, and clear() and setContent reuse that builder.
    if (content == null) {
      content = new NodeContent.Builder();
    } else if (content instanceof NodeContent) {
      @SuppressWarnings("unchecked") NodeContent value = (NodeContent) content;
      content = new NodeContent.Builder()
          .mergeFrom(value);
    }
    @SuppressWarnings("unchecked") NodeContent.Builder typedContentBuilder_ = (NodeContent.Builder) content;
    return typedContentBuilder_;
  }

  /**
   * Fill a builder with attribute values from the provided {@code PipelineInputDocument} instance.
   * Is equivalent to calling individual builder methods for each of properties of {@code PipelineInputDocument#getCycleId() cycleId}, {@link PipelineInputDocument#getStatus() status}, {@link PipelineInputDocument#getInputPath() inputPath}, {@link PipelineInputDocument#getRelativePath() relativePath}, {@link PipelineInputDocument#getContent() content}.
   * @param instance the instance from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder mergeFrom(PipelineInputDocument instance) {
    // Values are compared with a fresh builder and skipped when they equal its defaults. While a
    // fresh builder's cycleId is unset, the first check is true and the instance's cycleId is
    // always copied.
    PipelineInputDocument_Builder defaultInstance = new PipelineInputDocument.Builder();
    if (defaultInstance._unsetProperties.contains(Property.CYCLE_ID)
        || instance.getCycleId() != defaultInstance.getCycleId()) {
      setCycleId(instance.getCycleId());
    }
    Status statusValue = instance.getStatus();
    // Status is copied only when it differs from the fresh builder's status, so a null status from
    // the instance does not overwrite one set here.
    if (!Objects.equals(statusValue, defaultInstance.getStatus())) {
      setStatus(statusValue);
    }
    // Absent optional paths leave existing values untouched. This merges rather than overwrites.
    instance.getInputPath().ifPresent(this::setInputPath);
    instance.getRelativePath().ifPresent(this::setRelativePath);
    // With no content yet, the instance's immutable content object is shared. Otherwise it is
    // merged into this builder's content builder.
    if (content == null) {
      content = instance.getContent();
    } else {
      getContentBuilder().mergeFrom(instance.getContent());
    }
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Copy the provided instance into an existing builder of it
   * 
   * @param fromBuilder the builder containing state to copy
   * @return {@code this} builder for use in a chained invocation
   */
  public PipelineInputDocument.Builder mergeFrom(PipelineInputDocument.Builder fromBuilder) {
    PipelineInputDocument_Builder _fromBuilder = ((PipelineInputDocument_Builder) fromBuilder);
    PipelineInputDocument_Builder defaultInstance = new PipelineInputDocument.Builder();
    // cycleId is copied only when the source builder has it set. Reading it otherwise would throw.
    if (!_fromBuilder._unsetProperties.contains(Property.CYCLE_ID)
        && (defaultInstance._unsetProperties.contains(Property.CYCLE_ID)
            || fromBuilder.getCycleId() != defaultInstance.getCycleId())) {
      setCycleId(fromBuilder.getCycleId());
    }
    Status fromStatusValue = fromBuilder.getStatus();
    if (!Objects.equals(fromStatusValue, defaultInstance.getStatus())) {
      setStatus(fromStatusValue);
    }
    fromBuilder.getInputPath().ifPresent(this::setInputPath);
    fromBuilder.getRelativePath().ifPresent(this::setRelativePath);
    // A source NodeContent may be shared because it is immutable. A source builder is merged, not
    // shared, so the two builders stay independent.
    if (_fromBuilder.content != null) {
      if (_fromBuilder.content instanceof NodeContent) {
        NodeContent contentValue_ = (NodeContent) _fromBuilder.content;
        if (content == null) {
          content = contentValue_;
        } else {
          getContentBuilder().mergeFrom(contentValue_);
        }
      } else {
        getContentBuilder().mergeFrom(_fromBuilder.getContentBuilder());
      }
    }
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Restore all the attributes to their default value.
   * @return {@code this} builder to use in a chained invocation
   */
  public PipelineInputDocument.Builder clear() {
    // Each field is reset to whatever a fresh builder holds, rather than to hard-coded defaults.
    PipelineInputDocument_Builder defaultInstance = new PipelineInputDocument.Builder();
    cycleId = defaultInstance.cycleId;
    status = defaultInstance.status;
    inputPath = defaultInstance.inputPath;
    relativePath = defaultInstance.relativePath;
    // An outstanding content builder is cleared in place, so references obtained from
    // getContentBuilder stay attached to this builder.
    if (content == null || content instanceof NodeContent) {
      content = null;
    } else {
      NodeContent.Builder contentBuilder_ = (NodeContent.Builder) content;
      contentBuilder_.clear();
    }
    // Restores the fresh builder's unset set, which makes cycleId required again.
    _unsetProperties.clear();
    _unsetProperties.addAll(defaultInstance._unsetProperties);
    return (PipelineInputDocument.Builder) this;
  }

  /**
   * Builds a new {@link PipelineInputDocument PipelineInputDocument}.
   * @throws IllegalStateException if any required attributes are missing
   * @return An immutable instance of PipelineInputDocument
   */
  public PipelineInputDocument build() {
    // For example, with cycleId never set this throws "Not set: [cycleId]".
    if (!_unsetProperties.isEmpty()) {
      throw new IllegalStateException("Not set: " + _unsetProperties);
    }
    return new Value(this);
  }

  /**
   * Builds a new {@link PipelineInputDocument PipelineInputDocument} using the builder current values
   * and skipping the check for uninitialized and required attributes.
   * @return An immutable instance of PipelineInputDocument
   */
  public PipelineInputDocument buildPartial() {
    // No required-property check is made here. Missing values show up later as exceptions from the
    // partial's getters.
    return new Partial(this);
  }

  /**
   * Marks the two implementations in this file so that from() can copy their fields directly.
   */
  private static abstract class Rebuildable implements PipelineInputDocument {
    public abstract PipelineInputDocument.Builder toBuilder();
  }

  private static final class Value extends Rebuildable {

    private final long cycleId;
    private final Status status;
    private final String inputPath;
    private final String relativePath;
    private final NodeContent content;

    private Value(PipelineInputDocument_Builder builder) {
      this.cycleId = builder.cycleId;
      this.status = builder.status;
      this.inputPath = builder.inputPath;
      this.relativePath = builder.relativePath;
      if (builder.content == null) {
        // A document built without content gets an empty NodeContent, so getContent never returns
        // null.
        this.content = new NodeContent.Builder().build();
      } else {
        if (builder.content instanceof NodeContent) {
          this.content = (NodeContent) builder.content;
        } else {
          @SuppressWarnings("unchecked") NodeContent.Builder contentBuilder_ = (NodeContent.Builder) builder.content;
          this.content = contentBuilder_.build();
        }
      }
    }

    /**
     * @return The value of the {@code cycleId} attribute
     */
    @Override
    @JsonProperty("cycleId")
    public long getCycleId() {
      return cycleId;
    }

    /**
     * @return The value of the {@code status} attribute
     */
    @Override
    @JsonProperty("status")
    public Status getStatus() {
      return status;
    }

    /**
     * @return The value of the {@code inputPath} attribute
     */
    @Override
    @JsonProperty("inputPath")
    public Optional<String> getInputPath() {
      return Optional.ofNullable(inputPath);
    }

    /**
     * @return The value of the {@code relativePath} attribute
     */
    @Override
    @JsonProperty("relativePath")
    public Optional<String> getRelativePath() {
      return Optional.ofNullable(relativePath);
    }

    /**
     * @return The value of the {@code content} attribute
     */
    @Override
    @JsonProperty("content")
    public NodeContent getContent() {
      return content;
    }

    @Override
    public PipelineInputDocument.Builder toBuilder() {
      PipelineInputDocument_Builder builder = new PipelineInputDocument.Builder();
      builder.cycleId = cycleId;
      builder.status = status;
      builder.inputPath = inputPath;
      builder.relativePath = relativePath;
      // Content is wrapped in a new builder so that edits to the returned builder cannot reach
      // this immutable value.
      builder.content = new NodeContent.Builder().mergeFrom(content);
      // A Value is only built once every property is set, so its builder starts with nothing
      // unset.
      builder._unsetProperties.clear();
      return (PipelineInputDocument.Builder) builder;
    }

    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      // A Value never equals a Partial, even when their fields match.
      return another instanceof Value
          && equalTo((Value) another);
    }

    private boolean equalTo(Value another) {
      return cycleId == another.cycleId
          && Objects.equals(status, another.status)
          && Objects.equals(inputPath, another.inputPath)
          && Objects.equals(relativePath, another.relativePath)
          && Objects.equals(content, another.content);
    }

    /**
     * Computes a hash code from attributes: {@code cycleId}, {@code status}, {@code inputPath}, {@code relativePath}, {@code content}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      // The hash covers the same fields as equalTo, which keeps it consistent with equals.
      return Objects.hash(cycleId, status, inputPath, relativePath, content);
    }

    /**
     * Prints the immutable value {@code PipelineInputDocument} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder("PipelineInputDocument{")
          .append("cycleId=").append(cycleId)
          .append(", status=").append(status);
      // An absent optional path is left out of the text entirely, rather than printed as null.
      if (inputPath != null) {
        builder.append(", inputPath=").append(inputPath);
      }
      if (relativePath != null) {
        builder.append(", relativePath=").append(relativePath);
      }
      return builder
          .append(", content=").append(content)
          .append("}")
          .toString();
    }
  }

  private static final class Partial extends Rebuildable {
    private final long cycleId;
    private final Status status;
    private final String inputPath;
    private final String relativePath;
    private final NodeContent content;
    private final EnumSet<Property> _unsetProperties;

    Partial(PipelineInputDocument_Builder builder) {
      this.cycleId = builder.cycleId;
      this.status = builder.status;
      this.inputPath = builder.inputPath;
      this.relativePath = builder.relativePath;
      if (builder.content == null) {
        // buildPartial is used for content too, so an incomplete content does not make the partial
        // build fail.
        this.content = new NodeContent.Builder().buildPartial();
      } else {
        if (builder.content instanceof NodeContent) {
          this.content = (NodeContent) builder.content;
        } else {
          @SuppressWarnings("unchecked") NodeContent.Builder contentBuilder_ = (NodeContent.Builder) builder.content;
          this.content = contentBuilder_.buildPartial();
        }
      }
      // The set is cloned so that later changes to the builder cannot alter this partial.
      this._unsetProperties = builder._unsetProperties.clone();
    }

    /**
     * build() is redirected to buildPartial so that a partial rebuilt through toBuilder can be
     * built again while properties are still unset.
     */
    private static class PartialBuilder extends PipelineInputDocument.Builder {
      @Override
      public PipelineInputDocument build() {
        return buildPartial();
      }
    }

    @Override
    public PipelineInputDocument.Builder toBuilder() {
      PipelineInputDocument_Builder builder = new PartialBuilder();
      builder.cycleId = cycleId;
      builder.status = status;
      builder.inputPath = inputPath;
      builder.relativePath = relativePath;
      builder.content = new NodeContent.Builder().mergeFrom(content);
      builder._unsetProperties.clear();
      // The unset properties are carried over, so a round trip through toBuilder preserves which
      // values were never given.
      builder._unsetProperties.addAll(_unsetProperties);
      return (PipelineInputDocument.Builder) builder;
    }

    @Override
    @JsonProperty("cycleId")
    public long getCycleId() {
      if (_unsetProperties.contains(Property.CYCLE_ID)) {
        // Unlike the builder, which throws IllegalStateException, reading an unset cycleId here
        // throws UnsupportedOperationException.
        throw new UnsupportedOperationException("cycleId not set");
      }
      return cycleId;
    }

    @Override
    @JsonProperty("status")
    public Status getStatus() {
      return status;
    }

    @Override
    @JsonProperty("inputPath")
    public Optional<String> getInputPath() {
      return Optional.ofNullable(inputPath);
    }

    @Override
    @JsonProperty("relativePath")
    public Optional<String> getRelativePath() {
      return Optional.ofNullable(relativePath);
    }

    @Override
    @JsonProperty("content")
    public NodeContent getContent() {
      return content;
    }

    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      return another instanceof Partial
          && equalTo((Partial) another);
    }

    private boolean equalTo(Partial another) {
      // The unset set takes part in equality, so two partials differing only in whether cycleId
      // was set are not equal.
      return cycleId == another.cycleId
          && Objects.equals(status, another.status)
          && Objects.equals(inputPath, another.inputPath)
          && Objects.equals(relativePath, another.relativePath)
          && Objects.equals(content, another.content)
          && Objects.equals(_unsetProperties, another._unsetProperties);
    }

    /**
     * Computes a hash code from attributes: {@code cycleId}, {@code status}, {@code inputPath}, {@code relativePath}, {@code content}
     * and the set of unset properties.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      return Objects.hash(cycleId, status, inputPath, relativePath, content, _unsetProperties);
    }

    /**
     * Prints the immutable value {@code partial PipelineInputDocument} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder("partial PipelineInputDocument{");
      // An unset cycleId is left out of the text rather than printed as its 0 default.
      if (!_unsetProperties.contains(Property.CYCLE_ID)) {
        builder.append("cycleId=").append(cycleId).append(", ");
      }
      builder.append("status=").append(status);
      if (inputPath != null) {
        builder.append(", inputPath=").append(inputPath);
      }
      if (relativePath != null) {
        builder.append(", relativePath=").append(relativePath);
      }
      return builder
          .append(", content=").append(content)
          .append("}")
          .toString();
    }
  }
}
