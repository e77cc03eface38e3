// Stands in for the web script framework's WebScriptResponse: the response a web script writes.
package org.springframework.extensions.webscripts;

import java.io.IOException;
import java.io.OutputStream;

public interface WebScriptResponse {

	void setStatus(int status);

	void setContentType(String contentType);

	OutputStream getOutputStream() throws IOException;
}
