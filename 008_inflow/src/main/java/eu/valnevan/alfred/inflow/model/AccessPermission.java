/*
 * Jackson builds this role-and-authority pair through its Builder, whose setters reject null and
 * whose build() needs both set.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = AccessPermission.Builder.class)
public interface AccessPermission {

    String getRole();

    String getAuthority();

    class Builder extends AccessPermission_Builder {

    }
}
