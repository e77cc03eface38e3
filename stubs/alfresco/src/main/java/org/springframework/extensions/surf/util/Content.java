// Stands in for the web framework's Content: a request body.
package org.springframework.extensions.surf.util;

import java.io.IOException;
import java.io.InputStream;

public interface Content {

	InputStream getInputStream() throws IOException;
}
