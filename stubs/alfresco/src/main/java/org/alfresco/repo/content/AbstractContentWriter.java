// Stands in for the document repository's AbstractContentWriter: the content stream over the
// subclass's direct channel; closing it tells the listeners once, in the order added, before the
// caller goes on (a listener may change the content URL).
package org.alfresco.repo.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentWriter;

public abstract class AbstractContentWriter extends AbstractContentAccessor implements ContentWriter {

	private final ContentReader existingContentReader;

	protected AbstractContentWriter(String contentUrl, ContentReader existingContentReader) {
		super(contentUrl);
		this.existingContentReader = existingContentReader;
	}

	/** A reader of the content written. */
	protected abstract ContentReader createReader();

	/** The raw channel to write the content to; closing it ends the content. */
	protected abstract WritableByteChannel getDirectWritableChannel();

	protected ContentReader getExistingContentReader() {
		return existingContentReader;
	}

	@Override
	public ContentReader getReader() {
		return createReader();
	}

	public WritableByteChannel getWritableChannel() {
		WritableByteChannel direct = getDirectWritableChannel();
		return new WritableByteChannel() {
			private boolean open = true;

			@Override
			public int write(ByteBuffer src) throws IOException {
				return direct.write(src);
			}

			@Override
			public boolean isOpen() {
				return open;
			}

			@Override
			public void close() throws IOException {
				if (open) {
					open = false;
					direct.close();
					fireStreamClosed();
				}
			}
		};
	}

	@Override
	public OutputStream getContentOutputStream() {
		return Channels.newOutputStream(getWritableChannel());
	}

	@Override
	public void putContent(InputStream content) {
		try (InputStream in = content; OutputStream out = getContentOutputStream()) {
			in.transferTo(out);
		} catch (IOException e) {
			throw new ContentIOException("Failed to write content: " + this, e);
		}
	}

	@Override
	public void putContent(String content) {
		putContent(new ByteArrayInputStream(content.getBytes(charset())));
	}
}
