package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * Builder for NodeContent, which describes the content of a content node.
 */
abstract class NodeContent_Builder {

  /**
   * Values made by build() or buildPartial() are Rebuildable, so they are copied field by field
   * through toBuilder(), which keeps their kind: a partial value yields a builder whose build()
   * still returns a partial. Any other NodeContent goes through mergeFrom, where absent attributes
   * stay unset (null).
   */
  public static NodeContent.Builder from(NodeContent value) {
    if (value instanceof Rebuildable) {
      return ((Rebuildable) value).toBuilder();
    } else {
      return new NodeContent.Builder().mergeFrom(value);
    }
  }

  /**
   * All seven attributes start as null, meaning unset. The getters turn null into an empty
   * Optional, and clear() copies these initial values back.
   */
  private InputStream inputStream = null;

  private File file = null;

  private Long size = null;

  private byte[] hash = null;

  private String contentDataString = null;

  private String encoding = null;

  private String mimetype = null;

  /**
   * An InputStream with the binary content of the node.
   * @param inputStream The value for {@code inputStream}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setInputStream(InputStream inputStream) {
    // Null is rejected with NullPointerException. To unset the attribute, use
    // setNullableInputStream(null) or clearInputStream().
    this.inputStream = Objects.requireNonNull(inputStream);
    return (NodeContent.Builder) this;
  }

  /**
   * An InputStream with the binary content of the node.
   * @param inputStream The value for {@code inputStream}
   * @return {@code this} builder for chained invocation
   */
  @JsonProperty("inputStream")
  public NodeContent.Builder setInputStream(Optional<? extends InputStream> inputStream) {
    // This overload is the one Jackson uses for "inputStream". An empty Optional clears any
    // earlier value rather than keeping it, and a null Optional throws NullPointerException.
    if (inputStream.isPresent()) {
      return setInputStream(inputStream.get());
    } else {
      return clearInputStream();
    }
  }

  /**
   * An InputStream with the binary content of the node.
   * @param inputStream The nullable value for {@code inputStream}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setNullableInputStream(@Nullable InputStream inputStream) {
    if (inputStream != null) {
      return setInputStream(inputStream);
    } else {
      return clearInputStream();
    }
  }

  /**
   * Modifies the optional value for {@code inputStream} if {@code set},
   * or clears the value if {@code unset}. {@code clearInputStream()} is
   * generally preferred over mapping a {@code null} value.
   * @param mapper the non-null remapping function, accepting an optionally-present current value
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeContent.Builder mapInputStream(UnaryOperator<InputStream> mapper) {
    // The mapper runs only when a value is set. If it returns null, Optional.map yields an empty
    // Optional and the attribute is cleared instead of failing the null check.
    return setInputStream(getInputStream().map(mapper));
  }

  /**
   * Clears the value for {@code inputStream}
   */
  public NodeContent.Builder clearInputStream() {
    this.inputStream = null;
    return (NodeContent.Builder) this;
  }

  /**
   * Returns an {@code Optional} containing the current
   * (if {@link #setInputStream(InputStream) set}) value of the {@code inputStream} attribute,
   * or else an empty {@code Optional}.
   *
   * @return an {@code Optional} with the current attribute value
   */
  public Optional<InputStream> getInputStream() {
    return Optional.ofNullable(inputStream);
  }

  /**
   * A file with the binary content of the node.
   * @param file The value for {@code file}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setFile(File file) {
    this.file = Objects.requireNonNull(file);
    return (NodeContent.Builder) this;
  }

  /**
   * A file with the binary content of the node.
   * @param file The value for {@code file}
   * @return {@code this} builder for chained invocation
   */
  @JsonProperty("file")
  public NodeContent.Builder setFile(Optional<? extends File> file) {
    if (file.isPresent()) {
      return setFile(file.get());
    } else {
      return clearFile();
    }
  }

