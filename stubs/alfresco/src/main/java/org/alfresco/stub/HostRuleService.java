// Stands in for the document repository's rule service (bean "RuleService").
package org.alfresco.stub;

import org.alfresco.service.cmr.rule.RuleService;

public class HostRuleService implements RuleService {

	@Override
	public void disableRules() {
		throw new UnsupportedOperationException("not in the stand-in yet");
	}
}
