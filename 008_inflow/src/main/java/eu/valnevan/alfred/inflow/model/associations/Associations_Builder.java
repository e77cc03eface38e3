package eu.valnevan.alfred.inflow.model.associations;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.BaseStream;

/**
 * {@code Associations.Builder} collects elements of {@link Associations Associations}.
 */
abstract class Associations_Builder {
    public static Associations.Builder from(Associations value) {
        // Value and Partial rebuild themselves, so a partial instance comes back as a builder
        // whose build stays partial. Any other implementation is copied into a fresh builder
        // through its getters.
        if (value instanceof Rebuildable) {
            return ((Rebuildable) value).toBuilder();
        }
        return new Associations.Builder().mergeFrom(value);
    }

    /**
     * The five lists are created once and never replaced. clear empties them in place, so views
     * returned by the getBuildersOf methods stay attached to this builder.
     */
    private final AncestorBuilderList ancestors = new AncestorBuilderList();
    private final ChildAssociationBuilderList childAssociations = new ChildAssociationBuilderList();
    /**
     * Parent associations share the element type and the list class with child associations, but
     * they are kept in a separate list.
     */
    private final ChildAssociationBuilderList parentAssociations = new ChildAssociationBuilderList();
    private final PeerAssociationBuilderList targetAssociations = new PeerAssociationBuilderList();
    private final PeerAssociationBuilderList sourceAssociations = new PeerAssociationBuilderList();

    /**
     * Adds {@code element} to {@code ancestors} list.
     * @param element A ancestors element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAncestors(Ancestor element) {
        ancestors.addValue(element);
        // The cast relies on every instance being an Associations.Builder; for any other subclass
        // it would throw ClassCastException.
        return (Associations.Builder) this;
    }

    /**
     * Adds {@code element} to {@code ancestors} list.
     * @param element A Ancestor element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAncestors(Ancestor.Builder element) {
        // The incoming builder is copied, so later changes to it do not alter this list.
        ancestors.add(new Ancestor.Builder().mergeFrom(element));
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code ancestors} list.
     * @param elements An array of ancestors elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAncestors(Ancestor... elements) {
        // Arrays.asList yields a sized spliterator, so the list is pre-sized for all the elements
        // before any of them is added.
        return addAllAncestors(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code ancestors} list.
     * @param elements An array of Ancestor elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAncestors(Ancestor.Builder... elements) {
        return addAllBuildersOfAncestors(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code ancestors} list.
     * @param elements A spliterator of ancestors elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllAncestors(Spliterator<? extends Ancestor> elements) {
        // The list is pre-sized only when the spliterator reports an exact size. The sum is
        // computed in long so it cannot wrap. For example, 3 held plus 5 incoming gives a capacity
        // of 8. An estimate of Integer.MAX_VALUE with 1 held gives 2147483648, so that step is
        // skipped and the list grows as elements arrive.
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + ancestors.size();
            if (newSize <= Integer.MAX_VALUE) {
                ancestors.ensureCapacity((int) newSize);
            }
        }
        // Each element goes through addAncestors(Ancestor). A null element therefore stops with
        // NullPointerException, after the earlier elements have already been added.
        elements.forEachRemaining(this::addAncestors);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code ancestors} list.
     * @param elements A spliterator of Ancestor elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfAncestors(Spliterator<? extends Ancestor.Builder> elements) {
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + ancestors.size();
            if (newSize <= Integer.MAX_VALUE) {
                ancestors.ensureCapacity((int) newSize);
            }
        }
        // Each builder goes through addAncestors(Ancestor.Builder), which stores a copy, so later
        // changes to the caller's builders do not reach this list.
        elements.forEachRemaining(this::addAncestors);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code ancestors} list.
     * @param elements An iterable of ancestors elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("ancestors")
    public Associations.Builder addAllAncestors(Iterable<? extends Ancestor> elements) {
        // Jackson binds the "ancestors" property to this method when deserializing, so elements
        // from JSON are appended to whatever the builder already holds.
        return addAllAncestors(elements.spliterator());
    }

    /**
     * Adds elements to {@code ancestors} list.
     * @param elements An iterable of Ancestor elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfAncestors(Iterable<? extends Ancestor.Builder> elements) {
        return addAllBuildersOfAncestors(elements.spliterator());
    }

    /**
     * Adds elements to {@code ancestors} list.
     * @param elements A stream of ancestors elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllAncestors(BaseStream<? extends Ancestor, ?> elements) {
        // Taking the spliterator is a terminal operation, so the stream is consumed and cannot be
        // reused afterwards.
        return addAllAncestors(elements.spliterator());
    }

    /**
     * Adds elements to {@code ancestors} list.
     * @param elements A stream of Ancestor elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfAncestors(BaseStream<? extends Ancestor.Builder, ?> elements) {
        return addAllBuildersOfAncestors(elements.spliterator());
    }

    /**
     * Modifies ancestors list using passed {@code mutator}.
     * @param mutator A mutator for non-null ancestors list
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder mutateAncestors(Consumer<? super List<Ancestor.Builder>> mutator) {
        // The mutator receives the live list, not a copy. Builders it adds are stored without
        // copying, and calling get on the list converts stored values into builders in place.
        mutator.accept(ancestors);
        return (Associations.Builder) this;
    }

    /**
     * Clears {@code ancestors} list.
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder clearAncestors() {
        ancestors.clear();
        return (Associations.Builder) this;
    }

    /**
     * Gets non-null list of {@code Ancestor.Builder} elements to initialize builder for ancestors list.
     * @return Non-modifiable view of the ancestors builders
     */
    public List<Ancestor.Builder> getBuildersOfAncestors() {
      // This is a read-only view of the live list, so it reflects later additions and clears.
      // Calling get on it still converts stored values into builders, and changes to those
      // builders do reach this builder.
      return Collections.unmodifiableList(ancestors);
    }

