// Stands in for the web script framework's WebScriptRequest: the request a web script answers.
package org.springframework.extensions.webscripts;

import org.springframework.extensions.surf.util.Content;

public interface WebScriptRequest {

	/** The request body. */
	Content getContent();

	/**
	 * The body parsed: a {@link org.springframework.extensions.webscripts.servlet.FormData} for a
	 * multipart form when the web script asks for multipart processing, else null.
	 */
	Object parseContent();
}
