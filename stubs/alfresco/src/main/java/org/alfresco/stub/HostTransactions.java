// Stands in for the document repository's transactions, for the in-memory services: each open
// transaction of a thread keeps the steps that undo its changes, run backwards when it fails.
package org.alfresco.stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;

public final class HostTransactions {

	/** Work in a transaction. */
	public interface Work<R> {
		R run() throws Throwable;
	}

	/** Per thread, the undo steps of each open transaction, the innermost first. */
	private static final ThreadLocal<Deque<List<Runnable>>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	private HostTransactions() {
	}

	public static <R> R run(Work<R> work, boolean requiresNew) {
		Deque<List<Runnable>> open = OPEN.get();
		boolean joins = !requiresNew && !open.isEmpty();
		if (!joins) {
			open.push(new ArrayList<>());
		}
		try {
			R result = work.run();
			if (!joins) {
				open.pop();
			}
			return result;
		} catch (Throwable e) {
			if (!joins) {
				List<Runnable> undo = open.pop();
				for (int i = undo.size() - 1; i >= 0; i--) {
					undo.get(i).run();
				}
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			if (e instanceof Error) {
				throw (Error) e;
			}
			throw new AlfrescoRuntimeException("Transaction failed", e);
		}
	}

	/** Registers how to undo a change of the current transaction; outside one, changes stay. */
	public static void onRollback(Runnable undo) {
		Deque<List<Runnable>> open = OPEN.get();
		if (!open.isEmpty()) {
			open.peek().add(undo);
		}
	}
}