    /**
     * Adds {@code element} to {@code childAssociations} list.
     * @param element A childAssociations element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addChildAssociations(ChildAssociation element) {
        childAssociations.addValue(element);
        return (Associations.Builder) this;
    }

    /**
     * Adds {@code element} to {@code childAssociations} list.
     * @param element A ChildAssociation element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addChildAssociations(ChildAssociation.Builder element) {
        // The incoming builder is copied, so later changes to it do not alter this list.
        childAssociations.add(new ChildAssociation.Builder().mergeFrom(element));
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code childAssociations} list.
     * @param elements An array of childAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addChildAssociations(ChildAssociation... elements) {
        return addAllChildAssociations(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code childAssociations} list.
     * @param elements An array of ChildAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addChildAssociations(ChildAssociation.Builder... elements) {
        return addAllBuildersOfChildAssociations(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code childAssociations} list.
     * @param elements A spliterator of childAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllChildAssociations(Spliterator<? extends ChildAssociation> elements) {
        // Pre-sizes only for an exact size whose sum with the current size fits in an int.
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + childAssociations.size();
            if (newSize <= Integer.MAX_VALUE) {
                childAssociations.ensureCapacity((int) newSize);
            }
        }
        // Goes through addChildAssociations(ChildAssociation), so a null element throws after the
        // earlier elements were added.
        elements.forEachRemaining(this::addChildAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code childAssociations} list.
     * @param elements A spliterator of ChildAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfChildAssociations(Spliterator<? extends ChildAssociation.Builder> elements) {
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + childAssociations.size();
            if (newSize <= Integer.MAX_VALUE) {
                childAssociations.ensureCapacity((int) newSize);
            }
        }
        // Each builder is copied on the way in.
        elements.forEachRemaining(this::addChildAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code childAssociations} list.
     * @param elements An iterable of childAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("childAssociations")
    public Associations.Builder addAllChildAssociations(Iterable<? extends ChildAssociation> elements) {
        // Jackson binds "childAssociations" here, appending rather than replacing.
        return addAllChildAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code childAssociations} list.
     * @param elements An iterable of ChildAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfChildAssociations(Iterable<? extends ChildAssociation.Builder> elements) {
        return addAllBuildersOfChildAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code childAssociations} list.
     * @param elements A stream of childAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllChildAssociations(BaseStream<? extends ChildAssociation, ?> elements) {
        return addAllChildAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code childAssociations} list.
     * @param elements A stream of ChildAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfChildAssociations(BaseStream<? extends ChildAssociation.Builder, ?> elements) {
        return addAllBuildersOfChildAssociations(elements.spliterator());
    }

    /**
     * Modifies childAssociations list using passed {@code mutator}.
     * @param mutator A mutator for non-null childAssociations list
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder mutateChildAssociations(Consumer<? super List<ChildAssociation.Builder>> mutator) {
        // The mutator gets the live list; builders it adds are not copied.
        mutator.accept(childAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Clears {@code childAssociations} list.
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder clearChildAssociations() {
        childAssociations.clear();
        return (Associations.Builder) this;
    }

    /**
     * Gets non-null list of {@code ChildAssociation.Builder} elements to initialize builder for childAssociations list.
     * @return Non-modifiable view of the childAssociations builders
     */
    public List<ChildAssociation.Builder> getBuildersOfChildAssociations() {
      // A live read-only view; get on it still converts stored values into builders.
      return Collections.unmodifiableList(childAssociations);
    }

