// Stands in for the document repository's transaction service (bean "TransactionService").
package org.alfresco.stub;

import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.transaction.TransactionService;

public class HostTransactionService implements TransactionService {

	@Override
	public RetryingTransactionHelper getRetryingTransactionHelper() {
		return new RetryingTransactionHelper();
	}
}
