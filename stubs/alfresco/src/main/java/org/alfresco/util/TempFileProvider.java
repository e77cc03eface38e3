// Stands in for the document repository's TempFileProvider: new files in the temp folder.
package org.alfresco.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class TempFileProvider {

	private TempFileProvider() {
	}

	/** Creates a new empty file in the temp folder whose name starts and ends as given. */
	public static File createTempFile(String prefix, String suffix) {
		try {
			return Files.createTempFile(prefix + "-", suffix).toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
