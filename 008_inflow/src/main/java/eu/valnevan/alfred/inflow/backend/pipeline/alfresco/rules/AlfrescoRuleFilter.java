/*
 * Turns off Alfresco rule execution when the client asks for it; a null filter, or one without the
 * disable-all flag, changes nothing.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.rules;

import eu.valnevan.alfred.inflow.model.rules.RuleFilter;

import org.alfresco.service.cmr.rule.RuleService;

public class AlfrescoRuleFilter {

    private final RuleService ruleService;

    public AlfrescoRuleFilter(RuleService ruleService) {
        this.ruleService = ruleService;
    }

    public void disableRules(RuleFilter ruleFilter) {
        if (ruleFilter == null){
            return;
        }
        if (ruleFilter.getDisableAllRules()) {
            ruleService.disableRules();
        }
    }
}
