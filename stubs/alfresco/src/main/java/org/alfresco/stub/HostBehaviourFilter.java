// Stands in for the document repository's behaviour filter (bean "policyBehaviourFilter"): what the
// current transaction switched off (all behaviours, a class, or a class on one node) stays off until
// it is switched on again or the transaction ends. Every switch is recorded in order (getCalls).
package org.alfresco.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class HostBehaviourFilter implements BehaviourFilter {

	private static final String ALL = "all";

	/** Per thread: ALL, a class, or "node class". */
	private final ThreadLocal<Set<String>> disabled = ThreadLocal.withInitial(HashSet::new);
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	private static String key(NodeRef nodeRef, QName className) {
		return (nodeRef == null ? "" : nodeRef + " ") + className.toPrefixString();
	}

	private void disable(String key) {
		calls.add("disable " + key);
		Set<String> off = disabled.get();
		if (off.add(key)) {
			HostTransactions.onEnd(() -> enable(off, key));
		}
	}

	private void enable(Set<String> off, String key) {
		if (off.remove(key)) {
			calls.add("enable " + key);
		}
	}

	@Override
	public void disableBehaviour() {
		disable(ALL);
	}

	@Override
	public void disableBehaviour(QName className) {
		disable(key(null, className));
	}

	@Override
	public void disableBehaviour(NodeRef nodeRef, QName className) {
		disable(key(nodeRef, className));
	}

	@Override
	public void enableBehaviour(NodeRef nodeRef, QName className) {
		enable(disabled.get(), key(nodeRef, className));
	}

	@Override
	public boolean isEnabled(NodeRef nodeRef, QName className) {
		Set<String> off = disabled.get();
		return !off.contains(ALL) && !off.contains(key(null, className)) && !off.contains(key(nodeRef, className));
	}

	/** "disable KEY" and "enable KEY", KEY being "all", a class or "node class", in their order. */
	public List<String> getCalls() {
		return calls;
	}
}