  /**
   * A file with the binary content of the node.
   * @param file The nullable value for {@code file}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setNullableFile(@Nullable File file) {
    if (file != null) {
      return setFile(file);
    } else {
      return clearFile();
    }
  }

  /**
   * Modifies the optional value for {@code file} if {@code set},
   * or clears the value if {@code unset}. {@code clearFile()} is
   * generally preferred over mapping a {@code null} value.
   * @param mapper the non-null remapping function, accepting an optionally-present current value
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeContent.Builder mapFile(UnaryOperator<File> mapper) {
    return setFile(getFile().map(mapper));
  }

  /**
   * Clears the value for {@code file}
   */
  public NodeContent.Builder clearFile() {
    this.file = null;
    return (NodeContent.Builder) this;
  }

  /**
   * Returns an {@code Optional} containing the current
   * (if {@link #setFile(File) set}) value of the {@code file} attribute,
   * or else an empty {@code Optional}.
   *
   * @return an {@code Optional} with the current attribute value
   */
  public Optional<File> getFile() {
    return Optional.ofNullable(file);
  }

  /**
   * The size of the content of the node.
   * @param size The value for {@code size}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setSize(long size) {
    // Any long is accepted, including zero and negatives, and no range is checked. The value is
    // boxed so that null can still mean unset.
    this.size = size;
    return (NodeContent.Builder) this;
  }

  /**
   * The size of the content of the node.
   * @param size The value for {@code size}
   * @return {@code this} builder for chained invocation
   */
  @JsonProperty("size")
  public NodeContent.Builder setSize(Optional<? extends Long> size) {
    if (size.isPresent()) {
      // The present Long is unboxed into the primitive overload.
      return setSize(size.get());
    } else {
      return clearSize();
    }
  }

  /**
   * The size of the content of the node.
   * @param size The nullable value for {@code size}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setNullableSize(@Nullable Long size) {
    if (size != null) {
      // A non-null Long is unboxed here, and null clears the size.
      return setSize(size);
    } else {
      return clearSize();
    }
  }

  /**
   * Modifies the optional value for {@code size} if {@code set},
   * or clears the value if {@code unset}. {@code clearSize()} is
   * generally preferred over mapping a {@code null} value.
   * @param mapper the non-null remapping function, accepting an optionally-present current value
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeContent.Builder mapSize(UnaryOperator<Long> mapper) {
    // If the mapper returns null, the size is cleared rather than unboxing null.
    return setSize(getSize().map(mapper));
  }

  /**
   * Clears the value for {@code size}
   */
  public NodeContent.Builder clearSize() {
    this.size = null;
    return (NodeContent.Builder) this;
  }

  /**
   * Returns an {@code Optional} containing the current
   * (if {@link #setSize(long) set}) value of the {@code size} attribute,
   * or else an empty {@code Optional}.
   *
   * @return an {@code Optional} with the current attribute value
   */
  public Optional<Long> getSize() {
    return Optional.ofNullable(size);
  }

  /**
   * The hash of the content of the node.
   * @param hash The value for {@code hash}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setHash(byte[] hash) {
    this.hash = Objects.requireNonNull(hash);
    return (NodeContent.Builder) this;
  }

  /**
   * The hash of the content of the node.
   * @param hash The value for {@code hash}
   * @return {@code this} builder for chained invocation
   */
  @JsonProperty("hash")
  public NodeContent.Builder setHash(Optional<? extends byte[]> hash) {
    if (hash.isPresent()) {
      return setHash(hash.get());
    } else {
      return clearHash();
    }
  }

  /**
   * The hash of the content of the node.
   * @param hash The nullable value for {@code hash}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setNullableHash(@Nullable byte[] hash) {
    if (hash != null) {
      return setHash(hash);
    } else {
      return clearHash();
    }
  }

  /**
   * Modifies the optional value for {@code hash} if {@code set},
   * or clears the value if {@code unset}. {@code clearHash()} is
   * generally preferred over mapping a {@code null} value.
   * @param mapper the non-null remapping function, accepting an optionally-present current value
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeContent.Builder mapHash(UnaryOperator<byte[]> mapper) {
    return setHash(getHash().map(mapper));
  }

  /**
   * Clears the value for {@code hash}
   */
  public NodeContent.Builder clearHash() {
    this.hash = null;
    return (NodeContent.Builder) this;
  }

