/*
 * Collects the fields of a NodeMetadata and turns them into immutable snapshots. Name is optional,
 * aspects form an ordered list and properties form an insertion-ordered map of string lists, while
 * type and path are required and tracked in `_unsetProperties`. `build()` fails while any required
 * property is missing and otherwise copies the state into a `Value`; `buildPartial()` skips that
 * check and produces a `Partial` whose getters throw for missing fields. Both results can be
 * turned back into builders through `from` or `toBuilder`. The `@JsonProperty` setters let Jackson
 * fill the builder, and every public mutator returns `this` cast to `NodeMetadata.Builder`, so
 * each instance must be of that subclass.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.BiConsumer;

@SuppressWarnings("all")
abstract class NodeMetadata_Builder {

  /**
   * Names the required properties; `toString` returns the lowercase name, so the error from
   * `build()` reads like "Not set: [type, path]".
   */
  private enum Property {
    TYPE("type"),
    PATH("path");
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
   * Optional and not tracked in `_unsetProperties`, so null is a legal final value and never
   * blocks `build()`.
   */
  @javax.annotation.Nullable private String name = null;

  @SuppressWarnings("NullAway")
  private String type;

  /**
   * Keeps aspects in the order they were added and allows duplicates.
   */
  private final java.util.ArrayList<String> mutableAspects = new java.util.ArrayList<>();
  /**
   * Insertion-ordered: putting an existing key replaces its list but keeps the key's original
   * position.
   */
  private final java.util.LinkedHashMap<String, java.util.List<String>> mutableProperties = new java.util.LinkedHashMap<>();

  @SuppressWarnings("NullAway")
  private String path;

  /**
   * Starts with both TYPE and PATH. Each setter removes its entry, and the getters and `build()`
   * check it, so an empty set means the builder is complete.
   */
  private final java.util.EnumSet<Property> _unsetProperties =
      java.util.EnumSet.allOf(Property.class);

  NodeMetadata_Builder() {}

  /** @see NodeMetadata#getName */
  @JsonProperty("name")
  public NodeMetadata.Builder setName(@javax.annotation.Nullable String name) {
    this.name = name;
    return (NodeMetadata.Builder) this;
  }

  /**
   * @see NodeMetadata#getName
   * @see #setName
   */
  public NodeMetadata.Builder mapName(java.util.function.UnaryOperator<String> mapper) {
    java.util.Objects.requireNonNull(mapper);
    // Leaves the name untouched when it is null, so the mapper never sees null. Its result may be
    // null, because `setName` accepts null.
    @javax.annotation.Nullable String oldValue = getName();
    if (oldValue != null) {
      setName(mapper.apply(oldValue));
    }
    return (NodeMetadata.Builder) this;
  }

  /**
   * @return the value set by {@link #setName}, or {@code null} if not set
   * @see NodeMetadata#getName
   * @see #setName
   */
  @javax.annotation.Nullable
  public String getName() {
    return name;
  }

  /** @see NodeMetadata#getType */
  @SuppressWarnings("unchecked")
  @JsonProperty("type")
  public NodeMetadata.Builder setType(String type) {
    this.type = java.util.Objects.requireNonNull(type);
    _unsetProperties.remove(Property.TYPE);
    return (NodeMetadata.Builder) this;
  }

  /**
   * @see NodeMetadata#getType
   * @see #setType
   */
  public NodeMetadata.Builder mapType(java.util.function.UnaryOperator<String> mapper) {
    java.util.Objects.requireNonNull(mapper);
    // `getType()` runs first, so mapping an unset type throws IllegalStateException. A mapper
    // returning null fails in `setType` with NullPointerException.
    return setType(mapper.apply(getType()));
  }

  /**
   * @return the value set by {@link #setType}
   * @throws IllegalStateException if the field has not been set
   * @see NodeMetadata#getType
   * @see #setType
   */
  public String getType() {
    // Checks the flag rather than the field, so an unset type is reported even though the field
    // itself is only null.
    if (_unsetProperties.contains(Property.TYPE)) {
      throw new IllegalStateException("type not set");
    }
    return type;
  }

  /** @see NodeMetadata#getMutableAspects */
  public NodeMetadata.Builder addMutableAspects(String element) {
    mutableAspects.add(java.util.Objects.requireNonNull(element));
    return (NodeMetadata.Builder) this;
  }

  /** @see NodeMetadata#getMutableAspects */
  public NodeMetadata.Builder addMutableAspects(String... elements) {
    // Goes through the spliterator path. A null element throws partway through, and the elements
    // before it stay added.
    return addAllMutableAspects(java.util.Arrays.asList(elements));
  }

  /** @see NodeMetadata#getMutableAspects */
  public NodeMetadata.Builder addAllMutableAspects(
      java.util.Spliterator<? extends String> elements) {
    // Pre-sizes only when the spliterator reports an exact size that fits in an int. For example,
    // adding 3 elements to a list of 5 ensures capacity 8.
    if ((elements.characteristics() & java.util.Spliterator.SIZED) != 0) {
      long elementsSize = elements.estimateSize();
      if (elementsSize > 0L && elementsSize <= Integer.MAX_VALUE) {
        mutableAspects.ensureCapacity(mutableAspects.size() + (int) elementsSize);
      }
    }
    // Routes each element through the single-element add, so each one gets the null check.
    elements.forEachRemaining(this::addMutableAspects);
    return (NodeMetadata.Builder) this;
  }

  /** @see NodeMetadata#getMutableAspects */
  public NodeMetadata.Builder addAllMutableAspects(
      java.util.stream.BaseStream<? extends String, ?> elements) {
    return addAllMutableAspects(elements.spliterator());
  }

  /** @see NodeMetadata#getMutableAspects */
  @JsonProperty("mutableAspects")
  public NodeMetadata.Builder addAllMutableAspects(Iterable<? extends String> elements) {
    return addAllMutableAspects(elements.spliterator());
  }

  /**
   * Updates the entire contents of {@link #getMutableAspects()} by applying
   * {@code mutator}, which operates directly on the underlying collection.
   *
   * @see NodeMetadata#getMutableAspects
   */
  public NodeMetadata.Builder mutateMutableAspects(
      java.util.function.Consumer<? super java.util.List<String>> mutator) {
    // The mutator receives the backing list itself, so it bypasses the null check in
    // `addMutableAspects`.
    mutator.accept(mutableAspects);
    return (NodeMetadata.Builder) this;
  }

  /** @see NodeMetadata#getMutableAspects */
  public NodeMetadata.Builder clearMutableAspects() {
    mutableAspects.clear();
    return (NodeMetadata.Builder) this;
  }

  /**
   * Returns an unmodifiable view of the collection backing the data stored in this builder,
   * that will reflect future builder updates.
   *
   * <p>Because a {@code List} is an ordered {@code Collection}, the
   * iteration order of the collection view matches that of the elements
   * as they were added to the builder.
   *
   * @see NodeMetadata#getMutableAspects
   */
  public java.util.List<String> getMutableAspects() {
    return java.util.Collections.unmodifiableList(mutableAspects);
  }

  /** @see NodeMetadata#getMutableProperties */
  public NodeMetadata.Builder putMutableProperties(
      String key,
      java.util.List<String> value) {
    java.util.Objects.requireNonNull(key);
    java.util.Objects.requireNonNull(value);
    // Stores the given list object itself. A later `build()` copies the outer map but not this
    // inner list.
    mutableProperties.put(key, value);
    return (NodeMetadata.Builder) this;
  }

  /** @see NodeMetadata#getMutableProperties */
  @JsonProperty("mutableProperties")
  public NodeMetadata.Builder putAllMutableProperties(
      Map<? extends String, ? extends java.util.List<String>> map) {
    // Used by Jackson for "mutableProperties". It merges into the existing map, so later keys
    // overwrite earlier ones, and a null key or value throws after the earlier entries have
    // already been stored.
    for (Map.Entry<? extends String, ? extends java.util.List<String>> entry : map.entrySet()) {
      putMutableProperties(entry.getKey(), entry.getValue());
    }
    return (NodeMetadata.Builder) this;
  }

  /** Removes the mapping for the specified key, if present. */
  public NodeMetadata.Builder removeMutableProperties(String key) {
    java.util.Objects.requireNonNull(key);
    mutableProperties.remove(key);
    return (NodeMetadata.Builder) this;
  }

  /**
   * Updates the entire contents of {@link #getMutableProperties()} by applying
   * {@code mutator}, which operates directly on the underlying map.
   *
   * @see NodeMetadata#getMutableProperties
   */
  public NodeMetadata.Builder mutateMutableProperties(
      java.util.function.Consumer<? super Map<String, java.util.List<String>>> mutator) {
    // Wraps the map so that puts made by the mutator, including `Map.Entry.setValue`, still go
    // through `putMutableProperties` and its null checks. Removals and clears reach the map
    // directly.
    mutator.accept(new CheckedMap<>(mutableProperties, this::putMutableProperties));
    return (NodeMetadata.Builder) this;
  }

  /** @see NodeMetadata#getMutableProperties */
  public NodeMetadata.Builder clearMutableProperties() {
    mutableProperties.clear();
    return (NodeMetadata.Builder) this;
  }

  /**
   * Returns an unmodifiable view of the collection backing the data stored in this builder,
   * that will reflect future builder updates.
   *
   * @see NodeMetadata#getMutableProperties
   */
  public Map<String, java.util.List<String>> getMutableProperties() {
    return java.util.Collections.unmodifiableMap(mutableProperties);
  }

  /** @see NodeMetadata#getPath */
  @SuppressWarnings("unchecked")
  @JsonProperty("path")
  public NodeMetadata.Builder setPath(String path) {
    this.path = java.util.Objects.requireNonNull(path);
    _unsetProperties.remove(Property.PATH);
    return (NodeMetadata.Builder) this;
  }

  /**
   * @see NodeMetadata#getPath
   * @see #setPath
   */
  public NodeMetadata.Builder mapPath(java.util.function.UnaryOperator<String> mapper) {
    java.util.Objects.requireNonNull(mapper);
    // Calls `getPath()` first, so mapping an unset path throws IllegalStateException.
    return setPath(mapper.apply(getPath()));
  }

  /**
   * @return the value set by {@link #setPath}
   * @throws IllegalStateException if the field has not been set
   * @see NodeMetadata#getPath
   * @see #setPath
   */
  public String getPath() {
    // Like `getType()`, this tests the unset flag, not the null field.
    if (_unsetProperties.contains(Property.PATH)) {
      throw new IllegalStateException("path not set");
    }
    return path;
  }

  /** Copies values from {@code value}. */
  public NodeMetadata.Builder mergeFrom(NodeMetadata value) {
    // A fresh builder supplies the default values for comparison. The name is copied only when it
    // differs from the default, so a value with a null name keeps this builder's existing name: a
    // builder named "a" merged with a nameless value stays "a".
    NodeMetadata_Builder defaults = new NodeMetadata.Builder();
    if (!java.util.Objects.equals(value.getName(), defaults.getName())) {
      setName(value.getName());
    }
    // Copies the type whenever a fresh builder leaves it unset, and otherwise only when it differs
    // from the default. Calling `getType()` on a Partial with no type throws
    // UnsupportedOperationException here.
    if (defaults._unsetProperties.contains(Property.TYPE)
        || !java.util.Objects.equals(value.getType(), defaults.getType())) {
      setType(value.getType());
    }
    // Collections are combined, not replaced: aspects are appended and property keys from `value`
    // overwrite matching ones.
    addAllMutableAspects(value.getMutableAspects());
    putAllMutableProperties(value.getMutableProperties());
    if (defaults._unsetProperties.contains(Property.PATH)
        || !java.util.Objects.equals(value.getPath(), defaults.getPath())) {
      setPath(value.getPath());
    }
    return (NodeMetadata.Builder) this;
  }

  /** Copies values from {@code template}. */
  public NodeMetadata.Builder mergeFrom(NodeMetadata.Builder template) {
    NodeMetadata_Builder defaults = new NodeMetadata.Builder();
    if (!java.util.Objects.equals(template.getName(), defaults.getName())) {
      setName(template.getName());
    }
    NodeMetadata_Builder base = (NodeMetadata_Builder) template;
    // Skips an unset template type, since `template.getType()` would throw IllegalStateException.
    if (!base._unsetProperties.contains(Property.TYPE)) {
      if (defaults._unsetProperties.contains(Property.TYPE)
          || !java.util.Objects.equals(template.getType(), defaults.getType())) {
        setType(template.getType());
      }
    }
    // Reads the template's fields directly rather than through the unmodifiable views.
    addAllMutableAspects(base.mutableAspects);
    putAllMutableProperties(base.mutableProperties);
    if (!base._unsetProperties.contains(Property.PATH)) {
      if (defaults._unsetProperties.contains(Property.PATH)
          || !java.util.Objects.equals(template.getPath(), defaults.getPath())) {
        setPath(template.getPath());
      }
    }
    return (NodeMetadata.Builder) this;
  }

  /** Resets the state of this builder. */
  public NodeMetadata.Builder clear() {
    // Resets to whatever a newly constructed `NodeMetadata.Builder` holds, including any defaults
    // its constructor sets.
    NodeMetadata_Builder defaults = new NodeMetadata.Builder();
    this.name = defaults.name;
    this.type = defaults.type;
    clearMutableAspects();
    this.mutableProperties.clear();
    this.path = defaults.path;
    // Replaces the flags wholesale, so properties that were set become unset again just as on a
    // fresh builder.
    this._unsetProperties.clear();
    this._unsetProperties.addAll(defaults._unsetProperties);
    return (NodeMetadata.Builder) this;
  }

  /** Returns a newly-created {@link NodeMetadata} based on the contents of the {@code Builder}. */
  public NodeMetadata build() {
    // For example, with only the type set this throws "Not set: [path]".
    if (!_unsetProperties.isEmpty()) {
      throw new IllegalStateException("Not set: " + _unsetProperties);
    }
    return new Value(this);
  }

  /**
   * Returns a newly-created partial {@link NodeMetadata}.
   * State checking will not be performed.
   * Unset properties will throw an {@link UnsupportedOperationException}
   * when accessed via the partial object.
   *
   * @see #build
   */
  public NodeMetadata buildPartial() {
    // Copies the current state even when it is incomplete. Getters of the result throw for
    // properties that are still unset.
    return new Partial(this);
  }

  /**
   * Superclass for the internal type of a {@link NodeMetadata}
   * produced by this builder.
   */
  private abstract static class Rebuildable implements NodeMetadata {
    /** Returns a new builder based on this {@link NodeMetadata}. */
    public abstract NodeMetadata.Builder toBuilder();
  }

  /** An implementation of {@link NodeMetadata}. */
  private static final class Value extends Rebuildable {
    @javax.annotation.Nullable
    private final String name;
    private final String type;
    private final java.util.List<String> mutableAspects;
    private final Map<String, java.util.List<String>> mutableProperties;
    private final String path;

    /**
     * Snapshots the collections, so later changes to the builder do not show in this value. Only
     * the outer map is copied, not its lists.
     */
    private Value(NodeMetadata_Builder builder) {
      this.name = builder.name;
      this.type = builder.type;
      this.mutableAspects = immutableList(builder.mutableAspects);
      this.mutableProperties = immutableMap(builder.mutableProperties);
      this.path = builder.path;
    }

    /** @see NodeMetadata#getName */
    @javax.annotation.Nullable
    @JsonProperty("name")
    @Override
    public String getName() {
      return name;
    }

    /** @see NodeMetadata#getType */
    @SuppressWarnings("unchecked")
    @JsonProperty("type")
    @Override
    public String getType() {
      return type;
    }

    /** @see NodeMetadata#getMutableAspects */
    @SuppressWarnings("unchecked")
    @JsonProperty("mutableAspects")
    @Override
    public java.util.List<String> getMutableAspects() {
      return mutableAspects;
    }

    /** @see NodeMetadata#getMutableProperties */
    @SuppressWarnings("unchecked")
    @JsonProperty("mutableProperties")
    @Override
    public Map<String, java.util.List<String>> getMutableProperties() {
      return mutableProperties;
    }

    /** @see NodeMetadata#getPath */
    @SuppressWarnings("unchecked")
    @JsonProperty("path")
    @Override
    public String getPath() {
      return path;
    }

    /** Returns a new builder based on this {@link NodeMetadata}. */
    @Override
    public NodeMetadata.Builder toBuilder() {
      // Assigns the fields directly and clears all unset flags, because a Value is created only by
      // `build()` after every required property was set.
      NodeMetadata.Builder builder = new NodeMetadata.Builder();

      // Direct access for ensuring we don't check the unset properties
      NodeMetadata_Builder base = (NodeMetadata_Builder) builder;
      base.name = name;
      base.type = type;
      base.mutableAspects.addAll(mutableAspects);
      base.mutableProperties.putAll(mutableProperties);
      base.path = path;
      base._unsetProperties.clear();
      return builder;
    }

    @Override
    public boolean equals(Object obj) {
      // A Value never equals a Partial, even when every field matches.
      if (!(obj instanceof Value)) {
        return false;
      }
      Value other = (Value) obj;
      return java.util.Objects.equals(name, other.name)
          && java.util.Objects.equals(type, other.type)
          && java.util.Objects.equals(mutableAspects, other.mutableAspects)
          && java.util.Objects.equals(mutableProperties, other.mutableProperties)
          && java.util.Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
      return java.util.Objects.hash(
          name,
          type,
          mutableAspects,
          mutableProperties,
          path);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("NodeMetadata{");
      // Omits "name=" entirely when the name is null.
      if (name != null) {
        result.append("name=").append(name).append(", ");
      }
      return result.append("type=").append(type).append(", ")
          .append("mutableAspects=").append(mutableAspects).append(", ")
          .append("mutableProperties=").append(mutableProperties).append(", ")
          .append("path=").append(path)
          .append("}")
          .toString();
    }
  }

  /**
   * An incomplete implementation of {@link NodeMetadata}
   */
  private static final class Partial extends Rebuildable {
    @javax.annotation.Nullable
    private final String name;
    private final String type;
    private final java.util.List<String> mutableAspects;
    private final Map<String, java.util.List<String>> mutableProperties;
    private final String path;
    private final java.util.EnumSet<Property> _unsetProperties;

    /**
     * Clones the unset flags so that later builder changes cannot alter which getters of this
     * Partial throw.
     */
    Partial(NodeMetadata_Builder builder) {
      this.name = builder.name;
      this.type = builder.type;
      this.mutableAspects = immutableList(builder.mutableAspects);
      this.mutableProperties = immutableMap(builder.mutableProperties);
      this.path = builder.path;
      this._unsetProperties = builder._unsetProperties.clone();
    }

    /** @see NodeMetadata#getName */
    @javax.annotation.Nullable
    @JsonProperty("name")
    @Override
    public String getName() {
      return name;
    }

    /** @see NodeMetadata#getType */
    @SuppressWarnings("unchecked")
    @JsonProperty("type")
    @Override
    public String getType() {
      // Throws UnsupportedOperationException, unlike the builder's IllegalStateException for the
      // same condition.
      if (_unsetProperties.contains(Property.TYPE)) {
        throw new UnsupportedOperationException("type not set");
      }
      return type;
    }

    /** @see NodeMetadata#getMutableAspects */
    @SuppressWarnings("unchecked")
    @JsonProperty("mutableAspects")
    @Override
    public java.util.List<String> getMutableAspects() {
      return mutableAspects;
    }

    /** @see NodeMetadata#getMutableProperties */
    @SuppressWarnings("unchecked")
    @JsonProperty("mutableProperties")
    @Override
    public Map<String, java.util.List<String>> getMutableProperties() {
      return mutableProperties;
    }

    /** @see NodeMetadata#getPath */
    @SuppressWarnings("unchecked")
    @JsonProperty("path")
    @Override
    public String getPath() {
      if (_unsetProperties.contains(Property.PATH)) {
        throw new UnsupportedOperationException("path not set");
      }
      return path;
    }

    /**
     * Makes `build()` behave like `buildPartial()`, so `partial.toBuilder().build()` succeeds
     * instead of failing on the missing properties.
     */
    private static class PartialBuilder extends NodeMetadata.Builder {
      @Override
      public NodeMetadata build() {
        return buildPartial();
      }
    }

    /** Returns a new builder based on this {@link NodeMetadata}. */
    @Override
    public NodeMetadata.Builder toBuilder() {
      NodeMetadata.Builder builder = new PartialBuilder();

      // Direct access for ensuring we don't check the unset properties
      NodeMetadata_Builder base = (NodeMetadata_Builder) builder;
      base.name = name;
      base.type = type;
      base.mutableAspects.addAll(mutableAspects);
      base.mutableProperties.putAll(mutableProperties);
      base.path = path;
      base._unsetProperties.clear();
      // Carries the missing properties over, so the new builder's getters and `mergeFrom` treat
      // them as unset.
      base._unsetProperties.addAll(_unsetProperties);
      return builder;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) {
        return false;
      }
      Partial other = (Partial) obj;
      // Also compares the unset flags, so two partials with identical field values but different
      // missing properties are unequal.
      return java.util.Objects.equals(name, other.name)
          && java.util.Objects.equals(type, other.type)
          && java.util.Objects.equals(mutableAspects, other.mutableAspects)
          && java.util.Objects.equals(mutableProperties, other.mutableProperties)
          && java.util.Objects.equals(path, other.path)
          && java.util.Objects.equals(_unsetProperties, other._unsetProperties);
    }

    @Override
    public int hashCode() {
      return java.util.Objects.hash(
          name,
          type,
          mutableAspects,
          mutableProperties,
          path,
          _unsetProperties);
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder("partial NodeMetadata{");
      if (name != null) {
        result.append("name=").append(name).append(", ");
      }
      // Leaves out properties that are unset instead of printing null.
      if (!_unsetProperties.contains(Property.TYPE)) {
        result.append("type=").append(type).append(", ");
      }
      result.append("mutableAspects=").append(mutableAspects).append(", ")
          .append("mutableProperties=").append(mutableProperties);
      if (!_unsetProperties.contains(Property.PATH)) {
        result.append(", path=").append(path);
      }
      return result.append("}").toString();
    }
  }

  /** Map view whose puts are routed through a {@link BiConsumer}. */
  private static class CheckedMap<K, V> extends AbstractMap<K, V> {
    /**
     * `map` is the builder's backing map, which is read and removed from directly; `put` is the
     * validating insert that every write is sent through.
     */
    private final Map<K, V> map;
    private final BiConsumer<K, V> put;

    CheckedMap(Map<K, V> map, BiConsumer<K, V> put) {
      this.map = map;
      this.put = put;
    }

    @Override
    public V get(Object key) {
      return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
      return map.containsKey(key);
    }

    @Override
    public V put(K key, V newValue) {
      // Reads the previous value before delegating, so the return value matches `Map.put`, while
      // the null checks in the delegate still apply.
      V oldValue = map.get(key);
      put.accept(key, newValue);
      return oldValue;
    }

    @Override
    public V remove(Object key) {
      return map.remove(key);
    }

    @Override
    public void clear() {
      map.clear();
    }

    @Override
    public java.util.Set<Map.Entry<K, V>> entrySet() {
      // Wraps the entry set so that `setValue` on entries met during iteration is also routed
      // through `put`.
      return new CheckedEntrySet<>(map.entrySet(), put);
    }
  }

  /**
   * Copies into an unmodifiable list: size 0 gives an empty list, size 1 a singleton, and larger
   * sizes an array copy, so later builder changes do not leak into the result.
   */
  private static <E> java.util.List<E> immutableList(java.util.List<E> elements) {
    switch (elements.size()) {
      case 0:
        return java.util.Collections.emptyList();
      case 1:
        return java.util.Collections.singletonList(elements.get(0));
      default:
        final Object[] array = elements.toArray();
        return (java.util.List<E>) java.util.Collections.unmodifiableList(java.util.Arrays.asList(array));
    }
  }

  /**
   * Same size-based cases as `immutableList`. The LinkedHashMap copy for two or more entries keeps
   * insertion order, and the inner list values are shared, not copied.
   */
  private static <K, V> Map<K, V> immutableMap(Map<K, V> entries) {
    switch (entries.size()) {
      case 0:
        return java.util.Collections.emptyMap();
      case 1:
        final Map.Entry<K, V> entry = entries.entrySet().iterator().next();
        return (Map<K, V>) java.util.Collections.singletonMap(entry.getKey(), entry.getValue());
      default:
        return (Map<K, V>) java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(entries));
    }
  }

  /**
   * Size, contains, remove and clear go straight to the backing set; only iteration wraps entries.
   */
  private static class CheckedEntrySet<K, V> extends java.util.AbstractSet<Map.Entry<K, V>> {
    private final java.util.Set<Map.Entry<K, V>> set;
    private final BiConsumer<K, V> put;

    CheckedEntrySet(java.util.Set<Map.Entry<K, V>> set, BiConsumer<K, V> put) {
      this.set = set;
      this.put = put;
    }

    @Override
    public int size() {
      return set.size();
    }

    @Override
    public java.util.Iterator<Map.Entry<K, V>> iterator() {
      return new CheckedEntryIterator<>(set.iterator(), put);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object o) {
      return set.contains((Map.Entry<K, V>) o);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
      return set.remove((Map.Entry<K, V>) o);
    }

    @Override
    public void clear() {
      set.clear();
    }
  }

  private static class CheckedEntryIterator<K, V> implements java.util.Iterator<Map.Entry<K, V>> {
    private final java.util.Iterator<Map.Entry<K, V>> iterator;
    private final BiConsumer<K, V> put;

    CheckedEntryIterator(java.util.Iterator<Map.Entry<K, V>> iterator, BiConsumer<K, V> put) {
      this.iterator = iterator;
      this.put = put;
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public Map.Entry<K, V> next() {
      // Each entry is wrapped as it is returned, so writes through it go via `put`.
      return new CheckedEntry<>(iterator.next(), put);
    }

    @Override
    public void remove() {
      iterator.remove();
    }
  }

  private static class CheckedEntry<K, V> implements Map.Entry<K, V> {
    private final Map.Entry<K, V> entry;
    private final BiConsumer<K, V> put;

    CheckedEntry(Map.Entry<K, V> entry, BiConsumer<K, V> put) {
      this.entry = entry;
      this.put = put;
    }

    @Override
    public K getKey() {
      return entry.getKey();
    }

    @Override
    public V getValue() {
      return entry.getValue();
    }

    @Override
    public V setValue(V newValue) {
      // Replacing the value of an existing key does not change a LinkedHashMap's structure, so the
      // iteration in progress continues without a ConcurrentModificationException.
      java.util.Objects.requireNonNull(newValue);
      V oldValue = entry.getValue();
      put.accept(entry.getKey(), newValue);
      return oldValue;
    }

    @Override
    public boolean equals(Object o) {
      // Delegates equality and hashing to the wrapped entry, so wrapping does not change how
      // entries compare.
      return entry.equals(o);
    }

    @Override
    public int hashCode() {
      return entry.hashCode();
    }
  }

  /** Returns a {@code NodeMetadata.Builder} initialized with the given value. */
  public static NodeMetadata.Builder from(NodeMetadata value) {
    // Builders made from this class's own Value or Partial keep their unset flags exactly. Any
    // other NodeMetadata goes through `mergeFrom`, which calls all its getters.
    if (value instanceof Rebuildable) {
      return ((Rebuildable) value).toBuilder();
    } else {
      return new NodeMetadata.Builder().mergeFrom(value);
    }
  }
}
