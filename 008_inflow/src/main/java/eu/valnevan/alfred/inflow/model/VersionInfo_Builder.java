package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * Every setter casts this to VersionInfo.Builder, so the only subclasses that work are
 * VersionInfo.Builder and its descendants.
 */
abstract class VersionInfo_Builder {

  private boolean enableVersioning;
  private VersionInfo.VersionType versionType;
  private String versionDescription = null;
  private String versionLabel = null;

  /**
   * Creates a builder for {@link VersionInfo VersionInfo} initialized with the given instance.
   * @param instance The instance to initialize the builder with
   * @return A builder initialized with the given instance
   */
  public static VersionInfo.Builder from(VersionInfo instance) {
    // Rebuildable instances copy their fields directly, and a Partial comes back as a builder that
    // still builds partials. Other implementations go through mergeFrom on a fresh builder. That
    // skips values equal to the defaults, which the fresh builder already holds.
    if (instance instanceof Rebuildable) {
      return ((Rebuildable) instance).toBuilder();
    } else {
      return new VersionInfo.Builder()
          .mergeFrom(instance);
    }
  }

  /**
   * Initializes attribute with {@link eu.valnevan.alfred.inflow.model.VersionInfo#isEnableVersioning() enableVersioning} to specific value.
   * If not set, {@code false} will be used upon building immutable result.
   * @param enableVersioning The value for enableVersioning
   * @return {@code this} builder for method chaining
   */
  @JsonProperty("enableVersioning")
  public VersionInfo.Builder setEnableVersioning(boolean enableVersioning) {
    this.enableVersioning = enableVersioning;
    return (VersionInfo.Builder) this;
  }

  /**
   * Performs in-place map operation on current value of {@link eu.valnevan.alfred.inflow.model.VersionInfo#isEnableVersioning() enableVersioning} attribute.
   * @param mapper mapping function receiving current value of the attribute and returning new one
   * @return {@code this} builder for method chaining
   * @see VersionInfo#isEnableVersioning()
   * @see #setEnableVersioning(boolean)
   */
  public VersionInfo.Builder mapEnableVersioning(UnaryOperator<Boolean> mapper) {
    // The Boolean from the mapper is unboxed, so a mapper returning null throws
    // NullPointerException.
    return setEnableVersioning(mapper.apply(isEnableVersioning()));
  }

  /**
   * Returns the current value of attribute {@link eu.valnevan.alfred.inflow.model.VersionInfo#isEnableVersioning() enableVersioning}.
   * @return the current value
   * @see VersionInfo#isEnableVersioning()
   */
  public boolean isEnableVersioning() {
    return enableVersioning;
  }

  /**
   * Initializes the value for the {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionType() versionType} attribute.
   * @param versionType The value for versionType 
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("versionType")
  public VersionInfo.Builder setVersionType(VersionInfo.VersionType versionType) {
    // versionType is never null once set. A null argument, including one from JSON, throws
    // NullPointerException.
    this.versionType = Objects.requireNonNull(versionType);
    return (VersionInfo.Builder) this;
  }

  /**
   * Performs in-place map operation on current value of {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionType() versionType} attribute.
   * @param mapper mapping function receiving current value of the attribute and returning new one
   * @return {@code this} builder for method chaining
   * @see VersionInfo#getVersionType()
   * @see #setVersionType(eu.valnevan.alfred.inflow.model.VersionInfo.VersionType)
   */
  public VersionInfo.Builder mapVersionType(UnaryOperator<VersionInfo.VersionType> mapper) {
    return setVersionType(mapper.apply(getVersionType()));
  }

  /**
   * Returns the current value of attribute {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionType() versionType}.
   * @return the current value
   * @see VersionInfo#getVersionType()
   */
  public VersionInfo.VersionType getVersionType() {
    return this.versionType;
  }

