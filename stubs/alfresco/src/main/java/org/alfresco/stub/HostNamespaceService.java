// Stands in for the document repository's namespace service (bean "NamespaceService"): the
// prefixes of the host's built-in models.
package org.alfresco.stub;

import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.version.Version2Model;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.namespace.NamespaceException;
import org.alfresco.service.namespace.NamespaceService;

public class HostNamespaceService implements NamespaceService {

	private static final Map<String, String> URIS = Map.of(
			"", "",
			"cm", CONTENT_MODEL_1_0_URI,
			"sys", ContentModel.SYSTEM_MODEL_1_0_URI,
			"d", DataTypeDefinition.URI,
			"app", "http://www.alfresco.org/model/application/1.0",
			"fm", ForumModel.FORUMS_MODEL_1_0_URI,
			"ver2", Version2Model.NAMESPACE_URI);

	@Override
	public String getNamespaceURI(String prefix) {
		String uri = URIS.get(prefix);
		if (uri == null) {
			throw new NamespaceException("Namespace prefix " + prefix + " is not mapped to a namespace URI");
		}
		return uri;
	}

	/** @return the prefix of a built-in namespace, or null */
	public static String prefixOf(String namespaceURI) {
		for (Map.Entry<String, String> entry : URIS.entrySet()) {
			if (!entry.getKey().isEmpty() && entry.getValue().equals(namespaceURI)) {
				return entry.getKey();
			}
		}
		return null;
	}
}