    /**
     * Adds {@code element} to {@code parentAssociations} list.
     * @param element A parentAssociations element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addParentAssociations(ChildAssociation element) {
        parentAssociations.addValue(element);
        return (Associations.Builder) this;
    }

    /**
     * Adds {@code element} to {@code parentAssociations} list.
     * @param element A ChildAssociation element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addParentAssociations(ChildAssociation.Builder element) {
        // The incoming builder is copied, so later changes to it do not alter this list.
        parentAssociations.add(new ChildAssociation.Builder().mergeFrom(element));
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code parentAssociations} list.
     * @param elements An array of parentAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addParentAssociations(ChildAssociation... elements) {
        return addAllParentAssociations(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code parentAssociations} list.
     * @param elements An array of ChildAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addParentAssociations(ChildAssociation.Builder... elements) {
        return addAllBuildersOfParentAssociations(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code parentAssociations} list.
     * @param elements A spliterator of parentAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllParentAssociations(Spliterator<? extends ChildAssociation> elements) {
        // Pre-sizes only for an exact size whose sum with the current size fits in an int.
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + parentAssociations.size();
            if (newSize <= Integer.MAX_VALUE) {
                parentAssociations.ensureCapacity((int) newSize);
            }
        }
        // Goes through addParentAssociations(ChildAssociation), so a null element throws after the
        // earlier elements were added.
        elements.forEachRemaining(this::addParentAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code parentAssociations} list.
     * @param elements A spliterator of ChildAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfParentAssociations(Spliterator<? extends ChildAssociation.Builder> elements) {
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + parentAssociations.size();
            if (newSize <= Integer.MAX_VALUE) {
                parentAssociations.ensureCapacity((int) newSize);
            }
        }
        elements.forEachRemaining(this::addParentAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code parentAssociations} list.
     * @param elements An iterable of parentAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("parentAssociations")
    public Associations.Builder addAllParentAssociations(Iterable<? extends ChildAssociation> elements) {
        // Jackson binds "parentAssociations" here, appending rather than replacing.
        return addAllParentAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code parentAssociations} list.
     * @param elements An iterable of ChildAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfParentAssociations(Iterable<? extends ChildAssociation.Builder> elements) {
        return addAllBuildersOfParentAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code parentAssociations} list.
     * @param elements A stream of parentAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllParentAssociations(BaseStream<? extends ChildAssociation, ?> elements) {
        return addAllParentAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code parentAssociations} list.
     * @param elements A stream of ChildAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfParentAssociations(BaseStream<? extends ChildAssociation.Builder, ?> elements) {
        return addAllBuildersOfParentAssociations(elements.spliterator());
    }

    /**
     * Modifies parentAssociations list using passed {@code mutator}.
     * @param mutator A mutator for non-null parentAssociations list
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder mutateParentAssociations(Consumer<? super List<ChildAssociation.Builder>> mutator) {
        // The mutator gets the live list; builders it adds are not copied.
        mutator.accept(parentAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Clears {@code parentAssociations} list.
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder clearParentAssociations() {
        parentAssociations.clear();
        return (Associations.Builder) this;
    }

    /**
     * Gets non-null list of {@code ChildAssociation.Builder} elements to initialize builder for parentAssociations list.
     * @return Non-modifiable view of the parentAssociations builders
     */
    public List<ChildAssociation.Builder> getBuildersOfParentAssociations() {
      // A live read-only view; get on it still converts stored values into builders.
      return Collections.unmodifiableList(parentAssociations);
    }

    /**
     * Adds {@code element} to {@code targetAssociations} list.
     * @param element A targetAssociations element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addTargetAssociations(PeerAssociation element) {
        targetAssociations.addValue(element);
        return (Associations.Builder) this;
    }

    /**
     * Adds {@code element} to {@code targetAssociations} list.
     * @param element A PeerAssociation element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addTargetAssociations(PeerAssociation.Builder element) {
        // The incoming builder is copied, so later changes to it do not alter this list.
        targetAssociations.add(new PeerAssociation.Builder().mergeFrom(element));
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code targetAssociations} list.
     * @param elements An array of targetAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addTargetAssociations(PeerAssociation... elements) {
        return addAllTargetAssociations(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code targetAssociations} list.
     * @param elements An array of PeerAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addTargetAssociations(PeerAssociation.Builder... elements) {
        return addAllBuildersOfTargetAssociations(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code targetAssociations} list.
     * @param elements A spliterator of targetAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllTargetAssociations(Spliterator<? extends PeerAssociation> elements) {
        // Pre-sizes only for an exact size whose sum with the current size fits in an int.
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + targetAssociations.size();
            if (newSize <= Integer.MAX_VALUE) {
                targetAssociations.ensureCapacity((int) newSize);
            }
        }
        // Goes through addTargetAssociations(PeerAssociation), so a null element throws after the
        // earlier elements were added.
        elements.forEachRemaining(this::addTargetAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code targetAssociations} list.
     * @param elements A spliterator of PeerAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfTargetAssociations(Spliterator<? extends PeerAssociation.Builder> elements) {
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + targetAssociations.size();
            if (newSize <= Integer.MAX_VALUE) {
                targetAssociations.ensureCapacity((int) newSize);
            }
        }
        elements.forEachRemaining(this::addTargetAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code targetAssociations} list.
     * @param elements An iterable of targetAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("targetAssociations")
    public Associations.Builder addAllTargetAssociations(Iterable<? extends PeerAssociation> elements) {
        // Jackson binds "targetAssociations" here, appending rather than replacing.
        return addAllTargetAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code targetAssociations} list.
     * @param elements An iterable of PeerAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfTargetAssociations(Iterable<? extends PeerAssociation.Builder> elements) {
        return addAllBuildersOfTargetAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code targetAssociations} list.
     * @param elements A stream of targetAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllTargetAssociations(BaseStream<? extends PeerAssociation, ?> elements) {
        return addAllTargetAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code targetAssociations} list.
     * @param elements A stream of PeerAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfTargetAssociations(BaseStream<? extends PeerAssociation.Builder, ?> elements) {
        return addAllBuildersOfTargetAssociations(elements.spliterator());
    }

    /**
     * Modifies targetAssociations list using passed {@code mutator}.
     * @param mutator A mutator for non-null targetAssociations list
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder mutateTargetAssociations(Consumer<? super List<PeerAssociation.Builder>> mutator) {
        // The mutator gets the live list; builders it adds are not copied.
        mutator.accept(targetAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Clears {@code targetAssociations} list.
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder clearTargetAssociations() {
        targetAssociations.clear();
        return (Associations.Builder) this;
    }

    /**
     * Gets non-null list of {@code PeerAssociation.Builder} elements to initialize builder for targetAssociations list.
     * @return Non-modifiable view of the targetAssociations builders
     */
    public List<PeerAssociation.Builder> getBuildersOfTargetAssociations() {
      // A live read-only view; get on it still converts stored values into builders.
      return Collections.unmodifiableList(targetAssociations);
    }