  /**
   * Initializes the optional value {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionDescription() versionDescription} to versionDescription.
   * @param versionDescription The value for versionDescription
   * @return {@code this} builder for use in a chained invocation
   */
  public VersionInfo.Builder setVersionDescription(String versionDescription) {
    // This overload rejects null. Use setNullableVersionDescription or clearVersionDescription to
    // make the value absent.
    this.versionDescription = Objects.requireNonNull(versionDescription);
    return (VersionInfo.Builder) this;
  }

  /**
   * Sets or clears the optional value {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionDescription() versionDescription} to versionDescription.
   * @param versionDescription The optional value for versionDescription
   * @return {@code this} builder for use in a chained invocation
   * @see VersionInfo#getVersionDescription()
   */
  @JsonProperty("versionDescription")
  public VersionInfo.Builder setVersionDescription(Optional<? extends String> versionDescription) {
    // An empty Optional clears any earlier value instead of leaving it unchanged.
    if (versionDescription.isPresent()) {
      return setVersionDescription(versionDescription.get());
    } else {
      return clearVersionDescription();
    }
  }

  /**
   * Sets or clears the nullable value {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionDescription() versionDescription} to versionDescription.
   * @param versionDescription The nullable value for versionDescription
   * @return {@code this} builder for use in a chained invocation
   * @see VersionInfo#getVersionDescription()
   */
  public VersionInfo.Builder setNullableVersionDescription(@Nullable String versionDescription) {
    // null clears the value here instead of throwing like the plain String setter.
    if (versionDescription != null) {
      return setVersionDescription(versionDescription);
    } else {
      return clearVersionDescription();
    }
  }

  /**
   * Performs in-place map operation on current value of {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionDescription() versionDescription} attribute.
   * @param mapper mapping function receiving current value of the attribute and returning new one
   * @return {@code this} builder for method chaining
   * @see VersionInfo#getVersionDescription()
   * @see #setVersionDescription(Optional)
   */
  public VersionInfo.Builder mapVersionDescription(UnaryOperator<String> mapper) {
    // The mapper only runs when a value is present. If it returns null, Optional.map yields empty
    // and the value is cleared.
    return setVersionDescription(getVersionDescription().map(mapper));
  }

  /**
   * Clears the value of {@code versionDescription} to be absent
   * @return {@code this} builder for use in a chained invocation
   * @see VersionInfo#getVersionDescription()
   * @see #setVersionDescription(String)
   */
  public VersionInfo.Builder clearVersionDescription() {
    this.versionDescription = null;
    return (VersionInfo.Builder) this;
  }

  /**
   * Returns the current optional attribute {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionDescription() versionDescription}.
   * @return the current value, or empty if absent
   * @see VersionInfo#getVersionDescription()
   */
  public Optional<String> getVersionDescription() {
    // The field stores absence as null. The getter turns it into an empty Optional and never
    // returns null itself.
    return Optional.ofNullable(versionDescription);
  }

  /**
   * Initializes the optional value {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionLabel() versionLabel} to versionLabel.
   * @param versionLabel The value for versionLabel
   * @return {@code this} builder for use in a chained invocation
   */
  public VersionInfo.Builder setVersionLabel(String versionLabel) {
    // This overload rejects null. Use setNullableVersionLabel or clearVersionLabel to make the
    // value absent.
    this.versionLabel = Objects.requireNonNull(versionLabel);
    return (VersionInfo.Builder) this;
  }

  /**
   * Sets or clears the optional value {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionLabel() versionLabel} to versionLabel.
   * @param versionLabel The optional value for versionLabel
   * @return {@code this} builder for use in a chained invocation
   * @see VersionInfo#getVersionLabel()
   */
  @JsonProperty("versionLabel")
  public VersionInfo.Builder setVersionLabel(Optional<? extends String> versionLabel) {
    // An empty Optional clears any earlier value instead of leaving it unchanged.
    if (versionLabel.isPresent()) {
      return setVersionLabel(versionLabel.get());
    } else {
      return clearVersionLabel();
    }
  }

