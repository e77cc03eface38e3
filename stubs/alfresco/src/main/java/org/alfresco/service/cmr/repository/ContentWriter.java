// Stands in for the document repository's ContentWriter: writes one piece of content; the URL may
// change when the stream is closed.
package org.alfresco.service.cmr.repository;

import java.io.InputStream;
import java.io.OutputStream;

public interface ContentWriter {

	String getContentUrl();

	String getMimetype();

	void setMimetype(String mimetype);

	String getEncoding();

	void setEncoding(String encoding);

	long getSize();

	/** Called when the content stream is closed, in the order added. */
	void addListener(ContentStreamListener listener);

	/** The content stream; closing it tells the writer's listeners. */
	OutputStream getContentOutputStream();

	void putContent(InputStream content);

	/** Writes the text in the writer's encoding (UTF-8 when none is set). */
	void putContent(String content);

	/** A reader of the content written. */
	ContentReader getReader();

	/** URL, mimetype, size and encoding of the content written, as a node's content property keeps them. */
	default ContentData getContentData() {
		return new ContentData(getContentUrl(), getMimetype(), getSize(), getEncoding());
	}
}
