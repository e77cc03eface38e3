package eu.valnevan.alfred.inflow.model.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.BaseStream;

/**
 * Every setter casts this to DeleteOptions.Builder, so the only subclasses that work are
 * DeleteOptions.Builder and its descendants.
 */
abstract class DeleteOptions_Builder {

  private boolean allowDeleteIfHasChildren;

  /**
   * Creates a builder for {@link DeleteOptions DeleteOptions} initialized with the given instance.
   * @param instance The instance to initialize the builder with
   * @return A builder initialized with the given instance
   */
  public static DeleteOptions.Builder from(DeleteOptions instance) {
    // Rebuildable instances copy their fields directly, and a Partial stays partial. Other
    // implementations are merged into a fresh builder.
    if (instance instanceof Rebuildable) {
      return ((Rebuildable) instance).toBuilder();
    } else {
      return new DeleteOptions.Builder()
          .mergeFrom(instance);
    }
  }

  /**
   * Insertion order is kept and duplicates are dropped. The field is final, so the same set is
   * reused and only emptied by clear.
   */
  private final LinkedHashSet<String> childAssocTypeQNamesToIgnore = new LinkedHashSet<String>();

  /**
   * Initializes attribute with {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getAllowDeleteIfHasChildren() allowDeleteIfHasChildren} to specific value.
   * If not set, {@code true} will be used upon building immutable result.
   * @param allowDeleteIfHasChildren The value for allowDeleteIfHasChildren
   * @return {@code this} builder for method chaining
   */
  @JsonProperty("allowDeleteIfHasChildren")
  public DeleteOptions.Builder setAllowDeleteIfHasChildren(boolean allowDeleteIfHasChildren) {
    this.allowDeleteIfHasChildren = allowDeleteIfHasChildren;
    return (DeleteOptions.Builder) this;
  }

  /**
   * Performs in-place map operation on current value of {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getAllowDeleteIfHasChildren() allowDeleteIfHasChildren} attribute.
   * @param mapper mapping function receiving current value of the attribute and returning new one
   * @return {@code this} builder for method chaining
   * @see DeleteOptions#getAllowDeleteIfHasChildren()
   * @see #setAllowDeleteIfHasChildren(boolean)
   */
  public DeleteOptions.Builder mapAllowDeleteIfHasChildren(UnaryOperator<Boolean> mapper) {
    return setAllowDeleteIfHasChildren(mapper.apply(getAllowDeleteIfHasChildren()));
  }

  /**
   * Returns the current value of attribute {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getAllowDeleteIfHasChildren() allowDeleteIfHasChildren}.
   * @return the current value
   * @see DeleteOptions#getAllowDeleteIfHasChildren()
   */
  public boolean getAllowDeleteIfHasChildren() {
    return allowDeleteIfHasChildren;
  }

  /**
   * Adds one element to {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set.
   * @param element A childAssocTypeQNamesToIgnore element
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder addChildAssocTypeQNamesToIgnore(String element) {
    // null elements throw NullPointerException. Adding an element already present changes nothing.
    childAssocTypeQNamesToIgnore.add(Objects.requireNonNull(element));
    return (DeleteOptions.Builder) this;
  }

  /**
   * Adds elements to {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set.
   * @param elements An array of childAssocTypeQNamesToIgnore elements
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder addChildAssocTypeQNamesToIgnore(String... elements) {
    return addAllChildAssocTypeQNamesToIgnore(Arrays.asList(elements));
  }

  /**
   * Adds elements from a {@code Spliterator} of {@code String} to {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set.
   * @param elements {@code Spliterator} of childAssocTypeQNamesToIgnore elements
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder addAllChildAssocTypeQNamesToIgnore(Spliterator<? extends String> elements) {
    // Each element goes through the single-element add, so one null stops the loop partway.
    // Elements before it stay added.
    elements.forEachRemaining(this::addChildAssocTypeQNamesToIgnore);
    return (DeleteOptions.Builder) this;
  }

  /**
   * Adds elements from a {@code Stream} of {@code String} to {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set.
   * @param elements {@code Stream} of childAssocTypeQNamesToIgnore elements
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder addAllChildAssocTypeQNamesToIgnore(BaseStream<? extends String, ?> elements) {
    // Consumes the stream, so it cannot be used again afterwards.
    return addAllChildAssocTypeQNamesToIgnore(elements.spliterator());
  }

  /**
   * Adds elements from an {@code Iterable} of {@code String} to {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set.
   * @param elements {@link java.lang.Iterable&lt;String&gt;} of childAssocTypeQNamesToIgnore elements
   * @return {@code this} builder for use in a chained invocation
   */
  @JsonProperty("childAssocTypeQNamesToIgnore")
  public DeleteOptions.Builder addAllChildAssocTypeQNamesToIgnore(Iterable<? extends String> elements) {
    // For JSON this adds to the current set rather than replacing it. A null element throws
    // partway through.
    elements.forEach(this::addChildAssocTypeQNamesToIgnore);
    return (DeleteOptions.Builder) this;
  }