  /**
   * Sets or clears the nullable value {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionLabel() versionLabel} to versionLabel.
   * @param versionLabel The nullable value for versionLabel
   * @return {@code this} builder for use in a chained invocation
   * @see VersionInfo#getVersionLabel()
   */
  public VersionInfo.Builder setNullableVersionLabel(@Nullable String versionLabel) {
    // null clears the value here instead of throwing like the plain String setter.
    if (versionLabel != null) {
      return setVersionLabel(versionLabel);
    } else {
      return clearVersionLabel();
    }
  }

  /**
   * Performs in-place map operation on current value of {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionLabel() versionLabel} attribute.
   * @param mapper mapping function receiving current value of the attribute and returning new one
   * @return {@code this} builder for method chaining
   * @see VersionInfo#getVersionLabel()
   * @see #setVersionLabel(Optional)
   */
  public VersionInfo.Builder mapVersionLabel(UnaryOperator<String> mapper) {
    // The mapper only runs when a value is present. If it returns null, the label is cleared.
    return setVersionLabel(getVersionLabel().map(mapper));
  }

  /**
   * Clears the value of {@code versionLabel} to be absent
   * @return {@code this} builder for use in a chained invocation
   * @see VersionInfo#getVersionLabel()
   * @see #setVersionLabel(String)
   */
  public VersionInfo.Builder clearVersionLabel() {
    this.versionLabel = null;
    return (VersionInfo.Builder) this;
  }

  /**
   * Returns the current optional attribute {@link eu.valnevan.alfred.inflow.model.VersionInfo#getVersionLabel() versionLabel}.
   * @return the current value, or empty if absent
   * @see VersionInfo#getVersionLabel()
   */
  public Optional<String> getVersionLabel() {
    return Optional.ofNullable(versionLabel);
  }

  /**
   * Fill a builder with attribute values from the provided {@code VersionInfo} instance.
   * Regular attribute values that differ from the defaults will replace the current ones.
   * Absent optional values will not replace present values.
   * @param instance The instance from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public VersionInfo.Builder mergeFrom(VersionInfo instance) {
    // Only values that differ from a fresh builder's defaults are copied. For example, merging an
    // instance with enableVersioning=false into a builder holding true leaves true, because false
    // is the default. The same applies to a MAJOR versionType.
    VersionInfo_Builder defaults = new VersionInfo.Builder();
    if (instance.isEnableVersioning() != defaults.isEnableVersioning()) {
      setEnableVersioning(instance.isEnableVersioning());
    }
    if (!Objects.equals(instance.getVersionType(), defaults.getVersionType())) {
      setVersionType(instance.getVersionType());
    }
    Optional<String> versionDescriptionOptional = instance.getVersionDescription();
    // An absent description or label never clears one already set on this builder.
    if (versionDescriptionOptional.isPresent()) {
      setVersionDescription(versionDescriptionOptional);
    }
    Optional<String> versionLabelOptional = instance.getVersionLabel();
    if (versionLabelOptional.isPresent()) {
      setVersionLabel(versionLabelOptional);
    }
    return (VersionInfo.Builder) this;
  }

  /**
   * Fill a builder with attribute values from the provided {@code Builder} instance.
   * Regular attribute values that differ from the defaults will replace the current ones.
   * Absent optional values will not replace present values.
   * @param template The Builder instance from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public VersionInfo.Builder mergeFrom(VersionInfo.Builder template) {
    // Same rules as the instance overload: default-valued booleans and types are not copied, and
    // absent optionals do not clear present ones.
    VersionInfo_Builder defaults = new VersionInfo.Builder();
    if (template.isEnableVersioning() != defaults.isEnableVersioning()) {
      setEnableVersioning(template.isEnableVersioning());
    }
    if (!Objects.equals(template.getVersionType(), defaults.getVersionType())) {
      setVersionType(template.getVersionType());
    }
    Optional<String> versionDescriptionOptional = template.getVersionDescription();
    if (versionDescriptionOptional.isPresent()) {
      setVersionDescription(versionDescriptionOptional);
    }
    Optional<String> versionLabelOptional = template.getVersionLabel();
    if (versionLabelOptional.isPresent()) {
      setVersionLabel(versionLabelOptional);
    }
    return (VersionInfo.Builder) this;
  }

  /**
   * Resets all attributes of this {@code Builder} to their default values.
   * @return {@code this} builder for use in a chained invocation
   */
  public VersionInfo.Builder clear() {
    // Resets to the Builder constructor's defaults (false, MAJOR, no description, no label), not
    // to the Java field defaults.
    VersionInfo_Builder defaults = new VersionInfo.Builder();
    enableVersioning = defaults.enableVersioning;
    versionType = defaults.versionType;
    versionDescription = defaults.versionDescription;
    versionLabel = defaults.versionLabel;
    return (VersionInfo.Builder) this;
  }

