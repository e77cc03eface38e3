/*
 * Delete settings deserialized through the nested Builder, which presets allowDeleteIfHasChildren
 * to true, so input omitting that field yields true.
 */
package eu.valnevan.alfred.inflow.model.action;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

@JsonDeserialize(builder = DeleteOptions.Builder.class)
public interface DeleteOptions {

    boolean getAllowDeleteIfHasChildren();

    Set<String> getChildAssocTypeQNamesToIgnore();

    class Builder extends DeleteOptions_Builder {

        public Builder() {
            setAllowDeleteIfHasChildren(true);
        }
    }
}
