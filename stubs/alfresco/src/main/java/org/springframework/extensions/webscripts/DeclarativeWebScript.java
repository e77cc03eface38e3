// Stands in for the web script framework's DeclarativeWebScript: a web script described by a
// *.desc.xml whose Java bean builds the model that its FreeMarker template renders.
package org.springframework.extensions.webscripts;

import java.util.Map;

public abstract class DeclarativeWebScript {

	/** The template's model; the host's dispatch ({@link DeclarativeWebScriptRoute}) calls it. */
	protected abstract Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache);
}
