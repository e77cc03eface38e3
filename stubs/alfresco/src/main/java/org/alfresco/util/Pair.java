// Stands in for the document repository's Pair: two values.
package org.alfresco.util;

import java.io.Serializable;

public final class Pair<F, S> implements Serializable {

	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
