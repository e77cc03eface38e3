// Stands in for the document repository's content property value: URL, mimetype, size and
// encoding of a node's content, written "contentUrl=...|mimetype=...|size=...|encoding=...".
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Lacks the locale that Alfresco's ContentData also keeps and writes as a further locale field; a
 * string with that field still parses here, and the field is ignored.
 */
public class ContentData implements Serializable {

	private final String contentUrl;
	private final String mimetype;
	private final long size;
	private final String encoding;

	public ContentData(String contentUrl, String mimetype, long size, String encoding) {
		this.contentUrl = contentUrl;
		this.mimetype = mimetype;
		this.size = size;
		this.encoding = encoding;
	}

	/** Parses the form that {@link #toString()} writes (an empty field is null). */
	public static ContentData createContentProperty(String value) {
		Map<String, String> fields = new HashMap<>();
		for (String field : value.split("\\|")) {
			int equals = field.indexOf('=');
			if (equals > 0) {
				String fieldValue = field.substring(equals + 1);
				fields.put(field.substring(0, equals), fieldValue.isEmpty() ? null : fieldValue);
			}
		}
		String size = fields.get("size");
		return new ContentData(fields.get("contentUrl"), fields.get("mimetype"),
				size == null ? 0 : Long.parseLong(size), fields.get("encoding"));
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public String getMimetype() {
		return mimetype;
	}

	public long getSize() {
		return size;
	}

	public String getEncoding() {
		return encoding;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContentData)) {
			return false;
		}
		ContentData other = (ContentData) o;
		return size == other.size && Objects.equals(contentUrl, other.contentUrl)
				&& Objects.equals(mimetype, other.mimetype) && Objects.equals(encoding, other.encoding);
	}

	@Override
	public int hashCode() {
		return Objects.hash(contentUrl, mimetype, size, encoding);
	}

	@Override
	public String toString() {
		return "contentUrl=" + Objects.toString(contentUrl, "") + "|mimetype=" + Objects.toString(mimetype, "")
				+ "|size=" + size + "|encoding=" + Objects.toString(encoding, "");
	}
}