  /**
   * Builds a new {@link VersionInfo VersionInfo}.
   * @return An immutable instance of VersionInfo
   */
  public VersionInfo build() {
    // Value copies the current fields. Later changes to this builder do not affect the built
    // instance.
    return new Value(this);
  }

  /**
   * Builds a new partial {@link VersionInfo VersionInfo}.
   * @return A new partial instance of VersionInfo
   */
  public VersionInfo buildPartial() {
    // A Partial never equals a Value, even with identical fields.
    return new Partial(this);
  }

  /**
   * Lets from() rebuild an instance by copying fields, without comparing against defaults.
   */
  private abstract static class Rebuildable
      implements VersionInfo {
    public abstract VersionInfo.Builder toBuilder();
  }

  private static final class Value extends Rebuildable {
    private final boolean enableVersioning;
    private final VersionInfo.VersionType versionType;
    private final String versionDescription;
    private final String versionLabel;

    /**
     * Reads the builder's fields directly. Absent optionals stay null here and are wrapped on each
     * getter call.
     */
    private Value(VersionInfo_Builder builder) {
      this.enableVersioning = builder.isEnableVersioning();
      this.versionType = builder.getVersionType();
      this.versionDescription = builder.versionDescription;
      this.versionLabel = builder.versionLabel;
    }

    /**
     * @return The value of the {@code enableVersioning} attribute
     */
    @JsonProperty("enableVersioning")
    @Override
    public boolean isEnableVersioning() {
      return enableVersioning;
    }

    /**
     * @return The value of the {@code versionType} attribute
     */
    @JsonProperty("versionType")
    @Override
    public VersionInfo.VersionType getVersionType() {
      return versionType;
    }

    /**
     * @return The value of the {@code versionDescription} attribute
     */
    @JsonProperty("versionDescription")
    @Override
    public Optional<String> getVersionDescription() {
      return Optional.ofNullable(versionDescription);
    }

    /**
     * @return The value of the {@code versionLabel} attribute
     */
    @JsonProperty("versionLabel")
    @Override
    public Optional<String> getVersionLabel() {
      return Optional.ofNullable(versionLabel);
    }

    /**
     * Assigns fields directly, bypassing the setters' null checks and mergeFrom's default
     * comparison.
     */
    @Override
    public VersionInfo.Builder toBuilder() {
      VersionInfo_Builder builder = new VersionInfo.Builder();
      builder.enableVersioning = enableVersioning;
      builder.versionType = versionType;
      builder.versionDescription = versionDescription;
      builder.versionLabel = versionLabel;
      return (VersionInfo.Builder) builder;
    }

