// Stands in for the document repository's VersionType: a major (2.0) or minor (1.1) step.
package org.alfresco.service.cmr.version;

public enum VersionType {
	MAJOR,
	MINOR
}
