package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.BaseStream;

/**
 * Shared state and logic behind Ancestor.Builder. The five single-valued string properties are
 * required and tracked in _unsetProperties. The path list may stay empty. QNamePathMatch falls
 * back to an empty built value when it is never set.
 */
abstract class Ancestor_Builder {

    /**
     * Creates a new builder initialized with the state of {@code value}.
     */
    public static Ancestor.Builder from(Ancestor value) {
        // Values made by this builder copy their fields straight into a new builder. A built
        // partial comes back as a builder whose build() still skips the required-field check.
        if (value instanceof Rebuildable) {
            return ((Rebuildable) value).toBuilder();
        }
        // Any other Ancestor goes through mergeFrom, which calls every getter on it. A getter that
        // throws for a missing value makes this call throw too.
        return new Ancestor.Builder().mergeFrom(value);
    }

    /**
     * The enum names double as the JSON property names. toString() returns them so the build()
     * error lists readable names.
     */
    private enum Property {
        REF("ref"), CHILD_REF("childRef"), CHILD_TYPE("childType"), CHILD_ASSOC_TYPE("childAssocType"), CHILD_ASSOC_NAME(
                "childAssocName");

        private final String name;

        private Property(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private String ref;
    private final ArrayList<String> path = new ArrayList<>();
    private String childRef;
    private String childType;
    private String childAssocType;
    private String childAssocName;
    /**
     * Holds one of three things: null when never touched, a built QNamePathMatch, or a
     * QNamePathMatch.Builder. It only becomes a builder when someone asks to mutate it, so a value
     * set once is shared rather than copied.
     */
    private Object QNamePathMatch = null;
    /**
     * Every required property starts unset. Each setter removes its entry, and build() needs the
     * set to be empty.
     */
    private final EnumSet<Property> _unsetProperties = EnumSet.allOf(Property.class);

    /**
     * Sets the value to be returned by {@link Ancestor#getRef()}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code ref} is null
     */
    @JsonProperty("ref")
    public Ancestor.Builder setRef(String ref) {
        // Null is rejected before any state changes, so a failed call leaves the property as it
        // was.
        this.ref = Objects.requireNonNull(ref);
        _unsetProperties.remove(Property.REF);
        return (Ancestor.Builder) this;
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getRef()}, by mapping the existing value to
     * a new value.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code mapper} is null or returns a null value
     * @throws IllegalStateException if the field has not been set
     */
    public Ancestor.Builder mapRef(UnaryOperator<String> mapper) {
        Objects.requireNonNull(mapper);
        // Reading the current value throws IllegalStateException when the property is unset, so
        // mapping only works after a set. A null result from the mapper is rejected by setRef.
        return setRef(mapper.apply(getRef()));
    }

    /**
     * Returns the value that will be returned by {@link Ancestor#getRef()}.
     *
     * @throws IllegalStateException if the field has not been set
     */
    public String getRef() {
        // The unset set decides whether the field is present, not a null check on the field.
        if (_unsetProperties.contains(Property.REF)) {
            throw new IllegalStateException("ref not set");
        }
        return ref;
    }

    /**
     * Adds one element to {@link Ancestor#getPath() path} list.
     *
     * @param element A path element
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code element} is null
     */
    public Ancestor.Builder addPath(String element) {
        path.add(Objects.requireNonNull(element));
        return (Ancestor.Builder) this;
    }

    /**
     * Adds elements to {@link Ancestor#getPath() path} list.
     *
     * @param elements An array of path elements
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code elements} is null or contains a null element
     */
    public Ancestor.Builder addPath(String... elements) {
        // Arrays.asList throws on a null array. Null elements are caught one by one in addPath.
        return addAllPath(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@link Ancestor#getPath() path} list.
     *
     * @param elements A spliterator of path elements
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code elements} is null or contains a null element
     */
    public Ancestor.Builder addAllPath(Spliterator<? extends String> elements) {
        // The list is pre-sized only when the size is known. An unknown estimate can be
        // Long.MAX_VALUE, and the range check keeps the int cast from wrapping.
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long elementsSize = elements.estimateSize();
            if (elementsSize > 0 && elementsSize <= Integer.MAX_VALUE) {
                path.ensureCapacity(path.size() + (int) elementsSize);
            }
        }
        // Each element goes through addPath. If a null turns up partway, the elements before it
        // stay in the list and the NullPointerException propagates.
        elements.forEachRemaining(this::addPath);
        return (Ancestor.Builder) this;
    }

