/*
 * Collects an inheritance flag and an ordered list of access permissions, then turns them into
 * immutable snapshots. Permissions sit in an inner list that holds finished AccessPermission
 * values or AccessPermission.Builder objects side by side, and turns a value into a builder only
 * when it is read through get, set or remove. build() gives a Value whose entries are fully built,
 * and buildPartial() gives a Partial built with buildPartial. Both snapshots can return a builder
 * through toBuilder, which from() uses first. Every setter casts this to NodePermissions.Builder,
 * so only that subclass should extend this class.
 */
package eu.valnevan.alfred.inflow.model;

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
import java.util.function.UnaryOperator;
import java.util.stream.BaseStream;

abstract class NodePermissions_Builder {
    private boolean inheritsFromParent;
    /**
     * Snapshots made here carry their own toBuilder, so a Partial yields a builder whose build
     * stays partial; any other implementation is copied through mergeFrom into a fresh builder.
     */
    public static NodePermissions.Builder from(NodePermissions value) {
      if (value instanceof NodePermissions_Builder.Rebuildable) {
        return ((NodePermissions_Builder.Rebuildable) value).toBuilder();
      } else {
        return new NodePermissions.Builder().mergeFrom(value);
      }
    }
    /**
     * Keeps insertion order; mutateAccessPermissions hands out this same list, and
     * getBuildersOfAccessPermissions wraps it read-only.
     */
    private final NodePermissions_Builder.AccessPermissionBuilderList accessPermissions = new NodePermissions_Builder.AccessPermissionBuilderList();

    @JsonProperty("inheritsFromParent")
    public NodePermissions.Builder setInheritsFromParent(boolean inheritsFromParent) {
      this.inheritsFromParent = inheritsFromParent;
      return (NodePermissions.Builder) this;
    }

    /**
     * The mapper's Boolean result is unboxed for the setter, so a mapper that returns null throws
     * NullPointerException.
     */
    public NodePermissions.Builder mapInheritsFromParent(UnaryOperator<Boolean> mapper) {
      return setInheritsFromParent(mapper.apply(getInheritsFromParent()));
    }
  
    public boolean getInheritsFromParent() {
      return inheritsFromParent;
    }

    public NodePermissions.Builder addAccessPermissions(AccessPermission element) {
      // The value is stored as is, not wrapped in a builder, and requireNonNull rejects null.
      accessPermissions.addValue(element);
      return (NodePermissions.Builder) this;
    }
  
    public NodePermissions.Builder addAccessPermissions(AccessPermission.Builder builder) {
      // Copies the caller's builder into a new one, so later changes to the caller's builder do
      // not reach this list.
      accessPermissions.add(new AccessPermission.Builder().mergeFrom(builder));
      return (NodePermissions.Builder) this;
    }

    public NodePermissions.Builder addAccessPermissions(AccessPermission... elements) {
      return addAllAccessPermissions(Arrays.asList(elements));
    }
    
    public NodePermissions.Builder addAccessPermissions(AccessPermission.Builder... elementBuilders) {
      return addAllBuildersOfAccessPermissions(Arrays.asList(elementBuilders));
    }

    public NodePermissions.Builder addAllAccessPermissions(Spliterator<? extends AccessPermission> elements) {
      // Pre-allocate capacity for sized spliterators before adding the elements
      if ((elements.characteristics() & java.util.Spliterator.SIZED) != 0) {
        long newSize = elements.estimateSize() + accessPermissions.size();
        if (newSize <= Integer.MAX_VALUE) {
          accessPermissions.ensureCapacity((int) newSize);
        }
      }
      // Each element goes through the single-value overload, so a null element throws partway and
      // the elements added before it stay.
      elements.forEachRemaining(this::addAccessPermissions);
      return (NodePermissions.Builder) this;
    }