  /**
   * Removes one element from {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set.
   * @param element A childAssocTypeQNamesToIgnore element
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder removeChildAssocTypeQNamesToIgnore(String element) {
    childAssocTypeQNamesToIgnore.remove(Objects.requireNonNull(element));
    return (DeleteOptions.Builder) this;
  }

  /**
   * Passes the modifiable {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set to the given mutator.
   * @param mutator is a consumer to modify entries
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder mutateChildAssocTypeQNamesToIgnore(Consumer<? super Set<String>> mutator) {
    // The mutator gets the builder's own set, not a copy, so its changes apply directly.
    mutator.accept(this.childAssocTypeQNamesToIgnore);
    return (DeleteOptions.Builder) this;
  }

  /**
   * Clears previously added elements for {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set.
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder clearChildAssocTypeQNamesToIgnore() {
    childAssocTypeQNamesToIgnore.clear();
    return (DeleteOptions.Builder) this;
  }

  /**
   * Returns unmodifiable set of {@link eu.valnevan.alfred.inflow.model.action.DeleteOptions#getChildAssocTypeQNamesToIgnore() childAssocTypeQNamesToIgnore} set to be built.
   * @return an unmodifiable view of the current set
   * @see DeleteOptions#getChildAssocTypeQNamesToIgnore()
   */
  public Set<String> getChildAssocTypeQNamesToIgnore() {
    // A read-only view that reflects later changes to the builder.
    return Collections.unmodifiableSet(childAssocTypeQNamesToIgnore);
  }

  /**
   * Fill a builder with attribute values from the provided {@code DeleteOptions} instance.
   * Regular attribute values that differ from the defaults will replace the current ones.
   * Collection elements and entries will be added, not replaced.
   * @param instance The instance from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder mergeFrom(DeleteOptions instance) {
    // The default here is true, so only a false is copied. Merging an instance with true into a
    // builder set to false leaves false.
    DeleteOptions_Builder defaults = new DeleteOptions.Builder();
    if (instance.getAllowDeleteIfHasChildren() != defaults.getAllowDeleteIfHasChildren()) {
      setAllowDeleteIfHasChildren(instance.getAllowDeleteIfHasChildren());
    }
    // Elements are added, not replaced. Merging {a} into a builder holding {b} gives {b, a}.
    addAllChildAssocTypeQNamesToIgnore(instance.getChildAssocTypeQNamesToIgnore());
    return (DeleteOptions.Builder) this;
  }

  /**
   * Fill a builder with attribute values from the provided {@code Builder} instance.
   * Regular attribute values that differ from the defaults will replace the current ones.
   * Collection elements and entries will be added, not replaced.
   * @param template The Builder instance from which to copy values
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder mergeFrom(DeleteOptions.Builder template) {
    DeleteOptions_Builder defaults = new DeleteOptions.Builder();
    if (template.getAllowDeleteIfHasChildren() != defaults.getAllowDeleteIfHasChildren()) {
      setAllowDeleteIfHasChildren(template.getAllowDeleteIfHasChildren());
    }
    DeleteOptions_Builder base = template;
    // Reads the template's set directly instead of going through its read-only view.
    addAllChildAssocTypeQNamesToIgnore(base.childAssocTypeQNamesToIgnore);
    return (DeleteOptions.Builder) this;
  }

  /**
   * Resets all attributes of this {@code Builder} to their default values.
   * @return {@code this} builder for use in a chained invocation
   */
  public DeleteOptions.Builder clear() {
    // Restores allowDeleteIfHasChildren to true and empties the set.
    DeleteOptions_Builder defaults = new DeleteOptions.Builder();
    allowDeleteIfHasChildren = defaults.allowDeleteIfHasChildren;
    clearChildAssocTypeQNamesToIgnore();
    return (DeleteOptions.Builder) this;
  }

  /**
   * Builds a new {@link DeleteOptions DeleteOptions}.
   * @return An immutable instance of DeleteOptions
   */
  public DeleteOptions build() {
    // The set is copied at build time, so later builder changes do not affect the result.
    return new Value(this);
  }

  /**
   * Builds a new partial {@link DeleteOptions DeleteOptions}.
   * @return A new partial instance of DeleteOptions
   */
  public DeleteOptions buildPartial() {
    return new Partial(this);
  }

  private abstract static class Rebuildable
      implements DeleteOptions {
    public abstract DeleteOptions.Builder toBuilder();
  }

  /**
   * Holds an unmodifiable copy of the builder's set, so getChildAssocTypeQNamesToIgnore can return
   * it directly.
   */
  private static final class Value extends Rebuildable {
    private final boolean allowDeleteIfHasChildren;
    private final Set<String> childAssocTypeQNamesToIgnore;

    private Value(DeleteOptions_Builder builder) {
      this.allowDeleteIfHasChildren = builder.getAllowDeleteIfHasChildren();
      this.childAssocTypeQNamesToIgnore = DeleteOptions_Builder.immutableSet(builder.childAssocTypeQNamesToIgnore);
    }