  /**
   * Returns an {@code Optional} containing the current
   * (if {@link #setHash(byte[]) set}) value of the {@code hash} attribute,
   * or else an empty {@code Optional}.
   *
   * @return an {@code Optional} with the current attribute value
   */
  public Optional<byte[]> getHash() {
    return Optional.ofNullable(hash);
  }

  /**
   * The content data string of the node.
   * @param contentDataString The value for {@code contentDataString}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setContentDataString(String contentDataString) {
    this.contentDataString = Objects.requireNonNull(contentDataString);
    return (NodeContent.Builder) this;
  }

  /**
   * The content data string of the node.
   * @param contentDataString The value for {@code contentDataString}
   * @return {@code this} builder for chained invocation
   */
  @JsonProperty("contentDataString")
  public NodeContent.Builder setContentDataString(Optional<? extends String> contentDataString) {
    if (contentDataString.isPresent()) {
      return setContentDataString(contentDataString.get());
    } else {
      return clearContentDataString();
    }
  }

  /**
   * The content data string of the node.
   * @param contentDataString The nullable value for {@code contentDataString}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setNullableContentDataString(@Nullable String contentDataString) {
    if (contentDataString != null) {
      return setContentDataString(contentDataString);
    } else {
      return clearContentDataString();
    }
  }

  /**
   * Modifies the optional value for {@code contentDataString} if {@code set},
   * or clears the value if {@code unset}. {@code clearContentDataString()} is
   * generally preferred over mapping a {@code null} value.
   * @param mapper the non-null remapping function, accepting an optionally-present current value
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeContent.Builder mapContentDataString(UnaryOperator<String> mapper) {
    return setContentDataString(getContentDataString().map(mapper));
  }

  /**
   * Clears the value for {@code contentDataString}
   */
  public NodeContent.Builder clearContentDataString() {
    this.contentDataString = null;
    return (NodeContent.Builder) this;
  }

  /**
   * Returns an {@code Optional} containing the current
   * (if {@link #setContentDataString(String) set}) value of the {@code contentDataString} attribute,
   * or else an empty {@code Optional}.
   *
   * @return an {@code Optional} with the current attribute value
   */
  public Optional<String> getContentDataString() {
    return Optional.ofNullable(contentDataString);
  }

  /**
   * The encoding of the content of the node.
   * @param encoding The value for {@code encoding}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setEncoding(String encoding) {
    this.encoding = Objects.requireNonNull(encoding);
    return (NodeContent.Builder) this;
  }

  /**
   * The encoding of the content of the node.
   * @param encoding The value for {@code encoding}
   * @return {@code this} builder for chained invocation
   */
  @JsonProperty("encoding")
  public NodeContent.Builder setEncoding(Optional<? extends String> encoding) {
    if (encoding.isPresent()) {
      return setEncoding(encoding.get());
    } else {
      return clearEncoding();
    }
  }

  /**
   * The encoding of the content of the node.
   * @param encoding The nullable value for {@code encoding}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setNullableEncoding(@Nullable String encoding) {
    if (encoding != null) {
      return setEncoding(encoding);
    } else {
      return clearEncoding();
    }
  }

  /**
   * Modifies the optional value for {@code encoding} if {@code set},
   * or clears the value if {@code unset}. {@code clearEncoding()} is
   * generally preferred over mapping a {@code null} value.
   * @param mapper the non-null remapping function, accepting an optionally-present current value
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeContent.Builder mapEncoding(UnaryOperator<String> mapper) {
    return setEncoding(getEncoding().map(mapper));
  }

  /**
   * Clears the value for {@code encoding}
   */
  public NodeContent.Builder clearEncoding() {
    this.encoding = null;
    return (NodeContent.Builder) this;
  }

