// Stands in for the document repository's rule service (bean "RuleService"): rules switched off
// stay off until the current transaction ends. Every switch is recorded in order (getCalls).
package org.alfresco.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alfresco.service.cmr.rule.RuleService;

public class HostRuleService implements RuleService {

	/** Per thread */
	private final ThreadLocal<Boolean> disabled = ThreadLocal.withInitial(() -> false);
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void disableRules() {
		calls.add("disable");
		if (!disabled.get()) {
			disabled.set(true);
			HostTransactions.onEnd(() -> {
				disabled.set(false);
				calls.add("enable");
			});
		}
	}

	/** "disable" and "enable", in their order. */
	public List<String> getCalls() {
		return calls;
	}
}
