/*
 * Holds a builder for an immutable pair of upload actions: one for when the document does not
 * exist and one for when it exists. Setters reject null and return the concrete builder type, so
 * calls chain and Jackson can deserialize through them. build() copies the fields into a Value and
 * buildPartial() into a Partial. mergeFrom copies only fields that differ from a freshly
 * constructed builder. from() reuses toBuilder when the value came from this builder.
 */
package eu.valnevan.alfred.inflow.model.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.function.UnaryOperator;

abstract class UploadActions_Builder {
  private OnDocumentDoesNotExistAction onDocumentDoesNotExistAction;
  private OnDocumentExistsAction onDocumentExistsAction;

  /**
   * Values made here rebuild by copying fields directly, so a Partial stays a Partial. Any other
   * implementation is merged into a new builder, which skips fields equal to the constructor
   * presets.
   */
  public static UploadActions.Builder from(UploadActions value) {
    return value instanceof Rebuildable
            ? ((Rebuildable) value).toBuilder()
            : new UploadActions.Builder().mergeFrom(value);
  }

  @JsonProperty("onDocumentDoesNotExistAction")
  public UploadActions.Builder setOnDocumentDoesNotExistAction(
          OnDocumentDoesNotExistAction onDocumentDoesNotExistAction) {
    // requireNonNull throws NullPointerException, so a null cannot be set here; clear() is what
    // returns fields to their presets.
    this.onDocumentDoesNotExistAction = Objects.requireNonNull(onDocumentDoesNotExistAction);
    return (UploadActions.Builder) this;
  }

  public UploadActions.Builder mapOnDocumentDoesNotExistAction(
          UnaryOperator<OnDocumentDoesNotExistAction> mapper) {
    // The mapper gets the current value, which is null if the field was never set. Its result goes
    // through the setter, so a null result throws.
    return setOnDocumentDoesNotExistAction(
            mapper.apply(getOnDocumentDoesNotExistAction()));
  }

  public OnDocumentDoesNotExistAction getOnDocumentDoesNotExistAction() {
    return onDocumentDoesNotExistAction;
  }

  @JsonProperty("onDocumentExistsAction")
  public UploadActions.Builder setOnDocumentExistsAction(
          OnDocumentExistsAction onDocumentExistsAction) {
    this.onDocumentExistsAction = Objects.requireNonNull(onDocumentExistsAction);
    return (UploadActions.Builder) this;
  }

  public UploadActions.Builder mapOnDocumentExistsAction(
          UnaryOperator<OnDocumentExistsAction> mapper) {
    return setOnDocumentExistsAction(mapper.apply(getOnDocumentExistsAction()));
  }

  public OnDocumentExistsAction getOnDocumentExistsAction() {
    return onDocumentExistsAction;
  }

  public UploadActions.Builder mergeFrom(UploadActions value) {
    // A fresh builder exposes whatever the constructor presets, so values equal to them leave this
    // builder's fields untouched. If value returns null while the preset is non-null, the setter
    // throws.
    UploadActions_Builder defaults = new UploadActions.Builder();
    if (!Objects.equals(value.getOnDocumentDoesNotExistAction(), defaults.getOnDocumentDoesNotExistAction())) {
      setOnDocumentDoesNotExistAction(value.getOnDocumentDoesNotExistAction());
    }
    if (!Objects.equals(value.getOnDocumentExistsAction(), defaults.getOnDocumentExistsAction())) {
      setOnDocumentExistsAction(value.getOnDocumentExistsAction());
    }
    return (UploadActions.Builder) this;
  }

  /**
   * Follows the same preset comparison as the overload above, reading from another builder
   * instead.
   */
  public UploadActions.Builder mergeFrom(UploadActions.Builder template) {
    UploadActions_Builder defaults = new UploadActions.Builder();
    if (!Objects.equals(template.getOnDocumentDoesNotExistAction(), defaults.getOnDocumentDoesNotExistAction())) {
      setOnDocumentDoesNotExistAction(template.getOnDocumentDoesNotExistAction());
    }
    if (!Objects.equals(template.getOnDocumentExistsAction(), defaults.getOnDocumentExistsAction())) {
      setOnDocumentExistsAction(template.getOnDocumentExistsAction());
    }
    return (UploadActions.Builder) this;
  }

  public UploadActions.Builder clear() {
    // Copies the preset fields directly, bypassing the setters' null check, so null presets are
    // restored without error.
    UploadActions_Builder defaults = new UploadActions.Builder();
    onDocumentDoesNotExistAction = defaults.onDocumentDoesNotExistAction;
    onDocumentExistsAction = defaults.onDocumentExistsAction;
    return (UploadActions.Builder) this;
  }

