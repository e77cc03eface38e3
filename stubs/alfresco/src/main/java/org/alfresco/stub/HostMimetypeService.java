// Stands in for the document repository's mimetype service (bean "MimetypeService"): the mimetype
// of a file name's extension, application/octet-stream when unknown.
package org.alfresco.stub;

import java.net.URLConnection;

import org.alfresco.service.cmr.repository.MimetypeService;

public class HostMimetypeService implements MimetypeService {

	@Override
	public String guessMimetype(String filename) {
		String mimetype = filename == null ? null : URLConnection.guessContentTypeFromName(filename);
		return mimetype == null ? "application/octet-stream" : mimetype;
	}
}
