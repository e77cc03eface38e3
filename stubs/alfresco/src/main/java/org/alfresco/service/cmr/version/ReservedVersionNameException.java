// Stands in for the document repository's ReservedVersionNameException: a version property name the repository keeps for itself.
package org.alfresco.service.cmr.version;

public class ReservedVersionNameException extends RuntimeException {

	public ReservedVersionNameException(String message) {
		super(message);
	}
}
