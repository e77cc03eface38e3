package eu.valnevan.alfred.inflow.model.policy;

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
 * Holds mutable state for PolicyFilter. build and buildPartial copy it, so changing the builder
 * later never alters an instance already built.
 */
abstract class PolicyFilter_Builder {

    /**
     * Instances made here rebuild through their own toBuilder, so a partial instance gives a
     * builder that again builds partials. Any other implementation is copied through mergeFrom.
     */
    public static PolicyFilter.Builder from(PolicyFilter value) {
        if (value instanceof PolicyFilter_Builder.Rebuildable) {
            return ((PolicyFilter_Builder.Rebuildable) value).toBuilder();
        } else {
            return new PolicyFilter.Builder().mergeFrom(value);
        }
    }

    private boolean disableAllPolicies;
    /**
     * LinkedHashSet drops duplicates and keeps insertion order, and built instances keep that
     * order.
     */
    private final LinkedHashSet<String> disableClassPolicies = new LinkedHashSet<String>();

    /**
     * Sets the value for the {@link PolicyFilter#getDisableAllPolicies() disableAllPolicies} attribute.
     *
     * @param disableAllPolicies The value for disableAllPolicies
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("disableAllPolicies")
    public PolicyFilter.Builder setDisableAllPolicies(boolean disableAllPolicies) {
        this.disableAllPolicies = disableAllPolicies;
        return (PolicyFilter.Builder) this;
    }

    /**
     * Replaces the value of the {@link PolicyFilter#getDisableAllPolicies() disableAllPolicies} attribute
     * by applying the given function to the current value.
     *
     * @param mapper A mapping function to apply to the current value to produce the new one
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder mapDisableAllPolicies(UnaryOperator<Boolean> mapper) {
        // The mapper's result is unboxed, so returning null throws NullPointerException.
        return setDisableAllPolicies(mapper.apply(getDisableAllPolicies()));
    }

    /**
     * Returns the current value for the {@link PolicyFilter#getDisableAllPolicies() disableAllPolicies} attribute.
     *
     * @return the current value of 'disableAllPolicies'
     */
    public boolean getDisableAllPolicies() {
        return disableAllPolicies;
    }

    /**
     * Adds one element to {@link PolicyFilter#getDisableClassPolicies() disableClassPolicies} set.
     *
     * @param element A disableClassPolicies element
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder addDisableClassPolicies(String element) {
        // Null is rejected with NullPointerException. Adding an element already present changes
        // nothing.
        disableClassPolicies.add(Objects.requireNonNull(element));
        return (PolicyFilter.Builder) this;
    }

    /**
     * Adds elements to {@link PolicyFilter#getDisableClassPolicies() disableClassPolicies} set.
     *
     * @param elements Elements for disableClassPolicies
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder addDisableClassPolicies(String... elements) {
        // A null array makes Arrays.asList throw NullPointerException before anything is added.
        return addAllDisableClassPolicies(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@link PolicyFilter#getDisableClassPolicies() disableClassPolicies} set.
     *
     * @param elements Elements for disableClassPolicies
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder addAllDisableClassPolicies(Spliterator<? extends String> elements) {
        // Elements go through the single-element add one at a time, so a null midway throws after
        // the earlier elements are already added.
        elements.forEachRemaining(this::addDisableClassPolicies);
        return (PolicyFilter.Builder) this;
    }

    /**
     * Adds elements to {@link PolicyFilter#getDisableClassPolicies() disableClassPolicies} set.
     *
     * @param elements Elements for disableClassPolicies
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder addAllDisableClassPolicies(BaseStream<? extends String, ?> elements) {
        return addAllDisableClassPolicies(elements.spliterator());
    }

    /**
     * Adds elements to {@link PolicyFilter#getDisableClassPolicies() disableClassPolicies} set.
     *
     * @param elements Elements for disableClassPolicies
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("disableClassPolicies")
    public PolicyFilter.Builder addAllDisableClassPolicies(Iterable<? extends String> elements) {
        // The JSON disableClassPolicies array binds here. Elements are added rather than replacing
        // the set, so repeated calls accumulate.
        elements.forEach(this::addDisableClassPolicies);
        return (PolicyFilter.Builder) this;
    }

    /**
     * Removes one element from {@link PolicyFilter#getDisableClassPolicies() disableClassPolicies} set.
     *
     * @param element A disableClassPolicies element
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder removeDisableClassPolicies(String element) {
        // Removing an element that is not present is a no-op, but null still throws.
        disableClassPolicies.remove(Objects.requireNonNull(element));
        return (PolicyFilter.Builder) this;
    }

    /**
     * Mutate the {@link PolicyFilter#getDisableClassPolicies() disableClassPolicies} set.
     * The set passed to the mutator is mutable and can be used to query and modify the contents.
     *
     * @param mutator A function that will mutate the disableClassPolicies set.
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder mutateDisableClassPolicies(Consumer<? super Set<String>> mutator) {
        // The mutator receives the live set with no null check, so a null it inserts is carried
        // into built instances.
        mutator.accept(disableClassPolicies);
        return (PolicyFilter.Builder) this;
    }

    /**
     * Clear {@link PolicyFilter#getDisableClassPolicies() disableClassPolicies} set.
     *
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder clearDisableClassPolicies() {
        disableClassPolicies.clear();
        return (PolicyFilter.Builder) this;
    }

    /**
     * Returns the unmodifiable set.
     *
     * @return the unmodifiable set of disableClassPolicies
     */
    public Set<String> getDisableClassPolicies() {
        // This is a read-only view, not a copy, so it reflects later changes to the builder.
        return Collections.unmodifiableSet(disableClassPolicies);
    }