    public NodePermissions.Builder addAllBuildersOfAccessPermissions(
        Spliterator<? extends AccessPermission.Builder> elementBuilders) {
      // Pre-allocate capacity for sized spliterators before adding the elements
      if ((elementBuilders.characteristics() & java.util.Spliterator.SIZED) != 0) {
        long newSize = elementBuilders.estimateSize() + accessPermissions.size();
        if (newSize <= Integer.MAX_VALUE) {
          accessPermissions.ensureCapacity((int) newSize);
        }
      }
      // The method reference picks the builder overload, so each element is copied rather than
      // shared.
      elementBuilders.forEachRemaining(this::addAccessPermissions);
      return (NodePermissions.Builder) this;
    }

    
    /**
     * Jackson feeds the accessPermissions array through this method, so deserialized entries are
     * appended to any already present.
     */
    @JsonProperty("accessPermissions")
    public NodePermissions.Builder addAllAccessPermissions(Iterable<? extends AccessPermission> elements) {
      return addAllAccessPermissions(elements.spliterator());
    }

    public NodePermissions.Builder addAllBuildersOfAccessPermissions(
        Iterable<? extends AccessPermission.Builder> elementBuilders) {
      return addAllBuildersOfAccessPermissions(elementBuilders.spliterator());
    }

    
    public NodePermissions.Builder addAllAccessPermissions(
        BaseStream<? extends AccessPermission, ?> elements) {
      return addAllAccessPermissions(elements.spliterator());
    }

    public NodePermissions.Builder addAllBuildersOfAccessPermissions(
        BaseStream<? extends AccessPermission.Builder, ?> elementBuilders) {
      return addAllBuildersOfAccessPermissions(elementBuilders.spliterator());
    }

    public NodePermissions.Builder mutateAccessPermissions(Consumer<? super List<AccessPermission.Builder>> mutator) {
      // The mutator gets the live list, and a builder it adds is stored without a copy or null
      // check.
      mutator.accept(accessPermissions);
      return (NodePermissions.Builder) this;
    }
  
    public NodePermissions.Builder clearAccessPermissions() {
      accessPermissions.clear();
      return (NodePermissions.Builder) this;
    }
    
    public List<AccessPermission.Builder> getBuildersOfAccessPermissions() {
      // The view is read-only, but get on it still turns stored values into builders in place, and
      // the builders it returns are live: editing them changes what build() later produces.
      return Collections.<AccessPermission.Builder>unmodifiableList(accessPermissions);
    }
    
    public NodePermissions.Builder mergeFrom(NodePermissions value) {
      final NodePermissions.Builder defaults = new NodePermissions.Builder();

      // The flag is copied only when it differs from a fresh builder's default, so a value holding
      // the default leaves a flag already set here unchanged; permissions are appended, never
      // replaced.
      if (value.getInheritsFromParent() != defaults.getInheritsFromParent()) {
        setInheritsFromParent(value.getInheritsFromParent());
      }
      addAllAccessPermissions(value.getAccessPermissions());
      return (NodePermissions.Builder) this;
    }
    
    public NodePermissions.Builder mergeFrom(NodePermissions.Builder template) {
      // Upcast to access the private 'accessPermissions' field in the template.
      final NodePermissions_Builder base = template;
      final NodePermissions.Builder defaults = new NodePermissions.Builder();

      if (template.getInheritsFromParent() != defaults.getInheritsFromParent()) {
        setInheritsFromParent(template.getInheritsFromParent());
      }
      // Iterating the template's list reads through its get, which also turns any values stored in
      // the template into builders; each one is then copied here.
      addAllBuildersOfAccessPermissions(base.accessPermissions);
      return (NodePermissions.Builder) this;
    }
    
    public NodePermissions.Builder clear() {
      // Defaults come from a fresh builder, so clear restores whatever the subclass constructor
      // sets, not just false.
      final NodePermissions_Builder defaults = new NodePermissions.Builder();

      inheritsFromParent = defaults.inheritsFromParent;
      clearAccessPermissions();
      return (NodePermissions.Builder) this;
    }

