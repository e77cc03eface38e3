// Stands in for the document repository's Descriptor: the repository's version.
package org.alfresco.service.descriptor;

public interface Descriptor {

	String getVersionMajor();
}
