// Stands in for the document repository's AuthenticationUtil: the user the current thread works as.
package org.alfresco.repo.security.authentication;

import org.alfresco.error.AlfrescoRuntimeException;

public final class AuthenticationUtil {

	/** Work done as another user. */
	public interface RunAsWork<Result> {
		Result doWork() throws Exception;
	}

	private static final ThreadLocal<String> USER = new ThreadLocal<>();

	private AuthenticationUtil() {
	}

	/** Runs the work as that user, then goes back to the user before; checked exceptions come wrapped. */
	public static <R> R runAs(RunAsWork<R> work, String uid) {
		String before = USER.get();
		USER.set(uid);
		try {
			return work.doWork();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AlfrescoRuntimeException("Error during run as " + uid, e);
		} finally {
			USER.set(before);
		}
	}

	public static void setFullyAuthenticatedUser(String userName) {
		USER.set(userName);
	}

	/** @return null when no user is authenticated on this thread */
	public static String getFullyAuthenticatedUser() {
		return USER.get();
	}

	public static void clearCurrentSecurityContext() {
		USER.remove();
	}
}
