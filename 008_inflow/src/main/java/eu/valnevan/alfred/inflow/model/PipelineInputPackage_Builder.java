/*
 * Collects the parts of a pipeline input package and freezes them into immutable Value or Partial
 * snapshots. A package has one main input document and an insertion-ordered set of dependency
 * documents. The inputDocument field is in one of three states: null when nothing is set, a
 * finished PipelineInputDocument, or a PipelineInputDocument.Builder once someone asks to edit it
 * in place, and most methods branch on these states. build and buildPartial take the current
 * state, toBuilder on either snapshot gives back an editable builder, and from chooses between
 * toBuilder and a field-by-field merge. Jackson fills the builder through the two JsonProperty
 * setters.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.BaseStream;

abstract class PipelineInputPackage_Builder {
  /**
   * Shared base of both snapshot kinds, so that from can recognise them and reuse their own
   * toBuilder instead of merging field by field.
   */
  private abstract static class Rebuildable implements PipelineInputPackage {
    public abstract PipelineInputPackage.Builder toBuilder();
  }

  /**
   * A Partial comes back as a builder that keeps building partials, while any other implementation
   * is copied into a fresh builder through mergeFrom.
   */
  public static PipelineInputPackage.Builder from(PipelineInputPackage value) {
    if (value instanceof Rebuildable) {
      return ((Rebuildable) value).toBuilder();
    } else {
      return new PipelineInputPackage.Builder().mergeFrom(value);
    }
  }

  /**
   * Typed Object so it can hold null, a finished document or a document builder; a finished value
   * stays shared until getInputDocumentBuilder turns it into a builder on first edit.
   */
  private Object inputDocument = null;
  /**
   * Keeps first-insertion order and drops equal repeats, so adding A, B, A leaves [A, B].
   */
  private final LinkedHashSet<PipelineInputDocument> inputDependencies = new LinkedHashSet<>();

  @JsonProperty("inputDocument")
  public PipelineInputPackage.Builder setInputDocument(PipelineInputDocument inputDocument) {
    Objects.requireNonNull(inputDocument);
    // Once a builder has been handed out, it is cleared and refilled rather than replaced, so a
    // caller still holding that builder sees the new document.
    if (this.inputDocument == null || this.inputDocument instanceof PipelineInputDocument) {
      this.inputDocument = inputDocument;
    } else {
      PipelineInputDocument.Builder builder = (PipelineInputDocument.Builder) this.inputDocument;
      builder.clear();
      builder.mergeFrom(inputDocument);
    }
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage.Builder setInputDocument(PipelineInputDocument.Builder builder) {
    // The builder is built right away, so later changes to it do not reach this package.
    return setInputDocument(builder.build());
  }

  public PipelineInputPackage.Builder mutateInputDocument(Consumer<PipelineInputDocument.Builder> mutator) {
    mutator.accept(getInputDocumentBuilder());
    return (PipelineInputPackage.Builder) this;
  }

  /**
   * Converts a null or finished document into a builder and stores it back, so repeated calls
   * return the same builder and edits to it go into this package.
   */
  public PipelineInputDocument.Builder getInputDocumentBuilder() {
    if (inputDocument == null) {
      inputDocument = new PipelineInputDocument.Builder();
    } else if (inputDocument instanceof PipelineInputDocument) {
      PipelineInputDocument value = (PipelineInputDocument) inputDocument;
      inputDocument = new PipelineInputDocument.Builder().mergeFrom(value);
    }
    PipelineInputDocument.Builder builder = (PipelineInputDocument.Builder) inputDocument;
    return builder;
  }

  public PipelineInputPackage.Builder addInputDependencies(PipelineInputDocument element) {
    // Null is rejected; an element equal to one already held changes nothing.
    inputDependencies.add(Objects.requireNonNull(element));
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage.Builder addInputDependencies(PipelineInputDocument... elements) {
    // A null array element throws from addInputDependencies, and the elements before it stay
    // added.
    return addAllInputDependencies(Arrays.asList(elements));
  }

  public PipelineInputPackage.Builder addAllInputDependencies(Spliterator<? extends PipelineInputDocument> elements) {
    elements.forEachRemaining(this::addInputDependencies);
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage.Builder addAllInputDependencies(BaseStream<? extends PipelineInputDocument, ?> elements) {
    return addAllInputDependencies(elements.spliterator());
  }

  @JsonProperty("inputDependencies")
  public PipelineInputPackage.Builder addAllInputDependencies(Iterable<? extends PipelineInputDocument> elements) {
    elements.forEach(this::addInputDependencies);
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage.Builder removeInputDependencies(PipelineInputDocument element) {
    inputDependencies.remove(Objects.requireNonNull(element));
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage.Builder mutateInputDependencies(Consumer<? super Set<PipelineInputDocument>> mutator) {
    // The mutator gets the live set itself, not a copy, so its changes apply directly to this
    // builder.
    mutator.accept(inputDependencies);
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage.Builder clearInputDependencies() {
    inputDependencies.clear();
    return (PipelineInputPackage.Builder) this;
  }

  public Set<PipelineInputDocument> getInputDependencies() {
    // A read-only view that reflects later additions and removals.
    return Collections.unmodifiableSet(inputDependencies);
  }

  public PipelineInputPackage.Builder mergeFrom(PipelineInputPackage value) {
    // With nothing set yet, the incoming document is adopted as is; otherwise it is merged into
    // the builder form of the current one. Dependencies are unioned, with duplicates dropped.
    if (inputDocument == null) {
      inputDocument = value.getInputDocument();
    } else {
      getInputDocumentBuilder().mergeFrom(value.getInputDocument());
    }
    addAllInputDependencies(value.getInputDependencies());
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage.Builder mergeFrom(PipelineInputPackage.Builder template) {
    // Upcast to access private fields; otherwise, oddly, this method is not visible.
    PipelineInputPackage_Builder base = (PipelineInputPackage_Builder) template;
    // Three cases for the template's document: unset leaves ours alone, a finished value is
    // adopted or merged, and a builder is merged into our builder.
    if (base.inputDocument == null) { /* nothing to do */ }
    else if (base.inputDocument instanceof PipelineInputDocument) {
      PipelineInputDocument inputDocumentValue = (PipelineInputDocument) base.inputDocument;
      if (inputDocument == null) {
        inputDocument = inputDocumentValue;
      } else {
        getInputDocumentBuilder().mergeFrom(inputDocumentValue);
      }
    } else {
      getInputDocumentBuilder().mergeFrom(base.getInputDocumentBuilder());
    }
    addAllInputDependencies(base.inputDependencies);
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage.Builder clear() {
    // A finished document is simply dropped, but a handed-out builder is cleared in place so
    // references to it stay tied to this package.
    if (inputDocument == null) { /* nothing to do */ }
    else if (inputDocument instanceof PipelineInputDocument) {
      inputDocument = null;
    } else {
      PipelineInputDocument.Builder inputDocumentBuilder = (PipelineInputDocument.Builder) inputDocument;
      inputDocumentBuilder.clear();
    }
    clearInputDependencies();
    return (PipelineInputPackage.Builder) this;
  }

  public PipelineInputPackage build() {
    // Builds the main document fully; buildPartial below uses buildPartial on it instead.
    return new Value(this);
  }

  public PipelineInputPackage buildPartial() {
    return new Partial(this);
  }

  private static final class Value extends Rebuildable {
    private final PipelineInputDocument inputDocument;
    private final Set<PipelineInputDocument> inputDependencies;

    private Value(PipelineInputPackage_Builder builder) {
      // When no document was set, an empty document builder is built, so the snapshot still holds
      // a document.
      if (builder.inputDocument == null) {
        this.inputDocument = new PipelineInputDocument.Builder().build();
      } else if (builder.inputDocument instanceof PipelineInputDocument) {
        this.inputDocument = (PipelineInputDocument) builder.inputDocument;
      } else {
        PipelineInputDocument.Builder inputDocumentBuilder = (PipelineInputDocument.Builder) builder.inputDocument;
        this.inputDocument = inputDocumentBuilder.build();
      }
      // Copies the set, so later builder edits do not show up in this snapshot.
      this.inputDependencies = immutableSet(builder.inputDependencies);
    }

    @Override
    @JsonProperty("inputDocument")
    public PipelineInputDocument getInputDocument() {
      return inputDocument;
    }

    @Override
    @JsonProperty("inputDependencies")
    public Set<PipelineInputDocument> getInputDependencies() {
      return inputDependencies;
    }

    @Override
    public PipelineInputPackage.Builder toBuilder() {
      PipelineInputPackage_Builder builder = new PipelineInputPackage.Builder();
      // Stores the document already in builder form, so the first getInputDocumentBuilder call
      // needs no conversion.
      builder.inputDocument = new PipelineInputDocument.Builder().mergeFrom(inputDocument);
      builder.inputDependencies.addAll(inputDependencies);
      return (PipelineInputPackage.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      // Only another Value can be equal; a Partial with the same contents is not.
      if (!(obj instanceof Value)) {
        return false;
      }
      Value other = (Value) obj;
      return Objects.equals(inputDocument, other.inputDocument)
          && Objects.equals(inputDependencies, other.inputDependencies);
    }

    @Override
    public int hashCode() {
      return Objects.hash(inputDocument, inputDependencies);
    }

    @Override
    public String toString() {
      return "PipelineInputPackage{"
          + "inputDocument=" + inputDocument
          + ", inputDependencies=" + inputDependencies
          + "}";
    }
  }

  /**
   * Mirror of Value that uses buildPartial for the main document, both when it is a builder and
   * when none was set.
   */
  private static final class Partial extends Rebuildable {
    private final PipelineInputDocument inputDocument;
    private final Set<PipelineInputDocument> inputDependencies;

    Partial(PipelineInputPackage_Builder builder) {
      if (builder.inputDocument == null) {
        this.inputDocument = new PipelineInputDocument.Builder().buildPartial();
      } else if (builder.inputDocument instanceof PipelineInputDocument) {
        this.inputDocument = (PipelineInputDocument) builder.inputDocument;
      } else {
        PipelineInputDocument.Builder inputDocumentBuilder = (PipelineInputDocument.Builder) builder.inputDocument;
        this.inputDocument = inputDocumentBuilder.buildPartial();
      }
      this.inputDependencies = immutableSet(builder.inputDependencies);
    }

    @Override
    @JsonProperty("inputDocument")
    public PipelineInputDocument getInputDocument() {
      return inputDocument;
    }

    @Override
    @JsonProperty("inputDependencies")
    public Set<PipelineInputDocument> getInputDependencies() {
      return inputDependencies;
    }

    @Override
    public PipelineInputPackage.Builder toBuilder() {
      // Uses PartialBuilder so that rebuilding a partial and calling build yields a partial again.
      PipelineInputPackage_Builder builder = new PartialBuilder();
      builder.inputDocument = new PipelineInputDocument.Builder().mergeFrom(inputDocument);
      builder.inputDependencies.addAll(inputDependencies);
      return (PipelineInputPackage.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) {
        return false;
      }
      Partial other = (Partial) obj;
      return Objects.equals(inputDocument, other.inputDocument)
          && Objects.equals(inputDependencies, other.inputDependencies);
    }

    @Override
    public int hashCode() {
      return Objects.hash(inputDocument, inputDependencies);
    }

    @Override
    public String toString() {
      return "partial PipelineInputPackage{"
          + "inputDocument=" + inputDocument
          + ", inputDependencies=" + inputDependencies
          + "}";
    }

    /**
     * Redirects build to buildPartial.
     */
    private static class PartialBuilder extends PipelineInputPackage.Builder {
      @Override
      public PipelineInputPackage build() {
        return buildPartial();
      }
    }
  }

  /**
   * Picks the smallest immutable form by size: zero gives the empty set, one gives a singleton,
   * and larger sets are copied into a new LinkedHashSet in the same order and wrapped read-only.
   */
  private static <E> Set<E> immutableSet(Set<E> elements) {
    switch (elements.size()) {
      case 0:
        return Collections.emptySet();
      case 1:
        return Collections.singleton(elements.iterator().next());
      default:
        return Collections.unmodifiableSet(new LinkedHashSet<>(elements));
    }
  }
}
