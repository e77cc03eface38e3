package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.BaseStream;

import javax.annotation.Nullable;

/**
 * maxNodeId is optional and held as null when absent. creators is an ordered list of non-null
 * strings that only grows through the add methods.
 */
abstract class QNamePathMatch_Builder {

  /**
   * Own instances rebuild with their exact state. Others go through a new Builder whose
   * constructor defaults stay in place: maxNodeId is overwritten only if the instance has one, and
   * its creators are appended after the default entry.
   */
  public static QNamePathMatch.Builder from(QNamePathMatch instance) {
    if (instance instanceof Rebuildable) {
      return ((Rebuildable) instance).toBuilder();
    }
    return new QNamePathMatch.Builder().mergeFrom(instance);
  }

  private java.lang.Long maxNodeId = null;
  private final ArrayList<java.lang.String> creators = new ArrayList<java.lang.String>();

  /**
   * Sets the value for the {@link QNamePathMatch#getMaxNodeId() maxNodeId} attribute.
   * @param maxNodeId the value for maxNodeId 
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder setMaxNodeId(long maxNodeId) {
    this.maxNodeId = maxNodeId;
    return (QNamePathMatch.Builder) this;
  }

  /**
   * Sets the value for the {@link QNamePathMatch#getMaxNodeId() maxNodeId} attribute.
   * @param maxNodeId the value for maxNodeId 
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("maxNodeId")
  public QNamePathMatch.Builder setMaxNodeId(Optional<? extends java.lang.Long> maxNodeId) {
    // An empty Optional clears the stored value rather than leaving it unchanged.
    if (maxNodeId.isPresent()) {
      return setMaxNodeId(maxNodeId.get().longValue());
    } else {
      return clearMaxNodeId();
    }
  }

  /**
   * Sets the value for the {@link QNamePathMatch#getMaxNodeId() maxNodeId} attribute, or clears it if null.
   * @param maxNodeId the value for maxNodeId 
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder setNullableMaxNodeId(@Nullable java.lang.Long maxNodeId) {
    if (maxNodeId != null) {
      return setMaxNodeId(maxNodeId.longValue());
    } else {
      return clearMaxNodeId();
    }
  }

  /**
   * Transforms the value of {@link QNamePathMatch#getMaxNodeId() maxNodeId} attribute using a mapper function.
   * @param mapper a mapping function to apply to the attribute's value
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder mapMaxNodeId(UnaryOperator<java.lang.Long> mapper) {
    // The mapper runs only when a value is present. If it returns null, Optional.map yields empty
    // and the value is cleared.
    return setMaxNodeId(getMaxNodeId().map(mapper));
  }

  /**
   * Clears the value for the {@link QNamePathMatch#getMaxNodeId() maxNodeId} attribute.
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder clearMaxNodeId() {
    maxNodeId = null;
    return (QNamePathMatch.Builder) this;
  }

  /**
   * Returns the value of {@link QNamePathMatch#getMaxNodeId() maxNodeId} attribute.
   * @return an optional value of maxNodeId
   */
  public Optional<java.lang.Long> getMaxNodeId() {
    return Optional.ofNullable(maxNodeId);
  }

  /**
   * Adds one element to {@link QNamePathMatch#getCreators() creators} list.
   * @param element A creators element
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder addCreators(java.lang.String element) {
    creators.add(Objects.requireNonNull(element));
    return (QNamePathMatch.Builder) this;
  }

  /**
   * Adds elements to {@link QNamePathMatch#getCreators() creators} list.
   * @param elements An array of creators elements
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder addCreators(java.lang.String... elements) {
    return addAllCreators(Arrays.asList(elements));
  }

  /**
   * Adds elements to {@link QNamePathMatch#getCreators() creators} list.
   * @param elements An iterable of creators elements
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("creators")
  public QNamePathMatch.Builder addAllCreators(Iterable<? extends java.lang.String> elements) {
    return addAllCreators(elements.spliterator());
  }

  public QNamePathMatch.Builder addAllCreators(Spliterator<? extends java.lang.String> elements) {
    // Presizing happens only when the exact size is known and fits an int. Every element still
    // goes through addCreators, so a null element throws partway through and the elements before
    // it stay added.
    if ((elements.characteristics() & Spliterator.SIZED) != 0) {
      long elementsSize = elements.estimateSize();
      if (elementsSize > 0L && elementsSize <= Integer.MAX_VALUE) {
        creators.ensureCapacity(creators.size() + (int) elementsSize);
      }
    }
    elements.forEachRemaining(this::addCreators);
    return (QNamePathMatch.Builder) this;
  }

  public QNamePathMatch.Builder addAllCreators(BaseStream<? extends java.lang.String, ?> elements) {
    return addAllCreators(elements.spliterator());
  }

  /**
   * Applies a mutator function to the {@link QNamePathMatch#getCreators() creators} list.
   * @param mutator An operation to mutate the list
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder mutateCreators(Consumer<? super List<java.lang.String>> mutator) {
    // The mutator gets the builder's own list, not a copy, so its changes apply directly and
    // bypass the null check in addCreators.
    mutator.accept(creators);
    return (QNamePathMatch.Builder) this;
  }

  /**
   * Clears value for {@link QNamePathMatch#getCreators() creators} list.
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder clearCreators() {
    creators.clear();
    return (QNamePathMatch.Builder) this;
  }

  /**
   * Returns value for {@link QNamePathMatch#getCreators() creators} list.
   * @return an unmodifiable list value of creators
   */
  public List<java.lang.String> getCreators() {
    // Read-only view, not a copy, so it shows later additions made through this builder.
    return Collections.unmodifiableList(creators);
  }