  /**
   * Returns an {@code Optional} containing the current
   * (if {@link #setEncoding(String) set}) value of the {@code encoding} attribute,
   * or else an empty {@code Optional}.
   *
   * @return an {@code Optional} with the current attribute value
   */
  public Optional<String> getEncoding() {
    return Optional.ofNullable(encoding);
  }

  /**
   * The mimetype of the content of the node.
   * @param mimetype The value for {@code mimetype}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setMimetype(String mimetype) {
    this.mimetype = Objects.requireNonNull(mimetype);
    return (NodeContent.Builder) this;
  }

  /**
   * The mimetype of the content of the node.
   * @param mimetype The value for {@code mimetype}
   * @return {@code this} builder for chained invocation
   */
  @JsonProperty("mimetype")
  public NodeContent.Builder setMimetype(Optional<? extends String> mimetype) {
    if (mimetype.isPresent()) {
      return setMimetype(mimetype.get());
    } else {
      return clearMimetype();
    }
  }

  /**
   * The mimetype of the content of the node.
   * @param mimetype The nullable value for {@code mimetype}
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder setNullableMimetype(@Nullable String mimetype) {
    if (mimetype != null) {
      return setMimetype(mimetype);
    } else {
      return clearMimetype();
    }
  }

  /**
   * Modifies the optional value for {@code mimetype} if {@code set},
   * or clears the value if {@code unset}. {@code clearMimetype()} is
   * generally preferred over mapping a {@code null} value.
   * @param mapper the non-null remapping function, accepting an optionally-present current value
   * @return {@code this} builder for use in a chained invocation
   */
  public NodeContent.Builder mapMimetype(UnaryOperator<String> mapper) {
    return setMimetype(getMimetype().map(mapper));
  }

  /**
   * Clears the value for {@code mimetype}
   */
  public NodeContent.Builder clearMimetype() {
    this.mimetype = null;
    return (NodeContent.Builder) this;
  }

  /**
   * Returns an {@code Optional} containing the current
   * (if {@link #setMimetype(String) set}) value of the {@code mimetype} attribute,
   * or else an empty {@code Optional}.
   *
   * @return an {@code Optional} with the current attribute value
   */
  public Optional<String> getMimetype() {
    return Optional.ofNullable(mimetype);
  }

  /**
   * Fill a builder with attribute values from the provided {@code eu.valnevan.alfred.inflow.model.NodeContent} instance.
   * Regular attribute values will be replaced with those from the given instance.
   * Absent optional values will not replace present values.
   * @param instance The instance from which to copy values
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder mergeFrom(NodeContent instance) {
    // Only present values are copied. Absent ones leave the builder's current value in place, so a
    // merge can add or overwrite attributes but never unset them. The attributes are independent,
    // so the order of these calls does not matter.
    instance.getInputStream().ifPresent(this::setInputStream);
    instance.getFile().ifPresent(this::setFile);
    instance.getSize().ifPresent(this::setSize);
    instance.getHash().ifPresent(this::setHash);
    instance.getContentDataString().ifPresent(this::setContentDataString);
    instance.getEncoding().ifPresent(this::setEncoding);
    instance.getMimetype().ifPresent(this::setMimetype);
    return (NodeContent.Builder) this;
  }

  /**
   * Fill a builder with attribute values from the provided {@code eu.valnevan.alfred.inflow.model.NodeContent.Builder} instance.
   * Regular attribute values will be replaced with those from the given instance.
   * Absent optional values will not replace present values.
   * @param builder The builder template from which to copy values
   * @return {@code this} builder for chained invocation
   */
  public NodeContent.Builder mergeFrom(NodeContent.Builder builder) {
    // Same rule as merging from an instance. The source builder is only read, never changed.
    builder.getInputStream().ifPresent(this::setInputStream);
    builder.getFile().ifPresent(this::setFile);
    builder.getSize().ifPresent(this::setSize);
    builder.getHash().ifPresent(this::setHash);
    builder.getContentDataString().ifPresent(this::setContentDataString);
    builder.getEncoding().ifPresent(this::setEncoding);
    builder.getMimetype().ifPresent(this::setMimetype);
    return (NodeContent.Builder) this;
  }

