// Stands in for the document repository's MimetypeService: a mimetype guessed from a file name.
package org.alfresco.service.cmr.repository;

public interface MimetypeService {

	String guessMimetype(String filename);
}
