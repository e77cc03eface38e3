package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

@SuppressWarnings("unchecked")
abstract class PipelineDocumentMessage_Builder {

  /**
   * Returns a new {@code PipelineDocumentMessage.Builder} based on an existing
   * {@code PipelineDocumentMessage} value.
   */
  public static PipelineDocumentMessage.Builder from(PipelineDocumentMessage value) {
    // Values made by this class carry their own toBuilder(), which keeps the unset-property state
    // and the builder subclass. Any other implementation is copied field by field through
    // mergeFrom.
    return value instanceof PipelineDocumentMessage_Builder.Rebuildable
        ? ((PipelineDocumentMessage_Builder.Rebuildable) value).toBuilder()
        : new PipelineDocumentMessage.Builder().mergeFrom(value);
  }

  /**
   * Only the required properties are tracked. Description, message and timestamp have no entry, so
   * build() never rejects them when unset.
   */
  private enum Property {
    TYPE("type"),
    LEVEL("level"),
    ;

    private final String name;

    private Property(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private String type;
  private String description;
  private PipelineDocument.MessageLevel level;
  private String message = null;
  private Date timestamp;

  /**
   * Starts with every required property unset, so build() fails until both setType and setLevel
   * have been called.
   */
  private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

  /** Sets the value to be returned by {@link PipelineDocumentMessage#getType()}. */
  @JsonProperty("type")
  public PipelineDocumentMessage.Builder setType(String type) {
    this.type = Objects.requireNonNull(type);
    _unsetProperties.remove(Property.TYPE);
    return (PipelineDocumentMessage.Builder) this;
  }

  /**
   * Replaces the value to be returned by {@link PipelineDocumentMessage#getType()}
   * by applying {@code mapper} to it and using the result.
   *
   * @throws NullPointerException if {@code mapper} is null or returns null
   * @throws IllegalStateException if the field has not been set
   */
  public PipelineDocumentMessage.Builder mapType(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    return setType(mapper.apply(getType()));
  }

  /**
   * Returns the value that will be returned by {@link PipelineDocumentMessage#getType()}.
   *
   * @throws IllegalStateException if the field has not been set
   */
  public String getType() {
    // The field itself may still be null while unset, so the flag rather than the value decides
    // whether reading is allowed.
    if (_unsetProperties.contains(Property.TYPE)) {
      throw new IllegalStateException("type not set");
    }
    return type;
  }

  /** Sets the value to be returned by {@link PipelineDocumentMessage#getDescription()}. */
  @JsonProperty("description")
  public PipelineDocumentMessage.Builder setDescription(String description) {
    this.description = Objects.requireNonNull(description);
    return (PipelineDocumentMessage.Builder) this;
  }

  /**
   * Replaces the value to be returned by {@link PipelineDocumentMessage#getDescription()}
   * by applying {@code mapper} to it and using the result.
   *
   * @throws NullPointerException if {@code mapper} is null or returns null
   */
  public PipelineDocumentMessage.Builder mapDescription(UnaryOperator<String> mapper) {
    // The mapper is called even when description was never set, and then receives null.
    return setDescription(mapper.apply(getDescription()));
  }

  /** Returns the value that will be returned by {@link PipelineDocumentMessage#getDescription()}. */
  public String getDescription() {
    return description;
  }

  /** Sets the value to be returned by {@link PipelineDocumentMessage#getLevel()}. */
  @JsonProperty("level")
  public PipelineDocumentMessage.Builder setLevel(PipelineDocument.MessageLevel level) {
    this.level = Objects.requireNonNull(level);
    _unsetProperties.remove(Property.LEVEL);
    return (PipelineDocumentMessage.Builder) this;
  }

  /**
   * Replaces the value to be returned by {@link PipelineDocumentMessage#getLevel()}
   * by applying {@code mapper} to it and using the result.
   *
   * @throws NullPointerException if {@code mapper} is null or returns null
   * @throws IllegalStateException if the field has not been set
   */
  public PipelineDocumentMessage.Builder mapLevel(UnaryOperator<PipelineDocument.MessageLevel> mapper) {
    Objects.requireNonNull(mapper);
    return setLevel(mapper.apply(getLevel()));
  }

  /**
   * Returns the value that will be returned by {@link PipelineDocumentMessage#getLevel()}.
   *
   * @throws IllegalStateException if the field has not been set
   */
  public PipelineDocument.MessageLevel getLevel() {
    if (_unsetProperties.contains(Property.LEVEL)) {
      throw new IllegalStateException("level not set");
    }
    return level;
  }

  /** Sets the value to be returned by {@link PipelineDocumentMessage#getMessage()}. */
  public PipelineDocumentMessage.Builder setMessage(String message) {
    this.message = Objects.requireNonNull(message);
    return (PipelineDocumentMessage.Builder) this;
  }

  /** Sets the value to be returned by {@link PipelineDocumentMessage#getMessage()}. */
  @JsonProperty("message")
  public PipelineDocumentMessage.Builder setMessage(Optional<? extends String> message) {
    // Jackson uses this overload for "message"; an empty Optional clears the field instead of
    // failing.
    return message.isPresent() ? setMessage(message.get()) : clearMessage();
  }

  /**
   * Sets the value to be returned by {@link PipelineDocumentMessage#getMessage()}, or clears it
   * if {@code message} is null.
   */
  public PipelineDocumentMessage.Builder setNullableMessage(@Nullable String message) {
    return message != null ? setMessage(message) : clearMessage();
  }

  /**
   * Replaces the value to be returned by {@link PipelineDocumentMessage#getMessage()}
   * by applying {@code mapper} to it and using the result.
   */
  public PipelineDocumentMessage.Builder mapMessage(UnaryOperator<String> mapper) {
    // The mapper runs only when a message is present. If it returns null, Optional.map yields
    // empty and the message is cleared rather than throwing.
    return setMessage(getMessage().map(mapper));
  }

  /** Clears the value that will be returned by {@link PipelineDocumentMessage#getMessage()}. */
  public PipelineDocumentMessage.Builder clearMessage() {
    message = null;
    return (PipelineDocumentMessage.Builder) this;
  }

  /** Returns the value that will be returned by {@link PipelineDocumentMessage#getMessage()}. */
  public Optional<String> getMessage() {
    return Optional.ofNullable(message);
  }

  /** Sets the value to be returned by {@link PipelineDocumentMessage#getTimestamp()}. */
  @JsonProperty("timestamp")
  public PipelineDocumentMessage.Builder setTimestamp(Date timestamp) {
    this.timestamp = Objects.requireNonNull(timestamp);
    return (PipelineDocumentMessage.Builder) this;
  }

  /**
   * Replaces the value to be returned by {@link PipelineDocumentMessage#getTimestamp()}
   * by applying {@code mapper} to it and using the result.
   *
   * @throws NullPointerException if {@code mapper} is null or returns null
   */
  public PipelineDocumentMessage.Builder mapTimestamp(UnaryOperator<Date> mapper) {
    return setTimestamp(mapper.apply(getTimestamp()));
  }

  /** Returns the value that will be returned by {@link PipelineDocumentMessage#getTimestamp()}. */
  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Copies values from the given {@code PipelineDocumentMessage}.
   * Does not affect any properties not present on the input.
   */
  public PipelineDocumentMessage.Builder mergeFrom(PipelineDocumentMessage value) {
    // Compares against a fresh Builder so values equal to its defaults are skipped. For a required
    // property the unset check comes first, so defaults.getType() or getLevel() is never called
    // while it would throw.
    PipelineDocumentMessage_Builder defaults = new PipelineDocumentMessage.Builder();
    if (defaults._unsetProperties.contains(Property.TYPE)
        || !Objects.equals(value.getType(), defaults.getType())) {
      setType(value.getType());
    }
    if (!Objects.equals(value.getDescription(), defaults.getDescription())) {
      setDescription(value.getDescription());
    }
    if (defaults._unsetProperties.contains(Property.LEVEL)
        || !Objects.equals(value.getLevel(), defaults.getLevel())) {
      setLevel(value.getLevel());
    }
    // An absent message on the input leaves this builder's message as it is; it is never cleared
    // here.
    value.getMessage().ifPresent(this::setMessage);
    if (!Objects.equals(value.getTimestamp(), defaults.getTimestamp())) {
      setTimestamp(value.getTimestamp());
    }
    return (PipelineDocumentMessage.Builder) this;
  }

  /**
   * Copies values from the given {@code PipelineDocumentMessage.Builder}.
   * Does not affect any properties not set on the input.
   */
  public PipelineDocumentMessage.Builder mergeFrom(PipelineDocumentMessage.Builder template) {
    // Upcast to access the private _unsetProperties field.
    PipelineDocumentMessage_Builder base = (PipelineDocumentMessage_Builder) template;
    // Upcast to access the private _unsetProperties field.
    PipelineDocumentMessage_Builder defaults = (PipelineDocumentMessage_Builder)
        new PipelineDocumentMessage.Builder();
    // Properties the template has not set are skipped. Testing that first means template.getType()
    // is never reached while it would throw.
    if (!base._unsetProperties.contains(Property.TYPE)
        && (defaults._unsetProperties.contains(Property.TYPE)
            || !Objects.equals(template.getType(), defaults.getType()))) {
      setType(template.getType());
    }
    if (!Objects.equals(template.getDescription(), defaults.getDescription())) {
      setDescription(template.getDescription());
    }
    if (!base._unsetProperties.contains(Property.LEVEL)
        && (defaults._unsetProperties.contains(Property.LEVEL)
            || !Objects.equals(template.getLevel(), defaults.getLevel()))) {
      setLevel(template.getLevel());
    }
    template.getMessage().ifPresent(this::setMessage);
    if (!Objects.equals(template.getTimestamp(), defaults.getTimestamp())) {
      setTimestamp(template.getTimestamp());
    }
    return (PipelineDocumentMessage.Builder) this;
  }

  /**
   * Resets the state of this builder.
   */
  public PipelineDocumentMessage.Builder clear() {
    // Values come from a fresh Builder, so any defaults its constructor applies are restored, not
    // just nulls.
    PipelineDocumentMessage_Builder defaults = new PipelineDocumentMessage.Builder();
    type = defaults.type;
    description = defaults.description;
    level = defaults.level;
    message = defaults.message;
    timestamp = defaults.timestamp;
    // The set is final, so it is refilled in place rather than replaced.
    _unsetProperties.clear();
    _unsetProperties.addAll(defaults._unsetProperties);
    return (PipelineDocumentMessage.Builder) this;
  }

  /**
   * Returns a newly-created {@link PipelineDocumentMessage} based on the contents of the {@code Builder}.
   *
   * @throws IllegalStateException if any field has not been set
   */
  public PipelineDocumentMessage build() {
    // The message lists the missing names through Property.toString, e.g. "Not set: [type,
    // level]".
    if (!_unsetProperties.isEmpty()) {
      throw new IllegalStateException("Not set: " + _unsetProperties);
    }
    // The Value holds the same Date instance the builder holds; it is not copied.
    return new PipelineDocumentMessage_Builder.Value(this);
  }

  /**
   * Returns a newly-created partial {@link PipelineDocumentMessage}.
   * State checking will not be performed.
   *
   * <p>Unlike {@link #build()}, this method will never throw an exception for missing
   * required properties. Instead, the properties will be set to their default or previously
   * set values.
   */
  public PipelineDocumentMessage buildPartial() {
    // The unset set is cloned inside Partial, so later calls on this builder do not change the
    // returned object.
    return new PipelineDocumentMessage_Builder.Partial(this);
  }

  /**
   * Only created by build(), after both required properties are set, so its getters need no unset
   * checks.
   */
  private static final class Value extends PipelineDocumentMessage_Builder.Rebuildable {

    private final String type;
    private final String description;
    private final PipelineDocument.MessageLevel level;
    private final String message;
    private final Date timestamp;

    private Value(PipelineDocumentMessage_Builder builder) {
      this.type = builder.type;
      this.description = builder.description;
      this.level = builder.level;
      this.message = builder.message;
      this.timestamp = builder.timestamp;
    }

    @Override
    @JsonProperty("type")
    public String getType() {
      return type;
    }

    @Override
    @JsonProperty("description")
    public String getDescription() {
      return description;
    }

    @Override
    @JsonProperty("level")
    public PipelineDocument.MessageLevel getLevel() {
      return level;
    }

    @Override
    @JsonProperty("message")
    public Optional<String> getMessage() {
      return Optional.ofNullable(message);
    }

    @Override
    @JsonProperty("timestamp")
    public Date getTimestamp() {
      return timestamp;
    }

    @Override
    public PipelineDocumentMessage.Builder toBuilder() {
      // Every field is overwritten and the unset set emptied, because a Value always has all
      // required properties.
      PipelineDocumentMessage_Builder builder = new PipelineDocumentMessage.Builder();
      builder.type = type;
      builder.description = description;
      builder.level = level;
      builder.message = message;
      builder.timestamp = timestamp;
      builder._unsetProperties.clear();
      return (PipelineDocumentMessage.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      // Only another Value can be equal; a Partial with identical fields never is.
      if (!(obj instanceof PipelineDocumentMessage_Builder.Value)) {
        return false;
      }
      PipelineDocumentMessage_Builder.Value other = (PipelineDocumentMessage_Builder.Value) obj;
      return Objects.equals(type, other.type)
          && Objects.equals(description, other.description)
          && Objects.equals(level, other.level)
          && Objects.equals(message, other.message)
          && Objects.equals(timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, description, level, message, timestamp);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("PipelineDocumentMessage{")
          .append("type=").append(type).append(", ")
          .append("description=").append(description).append(", ")
          .append("level=").append(level);
      // An absent message is left out of the text entirely rather than printed as null.
      if (message != null) {
        result.append(", ")
            .append("message=").append(message);
      }
      return result
          .append(", timestamp=").append(timestamp)
          .append("}")
          .toString();
    }
  }

  private static final class Partial extends PipelineDocumentMessage_Builder.Rebuildable {

    private final String type;
    private final String description;
    private final PipelineDocument.MessageLevel level;
    private final String message;
    private final Date timestamp;
    private final EnumSet<Property> _unsetProperties;

    Partial(PipelineDocumentMessage_Builder builder) {
      this.type = builder.type;
      this.description = builder.description;
      this.level = builder.level;
      this.message = builder.message;
      this.timestamp = builder.timestamp;
      this._unsetProperties = builder._unsetProperties.clone();
    }

    @Override
    @JsonProperty("type")
    public String getType() {
      // Throws UnsupportedOperationException here, whereas the builder's getter throws
      // IllegalStateException for the same state.
      if (_unsetProperties.contains(Property.TYPE)) {
        throw new UnsupportedOperationException("type not set");
      }
      return type;
    }

    @Override
    @JsonProperty("description")
    public String getDescription() {
      return description;
    }

    @Override
    @JsonProperty("level")
    public PipelineDocument.MessageLevel getLevel() {
      if (_unsetProperties.contains(Property.LEVEL)) {
        throw new UnsupportedOperationException("level not set");
      }
      return level;
    }

    @Override
    @JsonProperty("message")
    public Optional<String> getMessage() {
      return Optional.ofNullable(message);
    }

    @Override
    @JsonProperty("timestamp")
    public Date getTimestamp() {
      return timestamp;
    }

    /**
     * build() on a builder from a partial value returns another partial, so rebuilding it does not
     * throw for properties that were never set.
     */
    private static class PartialBuilder extends PipelineDocumentMessage.Builder {
      @Override
      public PipelineDocumentMessage build() {
        return buildPartial();
      }
    }

    @Override
    public PipelineDocumentMessage.Builder toBuilder() {
      // Uses PartialBuilder and copies the unset set, so the still-missing required properties
      // stay missing.
      PipelineDocumentMessage_Builder builder = new PartialBuilder();
      builder.type = type;
      builder.description = description;
      builder.level = level;
      builder.message = message;
      builder.timestamp = timestamp;
      builder._unsetProperties.clear();
      builder._unsetProperties.addAll(_unsetProperties);
      return (PipelineDocumentMessage.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      // The unset set takes part in equality: two partials with the same field values but
      // different unset properties are not equal.
      if (!(obj instanceof Partial)) {
        return false;
      }
      Partial other = (Partial) obj;
      return Objects.equals(type, other.type)
          && Objects.equals(description, other.description)
          && Objects.equals(level, other.level)
          && Objects.equals(message, other.message)
          && Objects.equals(timestamp, other.timestamp)
          && Objects.equals(_unsetProperties, other._unsetProperties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, description, level, message, timestamp, _unsetProperties);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("partial PipelineDocumentMessage{");
      // Unset required properties are omitted, so the text shows which of them are missing.
      if (!_unsetProperties.contains(Property.TYPE)) {
        result.append("type=").append(type).append(", ");
      }
      result.append("description=").append(description);
      if (!_unsetProperties.contains(Property.LEVEL)) {
        result.append(", ").append("level=").append(level);
      }
      if (message != null) {
        result.append(", ").append("message=").append(message);
      }
      return result
          .append(", timestamp=").append(timestamp)
          .append("}")
          .toString();
    }
  }

  /**
   * Shared base that lets from() rebuild either kind of value through toBuilder().
   */
  private static abstract class Rebuildable implements PipelineDocumentMessage {
    public abstract PipelineDocumentMessage.Builder toBuilder();
  }
}