  /**
   * Resets the {@code NodeContent.Builder} and returns {@code this} builder for chained invocation.
   * @return {@code this} builder for use in a chained invocation
   */
  public  NodeContent.Builder clear() {
    // A fresh builder supplies the defaults, so clear() always matches the field initializers.
    // Because those are all null, every attribute ends up unset.
    NodeContent_Builder defaultInstance = new NodeContent.Builder();
    this.inputStream = defaultInstance.inputStream;
    this.file = defaultInstance.file;
    this.size = defaultInstance.size;
    this.hash = defaultInstance.hash;
    this.contentDataString = defaultInstance.contentDataString;
    this.encoding = defaultInstance.encoding;
    this.mimetype = defaultInstance.mimetype;
    return (NodeContent.Builder) this;
  }

  /**
   * Builds a new {@link NodeContent NodeContent}.
   * @return An immutable instance of NodeContent
   */
  public NodeContent build() {
    // No attribute is required and nothing is validated, so a value may have every attribute
    // absent. The result holds its own final fields, so later setter calls on this builder do not
    // change it.
    return new Value(this);
  }

  public NodeContent buildPartial() {
    // This differs from build() only in the class returned. A Partial prints with a "partial"
    // prefix, never equals a Value holding the same attributes, and rebuilds through
    // PartialBuilder.
    return new Partial(this);
  }

  /**
   * This is a private marker that lets from() recognise values built here and rebuild them
   * directly, without going through the Optional getters.
   */
  private abstract static class Rebuildable implements NodeContent {
    public abstract NodeContent.Builder toBuilder();
  }

  private static final class Value extends Rebuildable {
    private final InputStream inputStream;
    private final File file;
    private final Long size;
    private final byte[] hash;
    private final String contentDataString;
    private final String encoding;
    private final String mimetype;

    /**
     * The builder's current field references are captured when build() is called.
     */
    private Value(NodeContent_Builder builder) {
      this.inputStream = builder.inputStream;
      this.file = builder.file;
      this.size = builder.size;
      this.hash = builder.hash;
      this.contentDataString = builder.contentDataString;
      this.encoding = builder.encoding;
      this.mimetype = builder.mimetype;
    }

    /**
     * An InputStream with the binary content of the node.
     * @return The value of the {@code inputStream} attribute
     */
    @JsonProperty("inputStream")
    @Override
    public Optional<InputStream> getInputStream() {
      return Optional.ofNullable(inputStream);
    }

    /**
     * A file with the binary content of the node.
     * @return The value of the {@code file} attribute
     */
    @JsonProperty("file")
    @Override
    public Optional<File> getFile() {
      return Optional.ofNullable(file);
    }

    /**
     * The size of the content of the node.
     * @return The value of the {@code size} attribute
     */
    @JsonProperty("size")
    @Override
    public Optional<Long> getSize() {
      return Optional.ofNullable(size);
    }

    /**
     * The hash of the content of the node.
     * @return The value of the {@code hash} attribute
     */
    @JsonProperty("hash")
    @Override
    public Optional<byte[]> getHash() {
      return Optional.ofNullable(hash);
    }

    /**
     * The content data string of the node.
     * @return The value of the {@code contentDataString} attribute
     */
    @JsonProperty("contentDataString")
    @Override
    public Optional<String> getContentDataString() {
      return Optional.ofNullable(contentDataString);
    }

    /**
     * The encoding of the content of the node.
     * @return The value of the {@code encoding} attribute
     */
    @JsonProperty("encoding")
    @Override
    public Optional<String> getEncoding() {
      return Optional.ofNullable(encoding);
    }

    /**
     * The mimetype of the content of the node.
     * @return The value of the {@code mimetype} attribute
     */
    @JsonProperty("mimetype")
    @Override
    public Optional<String> getMimetype() {
      return Optional.ofNullable(mimetype);
    }