    /**
     * This instance is equal to all instances of {@code Value} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      // Only another Value can be equal. A Partial or any other VersionInfo implementation with
      // the same fields is not.
      if (!(another instanceof Value)) return false;
      Value other = (Value) another;
      return enableVersioning == other.enableVersioning
          && Objects.equals(versionType, other.versionType)
          && Objects.equals(versionDescription, other.versionDescription)
          && Objects.equals(versionLabel, other.versionLabel);
    }

    /**
     * Computes a hash code from attributes: {@code enableVersioning}, {@code versionType}, {@code versionDescription}, {@code versionLabel}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      return Objects.hash(enableVersioning, versionType, versionDescription, versionLabel);
    }

    /**
     * Prints the immutable value {@code VersionInfo} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      // Absent optionals are left out, e.g. VersionInfo{enableVersioning=false,
      // versionType=MAJOR}.
      StringBuilder builder = new StringBuilder("VersionInfo{")
          .append("enableVersioning=").append(enableVersioning)
          .append(", ").append("versionType=").append(versionType);
      if (versionDescription != null) {
        builder.append(", ").append("versionDescription=").append(versionDescription);
      }
      if (versionLabel != null) {
        builder.append(", ").append("versionLabel=").append(versionLabel);
      }
      return builder.append("}").toString();
    }
  }

  /**
   * Same fields and accessors as Value. It is a separate type so that equals, toString and
   * toBuilder can tell partial results apart.
   */
  private static final class Partial extends Rebuildable {
    private final boolean enableVersioning;
    private final VersionInfo.VersionType versionType;
    private final String versionDescription;
    private final String versionLabel;

    Partial(VersionInfo_Builder builder) {
      this.enableVersioning = builder.isEnableVersioning();
      this.versionType = builder.getVersionType();
      this.versionDescription = builder.versionDescription;
      this.versionLabel = builder.versionLabel;
    }

    /**
     * @return The value of the {@code enableVersioning} attribute
     */
    @JsonProperty("enableVersioning")
    @Override
    public boolean isEnableVersioning() {
      return enableVersioning;
    }

    /**
     * @return The value of the {@code versionType} attribute
     */
    @JsonProperty("versionType")
    @Override
    public VersionInfo.VersionType getVersionType() {
      return versionType;
    }

    /**
     * @return The value of the {@code versionDescription} attribute
     */
    @JsonProperty("versionDescription")
    @Override
    public Optional<String> getVersionDescription() {
      return Optional.ofNullable(versionDescription);
    }

    /**
     * @return The value of the {@code versionLabel} attribute
     */
    @JsonProperty("versionLabel")
    @Override
    public Optional<String> getVersionLabel() {
      return Optional.ofNullable(versionLabel);
    }


    /**
     * Makes build() on a rebuilt Partial return another Partial, so a round trip through toBuilder
     * keeps the result partial.
     */
    private static class PartialBuilder extends VersionInfo.Builder {
      @Override
      public VersionInfo build() {
        return buildPartial();
      }
    }

    @Override
    public VersionInfo.Builder toBuilder() {
      // PartialBuilder instead of VersionInfo.Builder, so building again still gives a Partial.
      VersionInfo_Builder builder = new PartialBuilder();
      builder.enableVersioning = enableVersioning;
      builder.versionType = versionType;
      builder.versionDescription = versionDescription;
      builder.versionLabel = versionLabel;
      return (VersionInfo.Builder) builder;
    }

    /**
     * This instance is equal to all instances of {@code Partial} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      // Only another Partial can be equal, never a Value with the same fields.
      if (!(another instanceof Partial)) return false;
      Partial other = (Partial) another;
      return enableVersioning == other.enableVersioning
          && Objects.equals(versionType, other.versionType)
          && Objects.equals(versionDescription, other.versionDescription)
          && Objects.equals(versionLabel, other.versionLabel);
    }

    /**
     * Computes a hash code from attributes: {@code enableVersioning}, {@code versionType}, {@code versionDescription}, {@code versionLabel}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      return Objects.hash(enableVersioning, versionType, versionDescription, versionLabel);
    }

    /**
     * Prints the partial value {@code VersionInfo} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      // The "partial" prefix tells this apart from a Value's output, which otherwise looks the
      // same.
      StringBuilder builder = new StringBuilder("partial VersionInfo{")
          .append("enableVersioning=").append(enableVersioning)
          .append(", ").append("versionType=").append(versionType);
      if (versionDescription != null) {
        builder.append(", ").append("versionDescription=").append(versionDescription);
      }
      if (versionLabel != null) {
        builder.append(", ").append("versionLabel=").append(versionLabel);
      }
      return builder.append("}").toString();
    }
  }
}
