/*
 * Applies per-request switches that turn off Alfresco behaviours, and through them the policy
 * callbacks those behaviours carry, via the shared BehaviourFilter. disablePolicies acts on a
 * client-supplied PolicyFilter, either globally or per class QName.
 * disableAuditableBehaviorIfNecessary acts on one node, and only when the incoming properties set
 * modifier or modified values.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.policy;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.TypeConverter;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlfrescoPolicyFilter {

    private static final Logger logger = LoggerFactory.getLogger(AlfrescoPolicyFilter.class);

    /**
     * Each property is listed in both its full "{namespace}local" form and its prefixed "cm:local"
     * form, because incoming keys may use either notation.
     */
    private static final Set<String> auditablePropertyKeys = Set.of(
            ContentModel.PROP_MODIFIER.toString(),
            ContentModel.PROP_MODIFIER.toPrefixString(),
            ContentModel.PROP_MODIFIED.toString(),
            ContentModel.PROP_MODIFIED.toPrefixString()
    );

    private final BehaviourFilter behaviourFilter;
    private final TypeConverter typeConverter;

    public AlfrescoPolicyFilter(BehaviourFilter behaviourFilter, TypeConverter typeConverter) {
        this.behaviourFilter = behaviourFilter;
        this.typeConverter = typeConverter;
    }

    /**
     * A null or empty map, or one without any auditable key, disables nothing; otherwise the
     * auditable behaviour is switched off for this node only.
     */
    public void disableAuditableBehaviorIfNecessary(NodeRef nodeRef, Map<String, List<String>> properties) {
        if (containsAuditableProperties(properties)) {
            doDisableBehavior(nodeRef, ContentModel.ASPECT_AUDITABLE);
        }
    }

    public void disablePolicies(PolicyFilter policyFilter) {
        if (policyFilter == null) {
            return;
        }

        // The disable-all flag wins: the class list is then ignored, since every behaviour is
        // already off.
        if (policyFilter.getDisableAllPolicies()) {
            disableAllBehaviors();
            return;
        }

        // Each string is turned into a QName by the TypeConverter, and that class is disabled for
        // all nodes by passing a null node reference.
        for (String classQNameString : policyFilter.getDisableClassPolicies()) {
            QName classQName = typeConverter.toQName(classQNameString);
            doDisableBehavior(null, classQName);
        }
    }

    private void disableAllBehaviors() {
        logger.debug("Disabling all behaviors for all nodes");
        behaviourFilter.disableBehaviour();
    }

    /**
     * A null nodeRef selects the class-wide overload, and a non-null one limits the disabling to
     * that single node.
     */
    private void doDisableBehavior(NodeRef nodeRef, QName className) {
        if (nodeRef == null) {
            logger.debug("Disabling '{}' behavior for all nodes", className);
            behaviourFilter.disableBehaviour(className);
        } else {
            logger.debug("Disabling '{}' behavior for node '{}'", className, nodeRef);
            behaviourFilter.disableBehaviour(nodeRef, className);
        }
    }

    /**
     * Returns on the first match, so a map holding only "cm:modified" is enough to return true.
     */
    private boolean containsAuditableProperties(Map<String, List<String>> properties) {
        if (properties == null || properties.isEmpty()) {
            return false;
        }

        for (String auditablePropertyKey : auditablePropertyKeys) {
            if (properties.containsKey(auditablePropertyKey)) {
                return true;
            }
        }
        return false;
    }
}
