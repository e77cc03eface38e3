// Stands in for the document repository's MLPropertyInterceptor switch: whether node properties of
// type d:mltext are read on this thread as MLText (aware) or as the text of the current locale.
package org.alfresco.repo.node;

public final class MLPropertyInterceptor {

	private static final ThreadLocal<Boolean> ML_AWARE = ThreadLocal.withInitial(() -> false);

	private MLPropertyInterceptor() {
	}

	public static void setMLAware(boolean mlAware) {
		ML_AWARE.set(mlAware);
	}

	public static boolean isMLAware() {
		return ML_AWARE.get();
	}
}
