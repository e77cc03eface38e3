// Stands in for the document repository's RuleService: switches the folder rules off.
package org.alfresco.service.cmr.rule;

public interface RuleService {

	/** Rules stay off until the end of the current transaction. */
	void disableRules();
}
