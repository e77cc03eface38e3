package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Tracks unset properties in an EnumSet; build() refuses until role and authority are both set.
 */
@SuppressWarnings("all")
abstract class AccessPermission_Builder {
  
  /**
   * Creates a new builder using {@code value} as a template.
   */
  public static AccessPermission.Builder from(AccessPermission value) {
    // Value and Partial rebuild themselves, so a partial stays partial and keeps its unset
    // properties.
    if (value instanceof Rebuildable) {
      return ((Rebuildable) value).toBuilder();
    } else {
      // Other implementations are copied through their getters, so both getters must return
      // non-null values.
      return new AccessPermission.Builder().mergeFrom(value);
    }
  }

  private enum Property {
    
    ROLE("role"),
    
    AUTHORITY("authority");

    private final String name;
    Property(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Every property starts unset; setters remove entries and clear() restores the full set.
   */
  private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

  private String role;
  private String authority;

  /**
   * Sets the value to be returned by {@link AccessPermission#getRole()}.
   */
  @JsonProperty("role")
  public AccessPermission.Builder setRole(String role) {
    // Null is rejected with NullPointerException, so a property marked as set never holds null.
    this.role = Objects.requireNonNull(role);
    _unsetProperties.remove(Property.ROLE);
    return (AccessPermission.Builder) this;
  }

  /**
   * Sets the value to be returned by {@link AccessPermission#getRole()} by mutating the current value.
   */
  public AccessPermission.Builder mapRole(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    // getRole() throws IllegalStateException while role is unset, so mapRole needs a value set
    // first.
    return setRole(mapper.apply(getRole()));
  }

  /**
   * Returns the value to be returned by {@link AccessPermission#getRole()}.
   * 
   * @throws IllegalStateException if the field has not been set
   */
  public String getRole() {
    if (_unsetProperties.contains(Property.ROLE)) {
      throw new IllegalStateException("role not set");
    }
    return role;
  }

  /**
   * Sets the value to be returned by {@link AccessPermission#getAuthority()}.
   */
  @JsonProperty("authority")
  public AccessPermission.Builder setAuthority(String authority) {
    this.authority = Objects.requireNonNull(authority);
    _unsetProperties.remove(Property.AUTHORITY);
    return (AccessPermission.Builder) this;
  }

  /**
   * Sets the value to be returned by {@link AccessPermission#getAuthority()} by mutating the current value.
   */
  public AccessPermission.Builder mapAuthority(UnaryOperator<String> mapper) {
    Objects.requireNonNull(mapper);
    return setAuthority(mapper.apply(getAuthority()));
  }

  /**
   * Returns the value to be returned by {@link AccessPermission#getAuthority()}.
   * 
   * @throws IllegalStateException if the field has not been set
   */
  public String getAuthority() {
    if (_unsetProperties.contains(Property.AUTHORITY)) {
      throw new IllegalStateException("authority not set");
    }
    return authority;
  }

  /**
   * Copies values from {@code value}.
   */
  public AccessPermission.Builder mergeFrom(AccessPermission value) {
    // A fresh Builder has every property unset, so the skip branches below never apply and both
    // values are always copied.
    AccessPermission_Builder defaults = new AccessPermission.Builder();
    if (!defaults._unsetProperties.contains(Property.ROLE)
        && Objects.equals(value.getRole(), defaults.getRole())) {
      // Skip copying the value because copying it has no effect on the field itself.
    } else {
      setRole(value.getRole());
    }
    if (!defaults._unsetProperties.contains(Property.AUTHORITY)
        && Objects.equals(value.getAuthority(), defaults.getAuthority())) {
      // Skip copying the value because copying it has no effect on the field itself.
    } else {
      setAuthority(value.getAuthority());
    }
    return (AccessPermission.Builder) this;
  }

  /**
   * Copies values from {@code template}.
   */
  public AccessPermission.Builder mergeFrom(AccessPermission.Builder template) {
    // Upcast to access private fields; otherwise, oddly, we get an access violation.
    AccessPermission_Builder base = template;
    AccessPermission_Builder defaults = new AccessPermission.Builder();
    // Skips only when the template has role unset; the defaults check never matches for a fresh
    // Builder.
    if (base._unsetProperties.contains(Property.ROLE)
        || (!defaults._unsetProperties.contains(Property.ROLE)
            && Objects.equals(template.getRole(), defaults.getRole()))) {
      // Skip copying the value because either:
      // * the value is unset, so we can't copy it anyway, or
      // * copying the value has no effect on either the field itself, or on any calculations based
      //   on the field by this type or a subtype of this type, and it could incur unpleasant
      //   consequences in a type or subtype because we hadn't explicitly set the field.
    } else {
      setRole(template.getRole());
    }
    if (base._unsetProperties.contains(Property.AUTHORITY)
        || (!defaults._unsetProperties.contains(Property.AUTHORITY)
            && Objects.equals(template.getAuthority(), defaults.getAuthority()))) {
      // Skip copying the value because either:
      // * the value is unset, so we can't copy it anyway, or
      // * copying the value has no effect on either the field itself, or on any calculations based
      //   on the field by this type or a subtype of this type, and it could incur unpleasant
      //   consequences in a type or subtype because we hadn't explicitly set the field.
    } else {
      setAuthority(template.getAuthority());
    }
    return (AccessPermission.Builder) this;
  }

  /**
   * Resets the state of this builder.
   */
  public AccessPermission.Builder clear() {
    // Fields go back to null and both properties are marked unset again.
    AccessPermission_Builder defaults = new AccessPermission.Builder();
    this.role = defaults.role;
    this.authority = defaults.authority;
    _unsetProperties.clear();
    _unsetProperties.addAll(defaults._unsetProperties);
    return (AccessPermission.Builder) this;
  }

  /**
   * Returns a newly-created {@link AccessPermission} based on the contents of the {@code Builder}.
   * Does not affect the state of this builder.
   * 
   * @throws IllegalStateException if any field has not been set
   */
  public AccessPermission build() {
    // The message names the missing properties, e.g. "Not set: [role, authority]".
    if (!_unsetProperties.isEmpty()) {
      throw new IllegalStateException("Not set: " + _unsetProperties);
    }
    // Value copies the fields, so later builder changes do not affect the built instance.
    return new Value(this);
  }

  /**
   * Returns a newly-created partial {@link AccessPermission}
   * for use in unit tests. State checking will not be performed.
   * 
   * <p>Partials should only ever be used in tests. They permit unit tests to build and test
   * methods that operate on {@code AccessPermission} without needing
   * to specify irrelevant details.
   * 
   * <p>Unlike the object returned by {@link #build}, the partial's field values can be queried.
   * Calling the getter for a field that is not set throws {@link UnsupportedOperationException}.
   */
  public AccessPermission buildPartial() {
    // Partial clones the unset set, so later builder changes do not leak into it.
    return new Partial(this);
  }

  // Base class implemented by both Value and Partial so that Builder.from can rebuild
  // from both equally.
  private abstract static class Rebuildable implements AccessPermission {
    public abstract AccessPermission.Builder toBuilder();
  }

  private static final class Value extends Rebuildable {
    private final String role;
    private final String authority;

    private Value(AccessPermission_Builder builder) {
      this.role = builder.role;
      this.authority = builder.authority;
    }

    @JsonProperty("role")
    @Override
    public String getRole() {
      return role;
    }

    @JsonProperty("authority")
    @Override
    public String getAuthority() {
      return authority;
    }

    @Override
    public AccessPermission.Builder toBuilder() {
      // A Value only exists after build() passed its check, so the new builder marks everything
      // set.
      AccessPermission_Builder builder = new AccessPermission.Builder();
      builder.role = this.role;
      builder.authority = this.authority;
      builder._unsetProperties.clear();
      return (AccessPermission.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      // A Value never equals a Partial, even with the same field values.
      if (!(obj instanceof Value)) {
        return false;
      }
      Value other = (Value) obj;
      return Objects.equals(role, other.role)
          && Objects.equals(authority, other.authority);
    }

    @Override
    public int hashCode() {
      return Objects.hash(role, authority);
    }

    @Override
    public String toString() {
      return "AccessPermission{"
          + "role=" + role + ", "
          + "authority=" + authority
          + "}";
    }
  }

  private static final class Partial extends Rebuildable {
    private final String role;
    private final String authority;
    private final EnumSet<Property> _unsetProperties;

    Partial(AccessPermission_Builder builder) {
      this.role = builder.role;
      this.authority = builder.authority;
      this._unsetProperties = builder._unsetProperties.clone();
    }

    @JsonProperty("role")
    @Override
    public String getRole() {
      // Partials throw UnsupportedOperationException for unset fields, where the builder throws
      // IllegalStateException.
      if (_unsetProperties.contains(Property.ROLE)) {
        throw new UnsupportedOperationException("role not set");
      }
      return role;
    }

    @JsonProperty("authority")
    @Override
    public String getAuthority() {
      if (_unsetProperties.contains(Property.AUTHORITY)) {
        throw new UnsupportedOperationException("authority not set");
      }
      return authority;
    }

    /**
     * Rebuilding a partial yields this builder, whose build() skips the state check and returns
     * another partial.
     */
    private static class PartialBuilder extends AccessPermission.Builder {
      @Override
      public AccessPermission build() {
        return buildPartial();
      }
    }

    @Override
    public AccessPermission.Builder toBuilder() {
      AccessPermission_Builder builder = new PartialBuilder();
      builder.role = this.role;
      builder.authority = this.authority;
      builder._unsetProperties.clear();
      // Carries the unset markers over so the builder's getters still refuse fields the partial
      // never had.
      builder._unsetProperties.addAll(this._unsetProperties);
      return (AccessPermission.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) {
        return false;
      }
      Partial other = (Partial) obj;
      return Objects.equals(this.role, other.role)
          && Objects.equals(this.authority, other.authority)
          && Objects.equals(this._unsetProperties, other._unsetProperties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.role, this.authority, this._unsetProperties);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("partial AccessPermission{");
      String separator = "";
      // Unset fields are left out; with only authority set this gives "partial
      // AccessPermission{authority=x}".
      if (!_unsetProperties.contains(Property.ROLE)) {
        result.append("role=").append(this.role);
        separator = ", ";
      }
      if (!_unsetProperties.contains(Property.AUTHORITY)) {
        result.append(separator).append("authority=").append(this.authority);
      }
      return result.append("}").toString();
    }
  }
}