    /**
     * @return The immutable value of the attribute
     */
    @JsonProperty("allowDeleteIfHasChildren")
    @Override
    public boolean getAllowDeleteIfHasChildren() {
      return allowDeleteIfHasChildren;
    }

    /**
     * @return The immutable set value of the attribute
     */
    @JsonProperty("childAssocTypeQNamesToIgnore")
    @Override
    public Set<String> getChildAssocTypeQNamesToIgnore() {
      return childAssocTypeQNamesToIgnore;
    }

    @Override
    public DeleteOptions.Builder toBuilder() {
      // Copies the elements into the new builder's own set, so changing that builder leaves this
      // instance untouched.
      DeleteOptions_Builder builder = new DeleteOptions.Builder();
      builder.allowDeleteIfHasChildren = allowDeleteIfHasChildren;
      builder.childAssocTypeQNamesToIgnore.addAll(childAssocTypeQNamesToIgnore);
      return (DeleteOptions.Builder) builder;
    }

    /**
     * This instance is equal to all instances of {@code Value} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      // Only another Value can be equal. A Partial with the same fields is not.
      if (!(another instanceof Value)) return false;
      Value other = (Value) another;
      return allowDeleteIfHasChildren == other.allowDeleteIfHasChildren
          && Objects.equals(childAssocTypeQNamesToIgnore, other.childAssocTypeQNamesToIgnore);
    }

    /**
     * Computes a hash code from attributes: {@code allowDeleteIfHasChildren}, {@code childAssocTypeQNamesToIgnore}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      return Objects.hash(allowDeleteIfHasChildren, childAssocTypeQNamesToIgnore);
    }

    /**
     * Prints the immutable value {@code DeleteOptions} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      // Always prints the set, including when it is empty, e.g. childAssocTypeQNamesToIgnore=[].
      return "DeleteOptions{"
          + "allowDeleteIfHasChildren=" + allowDeleteIfHasChildren
          + ", childAssocTypeQNamesToIgnore=" + childAssocTypeQNamesToIgnore
          + "}";
    }
  }

  /**
   * Same fields as Value. It is a separate type so that equals, toString and toBuilder can tell
   * partial results apart.
   */
  private static final class Partial extends Rebuildable {
    private final boolean allowDeleteIfHasChildren;
    private final Set<String> childAssocTypeQNamesToIgnore;

    Partial(DeleteOptions_Builder builder) {
      this.allowDeleteIfHasChildren = builder.getAllowDeleteIfHasChildren();
      this.childAssocTypeQNamesToIgnore = DeleteOptions_Builder.immutableSet(builder.childAssocTypeQNamesToIgnore);
    }

    /**
     * @return The value of the attribute
     */
    @JsonProperty("allowDeleteIfHasChildren")
    @Override
    public boolean getAllowDeleteIfHasChildren() {
      return allowDeleteIfHasChildren;
    }

    /**
     * @return The immutable set value of the attribute
     */
    @JsonProperty("childAssocTypeQNamesToIgnore")
    @Override
    public Set<String> getChildAssocTypeQNamesToIgnore() {
      return childAssocTypeQNamesToIgnore;
    }


    /**
     * Makes build() on a rebuilt Partial return another Partial, so round trips keep the result
     * partial.
     */
    private static class PartialBuilder extends DeleteOptions.Builder {
      @Override
      public DeleteOptions build() {
        return buildPartial();
      }
    }

    @Override
    public DeleteOptions.Builder toBuilder() {
      // PartialBuilder instead of DeleteOptions.Builder, so building again still gives a Partial.
      DeleteOptions_Builder builder = new PartialBuilder();
      builder.allowDeleteIfHasChildren = allowDeleteIfHasChildren;
      builder.childAssocTypeQNamesToIgnore.addAll(childAssocTypeQNamesToIgnore);
      return (DeleteOptions.Builder) builder;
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
      return allowDeleteIfHasChildren == other.allowDeleteIfHasChildren
          && Objects.equals(childAssocTypeQNamesToIgnore, other.childAssocTypeQNamesToIgnore);
    }

    /**
     * Computes a hash code from attributes: {@code allowDeleteIfHasChildren}, {@code childAssocTypeQNamesToIgnore}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      return Objects.hash(allowDeleteIfHasChildren, childAssocTypeQNamesToIgnore);
    }

    /**
     * Prints the partial value {@code DeleteOptions} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      return "partial DeleteOptions{"
          + "allowDeleteIfHasChildren=" + allowDeleteIfHasChildren
          + ", childAssocTypeQNamesToIgnore=" + childAssocTypeQNamesToIgnore
          + "}";
    }
  }

  /**
   * Always returns an unmodifiable set detached from the builder. Zero elements gives the shared
   * empty set, one gives a singleton, and more gives an ordered copy.
   */
  private static <E> Set<E> immutableSet(Set<E> set) {
    switch (set.size()) {
    case 0: return Collections.emptySet();
    case 1: return Collections.singleton(set.iterator().next());
    default: return Collections.unmodifiableSet(new LinkedHashSet<E>(set));
    }
  }
}
