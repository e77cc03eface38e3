// Stands in for the document repository's AssociationExistsException: the peer association is
// already there.
package org.alfresco.service.cmr.repository;

public class AssociationExistsException extends RuntimeException {

	public AssociationExistsException(String message) {
		super(message);
	}
}