    /**
     * Adds elements to {@link Ancestor#getPath() path} list.
     *
     * @param elements A stream of path elements
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code elements} is null or contains a null element
     */
    public Ancestor.Builder addAllPath(BaseStream<? extends String, ?> elements) {
        return addAllPath(elements.spliterator());
    }

    /**
     * Adds elements to {@link Ancestor#getPath() path} list.
     *
     * @param elements An iterable of path elements
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code elements} is null or contains a null element
     */
    @JsonProperty("path")
    public Ancestor.Builder addAllPath(Iterable<? extends String> elements) {
        // JSON "path" arrays bind here, so deserialization appends to any elements already
        // present.
        return addAllPath(elements.spliterator());
    }

    /**
     * Apply a mutator to the contents of the {@link Ancestor#getPath() path} list.
     *
     * @param mutator A lambda which mutates the list of path
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code mutator} is null
     */
    public Ancestor.Builder mutatePath(Consumer<? super List<String>> mutator) {
        // The mutator receives the backing list itself. Its changes take effect directly and do
        // not pass through addPath's null check.
        mutator.accept(path);
        return (Ancestor.Builder) this;
    }

    /**
     * Clears the list that will be returned by {@link Ancestor#getPath() path}.
     *
     * @return this {@code Builder} object
     */
    public Ancestor.Builder clearPath() {
        path.clear();
        return (Ancestor.Builder) this;
    }

