// Stands in for the document repository's AbstractContentReader: the content stream and input
// stream over the subclass's direct channel; closing them tells the listeners once.
package org.alfresco.repo.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentReader;

public abstract class AbstractContentReader extends AbstractContentAccessor implements ContentReader {

	protected AbstractContentReader(String contentUrl) {
		super(contentUrl);
	}

	/** A new reader of the same content. */
	protected abstract ContentReader createReader();

	/** The raw channel of the content; the caller closes it. */
	protected abstract ReadableByteChannel getDirectReadableChannel();

	public ContentReader getReader() {
		return createReader();
	}

	@Override
	public ReadableByteChannel getReadableChannel() {
		ReadableByteChannel direct = getDirectReadableChannel();
		return new ReadableByteChannel() {
			private boolean open = true;

			@Override
			public int read(ByteBuffer dst) throws IOException {
				return direct.read(dst);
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
	public InputStream getContentInputStream() {
		return Channels.newInputStream(getReadableChannel());
	}

	@Override
	public String getContentString() {
		try (InputStream in = getContentInputStream()) {
			return new String(in.readAllBytes(), charset());
		} catch (IOException e) {
			throw new ContentIOException("Failed to read content: " + this, e);
		}
	}
}
