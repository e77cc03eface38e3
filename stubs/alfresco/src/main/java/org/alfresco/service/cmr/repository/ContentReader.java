// Stands in for the document repository's ContentReader: reads one piece of content by its URL.
package org.alfresco.service.cmr.repository;

import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public interface ContentReader {

	String getContentUrl();

	String getMimetype();

	String getEncoding();

	boolean exists();

	long getSize();

	long getLastModified();

	/** A channel for reads at any position. */
	FileChannel getFileChannel();

	/** The content stream; closing it tells the reader's listeners. */
	ReadableByteChannel getReadableChannel();

	InputStream getContentInputStream();

	/** The whole content as text, in the reader's encoding (UTF-8 when none is set). */
	String getContentString();
}