    /**
     * Returns an unmodifiable view of the list that will be returned by
     * {@link Ancestor#getPath() path}.
     *
     * @return an unmodifiable list
     */
    public List<String> getPath() {
        // This is a live view, so later additions to the builder show up in a list returned
        // earlier.
        return Collections.unmodifiableList(path);
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getChildRef()}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code childRef} is null
     */
    @JsonProperty("childRef")
    public Ancestor.Builder setChildRef(String childRef) {
        this.childRef = Objects.requireNonNull(childRef);
        _unsetProperties.remove(Property.CHILD_REF);
        return (Ancestor.Builder) this;
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getChildRef()}, by mapping the existing value
     * to a new value.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code mapper} is null or returns a null value
     * @throws IllegalStateException if the field has not been set
     */
    public Ancestor.Builder mapChildRef(UnaryOperator<String> mapper) {
        Objects.requireNonNull(mapper);
        return setChildRef(mapper.apply(getChildRef()));
    }

    /**
     * Returns the value that will be returned by {@link Ancestor#getChildRef()}.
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
     * Sets the value to be returned by {@link Ancestor#getChildType()}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code childType} is null
     */
    @JsonProperty("childType")
    public Ancestor.Builder setChildType(String childType) {
        this.childType = Objects.requireNonNull(childType);
        _unsetProperties.remove(Property.CHILD_TYPE);
        return (Ancestor.Builder) this;
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getChildType()}, by mapping the existing value
     * to a new value.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code mapper} is null or returns a null value
     * @throws IllegalStateException if the field has not been set
     */
    public Ancestor.Builder mapChildType(UnaryOperator<String> mapper) {
        Objects.requireNonNull(mapper);
        return setChildType(mapper.apply(getChildType()));
    }

    /**
     * Returns the value that will be returned by {@link Ancestor#getChildType()}.
     *
     * @throws IllegalStateException if the field has not been set
     */
    public String getChildType() {
        if (_unsetProperties.contains(Property.CHILD_TYPE)) {
            throw new IllegalStateException("childType not set");
        }
        return childType;
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getChildAssocType()}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code childAssocType} is null
     */
    @JsonProperty("childAssocType")
    public Ancestor.Builder setChildAssocType(String childAssocType) {
        this.childAssocType = Objects.requireNonNull(childAssocType);
        _unsetProperties.remove(Property.CHILD_ASSOC_TYPE);
        return (Ancestor.Builder) this;
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getChildAssocType()}, by mapping the existing
     * value to a new value.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code mapper} is null or returns a null value
     * @throws IllegalStateException if the field has not been set
     */
    public Ancestor.Builder mapChildAssocType(UnaryOperator<String> mapper) {
        Objects.requireNonNull(mapper);
        return setChildAssocType(mapper.apply(getChildAssocType()));
    }

    /**
     * Returns the value that will be returned by {@link Ancestor#getChildAssocType()}.
     *
     * @throws IllegalStateException if the field has not been set
     */
    public String getChildAssocType() {
        if (_unsetProperties.contains(Property.CHILD_ASSOC_TYPE)) {
            throw new IllegalStateException("childAssocType not set");
        }
        return childAssocType;
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getChildAssocName()}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code childAssocName} is null
     */
    @JsonProperty("childAssocName")
    public Ancestor.Builder setChildAssocName(String childAssocName) {
        this.childAssocName = Objects.requireNonNull(childAssocName);
        _unsetProperties.remove(Property.CHILD_ASSOC_NAME);
        return (Ancestor.Builder) this;
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getChildAssocName()}, by mapping the existing
     * value to a new value.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code mapper} is null or returns a null value
     * @throws IllegalStateException if the field has not been set
     */
    public Ancestor.Builder mapChildAssocName(UnaryOperator<String> mapper) {
        Objects.requireNonNull(mapper);
        return setChildAssocName(mapper.apply(getChildAssocName()));
    }

    /**
     * Returns the value that will be returned by {@link Ancestor#getChildAssocName()}.
     *
     * @throws IllegalStateException if the field has not been set
     */
    public String getChildAssocName() {
        if (_unsetProperties.contains(Property.CHILD_ASSOC_NAME)) {
            throw new IllegalStateException("childAssocName not set");
        }
        return childAssocName;
    }

    /**
     * Sets the value to be returned by {@link Ancestor#getQNamePathMatch()}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code qNamePathMatch} is null
     */
    @JsonProperty("QNamePathMatch")
    public Ancestor.Builder setQNamePathMatch(QNamePathMatch qNamePathMatch) {
        Objects.requireNonNull(qNamePathMatch);
        // When the current holder is a builder, it is refilled in place rather than replaced.
        // Anyone holding that builder from getQNamePathMatchBuilder() then sees the new value.
        if (this.QNamePathMatch == null || this.QNamePathMatch instanceof QNamePathMatch) {
            this.QNamePathMatch = qNamePathMatch;
        } else {
            QNamePathMatch.Builder builder = (QNamePathMatch.Builder) this.QNamePathMatch;
            builder.clear();
            builder.mergeFrom(qNamePathMatch);
        }
        return (Ancestor.Builder) this;
    }

    /**
     * Builds {@code qNamePathMatch} and sets the result as the value to be returned by
     * {@link Ancestor#getQNamePathMatch()}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code qNamePathMatch} is null
     */
    public Ancestor.Builder setQNamePathMatch(QNamePathMatch.Builder qNamePathMatch) {
        // The argument is built at once, so later edits to that builder do not reach this one.
        return setQNamePathMatch(qNamePathMatch.build());
    }

    /**
     * Applies {@code mutator} to the {@link QNamePathMatch.Builder QNamePathMatch.Builder} used to
     * create the value to be returned by {@link Ancestor#getQNamePathMatch()}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code mutator} is null
     */
    public Ancestor.Builder mutateQNamePathMatch(Consumer<QNamePathMatch.Builder> mutator) {
        // Calling this turns a stored built value into a builder first, so repeated mutations
        // build on each other.
        mutator.accept(getQNamePathMatchBuilder());
        return (Ancestor.Builder) this;
    }

    /**
     * Returns a {@link QNamePathMatch.Builder} for the value that will be returned by {@link
     * Ancestor#getQNamePathMatch()}.
     */
    public QNamePathMatch.Builder getQNamePathMatchBuilder() {
        // Lazy conversion: null becomes an empty builder, and a built value becomes a builder
        // seeded from it. After that the same builder is returned on every call.
        if (QNamePathMatch == null) {
            QNamePathMatch = new QNamePathMatch.Builder();
        } else if (QNamePathMatch instanceof QNamePathMatch) {
            QNamePathMatch value = (QNamePathMatch) QNamePathMatch;
            QNamePathMatch = QNamePathMatch_Builder.from(value);
        }
        QNamePathMatch.Builder builder = (QNamePathMatch.Builder) QNamePathMatch;
        return builder;
    }

    /**
     * Initializes the value for the {@link Ancestor#getRef() ref}, {@link
     * Ancestor#getPath() path}, {@link Ancestor#getChildRef() childRef},
     * {@link Ancestor#getChildType() childType}, {@link Ancestor#getChildAssocType() childAssocType},
     * {@link Ancestor#getChildAssocName() childAssocName} and {@link
     * Ancestor#getQNamePathMatch() QNamePathMatch} attributes from the corresponding
     * attributes of {@code value}.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code value} is null
     */
    public Ancestor.Builder mergeFrom(Ancestor value) {
        // A fresh builder supplies the defaults. A property is copied unless the default builder
        // already has it set to an equal value. With no defaults, every required property is
        // copied.
        Ancestor_Builder defaults = new Ancestor.Builder();
        if (defaults._unsetProperties.contains(Property.REF)
            || !Objects.equals(value.getRef(), defaults.getRef())) {
            setRef(value.getRef());
        }
        // Path elements are appended, not replaced. Merging the same value twice duplicates them,
        // for example [a, b] becomes [a, b, a, b].
        addAllPath(value.getPath());
        if (defaults._unsetProperties.contains(Property.CHILD_REF)
            || !Objects.equals(value.getChildRef(), defaults.getChildRef())) {
            setChildRef(value.getChildRef());
        }
        if (defaults._unsetProperties.contains(Property.CHILD_TYPE)
            || !Objects.equals(value.getChildType(), defaults.getChildType())) {
            setChildType(value.getChildType());
        }
        if (defaults._unsetProperties.contains(Property.CHILD_ASSOC_TYPE)
            || !Objects.equals(value.getChildAssocType(), defaults.getChildAssocType())) {
            setChildAssocType(value.getChildAssocType());
        }
        if (defaults._unsetProperties.contains(Property.CHILD_ASSOC_NAME)
            || !Objects.equals(value.getChildAssocName(), defaults.getChildAssocName())) {
            setChildAssocName(value.getChildAssocName());
        }
        // With nothing stored yet, the source's built instance is kept as is. Otherwise it is
        // merged into this builder's QNamePathMatch builder.
        if (this.QNamePathMatch == null) {
            this.QNamePathMatch = value.getQNamePathMatch();
        } else {
            getQNamePathMatchBuilder().mergeFrom(value.getQNamePathMatch());
        }
        return (Ancestor.Builder) this;
    }

    /**
     * Initializes the value for the {@link Ancestor#getRef() ref}, {@link
     * Ancestor#getPath() path}, {@link Ancestor#getChildRef() childRef},
     * {@link Ancestor#getChildType() childType}, {@link Ancestor#getChildAssocType() childAssocType},
     * {@link Ancestor#getChildAssocName() childAssocName} and {@link
     * Ancestor#getQNamePathMatch() QNamePathMatch} attributes from the corresponding
     * attributes of {@code template}.
     *
     * <p>If the attribute was not set on {@code template}, the attribute will not be changed.
     *
     * @return this {@code Builder} object
     * @throws NullPointerException if {@code template} is null
     */
    public Ancestor.Builder mergeFrom(Ancestor.Builder template) {
        // The view through Ancestor_Builder is needed to read template's private fields, because
        // private members are not inherited by Ancestor.Builder.
        Ancestor_Builder base = template;
        Ancestor_Builder defaults = new Ancestor.Builder();
        // Only properties set on the template are copied. Unset ones leave this builder's value
        // and set state alone.
        if (!base._unsetProperties.contains(Property.REF)) {
            if (defaults._unsetProperties.contains(Property.REF)
                || !Objects.equals(template.getRef(), defaults.getRef())) {
                setRef(template.getRef());
            }
        }
        // Appends the template's elements, so existing path entries are kept ahead of them.
        addAllPath(base.path);
        if (!base._unsetProperties.contains(Property.CHILD_REF)) {
            if (defaults._unsetProperties.contains(Property.CHILD_REF)
                || !Objects.equals(template.getChildRef(), defaults.getChildRef())) {
                setChildRef(template.getChildRef());
            }
        }
        if (!base._unsetProperties.contains(Property.CHILD_TYPE)) {
            if (defaults._unsetProperties.contains(Property.CHILD_TYPE)
                || !Objects.equals(template.getChildType(), defaults.getChildType())) {
                setChildType(template.getChildType());
            }
        }
        if (!base._unsetProperties.contains(Property.CHILD_ASSOC_TYPE)) {
            if (defaults._unsetProperties.contains(Property.CHILD_ASSOC_TYPE)
                || !Objects.equals(template.getChildAssocType(), defaults.getChildAssocType())) {
                setChildAssocType(template.getChildAssocType());
            }
        }
        if (!base._unsetProperties.contains(Property.CHILD_ASSOC_NAME)) {
            if (defaults._unsetProperties.contains(Property.CHILD_ASSOC_NAME)
                || !Objects.equals(template.getChildAssocName(), defaults.getChildAssocName())) {
                setChildAssocName(template.getChildAssocName());
            }
        }
        // A built value from the template may be shared. A template builder is merged into this
        // builder's own builder instead, so later edits to the template do not leak in here.
        if (base.QNamePathMatch != null) {
            if (base.QNamePathMatch instanceof QNamePathMatch) {
                QNamePathMatch QNamePathMatchValue = (QNamePathMatch) base.QNamePathMatch;
                if (this.QNamePathMatch == null) {
                    this.QNamePathMatch = QNamePathMatchValue;
                } else {
                    getQNamePathMatchBuilder().mergeFrom(QNamePathMatchValue);
                }
            } else {
                getQNamePathMatchBuilder().mergeFrom(base.getQNamePathMatchBuilder());
            }
        }
        return (Ancestor.Builder) this;
    }

    /**
     * Resets the state of this builder to the desired defaults.
     *
     * @return this {@code Builder} object
     */
    public Ancestor.Builder clear() {
        // Each field goes back to what a new builder holds, and the unset set is restored, so the
        // required properties must be set again before build().
        Ancestor_Builder defaults = new Ancestor.Builder();
        this.ref = defaults.ref;
        clearPath();
        this.childRef = defaults.childRef;
        this.childType = defaults.childType;
        this.childAssocType = defaults.childAssocType;
        this.childAssocName = defaults.childAssocName;
        // A builder already handed out is cleared in place so it stays attached to this one. A
        // plain value is just dropped.
        if (this.QNamePathMatch == null || this.QNamePathMatch instanceof QNamePathMatch) {
            this.QNamePathMatch = null;
        } else {
            QNamePathMatch.Builder QNamePathMatchBuilder = (QNamePathMatch.Builder) this.QNamePathMatch;
            QNamePathMatchBuilder.clear();
        }
        _unsetProperties.clear();
        _unsetProperties.addAll(defaults._unsetProperties);
        return (Ancestor.Builder) this;
    }

    /**
     * Returns a newly-created {@link Ancestor} based on the contents of the {@code Builder}.
     *
     * @throws IllegalStateException if any field has not been set
     */
    public Ancestor build() {
        // The message lists the missing names in enum order, for example "Not set: [ref,
        // childType]".
        if (!_unsetProperties.isEmpty()) {
            throw new IllegalStateException("Not set: " + _unsetProperties);
        }
        return new Value(this);
    }

    /**
     * Returns a newly-created partial {@link Ancestor}.
     * State checking will not be performed.
     */
    public Ancestor buildPartial() {
        // No check is done. Getters on the result throw UnsupportedOperationException for
        // properties that were never set.
        return new Partial(this);
    }

    /**
     * Marks the implementations produced here so from() can rebuild them directly.
     */
    private static abstract class Rebuildable implements Ancestor {
        public abstract Ancestor.Builder toBuilder();
    }

    /**
     * Immutable result of build(). Every required field was set when it was created.
     */
    private static final class Value extends Rebuildable {
        private final String ref;
        private final List<String> path;
        private final String childRef;
        private final String childType;
        private final String childAssocType;
        private final String childAssocName;
        private final QNamePathMatch QNamePathMatch;

        private Value(Ancestor_Builder builder) {
            this.ref = builder.ref;
            // The path is copied, so later changes to the builder do not affect this value.
            this.path = immutableList(builder.path);
            this.childRef = builder.childRef;
            this.childType = builder.childType;
            this.childAssocType = builder.childAssocType;
            this.childAssocName = builder.childAssocName;
            if (builder.QNamePathMatch == null) {
                // A QNamePathMatch that was never set becomes whatever an empty
                // QNamePathMatch.Builder builds.
                this.QNamePathMatch = new QNamePathMatch.Builder().build();
            } else if (builder.QNamePathMatch instanceof QNamePathMatch) {
                this.QNamePathMatch = (QNamePathMatch) builder.QNamePathMatch;
            } else {
                QNamePathMatch.Builder QNamePathMatchBuilder = (QNamePathMatch.Builder) builder.QNamePathMatch;
                this.QNamePathMatch = QNamePathMatchBuilder.build();
            }
        }

        @JsonProperty("ref")
        @Override
        public String getRef() {
            return ref;
        }

        @JsonProperty("path")
        @Override
        public List<String> getPath() {
            return path;
        }

        @JsonProperty("childRef")
        @Override
        public String getChildRef() {
            return childRef;
        }

        @JsonProperty("childType")
        @Override
        public String getChildType() {
            return childType;
        }

        @JsonProperty("childAssocType")
        @Override
        public String getChildAssocType() {
            return childAssocType;
        }

        @JsonProperty("childAssocName")
        @Override
        public String getChildAssocName() {
            return childAssocName;
        }

        @JsonProperty("QNamePathMatch")
        @Override
        public QNamePathMatch getQNamePathMatch() {
            return QNamePathMatch;
        }

        @Override
        public Ancestor.Builder toBuilder() {
            // Fields are copied directly, bypassing the setters. The unset set is emptied because
            // every property was present here.
            Ancestor_Builder builder = new Ancestor.Builder();
            builder.ref = this.ref;
            builder.path.addAll(this.path);
            builder.childRef = this.childRef;
            builder.childType = this.childType;
            builder.childAssocType = this.childAssocType;
            builder.childAssocName = this.childAssocName;
            // A fresh builder wraps the held QNamePathMatch, so mutating the new builder cannot
            // alter this value.
            builder.QNamePathMatch = QNamePathMatch_Builder.from(QNamePathMatch);
            builder._unsetProperties.clear();
            return (Ancestor.Builder) builder;
        }

        @Override
        public boolean equals(Object obj) {
            // A Value never equals a Partial, even when the fields match.
            if (!(obj instanceof Value)) {
                return false;
            }
            Value other = (Value) obj;
            return Objects.equals(ref, other.ref)
                && Objects.equals(path, other.path)
                && Objects.equals(childRef, other.childRef)
                && Objects.equals(childType, other.childType)
                && Objects.equals(childAssocType, other.childAssocType)
                && Objects.equals(childAssocName, other.childAssocName)
                && Objects.equals(QNamePathMatch, other.QNamePathMatch);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ref,path,childRef,childType,childAssocType,childAssocName,QNamePathMatch);
        }

        @Override
        public String toString() {
            return "Ancestor{"
                      + "ref=" + ref
                + ", " + "path=" + path
                + ", " + "childRef=" + childRef
                + ", " + "childType=" + childType
                + ", " + "childAssocType=" + childAssocType
                + ", " + "childAssocName=" + childAssocName
                + ", " + "QNamePathMatch=" + QNamePathMatch
                + "}";
        }
    }

    /**
     * Result of buildPartial(). It keeps its own record of which properties were missing.
     */
    private static final class Partial extends Rebuildable {
        private final String ref;
        private final List<String> path;
        private final String childRef;
        private final String childType;
        private final String childAssocType;
        private final String childAssocName;
        private final QNamePathMatch QNamePathMatch;
        private final EnumSet<Property> _unsetProperties;

        Partial(Ancestor_Builder builder) {
            this.ref = builder.ref;
            this.path = immutableList(builder.path);
            this.childRef = builder.childRef;
            this.childType = builder.childType;
            this.childAssocType = builder.childAssocType;
            this.childAssocName = builder.childAssocName;
            if (builder.QNamePathMatch == null) {
                this.QNamePathMatch = new QNamePathMatch.Builder().buildPartial();
            } else if (builder.QNamePathMatch instanceof QNamePathMatch) {
                this.QNamePathMatch = (QNamePathMatch) builder.QNamePathMatch;
            } else {
                QNamePathMatch.Builder QNamePathMatchBuilder = (QNamePathMatch.Builder) builder.QNamePathMatch;
                this.QNamePathMatch = QNamePathMatchBuilder.buildPartial();
            }
            // The set is cloned so that later builder changes do not change what this object
            // reports as unset.
            this._unsetProperties = builder._unsetProperties.clone();
        }

        @JsonProperty("ref")
        @Override
        public String getRef() {
            // Unset properties throw UnsupportedOperationException here, while the builder's
            // getters throw IllegalStateException.
            if (_unsetProperties.contains(Property.REF)) {
                throw new UnsupportedOperationException("ref not set");
            }
            return ref;
        }

        @JsonProperty("path")
        @Override
        public List<String> getPath() {
            return path;
        }

        @JsonProperty("childRef")
        @Override
        public String getChildRef() {
            if (_unsetProperties.contains(Property.CHILD_REF)) {
                throw new UnsupportedOperationException("childRef not set");
            }
            return childRef;
        }

        @JsonProperty("childType")
        @Override
        public String getChildType() {
            if (_unsetProperties.contains(Property.CHILD_TYPE)) {
                throw new UnsupportedOperationException("childType not set");
            }
            return childType;
        }

        @JsonProperty("childAssocType")
        @Override
        public String getChildAssocType() {
            if (_unsetProperties.contains(Property.CHILD_ASSOC_TYPE)) {
                throw new UnsupportedOperationException("childAssocType not set");
            }
            return childAssocType;
        }

        @JsonProperty("childAssocName")
        @Override
        public String getChildAssocName() {
            if (_unsetProperties.contains(Property.CHILD_ASSOC_NAME)) {
                throw new UnsupportedOperationException("childAssocName not set");
            }
            return childAssocName;
        }

        @JsonProperty("QNamePathMatch")
        @Override
        public QNamePathMatch getQNamePathMatch() {
            return QNamePathMatch;
        }

        /**
         * build() runs buildPartial(), so rebuilding a partial value does not start failing on
         * properties that were never set.
         */
        private static class PartialBuilder extends Ancestor.Builder {
            @Override
            public Ancestor build() {
                return buildPartial();
            }
        }

        @Override
        public Ancestor.Builder toBuilder() {
            Ancestor_Builder builder = new PartialBuilder();
            builder.ref = this.ref;
            builder.path.addAll(this.path);
            builder.childRef = this.childRef;
            builder.childType = this.childType;
            builder.childAssocType = this.childAssocType;
            builder.childAssocName = this.childAssocName;
            builder.QNamePathMatch = QNamePathMatch_Builder.from(QNamePathMatch);
            builder._unsetProperties.clear();
            // The partial's missing properties stay marked unset in the new builder.
            builder._unsetProperties.addAll(this._unsetProperties);
            return (Ancestor.Builder) builder;
        }

        @Override
        public boolean equals(Object obj) {
            // The unset set is part of equality, so two partials differ if different properties
            // are missing, even when the stored fields match.
            if (!(obj instanceof Partial)) {
                return false;
            }
            Partial other = (Partial) obj;
            return Objects.equals(ref, other.ref)
                && Objects.equals(path, other.path)
                && Objects.equals(childRef, other.childRef)
                && Objects.equals(childType, other.childType)
                && Objects.equals(childAssocType, other.childAssocType)
                && Objects.equals(childAssocName, other.childAssocName)
                && Objects.equals(QNamePathMatch, other.QNamePathMatch)
                && Objects.equals(_unsetProperties, other._unsetProperties);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ref,path,childRef,childType,childAssocType,childAssocName,QNamePathMatch,_unsetProperties);
        }

        @Override
        public String toString() {
            // Unset properties are left out, while path and QNamePathMatch always appear. An empty
            // partial prints "partial Ancestor{path=[], QNamePathMatch=...}".
            StringBuilder result = new StringBuilder("partial Ancestor{");
            if (!_unsetProperties.contains(Property.REF)) {
                result.append("ref=").append(ref).append(", ");
            }
            result.append(("path=") + path);
            if (!_unsetProperties.contains(Property.CHILD_REF)) {
                result.append(", ").append(("childRef=") + childRef);
            }
            if (!_unsetProperties.contains(Property.CHILD_TYPE)) {
                result.append(", ").append(("childType=") + childType);
            }
            if (!_unsetProperties.contains(Property.CHILD_ASSOC_TYPE)) {
                result.append(", ").append(("childAssocType=") + childAssocType);
            }
            if (!_unsetProperties.contains(Property.CHILD_ASSOC_NAME)) {
                result.append(", ").append(("childAssocName=") + childAssocName);
            }
            result.append(", ").append(("QNamePathMatch=") + QNamePathMatch);
            return result.append("}").toString();
        }
    }

    /**
     * Each branch returns an unmodifiable list that does not depend on the source afterwards. Zero
     * elements give the shared empty list, one gives a singleton, and more give a copy.
     */
    private static <E> List<E> immutableList(List<E> list) {
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }
}
