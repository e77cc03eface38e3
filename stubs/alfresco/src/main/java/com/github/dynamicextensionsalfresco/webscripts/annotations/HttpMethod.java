// Stands in for the annotated web script framework's HttpMethod.
package com.github.dynamicextensionsalfresco.webscripts.annotations;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
