package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.IntUnaryOperator;
import java.util.function.UnaryOperator;

/**
 * Holds the state for ChildAssociation.Builder. Every instance is assumed to be one, which is why
 * each setter casts this. All properties other than index must be set before build.
 */
abstract class ChildAssociation_Builder {
  /** Creates a new builder using {@code value} as a template. */
  public static ChildAssociation.Builder from(ChildAssociation value) {
    // Value and Partial carry their own set-state, and toBuilder keeps it. Any other
    // implementation is read through its getters, and every tracked getter must succeed.
    if (value instanceof Rebuildable) {
      return ((Rebuildable) value).toBuilder();
    } else {
      return new ChildAssociation.Builder().mergeFrom(value);
    }
  }

  private enum Property {
    PARENT_REF("parentRef"),
    ASSOC_TYPE_Q_NAME("assocTypeQName"),
    CHILD_REF("childRef"),
    CHILD_Q_NAME("childQName"),
    PRIMARY("primary");

    private final String name;

    private Property(String name) {
      this.name = name;
    }

    /**
     * Returns the JSON name so that build's error message lists it, e.g. "Not set: [parentRef,
     * primary]".
     */
    @Override
    public String toString() {
      return name;
    }
  }

  private String parentRef;
  private String assocTypeQName;
  private String childRef;
  private String childQName;
  /**
   * index has no Property constant, so it is never tracked as unset. It defaults to 0, getIndex
   * never throws, and build does not require it.
   */
  private int index;
  private boolean primary;

  /**
   * Starts with every tracked property. Each setter removes its own entry, and build succeeds only
   * once the set is empty. The field is final, so clear refills it in place.
   */
  private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

  /**
   * Sets the value to be returned by {@link ChildAssociation#getParentRef()}.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code parentRef} is null
   */
  @JsonProperty("parentRef")
  public ChildAssociation.Builder setParentRef(String parentRef) {
    this.parentRef = Objects.requireNonNull(parentRef);
    _unsetProperties.remove(Property.PARENT_REF);
    return (ChildAssociation.Builder) this;
  }

  /**
   * Transforms the value to be returned by {@link ChildAssociation#getParentRef()} by applying
   * {@code mapper} to it and using the result.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code parentRef} or the result of {@code mapper} is
   *     null
   * @throws IllegalStateException if the field has not been set
   * @throws IllegalArgumentException if the result of {@code mapper} does not satisfy the
   *     preconditions on {@link #setParentRef}
   * @throws RuntimeException or an Error if thrown by {@code mapper}
   */
  public ChildAssociation.Builder mapParentRef(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    return setParentRef(mapper.apply(getParentRef()));
  }

  /**
   * Returns the value that will be returned by {@link ChildAssociation#getParentRef()}.
   *
   * @throws IllegalStateException if the field has not been set
   */
  public String getParentRef() {
    if (_unsetProperties.contains(Property.PARENT_REF)) {
      throw new IllegalStateException("parentRef not set");
    }
    return parentRef;
  }

  /**
   * Sets the value to be returned by {@link ChildAssociation#getAssocTypeQName()}.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code assocTypeQName} is null
   */
  @JsonProperty("assocTypeQName")
  public ChildAssociation.Builder setAssocTypeQName(String assocTypeQName) {
    this.assocTypeQName = Objects.requireNonNull(assocTypeQName);
    _unsetProperties.remove(Property.ASSOC_TYPE_Q_NAME);
    return (ChildAssociation.Builder) this;
  }

  /**
   * Transforms the value to be returned by {@link ChildAssociation#getAssocTypeQName()} by applying
   * {@code mapper} to it and using the result.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code assocTypeQName} or the result of {@code mapper} is
   *     null
   * @throws IllegalStateException if the field has not been set
   * @throws IllegalArgumentException if the result of {@code mapper} does not satisfy the
   *     preconditions on {@link #setAssocTypeQName}
   * @throws RuntimeException or an Error if thrown by {@code mapper}
   */
  public ChildAssociation.Builder mapAssocTypeQName(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    return setAssocTypeQName(mapper.apply(getAssocTypeQName()));
  }

