// Stands in for the document repository's AbstractContentAccessor: URL, mimetype and encoding of a
// reader or writer, and the listeners told when its content stream is closed.
package org.alfresco.repo.content;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.ContentStreamListener;

public abstract class AbstractContentAccessor {

	private String contentUrl;
	private String mimetype;
	private String encoding;
	private final List<ContentStreamListener> listeners = new ArrayList<>();

	protected AbstractContentAccessor(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	protected void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void addListener(ContentStreamListener listener) {
		listeners.add(listener);
	}

	/** Tells the listeners, in the order added, that the content stream was closed. */
	protected void fireStreamClosed() {
		for (ContentStreamListener listener : listeners) {
			listener.contentStreamClosed();
		}
	}

	/** The encoding set, or UTF-8. */
	protected Charset charset() {
		return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[contentUrl=" + contentUrl + ", mimetype=" + mimetype + "]";
	}
}
