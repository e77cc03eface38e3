/*
 * Keeps a pipeline package's documents in one list that may mix finished PipelineDocuments and
 * PipelineDocument.Builders, and freezes them into immutable Value or Partial snapshots. Added
 * values are stored as they are and become builders only when read through the list. Added
 * builders are copied first, so the caller's builder stays separate. build and buildPartial finish
 * every entry in order, toBuilder copies a snapshot's documents into a fresh builder, and from
 * uses toBuilder for its own snapshots and mergeFrom otherwise.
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
import java.util.stream.BaseStream;

abstract class PipelinePackage_Builder {
  private abstract static class Rebuildable implements PipelinePackage {
    public abstract PipelinePackage.Builder toBuilder();
  }

  public static PipelinePackage.Builder from(PipelinePackage value) {
    if (value instanceof Rebuildable) {
      return ((Rebuildable) value).toBuilder();
    } else {
      return new PipelinePackage.Builder().mergeFrom(value);
    }
  }

  /**
   * Holds values and builders side by side; see PipelineDocumentBuilderList.
   */
  private final PipelineDocumentBuilderList documents = new PipelineDocumentBuilderList();

  public PipelinePackage.Builder addDocuments(PipelineDocument element) {
    documents.addValue(element);
    return (PipelinePackage.Builder) this;
  }

  public PipelinePackage.Builder addDocuments(PipelineDocument.Builder builder) {
    // Stores a copy, so later edits to the passed builder do not reach this package.
    documents.add(new PipelineDocument.Builder().mergeFrom(builder));
    return (PipelinePackage.Builder) this;
  }

  public PipelinePackage.Builder addDocuments(PipelineDocument... elements) {
    return addAllDocuments(Arrays.asList(elements));
  }

  public PipelinePackage.Builder addDocuments(PipelineDocument.Builder... elementBuilders) {
    return addAllBuildersOfDocuments(Arrays.asList(elementBuilders));
  }

  public PipelinePackage.Builder addAllDocuments(Spliterator<? extends PipelineDocument> elements) {
    // Presizes only when the source reports an exact size and the sum fits an int: 3 stored plus 5
    // incoming reserves room for 8.
    if ((elements.characteristics() & Spliterator.SIZED) != 0) {
      long newSize = elements.estimateSize() + documents.size();
      if (newSize <= Integer.MAX_VALUE) {
        documents.ensureCapacity((int) newSize);
      }
    }
    // Each element goes through the value overload, so it is null-checked and stored unconverted.
    elements.forEachRemaining(this::addDocuments);
    return (PipelinePackage.Builder) this;
  }

  public PipelinePackage.Builder addAllBuildersOfDocuments(Spliterator<? extends PipelineDocument.Builder> elementBuilders) {
    if ((elementBuilders.characteristics() & Spliterator.SIZED) != 0) {
      long newSize = elementBuilders.estimateSize() + documents.size();
      if (newSize <= Integer.MAX_VALUE) {
        documents.ensureCapacity((int) newSize);
      }
    }
    // Each element goes through the builder overload, so each is copied.
    elementBuilders.forEachRemaining(this::addDocuments);
    return (PipelinePackage.Builder) this;
  }

  @JsonProperty("documents")
  public PipelinePackage.Builder addAllDocuments(Iterable<? extends PipelineDocument> elements) {
    return addAllDocuments(elements.spliterator());
  }

  public PipelinePackage.Builder addAllBuildersOfDocuments(Iterable<? extends PipelineDocument.Builder> elementBuilders) {
    return addAllBuildersOfDocuments(elementBuilders.spliterator());
  }

  public PipelinePackage.Builder addAllDocuments(BaseStream<? extends PipelineDocument, ?> elements) {
    return addAllDocuments(elements.spliterator());
  }

  public PipelinePackage.Builder addAllBuildersOfDocuments(BaseStream<? extends PipelineDocument.Builder, ?> elementBuilders) {
    return addAllBuildersOfDocuments(elementBuilders.spliterator());
  }

  /**
   * The mutator gets the live list, and reading through it converts stored values to builders in
   * place.
   */
  public PipelinePackage.Builder mutateDocuments(Consumer<? super List<PipelineDocument.Builder>> mutator) {
    mutator.accept(documents);
    return (PipelinePackage.Builder) this;
  }

  public PipelinePackage.Builder clearDocuments() {
    documents.clear();
    return (PipelinePackage.Builder) this;
  }

  /**
   * A read-only view whose get still converts stored values into builders and returns the live
   * ones, so editing them changes this package; PipelinePackage.Builder's bulk edits rely on this.
   */
  public List<PipelineDocument.Builder> getBuildersOfDocuments() {
    return Collections.unmodifiableList(documents);
  }

  public PipelinePackage.Builder mergeFrom(PipelinePackage value) {
    // Appends the documents after any already present; nothing is deduplicated.
    addAllDocuments(value.getDocuments());
    return (PipelinePackage.Builder) this;
  }

  public PipelinePackage.Builder mergeFrom(PipelinePackage.Builder template) {
    // Upcast to access private fields; otherwise, oddly, this method is not visible.
    PipelinePackage_Builder base = (PipelinePackage_Builder) template;
    // The template's entries are read through its get, so its stored values become builders there
    // too, and each one is then copied here.
    addAllBuildersOfDocuments(base.documents);
    return (PipelinePackage.Builder) this;
  }

  public PipelinePackage.Builder clear() {
    clearDocuments();
    return (PipelinePackage.Builder) this;
  }

  public PipelinePackage build() {
    return new Value(this);
  }

  public PipelinePackage buildPartial() {
    return new Partial(this);
  }

  private static final class Value extends Rebuildable {
    private final List<PipelineDocument> documents;

    private Value(PipelinePackage_Builder builder) {
      // Finishes every entry with build, so one document that fails to build fails the whole
      // package.
      this.documents = builder.documents.build();
    }

    @Override
    @JsonProperty("documents")
    public List<PipelineDocument> getDocuments() {
      return documents;
    }

    @Override
    public PipelinePackage.Builder toBuilder() {
      PipelinePackage_Builder builder = new PipelinePackage.Builder();
      // Re-adds the finished documents as values; they become builders only when read.
      builder.addAllDocuments(documents);
      return (PipelinePackage.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      // Only another Value can be equal; a Partial with the same documents is not.
      if (!(obj instanceof Value)) {
        return false;
      }
      Value other = (Value) obj;
      return Objects.equals(documents, other.documents);
    }

    @Override
    public int hashCode() {
      return Objects.hash(documents);
    }

    @Override
    public String toString() {
      return "PipelinePackage{"
          + "documents=" + documents
          + "}";
    }
  }

  /**
   * Mirror of Value that finishes its entries with buildPartial.
   */
  private static final class Partial extends Rebuildable {
    private final List<PipelineDocument> documents;

    Partial(PipelinePackage_Builder builder) {
      this.documents = builder.documents.buildPartial();
    }

    @Override
    @JsonProperty("documents")
    public List<PipelineDocument> getDocuments() {
      return documents;
    }

    @Override
    public PipelinePackage.Builder toBuilder() {
      // Uses PartialBuilder so that build on the rebuilt builder yields a partial again.
      PipelinePackage_Builder builder = new PartialBuilder();
      builder.addAllDocuments(documents);
      return (PipelinePackage.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) {
        return false;
      }
      Partial other = (Partial) obj;
      return Objects.equals(documents, other.documents);
    }

    @Override
    public int hashCode() {
      return Objects.hash(documents);
    }

    @Override
    public String toString() {
      return "partial PipelinePackage{"
          + "documents=" + documents
          + "}";
    }

    private static class PartialBuilder extends PipelinePackage.Builder {
      @Override
      public PipelinePackage build() {
        return buildPartial();
      }
    }
  }

  /**
   * List of document builders over a raw list that can also hold finished documents, so values are
   * turned into builders only when they are read.
   */
  private class PipelineDocumentBuilderList extends AbstractList<PipelineDocument.Builder> implements RandomAccess {
    private final ArrayList elements = new ArrayList<>();

    @Override
    public int size() {
      return elements.size();
    }

    @Override
    public PipelineDocument.Builder get(int index) {
      Object element = elements.get(index);
      if (element instanceof PipelineDocument) {
        element = new PipelineDocument.Builder().mergeFrom((PipelineDocument) element);
        elements.set(index, element);
      }
      return (PipelineDocument.Builder) element;
    }

    @Override
    public PipelineDocument.Builder set(int index, PipelineDocument.Builder element) {
      Object oldElement = elements.set(index, element);
      if (oldElement instanceof PipelineDocument) {
        oldElement = new PipelineDocument.Builder().mergeFrom((PipelineDocument) oldElement);
      }
      return (PipelineDocument.Builder) oldElement;
    }

    @Override
    public void add(int index, PipelineDocument.Builder element) {
      elements.add(index, element);
    }

    @Override
    public PipelineDocument.Builder remove(int index) {
      Object oldElement = elements.remove(index);
      if (oldElement instanceof PipelineDocument) {
        oldElement = new PipelineDocument.Builder().mergeFrom((PipelineDocument) oldElement);
      }
      return (PipelineDocument.Builder) oldElement;
    }

    void ensureCapacity(int minCapacity) {
      elements.ensureCapacity(minCapacity);
    }

    void addValue(PipelineDocument element) {
      // Null is rejected here because values skip the builder copy that would fail on null.
      Objects.requireNonNull(element);
      elements.add(element);
    }

    @SuppressWarnings("unchecked")
    List<PipelineDocument> build() {
      switch (elements.size()) {
        case 0:
          return Collections.emptyList();
        case 1:
          return Collections.singletonList(build(elements.get(0)));
        default: {
          Object[] values = new Object[elements.size()];
          for (int i = 0; i < elements.size(); i++) {
            values[i] = build(elements.get(i));
          }
          return (List<PipelineDocument>) (List<?>) Collections.unmodifiableList(Arrays.asList(values));
        }
      }
    }

    /**
     * Finished documents pass through unchanged; builders are built.
     */
    private PipelineDocument build(Object element) {
      if (element instanceof PipelineDocument) {
        return (PipelineDocument) element;
      } else {
        return ((PipelineDocument.Builder) element).build();
      }
    }

    @SuppressWarnings("unchecked")
    List<PipelineDocument> buildPartial() {
      switch (elements.size()) {
        case 0:
          return Collections.emptyList();
        case 1:
          return Collections.singletonList(buildPartial(elements.get(0)));
        default: {
          Object[] values = new Object[elements.size()];
          for (int i = 0; i < elements.size(); i++) {
            values[i] = buildPartial(elements.get(i));
          }
          return (List<PipelineDocument>) (List<?>) Collections.unmodifiableList(Arrays.asList(values));
        }
      }
    }

    /**
     * Finished documents pass through unchanged, even in partial mode.
     */
    private PipelineDocument buildPartial(Object element) {
      if (element instanceof PipelineDocument) {
        return (PipelineDocument) element;
      } else {
        return ((PipelineDocument.Builder) element).buildPartial();
      }
    }
  }
}
