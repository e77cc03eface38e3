/*
 * Holds a switch that turns off every policy and a set of class names whose policies are turned
 * off; instances come from the nested Builder, which Jackson also uses to read JSON.
 */
package eu.valnevan.alfred.inflow.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Set;

@JsonDeserialize(builder = PolicyFilter.Builder.class)
public interface PolicyFilter {

    boolean getDisableAllPolicies();

    Set<String> getDisableClassPolicies();

    static PolicyFilter DISABLE_ALL() {
        return new PolicyFilter.Builder()
                .setDisableAllPolicies(true)
                .build();
    }

    /**
     * A null name throws NullPointerException in the builder, and repeated names collapse into one
     * entry kept in first-seen order.
     */
    static PolicyFilter DISABLE_FOR_CLASSES(String... classNames) {
        return new PolicyFilter.Builder()
                .addDisableClassPolicies(classNames)
                .build();
    }

    static PolicyFilter DISABLE_FOR_CLASSES(List<String> classNames) {
        return new PolicyFilter.Builder()
                .addAllDisableClassPolicies(classNames)
                .build();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends PolicyFilter_Builder {

        public Builder() {
            // mergeFrom and clear read this default from a fresh Builder, so it decides which
            // values merging copies.
            this.setDisableAllPolicies(false);
        }
    }


}