    /**
     * Adds {@code element} to {@code sourceAssociations} list.
     * @param element A sourceAssociations element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addSourceAssociations(PeerAssociation element) {
        sourceAssociations.addValue(element);
        return (Associations.Builder) this;
    }

    /**
     * Adds {@code element} to {@code sourceAssociations} list.
     * @param element A PeerAssociation element
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addSourceAssociations(PeerAssociation.Builder element) {
        // The incoming builder is copied, so later changes to it do not alter this list.
        sourceAssociations.add(new PeerAssociation.Builder().mergeFrom(element));
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code sourceAssociations} list.
     * @param elements An array of sourceAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addSourceAssociations(PeerAssociation... elements) {
        return addAllSourceAssociations(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code sourceAssociations} list.
     * @param elements An array of PeerAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addSourceAssociations(PeerAssociation.Builder... elements) {
        return addAllBuildersOfSourceAssociations(Arrays.asList(elements));
    }

    /**
     * Adds elements to {@code sourceAssociations} list.
     * @param elements A spliterator of sourceAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllSourceAssociations(Spliterator<? extends PeerAssociation> elements) {
        // Pre-sizes only for an exact size whose sum with the current size fits in an int.
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + sourceAssociations.size();
            if (newSize <= Integer.MAX_VALUE) {
                sourceAssociations.ensureCapacity((int) newSize);
            }
        }
        // Goes through addSourceAssociations(PeerAssociation), so a null element throws after the
        // earlier elements were added.
        elements.forEachRemaining(this::addSourceAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code sourceAssociations} list.
     * @param elements A spliterator of PeerAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfSourceAssociations(Spliterator<? extends PeerAssociation.Builder> elements) {
        if ((elements.characteristics() & Spliterator.SIZED) != 0) {
            long newSize = elements.estimateSize() + sourceAssociations.size();
            if (newSize <= Integer.MAX_VALUE) {
                sourceAssociations.ensureCapacity((int) newSize);
            }
        }
        elements.forEachRemaining(this::addSourceAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Adds elements to {@code sourceAssociations} list.
     * @param elements An iterable of sourceAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("sourceAssociations")
    public Associations.Builder addAllSourceAssociations(Iterable<? extends PeerAssociation> elements) {
        // Jackson binds "sourceAssociations" here, appending rather than replacing.
        return addAllSourceAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code sourceAssociations} list.
     * @param elements An iterable of PeerAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfSourceAssociations(Iterable<? extends PeerAssociation.Builder> elements) {
        return addAllBuildersOfSourceAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code sourceAssociations} list.
     * @param elements A stream of sourceAssociations elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllSourceAssociations(BaseStream<? extends PeerAssociation, ?> elements) {
        return addAllSourceAssociations(elements.spliterator());
    }

    /**
     * Adds elements to {@code sourceAssociations} list.
     * @param elements A stream of PeerAssociation elements
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder addAllBuildersOfSourceAssociations(BaseStream<? extends PeerAssociation.Builder, ?> elements) {
        return addAllBuildersOfSourceAssociations(elements.spliterator());
    }

    /**
     * Modifies sourceAssociations list using passed {@code mutator}.
     * @param mutator A mutator for non-null sourceAssociations list
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder mutateSourceAssociations(Consumer<? super List<PeerAssociation.Builder>> mutator) {
        // The mutator gets the live list; builders it adds are not copied.
        mutator.accept(sourceAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Clears {@code sourceAssociations} list.
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder clearSourceAssociations() {
        sourceAssociations.clear();
        return (Associations.Builder) this;
    }

    /**
     * Gets non-null list of {@code PeerAssociation.Builder} elements to initialize builder for sourceAssociations list.
     * @return Non-modifiable view of the sourceAssociations builders
     */
    public List<PeerAssociation.Builder> getBuildersOfSourceAssociations() {
      // A live read-only view; get on it still converts stored values into builders.
      return Collections.unmodifiableList(sourceAssociations);
    }

