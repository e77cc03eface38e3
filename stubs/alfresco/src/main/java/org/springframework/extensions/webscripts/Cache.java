// Stands in for the web script framework's Cache: the caching of a web script's answer (the
// stand-in host caches nothing).
package org.springframework.extensions.webscripts;

public class Cache {
}
