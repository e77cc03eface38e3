// Stands in for the document repository's FileContentReader: reads content from a local file.
package org.alfresco.repo.content.filestore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import org.alfresco.repo.content.AbstractContentReader;
import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.service.cmr.repository.ContentReader;

/**
 * Reads a local file's content; each channel opens the file read-only anew, and size and date come
 * from the file.
 */
public class FileContentReader extends AbstractContentReader {

	private final File file;

	public FileContentReader(File file, String url) {
		super(url);
		this.file = file;
	}

	@Override
	protected ContentReader createReader() {
		FileContentReader reader = new FileContentReader(file, getContentUrl());
		reader.setMimetype(getMimetype());
		reader.setEncoding(getEncoding());
		return reader;
	}

	@Override
	protected ReadableByteChannel getDirectReadableChannel() {
		return getFileChannel();
	}

	@Override
	public FileChannel getFileChannel() {
		try {
			return new RandomAccessFile(file, "r").getChannel();
		} catch (IOException e) {
			throw new ContentIOException("Failed to open file: " + file, e);
		}
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public long getSize() {
		return file.length();
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}
}