    /**
     * Copy values of Associations into this builder
     * @param value An instance from which values to copy
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder mergeFrom(Associations value) {
        // Appends the value's lists and does not replace this builder's contents; call clear first
        // to overwrite. Elements are stored as the value holds them, not copied, and a null
        // element stops with NullPointerException.
        addAllAncestors(value.getAncestors());
        addAllChildAssociations(value.getChildAssociations());
        addAllParentAssociations(value.getParentAssociations());
        addAllTargetAssociations(value.getTargetAssociations());
        addAllSourceAssociations(value.getSourceAssociations());
        return (Associations.Builder) this;
    }

    /**
     * Copy values of Associations into this builder
     * @param template An instance from which values to copy
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder mergeFrom(Associations.Builder template) {
        // Private fields can only be reached through a reference of this declaring type. The
        // template is therefore widened before its lists are read.
        Associations_Builder base = template;
        // Iterating the template's list goes through its get, which converts any values stored in
        // the template into builders in place. Each one is then copied by
        // addAncestors(Ancestor.Builder), so the two builders never share element builders.
        // Entries are appended to what this builder already holds.
        addAllBuildersOfAncestors(base.ancestors);
        addAllBuildersOfChildAssociations(base.childAssociations);
        addAllBuildersOfParentAssociations(base.parentAssociations);
        addAllBuildersOfTargetAssociations(base.targetAssociations);
        addAllBuildersOfSourceAssociations(base.sourceAssociations);
        return (Associations.Builder) this;
    }

    /**
     * Clear all attributes to the builder
     * @return {@code this} builder for use in a chained invocation
     */
    public Associations.Builder clear() {
        // Empties all five lists in place.
        clearAncestors();
        clearChildAssociations();
        clearParentAssociations();
        clearTargetAssociations();
        clearSourceAssociations();
        return (Associations.Builder) this;
    }

    /**
     * Create new instance built from fields collected in this builder
     * @return New instance
     * @see #buildPartial()
     */
    public Associations build() {
        // Each element builder held is built with its own build method, and stored values pass
        // through unchanged. The lists in the result are snapshots, so later changes to this
        // builder do not affect it.
        return new Value(this);
    }

    /**
     * Create new instance built from fields collected in this builder, does
     * not check for missing required properties, so some properties
     * in new object might be unset, but it will be in consistent state.
     * @return New instance
     * @see #build()
     */
    public Associations buildPartial() {
        // Works like build, except that each element builder is built with its buildPartial.
        return new Partial(this);
    }

    /**
     * Marks the two result classes that can hand back a builder of the matching kind. from checks
     * for this type.
     */
    private abstract static class Rebuildable implements Associations {
        public abstract Associations.Builder toBuilder();
    }

    /**
     * Result of build. Each list comes from the matching builder list's build and cannot be
     * modified.
     */
    private static final class Value extends Rebuildable {
        private final List<Ancestor> ancestors;
        private final List<ChildAssociation> childAssociations;
        private final List<ChildAssociation> parentAssociations;
        private final List<PeerAssociation> targetAssociations;
        private final List<PeerAssociation> sourceAssociations;

        private Value(Associations_Builder builder) {
            this.ancestors = builder.ancestors.build();
            this.childAssociations = builder.childAssociations.build();
            this.parentAssociations = builder.parentAssociations.build();
            this.targetAssociations = builder.targetAssociations.build();
            this.sourceAssociations = builder.sourceAssociations.build();
        }

        @Override
        @JsonProperty("ancestors")
        public List<Ancestor> getAncestors() {
            return ancestors;
        }

        @Override
        @JsonProperty("childAssociations")
        public List<ChildAssociation> getChildAssociations() {
            return childAssociations;
        }

        @Override
        @JsonProperty("parentAssociations")
        public List<ChildAssociation> getParentAssociations() {
            return parentAssociations;
        }

        @Override
        @JsonProperty("targetAssociations")
        public List<PeerAssociation> getTargetAssociations() {
            return targetAssociations;
        }

        @Override
        @JsonProperty("sourceAssociations")
        public List<PeerAssociation> getSourceAssociations() {
            return sourceAssociations;
        }