    public NodePermissions build() {
      // Every stored builder is built fully here, and stored values are reused as they are.
      return new NodePermissions_Builder.Value(this);
    }

    public NodePermissions buildPartial() {
      return new NodePermissions_Builder.Partial(this);
    }

    /**
     * Common base that lets from() recognise snapshots made by this class.
     */
    private abstract static class Rebuildable implements NodePermissions {
      public abstract NodePermissions.Builder toBuilder();
    }
    
    private static final class Value extends NodePermissions_Builder.Rebuildable {
      private final boolean inheritsFromParent;
      private final List<AccessPermission> accessPermissions;

      private Value(NodePermissions_Builder builder) {
        this.inheritsFromParent = builder.inheritsFromParent;
        // build() makes a new list, so later changes to the builder do not reach this snapshot.
        this.accessPermissions = builder.accessPermissions.build();
      }

      @JsonProperty("inheritsFromParent")
      @Override public boolean getInheritsFromParent() {
        return inheritsFromParent;
      }

      @JsonProperty("accessPermissions")
      @Override public List<AccessPermission> getAccessPermissions() {
        return accessPermissions;
      }

      @Override
      public NodePermissions.Builder toBuilder() {
        NodePermissions_Builder builder = new NodePermissions.Builder();

        // The flag is assigned directly, and the permissions are added as values, which stay
        // values until something reads them.
        builder.inheritsFromParent = inheritsFromParent;
        builder.addAllAccessPermissions(accessPermissions);
        return (NodePermissions.Builder) builder;
      }

      @Override
      public boolean equals(Object obj) {
        // Only another Value can be equal, so a Value never equals a Partial with the same fields.
        if (!(obj instanceof NodePermissions_Builder.Value)) {
          return false;
        }
        NodePermissions_Builder.Value other = (NodePermissions_Builder.Value) obj;
        return inheritsFromParent == other.inheritsFromParent
            && Objects.equals(accessPermissions, other.accessPermissions);
      }

      @Override
      public int hashCode() {
        return Objects.hash(inheritsFromParent, accessPermissions);
      }

      @Override
      public String toString() {
        return "NodePermissions"
            + "{"
            + "inheritsFromParent=" + inheritsFromParent
            + ", accessPermissions=" + accessPermissions
            + "}";
      }
    }
    
    private static final class Partial extends NodePermissions_Builder.Rebuildable {
      private final boolean inheritsFromParent;
      private final List<AccessPermission> accessPermissions;

      Partial(NodePermissions_Builder builder) {
        this.inheritsFromParent = builder.inheritsFromParent;
        this.accessPermissions = builder.accessPermissions.buildPartial();
      }

      @JsonProperty("inheritsFromParent")
      @Override public boolean getInheritsFromParent() {
        return inheritsFromParent;
      }

      @JsonProperty("accessPermissions")
      @Override public List<AccessPermission> getAccessPermissions() {
        return accessPermissions;
      }

      /**
       * Sends build to buildPartial, so a builder obtained from a partial snapshot keeps producing
       * partial snapshots.
       */
      private static class PartialBuilder extends NodePermissions.Builder {
        @Override
        public NodePermissions build() {
          return buildPartial();
        }
      }

      @Override
      public NodePermissions.Builder toBuilder() {
        // Built as a PartialBuilder so that build() on the returned builder stays partial.
        NodePermissions_Builder builder = new PartialBuilder();

        builder.inheritsFromParent = inheritsFromParent;
        builder.addAllAccessPermissions(accessPermissions);
        return (NodePermissions.Builder) builder;
      }

      @Override
      public boolean equals(Object obj) {
        // Only another Partial can be equal, which keeps it distinct from a full Value with the
        // same fields.
        if (!(obj instanceof NodePermissions_Builder.Partial)) {
          return false;
        }
        NodePermissions_Builder.Partial other = (NodePermissions_Builder.Partial) obj;
        return inheritsFromParent == other.inheritsFromParent
            && Objects.equals(accessPermissions, other.accessPermissions);
      }

