package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Holds three required string properties plus the set of those not yet given; build() refuses to
 * run while that set is non-empty.
 */
abstract class PeerAssociation_Builder {
  private java.lang.String sourceRef;
  private java.lang.String targetRef;
  private java.lang.String assocTypeQName;

  /**
   * Instances built here keep their exact state through toBuilder, including which properties a
   * partial lacks. Other implementations are copied through their getters, so a getter returning
   * null makes the setter throw NullPointerException.
   */
  public static PeerAssociation.Builder from(PeerAssociation value) {
    if (value instanceof Rebuildable) {
      return ((Rebuildable) value).toBuilder();
    }
    return new PeerAssociation.Builder().mergeFrom(value);
  }

  /**
   * These names double as the JSON field names and are what error messages print for unset
   * properties.
   */
  private enum Property {
    SOURCE_REF("sourceRef"),
    TARGET_REF("targetRef"),
    ASSOC_TYPE_Q_NAME("assocTypeQName");

    private final String name;

    Property(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  // Properties that have not been given a value yet
  private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

  /**
   * Builds a new {@link PeerAssociation PeerAssociation}.
   * @return An immutable instance of PeerAssociation
   * @throws java.lang.IllegalStateException if any required attributes are missing
   */
  public PeerAssociation build() {
    // EnumSet lists entries in declaration order, so with only assocTypeQName set this throws "Not
    // set: [sourceRef, targetRef]".
    if (!_unsetProperties.isEmpty()) {
      throw new IllegalStateException("Not set: " + _unsetProperties);
    }
    return new Value(this);
  }
  
  /**
   * Full instance, only created by build(), so every field holds a non-null value that passed a
   * setter.
   */
  private static final class Value extends Rebuildable {
    private final String sourceRef;
    private final String targetRef;
    private final String assocTypeQName;
    
    private Value(PeerAssociation_Builder builder) {
      this.sourceRef = builder.sourceRef;
      this.targetRef = builder.targetRef;
      this.assocTypeQName = builder.assocTypeQName;
    }

    @Override
    @JsonProperty("sourceRef")
    public java.lang.String getSourceRef() {
      return sourceRef;
    }

    @Override
    @JsonProperty("targetRef")
    public java.lang.String getTargetRef() {
      return targetRef;
    }

    @Override
    @JsonProperty("assocTypeQName")
    public java.lang.String getAssocTypeQName() {
      return assocTypeQName;
    }
    
    @Override
    public PeerAssociation.Builder toBuilder() {
      PeerAssociation_Builder builder = new PeerAssociation.Builder();
      builder.sourceRef = sourceRef;
      builder.targetRef = targetRef;
      builder.assocTypeQName = assocTypeQName;
      // Every property was set when this Value was built, so the new builder is complete and can
      // build() again without further setter calls.
      builder._unsetProperties.clear();
      return (PeerAssociation.Builder) builder;
    }
    
    @Override
    public boolean equals(Object obj) {
      // A Value never equals a Partial, even when all three strings match.
      if (!(obj instanceof Value)) return false;
      Value other = (Value) obj;
      return Objects.equals(this.sourceRef, other.sourceRef)
        && Objects.equals(this.targetRef, other.targetRef)
        && Objects.equals(this.assocTypeQName, other.assocTypeQName);
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(sourceRef, targetRef, assocTypeQName);
    }
    
    @Override
    public String toString() {
      return "PeerAssociation{"
          + "sourceRef=" + sourceRef
          + ", targetRef=" + targetRef
          + ", assocTypeQName=" + assocTypeQName
          + "}";
    }
  }
  
  /**
   * Result of buildPartial(), which may lack any property; its getters throw
   * UnsupportedOperationException for those rather than returning null.
   */
  private static final class Partial extends Rebuildable {
    private final String sourceRef;
    private final String targetRef;
    private final String assocTypeQName;
    private final EnumSet<Property> _unsetProperties;
    
    Partial(PeerAssociation_Builder builder) {
      this.sourceRef = builder.sourceRef;
      this.targetRef = builder.targetRef;
      this.assocTypeQName = builder.assocTypeQName;
      // Cloned so later setter calls on the builder cannot change which properties this instance
      // reports as unset.
      this._unsetProperties = builder._unsetProperties.clone();
    }
    
    @Override
    @JsonProperty("sourceRef")
    public java.lang.String getSourceRef() {
      if (_unsetProperties.contains(Property.SOURCE_REF)) {
        throw new UnsupportedOperationException("sourceRef not set");
      }
      return sourceRef;
    }
    
    @Override
    @JsonProperty("targetRef")
    public java.lang.String getTargetRef() {
      if (_unsetProperties.contains(Property.TARGET_REF)) {
        throw new UnsupportedOperationException("targetRef not set");
      }
      return targetRef;
    }
    
    @Override
    @JsonProperty("assocTypeQName")
    public java.lang.String getAssocTypeQName() {
      if (_unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)) {
        throw new UnsupportedOperationException("assocTypeQName not set");
      }
      return assocTypeQName;
    }
    
    /**
     * Builder handed out by a partial's toBuilder(). Its build() stays partial, so rebuilding a
     * partial does not throw for properties that are still unset.
     */
    private static class PartialBuilder extends PeerAssociation.Builder {
      @Override public PeerAssociation build() { return buildPartial(); }
    }
    

    @Override
    public PeerAssociation.Builder toBuilder() {
      PeerAssociation_Builder builder = new PartialBuilder();
      builder.sourceRef = sourceRef;
      builder.targetRef = targetRef;
      builder.assocTypeQName = assocTypeQName;
      // The new builder starts with its own unset set; replace it with this instance's set.
      builder._unsetProperties.clear();
      builder._unsetProperties.addAll(_unsetProperties);
      return (PeerAssociation.Builder) builder;
    }
    
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) return false;
      Partial other = (Partial) obj;
      // The unset set takes part in equality, so two partials lacking different properties are not
      // equal.
      return Objects.equals(this.sourceRef, other.sourceRef)
        && Objects.equals(this.targetRef, other.targetRef)
        && Objects.equals(this.assocTypeQName, other.assocTypeQName)
        && Objects.equals(this._unsetProperties, other._unsetProperties);
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(sourceRef, targetRef, assocTypeQName, _unsetProperties);
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder("partial PeerAssociation{");
      java.lang.String separator = "";
      // Unset properties are left out, and the separator is only written before a second entry.
      // With only targetRef set, for example, the text is "partial
      // PeerAssociation{targetRef=...}".
      if (!_unsetProperties.contains(Property.SOURCE_REF)) {
        builder.append("sourceRef=").append(sourceRef);
        separator = ", ";
      }
      if (!_unsetProperties.contains(Property.TARGET_REF)) {
        builder.append(separator).append("targetRef=").append(targetRef);
        separator = ", ";
      }
      if (!_unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)) {
        builder.append(separator).append("assocTypeQName=").append(assocTypeQName);
      }
      return builder.append("}").toString();
    }
  }
  
  private static abstract class Rebuildable implements PeerAssociation {
    public abstract PeerAssociation.Builder toBuilder();
  }

  /**
   * Sets the value for the {@link PeerAssociation#getSourceRef() sourceRef} attribute.
   * @param sourceRef The value for sourceRef 
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("sourceRef")
  public PeerAssociation.Builder setSourceRef(java.lang.String sourceRef) {
    // Null is rejected before the property is marked set, so a failed call leaves the builder
    // unchanged.
    this.sourceRef = Objects.requireNonNull(sourceRef);
    _unsetProperties.remove(Property.SOURCE_REF);
    return (PeerAssociation.Builder) this;
  }
  
  /**
   * Transforms the value of {@link PeerAssociation#getSourceRef() sourceRef} attribute using a mapper function.
   * @param mapper a mapping function to apply to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   */
  public PeerAssociation.Builder mapSourceRef(UnaryOperator<java.lang.String> mapper) {
    // The property must already be set, otherwise getSourceRef() throws IllegalStateException. A
    // mapper returning null makes setSourceRef throw NullPointerException.
    Objects.requireNonNull(mapper);
    return setSourceRef(mapper.apply(getSourceRef()));
  }
  
  /**
   * Returns the value of {@link PeerAssociation#getSourceRef() sourceRef} attribute.
   * @return The value of sourceRef
   */
  public java.lang.String getSourceRef() {
    // Builder getters throw IllegalStateException for an unset property, whereas a partial
    // instance throws UnsupportedOperationException.
    if (_unsetProperties.contains(Property.SOURCE_REF)) {
      throw new IllegalStateException("sourceRef not set");
    }
    return sourceRef;
  }
  

  /**
   * Sets the value for the {@link PeerAssociation#getTargetRef() targetRef} attribute.
   * @param targetRef The value for targetRef 
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("targetRef")
  public PeerAssociation.Builder setTargetRef(java.lang.String targetRef) {
    this.targetRef = Objects.requireNonNull(targetRef);
    _unsetProperties.remove(Property.TARGET_REF);
    return (PeerAssociation.Builder) this;
  }
  
  /**
   * Transforms the value of {@link PeerAssociation#getTargetRef() targetRef} attribute using a mapper function.
   * @param mapper a mapping function to apply to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   */
  public PeerAssociation.Builder mapTargetRef(UnaryOperator<java.lang.String> mapper) {
    Objects.requireNonNull(mapper);
    return setTargetRef(mapper.apply(getTargetRef()));
  }
  
  /**
   * Returns the value of {@link PeerAssociation#getTargetRef() targetRef} attribute.
   * @return The value of targetRef
   */
  public java.lang.String getTargetRef() {
    if (_unsetProperties.contains(Property.TARGET_REF)) {
      throw new IllegalStateException("targetRef not set");
    }
    return targetRef;
  }
  

  /**
   * Sets the value for the {@link PeerAssociation#getAssocTypeQName() assocTypeQName} attribute.
   * @param assocTypeQName The value for assocTypeQName 
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("assocTypeQName")
  public PeerAssociation.Builder setAssocTypeQName(java.lang.String assocTypeQName) {
    this.assocTypeQName = Objects.requireNonNull(assocTypeQName);
    _unsetProperties.remove(Property.ASSOC_TYPE_Q_NAME);
    return (PeerAssociation.Builder) this;
  }
  
  /**
   * Transforms the value of {@link PeerAssociation#getAssocTypeQName() assocTypeQName} attribute using a mapper function.
   * @param mapper a mapping function to apply to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   */
  public PeerAssociation.Builder mapAssocTypeQName(UnaryOperator<java.lang.String> mapper) {
    Objects.requireNonNull(mapper);
    return setAssocTypeQName(mapper.apply(getAssocTypeQName()));
  }
  
  /**
   * Returns the value of {@link PeerAssociation#getAssocTypeQName() assocTypeQName} attribute.
   * @return The value of assocTypeQName
   */
  public java.lang.String getAssocTypeQName() {
    if (_unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)) {
      throw new IllegalStateException("assocTypeQName not set");
    }
    return assocTypeQName;
  }
  

  /**
   * Fill a builder with attribute values from the provided {@code PeerAssociation} instance.
   * @param instance The instance from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public PeerAssociation.Builder mergeFrom(PeerAssociation instance) {
    // Each property is copied unless it equals the value a new Builder starts with; one that the
    // new Builder leaves unset is always copied. Reading a property a partial instance lacks
    // throws UnsupportedOperationException.
    PeerAssociation_Builder builder = new PeerAssociation.Builder();
    if (builder._unsetProperties.contains(Property.SOURCE_REF) || !Objects.equals(
          instance.getSourceRef(),
          builder.getSourceRef())) {
        this.setSourceRef(instance.getSourceRef());
      }
    if (builder._unsetProperties.contains(Property.TARGET_REF) || !Objects.equals(
          instance.getTargetRef(),
          builder.getTargetRef())) {
        this.setTargetRef(instance.getTargetRef());
      }
    if (builder._unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME) || !Objects.equals(
          instance.getAssocTypeQName(),
          builder.getAssocTypeQName())) {
        this.setAssocTypeQName(instance.getAssocTypeQName());
      }
    return (PeerAssociation.Builder) this;
  }
  
  /**
   * Fill a builder with the attribute values that are set in the provided builder.
   * @param template The builder from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public PeerAssociation.Builder mergeFrom(PeerAssociation.Builder template) {
    // The cast to the base type is needed to read the private unset set through a
    // PeerAssociation.Builder reference. Only properties set in template are copied, and each is
    // read only after that check, so template getters cannot throw here.
    PeerAssociation_Builder base = template;
    PeerAssociation_Builder builder = new PeerAssociation.Builder();
    if (!base._unsetProperties.contains(Property.SOURCE_REF)
        && (builder._unsetProperties.contains(Property.SOURCE_REF) || !Objects.equals(
          template.getSourceRef(),
          builder.getSourceRef()))) {
      this.setSourceRef(template.getSourceRef());
    }
    if (!base._unsetProperties.contains(Property.TARGET_REF)
        && (builder._unsetProperties.contains(Property.TARGET_REF) || !Objects.equals(
          template.getTargetRef(),
          builder.getTargetRef()))) {
      this.setTargetRef(template.getTargetRef());
    }
    if (!base._unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)
        && (builder._unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME) || !Objects.equals(
          template.getAssocTypeQName(),
          builder.getAssocTypeQName()))) {
      this.setAssocTypeQName(template.getAssocTypeQName());
    }
    return (PeerAssociation.Builder) this;
  }
  
  /**
   * Resets the instance builder to the default values.
   * @return {@code this} builder for use in a chained invocation
   */
  public PeerAssociation.Builder clear() {
    // Restores exactly the state of a newly constructed Builder, both fields and unset set, rather
    // than assuming every property starts unset.
    PeerAssociation_Builder builder = new PeerAssociation.Builder();
    this.sourceRef = builder.sourceRef;
    this.targetRef = builder.targetRef;
    this.assocTypeQName = builder.assocTypeQName;
    _unsetProperties.clear();
    _unsetProperties.addAll(builder._unsetProperties);
    return (PeerAssociation.Builder) this;
  }
  
  /**
   * Builds a new partial instance of {@link PeerAssociation PeerAssociation}.
   * @return a partial instance of PeerAssociation
   */
  public PeerAssociation buildPartial() {
    // Never throws for missing properties; the unset set is cloned into the partial.
    return new Partial(this);
  }
}