  public UploadActions build() {
    // No check happens here: fields never set reach the Value as null.
    return new Value(this);
  }

  public UploadActions buildPartial() {
    return new Partial(this);
  }

  /**
   * Lets from() recognise values built here and copy their fields directly instead of comparing
   * them against presets.
   */
  private abstract static class Rebuildable implements UploadActions {
    public abstract UploadActions.Builder toBuilder();
  }

  private static final class Value extends Rebuildable {
    private final OnDocumentDoesNotExistAction onDocumentDoesNotExistAction;
    private final OnDocumentExistsAction onDocumentExistsAction;

    /**
     * Reads the builder's fields once, so later changes to the builder do not affect this value.
     */
    private Value(UploadActions_Builder builder) {
      this.onDocumentDoesNotExistAction = builder.onDocumentDoesNotExistAction;
      this.onDocumentExistsAction = builder.onDocumentExistsAction;
    }

    @Override
    @JsonProperty("onDocumentDoesNotExistAction")
    public OnDocumentDoesNotExistAction getOnDocumentDoesNotExistAction() {
      return onDocumentDoesNotExistAction;
    }

    @Override
    @JsonProperty("onDocumentExistsAction")
    public OnDocumentExistsAction getOnDocumentExistsAction() {
      return onDocumentExistsAction;
    }

    @Override
    public UploadActions.Builder toBuilder() {
      // Assigns fields directly rather than through the setters, so a Value holding nulls still
      // converts back without throwing.
      UploadActions_Builder builder = new UploadActions.Builder();
      builder.onDocumentDoesNotExistAction = this.onDocumentDoesNotExistAction;
      builder.onDocumentExistsAction = this.onDocumentExistsAction;
      return (UploadActions.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      // A Partial with identical fields is not equal to a Value, because the instanceof test only
      // accepts Value.
      if (!(obj instanceof Value)) {
        return false;
      }
      Value other = (Value) obj;
      return Objects.equals(this.onDocumentDoesNotExistAction, other.onDocumentDoesNotExistAction)
              && Objects.equals(this.onDocumentExistsAction, other.onDocumentExistsAction);
    }

    @Override
    public int hashCode() {
      return Objects.hash(onDocumentDoesNotExistAction, onDocumentExistsAction);
    }

    @Override
    public String toString() {
      return "UploadActions{onDocumentDoesNotExistAction=" + onDocumentDoesNotExistAction + ", onDocumentExistsAction=" + onDocumentExistsAction
+ "}";
    }
  }

  private static final class Partial extends Rebuildable {
    private final OnDocumentDoesNotExistAction onDocumentDoesNotExistAction;
    private final OnDocumentExistsAction onDocumentExistsAction;

    Partial(UploadActions_Builder builder) {
      this.onDocumentDoesNotExistAction = builder.onDocumentDoesNotExistAction;
      this.onDocumentExistsAction = builder.onDocumentExistsAction;
    }

    @Override
    @JsonProperty("onDocumentDoesNotExistAction")
    public OnDocumentDoesNotExistAction getOnDocumentDoesNotExistAction() {
      return onDocumentDoesNotExistAction;
    }

    @Override
    @JsonProperty("onDocumentExistsAction")
    public OnDocumentExistsAction getOnDocumentExistsAction() {
      return onDocumentExistsAction;
    }

    /**
     * Overrides build() to call buildPartial(), so a builder obtained from a Partial keeps
     * producing Partials.
     */
    private static class PartialBuilder extends UploadActions.Builder {
      @Override
      public UploadActions build() {
        return buildPartial();
      }
    }

    @Override
    public UploadActions.Builder toBuilder() {
      // Starts from PartialBuilder rather than the plain builder, which keeps later build() calls
      // partial.
      UploadActions_Builder builder = new PartialBuilder();
      builder.onDocumentDoesNotExistAction = this.onDocumentDoesNotExistAction;
      builder.onDocumentExistsAction = this.onDocumentExistsAction;
      return (UploadActions.Builder) builder;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Partial)) {
        return false;
      }
      Partial other = (Partial) obj;
      return Objects.equals(this.onDocumentDoesNotExistAction, other.onDocumentDoesNotExistAction)
              && Objects.equals(this.onDocumentExistsAction, other.onDocumentExistsAction);
    }

    @Override
    public int hashCode() {
      return Objects.hash(onDocumentDoesNotExistAction, onDocumentExistsAction);
    }

    @Override
    public String toString() {
      return "partial UploadActions{onDocumentDoesNotExistAction=" + onDocumentDoesNotExistAction + ", onDocumentExistsAction=" + onDocumentExistsAction
+ "}";
    }
  }
}