      @Override
      public int hashCode() {
        return Objects.hash(inheritsFromParent, accessPermissions);
      }

      @Override
      public String toString() {
        return "partial NodePermissions"
            + "{"
            + "inheritsFromParent=" + inheritsFromParent
            + ", accessPermissions=" + accessPermissions
            + "}";
      }
    }
    
    /**
     * A non-static inner list over a raw ArrayList that mixes values and builders, so values are
     * turned into builders only when a caller needs one.
     */
    private class AccessPermissionBuilderList
        extends AbstractList<AccessPermission.Builder>
        implements RandomAccess {
      private final ArrayList elements = new ArrayList<>();

      @Override
      public int size() {
        return elements.size();
      }

      @Override
      public AccessPermission.Builder get(int index) {
        Object element = elements.get(index);
        // The converted builder is written back, so repeated gets return the same builder and
        // edits to it persist.
        if (element instanceof AccessPermission) {
          element = new AccessPermission.Builder().mergeFrom((AccessPermission) element);
          elements.set(index, element);
        }
        return (AccessPermission.Builder) element;
      }

      @Override
      public AccessPermission.Builder set(int index, AccessPermission.Builder element) {
        Object oldElement = elements.set(index, element);
        // An old value is returned as a new builder copy, which is not stored anywhere because the
        // slot now holds the new element.
        if (oldElement instanceof AccessPermission) {
          oldElement = new AccessPermission.Builder().mergeFrom((AccessPermission) oldElement);
        }
        return (AccessPermission.Builder) oldElement;
      }

      @Override
      public void add(int index, AccessPermission.Builder element) {
        // The builder is stored as given, with no copy or null check.
        elements.add(index, element);
      }

      @Override
      public AccessPermission.Builder remove(int index) {
        Object oldElement = elements.remove(index);
        if (oldElement instanceof AccessPermission) {
          oldElement = new AccessPermission.Builder().mergeFrom((AccessPermission) oldElement);
        }
        return (AccessPermission.Builder) oldElement;
      }

      void ensureCapacity(int minCapacity) {
        elements.ensureCapacity(minCapacity);
      }

      void addValue(AccessPermission element) {
        elements.add(Objects.requireNonNull(element));
      }

      List<AccessPermission> build() {
        // Zero entries give the shared empty list and one gives a singleton list; otherwise, for
        // example with three entries, an array of three built values is wrapped as an unmodifiable
        // fixed-size list.
        switch (elements.size()) {
          case 0:
            return Collections.<AccessPermission>emptyList();
          case 1:
            return Collections.singletonList(build(elements.get(0)));
          default:
            AccessPermission[] values = new AccessPermission[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
              values[i] = build(elements.get(i));
            }
            return Collections.unmodifiableList(Arrays.asList(values));
        }
      }

      private AccessPermission build(Object element) {
        // Values pass through unchanged; only builders are built.
        if (element instanceof AccessPermission) {
          return (AccessPermission) element;
        }
        return ((AccessPermission.Builder) element).build();
      }

      List<AccessPermission> buildPartial() {
        // Same shape as build(), but builders are finished with buildPartial.
        switch (elements.size()) {
          case 0:
            return Collections.<AccessPermission>emptyList();
          case 1:
            return Collections.singletonList(buildPartial(elements.get(0)));
          default:
            AccessPermission[] values = new AccessPermission[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
              values[i] = buildPartial(elements.get(i));
            }
            return Collections.unmodifiableList(Arrays.asList(values));
        }
      }

      /**
       * Values pass through unchanged; builders are finished with buildPartial instead of build.
       */
      private AccessPermission buildPartial(Object element) {
        if (element instanceof AccessPermission) {
          return (AccessPermission) element;
        }
        return ((AccessPermission.Builder) element).buildPartial();
      }
    }
  }