        @Override
        public Associations.Builder toBuilder() {
            // Uses a plain builder, so a value rebuilt from here goes through build again.
            Associations_Builder builder = new Associations.Builder();
            builder.addAllAncestors(ancestors);
            builder.addAllChildAssociations(childAssociations);
            builder.addAllParentAssociations(parentAssociations);
            builder.addAllTargetAssociations(targetAssociations);
            builder.addAllSourceAssociations(sourceAssociations);
            return (Associations.Builder) builder;
        }

        @Override
        public boolean equals(Object obj) {
            // A Value never equals a Partial, even when the lists are identical, because each
            // class accepts only its own type.
            if (!(obj instanceof Value)) {
                return false;
            }
            Value other = (Value) obj;
            return Objects.equals(ancestors, other.ancestors)
                && Objects.equals(childAssociations, other.childAssociations)
                && Objects.equals(parentAssociations, other.parentAssociations)
                && Objects.equals(targetAssociations, other.targetAssociations)
                && Objects.equals(sourceAssociations, other.sourceAssociations);
        }

        @Override
        public int hashCode() {
            // Hashes the same five lists that equals compares, so equal instances hash alike.
            return Objects.hash(ancestors, childAssociations, parentAssociations, targetAssociations, sourceAssociations);
        }

        @Override
        public String toString() {
            return "Associations{ancestors=" + ancestors + ", childAssociations=" + childAssociations + ", parentAssociations=" + parentAssociations + ", targetAssociations=" + targetAssociations + ", sourceAssociations=" + sourceAssociations + "}";
        }
    }

    /**
     * Result of buildPartial. The element builders in each list were built with buildPartial.
     */
    private static final class Partial extends Rebuildable {
        private final List<Ancestor> ancestors;
        private final List<ChildAssociation> childAssociations;
        private final List<ChildAssociation> parentAssociations;
        private final List<PeerAssociation> targetAssociations;
        private final List<PeerAssociation> sourceAssociations;

        Partial(Associations_Builder builder) {
            this.ancestors = builder.ancestors.buildPartial();
            this.childAssociations = builder.childAssociations.buildPartial();
            this.parentAssociations = builder.parentAssociations.buildPartial();
            this.targetAssociations = builder.targetAssociations.buildPartial();
            this.sourceAssociations = builder.sourceAssociations.buildPartial();
        }

        @Override
        @JsonProperty("ancestors")
        public List<Ancestor> getAncestors() {
            return ancestors;
        }

        @Override
        @JsonProperty("childAssociations")
        public List<ChildAssociation> getChildAssociations() {
            return childAssociations;
        }

        @Override
        @JsonProperty("parentAssociations")
        public List<ChildAssociation> getParentAssociations() {
            return parentAssociations;
        }

        @Override
        @JsonProperty("targetAssociations")
        public List<PeerAssociation> getTargetAssociations() {
            return targetAssociations;
        }

        @Override
        @JsonProperty("sourceAssociations")
        public List<PeerAssociation> getSourceAssociations() {
            return sourceAssociations;
        }

        private static class PartialBuilder extends Associations.Builder {
            @Override
            public Associations build() {
                // Rebuilding from a partial instance keeps it partial, because build on this
                // builder delegates to buildPartial.
                return buildPartial();
            }
        }

