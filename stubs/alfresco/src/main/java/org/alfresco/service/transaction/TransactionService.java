// Stands in for the document repository's TransactionService: hands out transaction helpers.
package org.alfresco.service.transaction;

import org.alfresco.repo.transaction.RetryingTransactionHelper;

public interface TransactionService {

	/** A new helper at each call. */
	RetryingTransactionHelper getRetryingTransactionHelper();
}