    @Override
    public NodeContent.Builder toBuilder() {
      // This creates a plain Builder, so build() on it produces a Value again. Fields are assigned
      // directly because nulls here mean unset, whereas the public setters would reject them.
      NodeContent_Builder builder = new NodeContent.Builder();
      builder.inputStream = this.inputStream;
      builder.file = this.file;
      builder.size = this.size;
      builder.hash = this.hash;
      builder.contentDataString = this.contentDataString;
      builder.encoding = this.encoding;
      builder.mimetype = this.mimetype;
      return (NodeContent.Builder) builder;
    }

    /**
     * This instance is equal to all instances of {@code Value} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      // Only another Value can be equal. A Partial with identical attributes is never equal,
      // because the instanceof check is on the concrete class.
      if (this == another) return true;
      return another instanceof Value
          && equalTo((Value) another);
    }

    private boolean equalTo(Value another) {
      return Objects.equals(inputStream, another.inputStream)
          && Objects.equals(file, another.file)
          && Objects.equals(size, another.size)
          && Arrays.equals(hash, another.hash)
          && Objects.equals(contentDataString, another.contentDataString)
          && Objects.equals(encoding, another.encoding)
          && Objects.equals(mimetype, another.mimetype);
    }

    /**
     * Computes a hash code from attributes: {@code inputStream}, {@code file}, {@code size}, {@code hash}, {@code contentDataString}, {@code encoding}, {@code mimetype}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      // This covers the same seven fields that equalTo compares, which keeps hashCode consistent
      // with equals.
      return Objects.hash(inputStream, file, size, Arrays.hashCode(hash), contentDataString, encoding, mimetype);
    }

    /**
     * Prints the immutable value {@code NodeContent} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      // Unset attributes are omitted, and the separator is only written before the second and
      // later entries. For example, size 5 and mimetype "text/plain" print as NodeContent{size=5,
      // mimetype=text/plain}, and an empty value prints as NodeContent{}.
      StringBuilder builder = new StringBuilder("NodeContent{");
      String separator = "";
      if (inputStream != null) {
        builder.append(separator).append("inputStream=").append(inputStream);
        separator = ", ";
      }
      if (file != null) {
        builder.append(separator).append("file=").append(file);
        separator = ", ";
      }
      if (size != null) {
        builder.append(separator).append("size=").append(size);
        separator = ", ";
      }
      if (hash != null) {
        builder.append(separator).append("hash=").append(hash);
        separator = ", ";
      }
      if (contentDataString != null) {
        builder.append(separator).append("contentDataString=").append(contentDataString);
        separator = ", ";
      }
      if (encoding != null) {
        builder.append(separator).append("encoding=").append(encoding);
        separator = ", ";
      }
      if (mimetype != null) {
        // This is the last attribute, so the separator does not need updating after it.
        builder.append(separator).append("mimetype=").append(mimetype);
      }
      return builder.append("}").toString();
    }
  }

  private static final class Partial extends Rebuildable {
    private final InputStream inputStream;
    private final File file;
    private final Long size;
    private final byte[] hash;
    private final String contentDataString;
    private final String encoding;
    private final String mimetype;

    /**
     * This takes the same snapshot as Value. The two classes differ only in toBuilder, equals and
     * toString.
     */
    Partial(NodeContent_Builder builder) {
      this.inputStream = builder.inputStream;
      this.file = builder.file;
      this.size = builder.size;
      this.hash = builder.hash;
      this.contentDataString = builder.contentDataString;
      this.encoding = builder.encoding;
      this.mimetype = builder.mimetype;
    }

    /**
     * An InputStream with the binary content of the node.
     * @return The value of the {@code inputStream} attribute
     */
    @JsonProperty("inputStream")
    @Override
    public Optional<InputStream> getInputStream() {
      return Optional.ofNullable(inputStream);
    }

