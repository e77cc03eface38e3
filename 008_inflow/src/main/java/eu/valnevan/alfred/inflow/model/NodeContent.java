/*
 * Describes a node's content as optional values: a stream or file, size, hash, contentData string,
 * encoding and mimetype; Jackson builds it through its Builder.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.File;
import java.io.InputStream;
import java.util.Optional;

@JsonDeserialize(builder = NodeContent.Builder.class)
public interface NodeContent {

    Optional<InputStream> getInputStream();

    Optional<File> getFile();

    Optional<Long> getSize();

    Optional<byte[]> getHash();

    Optional<String> getContentDataString();

    Optional<String> getEncoding();

    Optional<String> getMimetype();

    class Builder extends NodeContent_Builder {

    }
}
