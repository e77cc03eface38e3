// Stands in for the document repository's RegexQNamePattern: a regular expression over the
// "{uri}local" form of a name.
package org.alfresco.service.namespace;

import java.util.regex.Pattern;

public class RegexQNamePattern implements QNamePattern {

	public static final RegexQNamePattern MATCH_ALL = new RegexQNamePattern(".*");

	private final Pattern pattern;

	public RegexQNamePattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	@Override
	public boolean isMatch(QName qname) {
		return pattern.matcher(qname.toString()).matches();
	}

	@Override
	public String toString() {
		return pattern.pattern();
	}
}