    /**
     * A file with the binary content of the node.
     * @return The value of the {@code file} attribute
     */
    @JsonProperty("file")
    @Override
    public Optional<File> getFile() {
      return Optional.ofNullable(file);
    }

    /**
     * The size of the content of the node.
     * @return The value of the {@code size} attribute
     */
    @JsonProperty("size")
    @Override
    public Optional<Long> getSize() {
      return Optional.ofNullable(size);
    }

    /**
     * The hash of the content of the node.
     * @return The value of the {@code hash} attribute
     */
    @JsonProperty("hash")
    @Override
    public Optional<byte[]> getHash() {
      return Optional.ofNullable(hash);
    }

    /**
     * The content data string of the node.
     * @return The value of the {@code contentDataString} attribute
     */
    @JsonProperty("contentDataString")
    @Override
    public Optional<String> getContentDataString() {
      return Optional.ofNullable(contentDataString);
    }

    /**
     * The encoding of the content of the node.
     * @return The value of the {@code encoding} attribute
     */
    @JsonProperty("encoding")
    @Override
    public Optional<String> getEncoding() {
      return Optional.ofNullable(encoding);
    }

    /**
     * The mimetype of the content of the node.
     * @return The value of the {@code mimetype} attribute
     */
    @JsonProperty("mimetype")
    @Override
    public Optional<String> getMimetype() {
      return Optional.ofNullable(mimetype);
    }

    /**
     * A builder obtained from a partial value must keep producing partial values. For example,
     * partial.toBuilder().setSize(1).build() returns a Partial, not a Value.
     */
    private static class PartialBuilder extends NodeContent.Builder {
      @Override
      public NodeContent build() {
        return this.buildPartial();
      }
    }

    @Override
    public NodeContent.Builder toBuilder() {
      // Using PartialBuilder keeps the rebuilt builder partial, as from() relies on.
      NodeContent_Builder builder = new PartialBuilder();
      builder.inputStream = this.inputStream;
      builder.file = this.file;
      builder.size = this.size;
      builder.hash = this.hash;
      builder.contentDataString = this.contentDataString;
      builder.encoding = this.encoding;
      builder.mimetype = this.mimetype;
      return (NodeContent.Builder) builder;
    }

    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      // Equality is limited to Partial, so a partial and a full value never compare equal, even
      // with the same attributes.
      return another instanceof Partial
          && equalTo((Partial) another);
    }

    private boolean equalTo(Partial another) {
      return Objects.equals(inputStream, another.inputStream)
          && Objects.equals(file, another.file)
          && Objects.equals(size, another.size)
          && Arrays.equals(hash, another.hash)
          && Objects.equals(contentDataString, another.contentDataString)
          && Objects.equals(encoding, another.encoding)
          && Objects.equals(mimetype, another.mimetype);
    }

    @Override
    public int hashCode() {
      return Objects.hash(inputStream, file, size, Arrays.hashCode(hash), contentDataString, encoding, mimetype);
    }

    @Override
    public String toString() {
      // The "partial" prefix is the only way the printed form tells a partial value apart from a
      // full one.
      StringBuilder builder = new StringBuilder("partial NodeContent{");
      String separator = "";
      if (inputStream != null) {
        builder.append(separator).append("inputStream=").append(inputStream);
        separator = ", ";
      }
      if (file != null) {
        builder.append(separator).append("file=").append(file);
        separator = ", ";
      }
      if (size != null) {
        builder.append(separator).append("size=").append(size);
        separator = ", ";
      }
      if (hash != null) {
        builder.append(separator).append("hash=").append(hash);
        separator = ", ";
      }
      if (contentDataString != null) {
        builder.append(separator).append("contentDataString=").append(contentDataString);
        separator = ", ";
      }
      if (encoding != null) {
        builder.append(separator).append("encoding=").append(encoding);
        separator = ", ";
      }
      if (mimetype != null) {
        builder.append(separator).append("mimetype=").append(mimetype);
      }
      return builder.append("}").toString();
    }
  }
}
