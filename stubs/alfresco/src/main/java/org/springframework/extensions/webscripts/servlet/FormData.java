// Stands in for the web script framework's FormData: the fields of a multipart form, in their order.
// A file field's content is kept in memory or a temp file until its stream is closed.
package org.springframework.extensions.webscripts.servlet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FormData {

	private final FormField[] fields;

	/** Parses the multipart body of the request. */
	public FormData(HttpServletRequest request) throws IOException {
		try {
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			fields = items.stream().map(FormField::new).toArray(FormField[]::new);
		} catch (FileUploadException e) {
			throw new IOException("Cannot parse the multipart form", e);
		}
	}

	public FormField[] getFields() {
		return fields;
	}

	/** One field of the form. */
	public static class FormField {

		private final FileItem item;

		FormField(FileItem item) {
			this.item = item;
		}

		public String getName() {
			return item.getFieldName();
		}

		/** The field's text (UTF-8). */
		public String getValue() {
			return new String(item.get(), StandardCharsets.UTF_8);
		}

		/** The field's content; closing the stream frees what kept it. */
		public InputStream getInputStream() {
			InputStream content;
			try {
				content = item.getInputStream();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return new FilterInputStream(content) {
				@Override
				public void close() throws IOException {
					super.close();
					item.delete();
				}
			};
		}
	}
}
