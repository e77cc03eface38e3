/*
 * Holds one switch that turns off every rule; instances come from the nested Builder, which
 * Jackson also uses to read JSON, skipping unknown fields.
 */
package eu.valnevan.alfred.inflow.model.rules;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = RuleFilter.Builder.class)
public interface RuleFilter {

    boolean getDisableAllRules();

    static RuleFilter DISABLE_ALL() {
        return new RuleFilter.Builder()
                .setDisableAllRules(true)
                .build();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends RuleFilter_Builder {

        public Builder() {
            // mergeFrom copies only a true value, since false equals this default.
            this.setDisableAllRules(false);
        }
    }
}
