// Stands in for the document repository's transactions, for the in-memory services: each open
// transaction of a thread keeps the steps that undo its changes, run backwards when it fails, and
// the steps to run when it ends either way.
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

	/** One open transaction: its undo steps and its steps at the end. */
	private static final class Open {
		final List<Runnable> undo = new ArrayList<>();
		final List<Runnable> end = new ArrayList<>();
	}

	/** Per thread, the open transactions, the innermost first. */
	private static final ThreadLocal<Deque<Open>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	private HostTransactions() {
	}

	public static <R> R run(Work<R> work, boolean requiresNew) {
		Deque<Open> open = OPEN.get();
		boolean joins = !requiresNew && !open.isEmpty();
		if (!joins) {
			open.push(new Open());
		}
		try {
			R result = work.run();
			if (!joins) {
				open.pop().end.forEach(Runnable::run);
			}
			return result;
		} catch (Throwable e) {
			if (!joins) {
				Open failed = open.pop();
				for (int i = failed.undo.size() - 1; i >= 0; i--) {
					failed.undo.get(i).run();
				}
				failed.end.forEach(Runnable::run);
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
		Deque<Open> open = OPEN.get();
		if (!open.isEmpty()) {
			open.peek().undo.add(undo);
		}
	}

	/** Registers a step to run when the current transaction ends, committed or undone. */
	public static void onEnd(Runnable step) {
		Deque<Open> open = OPEN.get();
		if (!open.isEmpty()) {
			open.peek().end.add(step);
		}
	}
}