        @Override
        public Associations.Builder toBuilder() {
            // Uses PartialBuilder so that the rebuilt instance stays partial even when build is
            // called.
            Associations_Builder builder = new PartialBuilder();
            builder.addAllAncestors(ancestors);
            builder.addAllChildAssociations(childAssociations);
            builder.addAllParentAssociations(parentAssociations);
            builder.addAllTargetAssociations(targetAssociations);
            builder.addAllSourceAssociations(sourceAssociations);
            return (Associations.Builder) builder;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Partial)) {
                return false;
            }
            Partial other = (Partial) obj;
            return Objects.equals(ancestors, other.ancestors)
                && Objects.equals(childAssociations, other.childAssociations)
                && Objects.equals(parentAssociations, other.parentAssociations)
                && Objects.equals(targetAssociations, other.targetAssociations)
                && Objects.equals(sourceAssociations, other.sourceAssociations);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ancestors, childAssociations, parentAssociations, targetAssociations, sourceAssociations);
        }

        @Override
        public String toString() {
            // The "partial" prefix tells a partial instance apart from a built one in printed
            // output.
            return "partial Associations{ancestors=" + ancestors + ", childAssociations=" + childAssociations + ", parentAssociations=" + parentAssociations + ", targetAssociations=" + targetAssociations + ", sourceAssociations=" + sourceAssociations + "}";
        }
    }

    /**
     * Each entry in this untyped ArrayList is either a finished Ancestor or an Ancestor.Builder.
     * Values are stored as they arrive and become builders only when read through get, set or
     * remove. Callers see a list of builders either way.
     */
    private class AncestorBuilderList extends AbstractList<Ancestor.Builder> implements RandomAccess {
      private final ArrayList elements = new ArrayList<>();

      @Override
      public int size() {
        return elements.size();
      }

      @Override
      public Ancestor.Builder get(int index) {
        // Reading a stored value turns it into a builder and writes that builder back at the same
        // index. Changes made to the returned builder therefore stay in this list and show up in
        // the next build. A second get returns the same builder.
        Object element = elements.get(index);
        if (element instanceof Ancestor) {
          element = new Ancestor.Builder().mergeFrom((Ancestor) element);
          elements.set(index, element);
        }
        return (Ancestor.Builder) element;
      }

      @Override
      public Ancestor.Builder set(int index, Ancestor.Builder element) {
        // The replaced entry is returned as a builder. If it was a stored value, the returned
        // builder is a fresh copy that is no longer part of the list, so changing it has no effect
        // here.
        Object oldElement = elements.set(index, element);
        if (oldElement instanceof Ancestor) {
          oldElement = new Ancestor.Builder().mergeFrom((Ancestor) oldElement);
        }
        return (Ancestor.Builder) oldElement;
      }

      @Override
      public void add(int index, Ancestor.Builder element) {
        // The builder is stored as given, not copied, so the caller keeps a live handle on this
        // element. AbstractList.add(E) delegates here, which is how builders added through a
        // mutator land in the list.
        elements.add(index, element);
      }

      @Override
      public Ancestor.Builder remove(int index) {
        Object oldElement = elements.remove(index);
        if (oldElement instanceof Ancestor) {
          oldElement = new Ancestor.Builder().mergeFrom((Ancestor) oldElement);
        }
        return (Ancestor.Builder) oldElement;
      }

      void ensureCapacity(int minCapacity) {
        elements.ensureCapacity(minCapacity);
      }

      void addValue(Ancestor element) {
        // A null value is rejected here, before the list changes.
        Objects.requireNonNull(element);
        elements.add(element);
      }

      List<Ancestor> build() {
        // All three shapes are unmodifiable. Zero elements give the shared empty list and one
        // gives a singleton. More elements are copied into a new array, so the result does not
        // follow later changes to this list.
        switch (elements.size()) {
          case 0:
            return Collections.emptyList();
          case 1:
            return Collections.singletonList(build(elements.get(0)));
          default:
            Object[] values = new Object[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
              values[i] = build(elements.get(i));
            }
            // The raw cast is needed because the array is Object[]. Every slot holds an Ancestor
            // produced by build(Object).
            return (List) Collections.unmodifiableList(Arrays.asList(values));
        }
      }

      private Ancestor build(Object element) {
        if (element instanceof Ancestor) {
          return (Ancestor) element;
        }
        // Any entry that is not a stored value is a builder; no other kind of entry is ever added.
        return ((Ancestor.Builder) element).build();
      }

      List<Ancestor> buildPartial() {
        switch (elements.size()) {
          case 0:
            return Collections.emptyList();
          case 1:
            return Collections.singletonList(buildPartial(elements.get(0)));
          default:
            Object[] values = new Object[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
              values[i] = buildPartial(elements.get(i));
            }
            return (List) Collections.unmodifiableList(Arrays.asList(values));
        }
      }

      /**
       * Stored values are returned as they are; only builders are built partially.
       */
      private Ancestor buildPartial(Object element) {
        if (element instanceof Ancestor) {
          return (Ancestor) element;
        }
        return ((Ancestor.Builder) element).buildPartial();
      }
    }

    /**
     * Works like the ancestor list: finished values and builders are mixed in one ArrayList, and
     * values are converted to builders only when read.
     */
    private class ChildAssociationBuilderList extends AbstractList<ChildAssociation.Builder> implements RandomAccess {
      private final ArrayList elements = new ArrayList<>();

      @Override
      public int size() {
        return elements.size();
      }

      @Override
      public ChildAssociation.Builder get(int index) {
        // The converted builder is written back, so edits made through it reach the next build.
        Object element = elements.get(index);
        if (element instanceof ChildAssociation) {
          element = new ChildAssociation.Builder().mergeFrom((ChildAssociation) element);
          elements.set(index, element);
        }
        return (ChildAssociation.Builder) element;
      }

      @Override
      public ChildAssociation.Builder set(int index, ChildAssociation.Builder element) {
        // A replaced stored value is returned as a detached builder copy.
        Object oldElement = elements.set(index, element);
        if (oldElement instanceof ChildAssociation) {
          oldElement = new ChildAssociation.Builder().mergeFrom((ChildAssociation) oldElement);
        }
        return (ChildAssociation.Builder) oldElement;
      }

      @Override
      public void add(int index, ChildAssociation.Builder element) {
        // Stored without copying; AbstractList.add(E) and mutators arrive here.
        elements.add(index, element);
      }

      @Override
      public ChildAssociation.Builder remove(int index) {
        Object oldElement = elements.remove(index);
        if (oldElement instanceof ChildAssociation) {
          oldElement = new ChildAssociation.Builder().mergeFrom((ChildAssociation) oldElement);
        }
        return (ChildAssociation.Builder) oldElement;
      }

      void ensureCapacity(int minCapacity) {
        elements.ensureCapacity(minCapacity);
      }

      void addValue(ChildAssociation element) {
        Objects.requireNonNull(element);
        elements.add(element);
      }

      List<ChildAssociation> build() {
        switch (elements.size()) {
          case 0:
            return Collections.emptyList();
          case 1:
            return Collections.singletonList(build(elements.get(0)));
          default:
            Object[] values = new Object[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
              values[i] = build(elements.get(i));
            }
            // An unmodifiable snapshot; the raw cast covers the Object[] backing array.
            return (List) Collections.unmodifiableList(Arrays.asList(values));
        }
      }

      private ChildAssociation build(Object element) {
        if (element instanceof ChildAssociation) {
          return (ChildAssociation) element;
        }
        return ((ChildAssociation.Builder) element).build();
      }

      List<ChildAssociation> buildPartial() {
        switch (elements.size()) {
          case 0:
            return Collections.emptyList();
          case 1:
            return Collections.singletonList(buildPartial(elements.get(0)));
          default:
            Object[] values = new Object[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
              values[i] = buildPartial(elements.get(i));
            }
            return (List) Collections.unmodifiableList(Arrays.asList(values));
        }
      }

      private ChildAssociation buildPartial(Object element) {
        if (element instanceof ChildAssociation) {
          return (ChildAssociation) element;
        }
        return ((ChildAssociation.Builder) element).buildPartial();
      }
    }

    /**
     * Works like the ancestor list, with PeerAssociation values and builders mixed in one
     * ArrayList.
     */
    private class PeerAssociationBuilderList extends AbstractList<PeerAssociation.Builder> implements RandomAccess {
      private final ArrayList elements = new ArrayList<>();

      @Override
      public int size() {
        return elements.size();
      }

      @Override
      public PeerAssociation.Builder get(int index) {
        // The converted builder is written back, so edits made through it reach the next build.
        Object element = elements.get(index);
        if (element instanceof PeerAssociation) {
          element = new PeerAssociation.Builder().mergeFrom((PeerAssociation) element);
          elements.set(index, element);
        }
        return (PeerAssociation.Builder) element;
      }

      @Override
      public PeerAssociation.Builder set(int index, PeerAssociation.Builder element) {
        // A replaced stored value is returned as a detached builder copy.
        Object oldElement = elements.set(index, element);
        if (oldElement instanceof PeerAssociation) {
          oldElement = new PeerAssociation.Builder().mergeFrom((PeerAssociation) oldElement);
        }
        return (PeerAssociation.Builder) oldElement;
      }

      @Override
      public void add(int index, PeerAssociation.Builder element) {
        // Stored without copying; AbstractList.add(E) and mutators arrive here.
        elements.add(index, element);
      }

      @Override
      public PeerAssociation.Builder remove(int index) {
        Object oldElement = elements.remove(index);
        if (oldElement instanceof PeerAssociation) {
          oldElement = new PeerAssociation.Builder().mergeFrom((PeerAssociation) oldElement);
        }
        return (PeerAssociation.Builder) oldElement;
      }

      void ensureCapacity(int minCapacity) {
        elements.ensureCapacity(minCapacity);
      }

      void addValue(PeerAssociation element) {
        Objects.requireNonNull(element);
        elements.add(element);
      }

      List<PeerAssociation> build() {
        switch (elements.size()) {
          case 0:
            return Collections.emptyList();
          case 1:
            return Collections.singletonList(build(elements.get(0)));
          default:
            Object[] values = new Object[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
              values[i] = build(elements.get(i));
            }
            // An unmodifiable snapshot; the raw cast covers the Object[] backing array.
            return (List) Collections.unmodifiableList(Arrays.asList(values));
        }
      }

      private PeerAssociation build(Object element) {
        if (element instanceof PeerAssociation) {
          return (PeerAssociation) element;
        }
        return ((PeerAssociation.Builder) element).build();
      }

      List<PeerAssociation> buildPartial() {
        switch (elements.size()) {
          case 0:
            return Collections.emptyList();
          case 1:
            return Collections.singletonList(buildPartial(elements.get(0)));
          default:
            Object[] values = new Object[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
              values[i] = buildPartial(elements.get(i));
            }
            return (List) Collections.unmodifiableList(Arrays.asList(values));
        }
      }

      private PeerAssociation buildPartial(Object element) {
        if (element instanceof PeerAssociation) {
          return (PeerAssociation) element;
        }
        return ((PeerAssociation.Builder) element).buildPartial();
      }
    }
}
