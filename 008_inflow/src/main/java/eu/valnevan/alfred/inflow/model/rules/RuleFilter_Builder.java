package eu.valnevan.alfred.inflow.model.rules;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Holds mutable state for RuleFilter. build and buildPartial copy the flag, so later builder
 * changes never reach built instances.
 */
abstract class RuleFilter_Builder {

    /**
     * Instances made here rebuild through toBuilder, which keeps partials partial. Other
     * implementations are copied with mergeFrom.
     */
    public static RuleFilter.Builder from(RuleFilter value) {
        if (value instanceof RuleFilter_Builder.Rebuildable) {
            return ((RuleFilter_Builder.Rebuildable) value).toBuilder();
        } else {
            return new RuleFilter.Builder().mergeFrom(value);
        }
    }

    private boolean disableAllRules;

    /**
     * Sets the value for the {@link RuleFilter#getDisableAllRules() disableAllRules} attribute.
     *
     * @param disableAllRules The value for disableAllRules
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("disableAllRules")
    public RuleFilter.Builder setDisableAllRules(boolean disableAllRules) {
        this.disableAllRules = disableAllRules;
        return (RuleFilter.Builder) this;
    }

    /**
     * Replaces the value of the {@link RuleFilter#getDisableAllRules() disableAllRules} attribute
     * by applying the given function to the current value.
     *
     * @param mapper A mapping function to apply to the current value to produce the new one
     * @return {@code this} builder for use in a chained invocation
     */
    public RuleFilter.Builder mapDisableAllRules(UnaryOperator<Boolean> mapper) {
        // The mapper's result is unboxed, so a null return throws NullPointerException.
        return setDisableAllRules(mapper.apply(getDisableAllRules()));
    }

    /**
     * Returns the current value for the {@link RuleFilter#getDisableAllRules() disableAllRules} attribute.
     *
     * @return the current value of 'disableAllRules'
     */
    public boolean getDisableAllRules() {
        return disableAllRules;
    }

    /**
     * Fill a builder with attribute values from the provided {@code RuleFilter} instance. Attribute values
     * that differ from the defaults will replace those of this builder.
     *
     * @param value The instance from which to copy values
     * @return {@code this} builder for chained invocation
     */
    public RuleFilter.Builder mergeFrom(RuleFilter value) {
        // Only a value that differs from the default false is copied. With true already set,
        // merging a filter holding false leaves it true.
        RuleFilter_Builder defaults = new RuleFilter.Builder();
        if (value.getDisableAllRules() != defaults.getDisableAllRules()) {
            setDisableAllRules(value.getDisableAllRules());
        }
        return (RuleFilter.Builder) this;
    }

    /**
     * Fill the attributes from the given builder.
     * Attribute values that differ from the defaults will replace those of this builder.
     *
     * @param template The builder instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public RuleFilter.Builder mergeFrom(RuleFilter.Builder template) {
        // Same rule as the instance merge: a template left at the default never resets this
        // builder.
        RuleFilter_Builder defaults = new RuleFilter.Builder();
        if (template.getDisableAllRules() != defaults.getDisableAllRules()) {
            setDisableAllRules(template.getDisableAllRules());
        }
        return (RuleFilter.Builder) this;
    }

    /**
     * Resets the value of {@code this} builder
     *
     * @return {@code this} builder
     */
    public RuleFilter.Builder clear() {
        // The default is read from a fresh builder so that clear tracks the Builder constructor.
        RuleFilter_Builder defaults = new RuleFilter.Builder();
        disableAllRules = defaults.disableAllRules;
        return (RuleFilter.Builder) this;
    }

    /**
     * Builds a new {@link RuleFilter RuleFilter}.
     *
     * @return An immutable instance of RuleFilter
     */
    public RuleFilter build() {
        return new Value(this);
    }

    /**
     * Builds a new partial {@link RuleFilter RuleFilter}.
     *
     * @return A Partial instance of RuleFilter
     */
    public RuleFilter buildPartial() {
        // Holds the same flag as build. The runtime type decides equality and the kind of builder
        // toBuilder returns.
        return new Partial(this);
    }

    /**
     * from() uses this type to detect instances built here.
     */
    private abstract static class Rebuildable implements RuleFilter {
        public abstract RuleFilter.Builder toBuilder();
    }

    private static final class Value extends RuleFilter_Builder.Rebuildable {
        private final boolean disableAllRules;

        private Value(RuleFilter_Builder builder) {
            this.disableAllRules = builder.disableAllRules;
        }

        /**
         * @return The value of the {@code disableAllRules} attribute
         */
        @JsonProperty("disableAllRules")
        @Override
        public boolean getDisableAllRules() {
            return disableAllRules;
        }

        /**
         * Creates a builder initialized with the attribute values of this object.
         *
         * @return A new builder holding the values of {@code this} object
         */
        @Override
        public RuleFilter.Builder toBuilder() {
            RuleFilter_Builder builder = new RuleFilter.Builder();
            builder.disableAllRules = this.disableAllRules;
            return (RuleFilter.Builder) builder;
        }

        @Override
        public boolean equals(Object obj) {
            // A Value never equals a Partial or any other RuleFilter implementation, even with the
            // same flag.
            if (!(obj instanceof Value)) {
                return false;
            }
            Value other = (Value) obj;
            return true
                    && disableAllRules == other.disableAllRules;
        }

        @Override
        public int hashCode() {
            // This is consistent with equals. A Value and a Partial with the same flag hash alike
            // but are still unequal.
            return Objects.hash(disableAllRules);
        }

        @Override
        public String toString() {
            return "RuleFilter{"
                    + "disableAllRules=" + disableAllRules
                    + "}";
        }
    }

    /**
     * An instance of {@code RuleFilter} returned by {@link #buildPartial()}.
     * Builders obtained from it through {@link #toBuilder()} also build partial instances.
     */
    private static final class Partial extends RuleFilter_Builder.Rebuildable {
        private final boolean disableAllRules;

        Partial(RuleFilter_Builder builder) {
            this.disableAllRules = builder.disableAllRules;
        }

        @JsonProperty("disableAllRules")
        @Override
        public boolean getDisableAllRules() {
            return disableAllRules;
        }

        /**
         * Overriding build keeps a rebuilt partial partial.
         */
        private static class PartialBuilder extends RuleFilter.Builder {
            @Override
            public RuleFilter build() {
                return buildPartial();
            }
        }

        @Override
        public RuleFilter.Builder toBuilder() {
            // A PartialBuilder is used so that build() on the returned builder yields a Partial.
            RuleFilter_Builder builder = new PartialBuilder();
            builder.disableAllRules = this.disableAllRules;
            return (RuleFilter.Builder) builder;
        }

        @Override
        public boolean equals(Object obj) {
            // A Partial equals only another Partial holding the same flag.
            if (!(obj instanceof Partial)) {
                return false;
            }
            Partial other = (Partial) obj;
            return true
                    && disableAllRules == other.disableAllRules;
        }

        @Override
        public int hashCode() {
            return Objects.hash(disableAllRules);
        }

        @Override
        public String toString() {
            return "partial RuleFilter{"
                    + "disableAllRules=" + disableAllRules
                    + "}";
        }
    }
}