    /**
     * Fill a builder with attribute values from the provided {@code PolicyFilter} instance. Attribute values
     * that differ from the defaults will replace those of this builder. Collection elements will be added, not replaced.
     *
     * @param value The instance from which to copy values
     * @return {@code this} builder for chained invocation
     */
    public PolicyFilter.Builder mergeFrom(PolicyFilter value) {
        // Only a non-default value overrides this builder. With true already set, merging a value
        // holding false leaves it true.
        PolicyFilter_Builder defaults = new PolicyFilter.Builder();
        if (value.getDisableAllPolicies() != defaults.getDisableAllPolicies()) {
            setDisableAllPolicies(value.getDisableAllPolicies());
        }
        // The sets are unioned, and existing entries are never removed.
        addAllDisableClassPolicies(value.getDisableClassPolicies());
        return (PolicyFilter.Builder) this;
    }

    /**
     * Fill the attributes from the given builder.
     * Attribute values that differ from the defaults will replace those of this builder.
     * Collection elements will be added.
     *
     * @param template The builder instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public PolicyFilter.Builder mergeFrom(PolicyFilter.Builder template) {
        PolicyFilter_Builder defaults = new PolicyFilter.Builder();
        if (template.getDisableAllPolicies() != defaults.getDisableAllPolicies()) {
            setDisableAllPolicies(template.getDisableAllPolicies());
        }
        // The cast always holds because Builder extends this class. Reading the field directly
        // skips the unmodifiable view.
        PolicyFilter_Builder base = (PolicyFilter_Builder) template;
        addAllDisableClassPolicies(base.disableClassPolicies);
        return (PolicyFilter.Builder) this;
    }

    /**
     * Resets the value of {@code this} builder
     *
     * @return {@code this} builder
     */
    public PolicyFilter.Builder clear() {
        // The default is read from a fresh builder so that clear stays in step with the Builder
        // constructor.
        PolicyFilter_Builder defaults = new PolicyFilter.Builder();
        disableAllPolicies = defaults.disableAllPolicies;
        clearDisableClassPolicies();
        return (PolicyFilter.Builder) this;
    }

    /**
     * Builds a new {@link PolicyFilter PolicyFilter}.
     *
     * @return An immutable instance of PolicyFilter
     */
    public PolicyFilter build() {
        return new Value(this);
    }

    /**
     * Builds a new partial {@link PolicyFilter PolicyFilter}.
     *
     * @return A Partial instance of PolicyFilter
     */
    public PolicyFilter buildPartial() {
        // Holds the same data as build. Only the runtime type differs, which affects equals and
        // what toBuilder returns.
        return new Partial(this);
    }

