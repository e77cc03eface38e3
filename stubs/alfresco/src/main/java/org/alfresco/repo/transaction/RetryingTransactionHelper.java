// Stands in for the document repository's RetryingTransactionHelper: runs work in a transaction of
// the in-memory stand-in (org.alfresco.stub.HostTransactions), undone when the work fails.
package org.alfresco.repo.transaction;

import org.alfresco.stub.HostTransactions;

public class RetryingTransactionHelper {

	/** The work of one transaction. */
	public interface RetryingTransactionCallback<Result> {
		Result execute() throws Throwable;
	}

	/**
	 * Retries are for conflicts between concurrent transactions, which the in-memory stand-in does
	 * not have: the work runs once.
	 */
	public void setMaxRetries(int maxRetries) {
		// nothing to retry in memory
	}

	/**
	 * @param requiresNew false joins the transaction the thread is in, if any
	 * @throws RuntimeException what the work threw (checked exceptions wrapped), after the work of
	 *                          the transaction was undone
	 */
	public <R> R doInTransaction(RetryingTransactionCallback<R> callback, boolean readOnly, boolean requiresNew) {
		return HostTransactions.run(callback::execute, requiresNew);
	}
}