  /**
   * Fill a builder with attribute values from the provided {@code QNamePathMatch} instance.
   * @param instance The instance from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder mergeFrom(QNamePathMatch instance) {
    // An absent maxNodeId leaves this builder's value as it is. Creators are appended and never
    // replace existing ones.
    instance.getMaxNodeId().ifPresent(this::setMaxNodeId);
    addAllCreators(instance.getCreators());
    return (QNamePathMatch.Builder) this;
  }

  /**
   * Fill a builder with attribute values from the provided builder.
   * @param builder The builder from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder mergeFrom(QNamePathMatch.Builder builder) {
    builder.getMaxNodeId().ifPresent(this::setMaxNodeId);
    // The cast to the base type is needed to read the private creators list through a
    // QNamePathMatch.Builder reference.
    QNamePathMatch_Builder base = builder;
    addAllCreators(base.creators);
    return (QNamePathMatch.Builder) this;
  }

  /**
   * Resets maxNodeId to its default value and empties the creators list.
   * @return {@code this} builder for use in a chained invocation
   */
  public QNamePathMatch.Builder clear() {
    // maxNodeId takes whatever a new Builder starts with, while creators end up empty rather than
    // restored to the constructor's defaults.
    QNamePathMatch_Builder builder = new QNamePathMatch.Builder();
    this.maxNodeId = builder.maxNodeId;
    clearCreators();
    return (QNamePathMatch.Builder) this;
  }

  /**
   * Builds a new instance.
   * @return An immutable instance of QNamePathMatch
   */
  public QNamePathMatch build() {
    return new Value(this);
  }

  /**
   * Builds a new partial instance.
   * @return a partial instance
   */
  public QNamePathMatch buildPartial() {
    return new Partial(this);
  }

  private static final class Value extends Rebuildable {
    private final java.lang.Long maxNodeId;
    private final List<java.lang.String> creators;

    private Value(QNamePathMatch_Builder builder) {
      this.maxNodeId = builder.maxNodeId;
      // Copied so later changes to the builder do not show in the built instance.
      this.creators = immutableList(builder.creators);
    }

    @Override
    @JsonProperty("maxNodeId")
    public Optional<java.lang.Long> getMaxNodeId() {
      return Optional.ofNullable(maxNodeId);
    }

    @Override
    @JsonProperty("creators")
    public List<java.lang.String> getCreators() {
      return creators;
    }

    @Override
    public QNamePathMatch.Builder toBuilder() {
      QNamePathMatch_Builder builder = new QNamePathMatch.Builder();
      builder.maxNodeId = maxNodeId;
      builder.creators.clear();
      builder.creators.addAll(creators);
      return (QNamePathMatch.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Value)) return false;
      Value other = (Value) obj;
      return Objects.equals(this.maxNodeId, other.maxNodeId)
        && Objects.equals(this.creators, other.creators);
    }

    @Override
    public int hashCode() {
      return Objects.hash(maxNodeId, creators);
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder("QNamePathMatch{");
      // An absent maxNodeId is left out. For example, "QNamePathMatch{creators=[System]}" versus
      // "QNamePathMatch{maxNodeId=869, creators=[System]}".
      if (maxNodeId != null) {
        builder.append("maxNodeId=").append(maxNodeId).append(", ");
      }
      return builder.append("creators=").append(creators)
        .append("}").toString();
    }
  }

  /**
   * Nothing is required, so this holds the same data as Value. It differs only in type for
   * equality and in rebuilding through PartialBuilder.
   */
  private static final class Partial extends Rebuildable {
    private final java.lang.Long maxNodeId;
    private final List<java.lang.String> creators;

    Partial(QNamePathMatch_Builder builder) {
      this.maxNodeId = builder.maxNodeId;
      this.creators = immutableList(builder.creators);
    }

    @Override
    @JsonProperty("maxNodeId")
    public Optional<java.lang.Long> getMaxNodeId() {
      return Optional.ofNullable(maxNodeId);
    }

    @Override
    @JsonProperty("creators")
    public List<java.lang.String> getCreators() {
      return creators;
    }

    /**
     * Keeps a rebuilt partial partial, since build() on it returns buildPartial().
     */
    private static class PartialBuilder extends QNamePathMatch.Builder {
      @Override public QNamePathMatch build() { return buildPartial(); }
    }

    @Override
    public QNamePathMatch.Builder toBuilder() {
      QNamePathMatch_Builder builder = new PartialBuilder();
      builder.maxNodeId = maxNodeId;
      builder.creators.clear();
      builder.creators.addAll(creators);
      return (QNamePathMatch.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) return false;
      Partial other = (Partial) obj;
      return Objects.equals(this.maxNodeId, other.maxNodeId)
        && Objects.equals(this.creators, other.creators);
    }

    @Override
    public int hashCode() {
      return Objects.hash(maxNodeId, creators);
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder("partial QNamePathMatch{");
      if (maxNodeId != null) {
        builder.append("maxNodeId=").append(maxNodeId).append(", ");
      }
      return builder.append("creators=").append(creators)
        .append("}").toString();
    }
  }

  private static abstract class Rebuildable implements QNamePathMatch {
    public abstract QNamePathMatch.Builder toBuilder();
  }

  /**
   * Sizes 0 and 1 use the shared empty and singleton lists. Larger lists are copied through
   * toArray and wrapped read-only, so the result never reflects later changes to the source list.
   */
  private static <E> List<E> immutableList(List<E> list) {
    switch(list.size()) {
    case 0: return Collections.emptyList();
    case 1: return Collections.singletonList(list.get(0));
    default:
      @SuppressWarnings("unchecked") E[] array = (E[]) list.toArray();
      return Collections.unmodifiableList(Arrays.asList(array));
    }
  }
}
