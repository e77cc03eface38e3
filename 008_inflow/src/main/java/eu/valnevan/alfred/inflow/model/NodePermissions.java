/*
 * Describes a node's permissions as an inherit-from-parent flag plus a list of access permissions;
 * Jackson builds instances through Builder, which starts with inheritance switched on.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(
    builder = NodePermissions.Builder.class
)
public interface NodePermissions {

    boolean getInheritsFromParent();

    List<AccessPermission> getAccessPermissions();

    class Builder extends NodePermissions_Builder {

        public Builder() { this.setInheritsFromParent(true); }
        
    }
}
