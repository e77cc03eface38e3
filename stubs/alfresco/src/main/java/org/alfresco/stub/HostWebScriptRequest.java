// Stands in for the web script framework's request over a servlet request: the body, and a
// multipart body parsed into FormData when the web script asks for multipart processing.
package org.alfresco.stub;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.extensions.surf.util.Content;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.servlet.FormData;

public class HostWebScriptRequest implements WebScriptRequest {

	private final HttpServletRequest request;
	private final boolean multipartProcessing;

	public HostWebScriptRequest(HttpServletRequest request, boolean multipartProcessing) {
		this.request = request;
		this.multipartProcessing = multipartProcessing;
	}

	@Override
	public Content getContent() {
		return request::getInputStream;
	}

	@Override
	public Object parseContent() {
		if (!multipartProcessing || !ServletFileUpload.isMultipartContent(request)) {
			return null;
		}
		try {
			return new FormData(request);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
