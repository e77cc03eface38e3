// Stands in for the document repository's qualified name: a namespace URI and a local name,
// written "{uri}local", or "prefix:local" with the host's namespace prefixes.
package org.alfresco.service.namespace;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.stub.HostNamespaceService;

public final class QName implements QNamePattern, Serializable {

	private final String namespaceURI;
	private final String localName;

	private QName(String namespaceURI, String localName) {
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
		if (localName == null || localName.isEmpty()) {
			throw new InvalidQNameException("A QName needs a local name", null);
		}
		this.localName = localName;
	}

	public static QName createQName(String namespaceURI, String localName) {
		return new QName(namespaceURI, localName);
	}

	/** @param qname {@code {uri}local} */
	public static QName createQName(String qname) {
		int end = qname.indexOf('}');
		if (!qname.startsWith("{") || end < 0) {
			throw new InvalidQNameException("Not a {uri}local name: " + qname, null);
		}
		return new QName(qname.substring(1, end), qname.substring(end + 1));
	}

	/** @param qname {@code prefix:local}, the prefix resolved by the namespace service */
	public static QName createQName(String qname, NamespaceService namespaceService) {
		int colon = qname.indexOf(':');
		String prefix = colon < 0 ? "" : qname.substring(0, colon);
		return new QName(namespaceService.getNamespaceURI(prefix), qname.substring(colon + 1));
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalName() {
		return localName;
	}

	/** {@code prefix:local} when the namespace is one of the host's, else {@code {uri}local}. */
	public String toPrefixString() {
		String prefix = HostNamespaceService.prefixOf(namespaceURI);
		return prefix == null ? toString() : prefix + ":" + localName;
	}

	@Override
	public boolean isMatch(QName qname) {
		return equals(qname);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QName && namespaceURI.equals(((QName) o).namespaceURI)
				&& localName.equals(((QName) o).localName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespaceURI, localName);
	}

	@Override
	public String toString() {
		return "{" + namespaceURI + "}" + localName;
	}
}