    /**
     * Sizes 0 and 1 use the compact collections. Larger sets are copied into a new LinkedHashSet,
     * so order is kept and the builder's mutable set is never shared.
     */
    private static <E> Set<E> immutableSet(Set<E> elements) {
        switch (elements.size()) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(elements.iterator().next());
            default:
                return Collections.unmodifiableSet(new LinkedHashSet<E>(elements));
        }
    }

    /**
     * from() uses this type to recognise instances built here and rebuild them without going
     * through mergeFrom.
     */
    private abstract static class Rebuildable implements PolicyFilter {
        public abstract PolicyFilter.Builder toBuilder();
    }

    private static final class Value extends PolicyFilter_Builder.Rebuildable {
        private final boolean disableAllPolicies;
        private final Set<String> disableClassPolicies;

        private Value(PolicyFilter_Builder builder) {
            this.disableAllPolicies = builder.disableAllPolicies;
            this.disableClassPolicies = PolicyFilter_Builder.immutableSet(builder.disableClassPolicies);
        }

        /**
         * @return The value of the {@code disableAllPolicies} attribute
         */
        @JsonProperty("disableAllPolicies")
        @Override
        public boolean getDisableAllPolicies() {
            return disableAllPolicies;
        }

        /**
         * @return The value of the {@code disableClassPolicies} attribute
         */
        @JsonProperty("disableClassPolicies")
        @Override
        public Set<String> getDisableClassPolicies() {
            return disableClassPolicies;
        }

        /**
         * Creates a builder initialized with the attribute values of this object.
         *
         * @return A new builder holding the values of {@code this} object
         */
        @Override
        public PolicyFilter.Builder toBuilder() {
            PolicyFilter_Builder builder = new PolicyFilter.Builder();
            builder.disableAllPolicies = this.disableAllPolicies;
            // The elements are copied into the new builder's own set, so editing the builder
            // leaves this value untouched.
            builder.disableClassPolicies.addAll(this.disableClassPolicies);
            return (PolicyFilter.Builder) builder;
        }

        @Override
        public boolean equals(Object obj) {
            // A Value never equals a Partial or any other PolicyFilter implementation, even when
            // all fields match.
            if (!(obj instanceof Value)) {
                return false;
            }
            Value other = (Value) obj;
            return true
                    && disableAllPolicies == other.disableAllPolicies
                    && Objects.equals(disableClassPolicies, other.disableClassPolicies);
        }

        @Override
        public int hashCode() {
            return Objects.hash(disableAllPolicies, disableClassPolicies);
        }

        @Override
        public String toString() {
            return "PolicyFilter{"
                    + "disableAllPolicies=" + disableAllPolicies
                    + ", disableClassPolicies=" + disableClassPolicies
                    + "}";
        }
    }

    /**
     * An instance of {@code PolicyFilter} returned by {@link #buildPartial()}.
     * Builders obtained from it through {@link #toBuilder()} also build partial instances.
     */
    private static final class Partial extends PolicyFilter_Builder.Rebuildable {
        private final boolean disableAllPolicies;
        private final Set<String> disableClassPolicies;

        Partial(PolicyFilter_Builder builder) {
            this.disableAllPolicies = builder.disableAllPolicies;
            this.disableClassPolicies = PolicyFilter_Builder.immutableSet(builder.disableClassPolicies);
        }

        @JsonProperty("disableAllPolicies")
        @Override
        public boolean getDisableAllPolicies() {
            return disableAllPolicies;
        }

        @JsonProperty("disableClassPolicies")
        @Override
        public Set<String> getDisableClassPolicies() {
            return disableClassPolicies;
        }

        /**
         * Overriding build makes toBuilder().build() on a partial produce a partial again.
         */
        private static class PartialBuilder extends PolicyFilter.Builder {
            @Override
            public PolicyFilter build() {
                return buildPartial();
            }
        }

        @Override
        public PolicyFilter.Builder toBuilder() {
            PolicyFilter_Builder builder = new PartialBuilder();
            builder.disableAllPolicies = this.disableAllPolicies;
            builder.disableClassPolicies.addAll(this.disableClassPolicies);
            return (PolicyFilter.Builder) builder;
        }

        @Override
        public boolean equals(Object obj) {
            // A Partial equals only another Partial, never a Value with the same fields.
            if (!(obj instanceof Partial)) {
                return false;
            }
            Partial other = (Partial) obj;
            return true
                    && disableAllPolicies == other.disableAllPolicies
                    && Objects.equals(disableClassPolicies, other.disableClassPolicies);
        }

        @Override
        public int hashCode() {
            return Objects.hash(disableAllPolicies, disableClassPolicies);
        }

        @Override
        public String toString() {
            return "partial PolicyFilter{"
                    + "disableAllPolicies=" + disableAllPolicies
                    + ", disableClassPolicies=" + disableClassPolicies
                    + "}";
        }
    }
}
