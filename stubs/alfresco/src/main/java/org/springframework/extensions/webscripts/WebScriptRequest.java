// Stands in for the web script framework's WebScriptRequest: the request a web script answers.
package org.springframework.extensions.webscripts;

public interface WebScriptRequest {
}
