// Stands in for the document repository's file content store (bean "fileContentStore"): content in
// files under a new temp folder, URLs store://<id>.bin.
package org.alfresco.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;

import org.alfresco.repo.content.AbstractContentStore;
import org.alfresco.repo.content.AbstractContentWriter;
import org.alfresco.repo.content.filestore.FileContentReader;
import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.util.GUID;

public class HostFileContentStore extends AbstractContentStore {

	private static final String PROTOCOL = "store://";

	private final File root;

	public HostFileContentStore() {
		try {
			// Each instance takes a new temp folder as its root, where the repository's file
			// content store is given its root directory.
			root = Files.createTempDirectory("contentstore").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private File root() {
		return root;
	}

	private File file(String contentUrl) {
		return new File(root(), contentUrl.substring(PROTOCOL.length()));
	}

	@Override
	public boolean isContentUrlSupported(String contentUrl) {
		return contentUrl.startsWith(PROTOCOL);
	}

	@Override
	public boolean isWriteSupported() {
		return true;
	}

	@Override
	public String getRootLocation() {
		return root().getAbsolutePath();
	}

	@Override
	public ContentReader getReader(String contentUrl) {
		return new FileContentReader(file(contentUrl), contentUrl);
	}

	@Override
	protected ContentWriter getWriterInternal(ContentReader existingContentReader, String newContentUrl) {
		// New URLs sit flat under the root, unlike the repository's file store, which nests them
		// in time-based folders.
		String contentUrl = newContentUrl != null ? newContentUrl : PROTOCOL + GUID.generate() + ".bin";
		File file = file(contentUrl);
		return new AbstractContentWriter(contentUrl, existingContentReader) {
			@Override
			protected ContentReader createReader() {
				return new FileContentReader(file, contentUrl);
			}

			@Override
			protected WritableByteChannel getDirectWritableChannel() {
				try {
					return Channels.newChannel(new FileOutputStream(file));
				} catch (IOException e) {
					throw new ContentIOException("Failed to open " + file, e);
				}
			}

			@Override
			public long getSize() {
				return file.length();
			}
		};
	}

	@Override
	public boolean delete(String contentUrl) {
		return file(contentUrl).delete();
	}
}