  /**
   * Returns the value that will be returned by {@link ChildAssociation#getAssocTypeQName()}.
   *
   * @throws IllegalStateException if the field has not been set
   */
  public String getAssocTypeQName() {
    if (_unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)) {
      throw new IllegalStateException("assocTypeQName not set");
    }
    return assocTypeQName;
  }

  /**
   * Sets the value to be returned by {@link ChildAssociation#getChildRef()}.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code childRef} is null
   */
  @JsonProperty("childRef")
  public ChildAssociation.Builder setChildRef(String childRef) {
    this.childRef = Objects.requireNonNull(childRef);
    _unsetProperties.remove(Property.CHILD_REF);
    return (ChildAssociation.Builder) this;
  }

  /**
   * Transforms the value to be returned by {@link ChildAssociation#getChildRef()} by applying
   * {@code mapper} to it and using the result.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code childRef} or the result of {@code mapper} is
   *     null
   * @throws IllegalStateException if the field has not been set
   * @throws IllegalArgumentException if the result of {@code mapper} does not satisfy the
   *     preconditions on {@link #setChildRef}
   * @throws RuntimeException or an Error if thrown by {@code mapper}
   */
  public ChildAssociation.Builder mapChildRef(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    return setChildRef(mapper.apply(getChildRef()));
  }

  /**
   * Returns the value that will be returned by {@link ChildAssociation#getChildRef()}.
   *
   * @throws IllegalStateException if the field has not been set
   */
  public String getChildRef() {
    if (_unsetProperties.contains(Property.CHILD_REF)) {
      throw new IllegalStateException("childRef not set");
    }
    return childRef;
  }

  /**
   * Sets the value to be returned by {@link ChildAssociation#getChildQName()}.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code childQName} is null
   */
  @JsonProperty("childQName")
  public ChildAssociation.Builder setChildQName(String childQName) {
    this.childQName = Objects.requireNonNull(childQName);
    _unsetProperties.remove(Property.CHILD_Q_NAME);
    return (ChildAssociation.Builder) this;
  }

  /**
   * Transforms the value to be returned by {@link ChildAssociation#getChildQName()} by applying
   * {@code mapper} to it and using the result.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code childQName} or the result of {@code mapper} is
   *     null
   * @throws IllegalStateException if the field has not been set
   * @throws IllegalArgumentException if the result of {@code mapper} does not satisfy the
   *     preconditions on {@link #setChildQName}
   * @throws RuntimeException or an Error if thrown by {@code mapper}
   */
  public ChildAssociation.Builder mapChildQName(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    return setChildQName(mapper.apply(getChildQName()));
  }

  /**
   * Returns the value that will be returned by {@link ChildAssociation#getChildQName()}.
   *
   * @throws IllegalStateException if the field has not been set
   */
  public String getChildQName() {
    if (_unsetProperties.contains(Property.CHILD_Q_NAME)) {
      throw new IllegalStateException("childQName not set");
    }
    return childQName;
  }

  /**
   * Sets the value to be returned by {@link ChildAssociation#getIndex()}.
   *
   * @return this {@code Builder} object
   */
  @JsonProperty("index")
  public ChildAssociation.Builder setIndex(int index) {
    this.index = index;
    return (ChildAssociation.Builder) this;
  }

  /**
   * Transforms the value to be returned by {@link ChildAssociation#getIndex()} by applying
   * {@code mapper} to it and using the result.
   *
   * @return this {@code Builder} object
   * @throws IllegalArgumentException if the result of {@code mapper} does not satisfy the
   *     preconditions on {@link #setIndex}
   * @throws RuntimeException or an Error if thrown by {@code mapper}
   */
  public ChildAssociation.Builder mapIndex(IntUnaryOperator mapper) {
    // getIndex never throws, so this also works on a fresh builder, starting from 0.
    return setIndex(mapper.applyAsInt(getIndex()));
  }

  /**
   * Returns the value that will be returned by {@link ChildAssociation#getIndex()}.
   */
  @SuppressWarnings("deprecation")
  public int getIndex() {
    return index;
  }

  /**
   * Sets the value to be returned by {@link ChildAssociation#isPrimary()}.
   *
   * @return this {@code Builder} object
   */
  @JsonProperty("primary")
  public ChildAssociation.Builder setPrimary(boolean primary) {
    this.primary = primary;
    _unsetProperties.remove(Property.PRIMARY);
    return (ChildAssociation.Builder) this;
  }

  /**
   * Transforms the value to be returned by {@link ChildAssociation#isPrimary()} by applying
   * {@code mapper} to it and using the result.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if the result of {@code mapper} is null
   * @throws IllegalStateException if the field has not been set
   * @throws IllegalArgumentException if the result of {@code mapper} does not satisfy the
   *     preconditions on {@link #setPrimary}
   * @throws RuntimeException or an Error if thrown by {@code mapper}
   */
  public ChildAssociation.Builder mapPrimary(UnaryOperator<Boolean> mapper) {
    Objects.requireNonNull(mapper);
    // The Boolean result is unboxed by setPrimary, so a null from mapper throws
    // NullPointerException.
    return setPrimary(mapper.apply(isPrimary()));
  }

  /**
   * Returns the value that will be returned by {@link ChildAssociation#isPrimary()}.
   *
   * @throws IllegalStateException if the field has not been set
   */
  public boolean isPrimary() {
    if (_unsetProperties.contains(Property.PRIMARY)) {
      throw new IllegalStateException("primary not set");
    }
    return primary;
  }

  /**
   * Copies values from the given value.
   * Does not affect any properties not in the value.
   *
   * <p>The default implementation calls appropriate setter methods
   * to set each property in {@code value}.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code value} is null
   */
  public ChildAssociation.Builder mergeFrom(ChildAssociation value) {
    // A fresh builder supplies the defaults to compare against. It is only read, never returned.
    ChildAssociation_Builder defaults = new ChildAssociation.Builder();
    // The contains check must come first. On a fresh builder the property is unset, so the ||
    // short-circuits and defaults.getParentRef(), which would throw, is never reached. Each
    // tracked property of value is then read and copied, so a Partial value throws
    // UnsupportedOperationException for any property it lacks.
    if (defaults._unsetProperties.contains(Property.PARENT_REF)
        || !Objects.equals(value.getParentRef(), defaults.getParentRef())) {
      setParentRef(value.getParentRef());
    }
    if (defaults._unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)
        || !Objects.equals(value.getAssocTypeQName(), defaults.getAssocTypeQName())) {
      setAssocTypeQName(value.getAssocTypeQName());
    }
    if (defaults._unsetProperties.contains(Property.CHILD_REF)
        || !Objects.equals(value.getChildRef(), defaults.getChildRef())) {
      setChildRef(value.getChildRef());
    }
    if (defaults._unsetProperties.contains(Property.CHILD_Q_NAME)
        || !Objects.equals(value.getChildQName(), defaults.getChildQName())) {
      setChildQName(value.getChildQName());
    }
    // index is copied only when it differs from the default. Merging a value with index 0
    // therefore leaves this builder's index as it was; 5 stays 5.
    if (value.getIndex() != defaults.getIndex()) {
      setIndex(value.getIndex());
    }
    if (defaults._unsetProperties.contains(Property.PRIMARY)
        || value.isPrimary() != defaults.isPrimary()) {
      setPrimary(value.isPrimary());
    }
    return (ChildAssociation.Builder) this;
  }

  /**
   * Copies values from the given builder.
   * Does not affect any properties not set on the input.
   *
   * <p>The default implementation calls appropriate setter methods
   * to set each property in {@code template}.
   *
   * @return this {@code Builder} object
   * @throws NullPointerException if {@code template} is null
   */
  public ChildAssociation.Builder mergeFrom(ChildAssociation.Builder template) {
    ChildAssociation_Builder base = template;
    ChildAssociation_Builder defaults = new ChildAssociation.Builder();
    // A property unset on the template is skipped, which leaves this builder's value and set-state
    // untouched. The defaults check is ordered as in mergeFrom(ChildAssociation) so the throwing
    // getter is not reached.
    if (!base._unsetProperties.contains(Property.PARENT_REF) && (defaults._unsetProperties.contains(Property.PARENT_REF)
        || !Objects.equals(template.getParentRef(), defaults.getParentRef()))) {
      setParentRef(template.getParentRef());
    }
    if (!base._unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME) && (defaults._unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)
        || !Objects.equals(template.getAssocTypeQName(), defaults.getAssocTypeQName()))) {
      setAssocTypeQName(template.getAssocTypeQName());
    }
    if (!base._unsetProperties.contains(Property.CHILD_REF) && (defaults._unsetProperties.contains(Property.CHILD_REF)
        || !Objects.equals(template.getChildRef(), defaults.getChildRef()))) {
      setChildRef(template.getChildRef());
    }
    if (!base._unsetProperties.contains(Property.CHILD_Q_NAME) && (defaults._unsetProperties.contains(Property.CHILD_Q_NAME)
        || !Objects.equals(template.getChildQName(), defaults.getChildQName()))) {
      setChildQName(template.getChildQName());
    }
    // index has no set-state, so the template's index is copied whenever it differs from the
    // default. An index of 0 never overwrites this builder's index.
    if (template.getIndex() != defaults.getIndex()) {
      setIndex(template.getIndex());
    }
    if (!base._unsetProperties.contains(Property.PRIMARY) && (defaults._unsetProperties.contains(Property.PRIMARY)
        || template.isPrimary() != defaults.isPrimary())) {
      setPrimary(template.isPrimary());
    }
    return (ChildAssociation.Builder) this;
  }

  /**
   * Resets the state of this builder.
   */
  public ChildAssociation.Builder clear() {
    // Values are taken from a fresh builder so that any defaults set by its constructor are
    // restored.
    ChildAssociation_Builder defaults = new ChildAssociation.Builder();
    parentRef = defaults.parentRef;
    assocTypeQName = defaults.assocTypeQName;
    childRef = defaults.childRef;
    childQName = defaults.childQName;
    index = defaults.index;
    primary = defaults.primary;
    _unsetProperties.clear();
    _unsetProperties.addAll(defaults._unsetProperties);
    return (ChildAssociation.Builder) this;
  }

  /**
   * Returns a newly-created {@link ChildAssociation} based on the contents of the {@code Builder}.
   *
   * @throws IllegalStateException if any field has not been set
   */
  public ChildAssociation build() {
    // EnumSet iterates in declaration order, so the message lists missing properties in that
    // order.
    if (!_unsetProperties.isEmpty()) {
      throw new IllegalStateException(
          "Not set: " + _unsetProperties);
    }
    return new Value(this);
  }

  /**
   * Returns a newly-created partial {@link ChildAssociation}
   * for use in preconditions and error messages.
   *
   * <p>The {@code buildPartial} may omit checking for some (or all)
   * required properties.
   * Users should therefore assume that any property
   * might be unset, {@code null}, or otherwise invalid,
   * even if annotated {@code @NotNull}.
   */
  public ChildAssociation buildPartial() {
    return new Partial(this);
  }

  /**
   * Lets from() recover a builder from either built form, keeping its set-state, instead of
   * reading the getters.
   */
  private static abstract class Rebuildable implements ChildAssociation {
    /** Returns a new {@code Builder} based on this object. */
    public abstract ChildAssociation.Builder toBuilder();
  }

  @SuppressWarnings("unused")
  private static final class Value extends Rebuildable {
    private final String parentRef;
    private final String assocTypeQName;
    private final String childRef;
    private final String childQName;
    private final int index;
    private final boolean primary;

    /**
     * No null checks here. build has already required every tracked field to be set, and the
     * setters reject null.
     */
    private Value(ChildAssociation_Builder builder) {
      super();
      this.parentRef = builder.parentRef;
      this.assocTypeQName = builder.assocTypeQName;
      this.childRef = builder.childRef;
      this.childQName = builder.childQName;
      this.index = builder.index;
      this.primary = builder.primary;
    }

    @Override
    @JsonProperty("parentRef")
    public String getParentRef() {
      return parentRef;
    }

    @Override
    @JsonProperty("assocTypeQName")
    public String getAssocTypeQName() {
      return assocTypeQName;
    }

    @Override
    @JsonProperty("childRef")
    public String getChildRef() {
      return childRef;
    }

    @Override
    @JsonProperty("childQName")
    public String getChildQName() {
      return childQName;
    }

    @Override
    @SuppressWarnings("deprecation")
    @JsonProperty("index")
    public int getIndex() {
      return index;
    }

    @Override
    @JsonProperty("primary")
    public boolean isPrimary() {
      return primary;
    }

    @Override
    public ChildAssociation.Builder toBuilder() {
      ChildAssociation_Builder builder = new ChildAssociation.Builder();
      builder.parentRef = this.parentRef;
      builder.assocTypeQName = this.assocTypeQName;
      builder.childRef = this.childRef;
      builder.childQName = this.childQName;
      builder.index = this.index;
      builder.primary = this.primary;
      // A Value exists only after build found nothing unset, so the new builder starts fully set.
      builder._unsetProperties.clear();
      return (ChildAssociation.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      // A Value never equals a Partial, even with the same fields, because each checks only for
      // its own class.
      if (!(obj instanceof Value)) {
        return false;
      }
      Value other = (Value) obj;
      return Objects.equals(parentRef, other.parentRef)
          && Objects.equals(assocTypeQName, other.assocTypeQName)
          && Objects.equals(childRef, other.childRef)
          && Objects.equals(childQName, other.childQName)
          && index == other.index
          && primary == other.primary;
    }

    @Override
    public int hashCode() {
      return Objects.hash(parentRef, assocTypeQName, childRef, childQName, index, primary);
    }

    @Override
    public String toString() {
      return "ChildAssociation{"
          + "parentRef=" + parentRef
          + ", assocTypeQName=" + assocTypeQName
          + ", childRef=" + childRef
          + ", childQName=" + childQName
          + ", index=" + index
          + ", primary=" + primary
          + "}";
    }
  }

  @SuppressWarnings("unused")
  private static final class Partial extends Rebuildable {
    private final String parentRef;
    private final String assocTypeQName;
    private final String childRef;
    private final String childQName;
    private final int index;
    private final boolean primary;
    private final EnumSet<ChildAssociation_Builder.Property> _unsetProperties;

    Partial(ChildAssociation_Builder builder) {
      super();
      this.parentRef = builder.parentRef;
      this.assocTypeQName = builder.assocTypeQName;
      this.childRef = builder.childRef;
      this.childQName = builder.childQName;
      this.index = builder.index;
      this.primary = builder.primary;
      // Cloned so that later changes to the builder do not alter this object.
      this._unsetProperties = builder._unsetProperties.clone();
    }

    @Override
    @JsonProperty("parentRef")
    public String getParentRef() {
      // Unset properties throw UnsupportedOperationException here, not the builder's
      // IllegalStateException.
      if (_unsetProperties.contains(Property.PARENT_REF)) {
        throw new UnsupportedOperationException("parentRef not set");
      }
      return parentRef;
    }

    @Override
    @JsonProperty("assocTypeQName")
    public String getAssocTypeQName() {
      if (_unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)) {
        throw new UnsupportedOperationException("assocTypeQName not set");
      }
      return assocTypeQName;
    }

    @Override
    @JsonProperty("childRef")
    public String getChildRef() {
      if (_unsetProperties.contains(Property.CHILD_REF)) {
        throw new UnsupportedOperationException("childRef not set");
      }
      return childRef;
    }

    @Override
    @JsonProperty("childQName")
    public String getChildQName() {
      if (_unsetProperties.contains(Property.CHILD_Q_NAME)) {
        throw new UnsupportedOperationException("childQName not set");
      }
      return childQName;
    }

    @Override
    @SuppressWarnings("deprecation")
    @JsonProperty("index")
    public int getIndex() {
      return index;
    }

    @Override
    @JsonProperty("primary")
    public boolean isPrimary() {
      if (_unsetProperties.contains(Property.PRIMARY)) {
        throw new UnsupportedOperationException("primary not set");
      }
      return primary;
    }

    /**
     * build is redirected so that a builder rebuilt from a partial returns another partial instead
     * of throwing for unset properties.
     */
    private static class PartialBuilder extends ChildAssociation.Builder {
      @Override
      public ChildAssociation build() {
        return buildPartial();
      }
    }

    @Override
    public ChildAssociation.Builder toBuilder() {
      // The unset set is copied too, so the new builder reports the same missing properties.
      ChildAssociation_Builder builder = new ChildAssociation_Builder.Partial.PartialBuilder();
      builder.parentRef = this.parentRef;
      builder.assocTypeQName = this.assocTypeQName;
      builder.childRef = this.childRef;
      builder.childQName = this.childQName;
      builder.index = this.index;
      builder.primary = this.primary;
      builder._unsetProperties.clear();
      builder._unsetProperties.addAll(this._unsetProperties);
      return (ChildAssociation.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) {
        return false;
      }
      // Two partials are equal only when they also agree on which properties are unset.
      Partial other = (Partial) obj;
      return Objects.equals(parentRef, other.parentRef)
          && Objects.equals(assocTypeQName, other.assocTypeQName)
          && Objects.equals(childRef, other.childRef)
          && Objects.equals(childQName, other.childQName)
          && index == other.index
          && primary == other.primary
          && Objects.equals(_unsetProperties, other._unsetProperties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(parentRef, assocTypeQName, childRef, childQName, index, primary, _unsetProperties);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("partial ChildAssociation{");
      if (!_unsetProperties.contains(Property.PARENT_REF)) {
        result.append("parentRef=").append(parentRef).append(", ");
      }
      if (!_unsetProperties.contains(Property.ASSOC_TYPE_Q_NAME)) {
        result.append("assocTypeQName=").append(assocTypeQName).append(", ");
      }
      if (!_unsetProperties.contains(Property.CHILD_REF)) {
        result.append("childRef=").append(childRef).append(", ");
      }
      if (!_unsetProperties.contains(Property.CHILD_Q_NAME)) {
        result.append("childQName=").append(childQName).append(", ");
      }
      // index is always printed, so it anchors the separators: earlier fields end with ", " and
      // primary starts with one. With only childRef set to x, the result is "partial
      // ChildAssociation{childRef=x, index=0}".
      result.append("index=").append(index);
      if (!_unsetProperties.contains(Property.PRIMARY)) {
        result.append(", primary=").append(primary);
      }
      return result.append("}").toString();
    }
  }
}
