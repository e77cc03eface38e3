/*
 * Versioning settings deserialized through the nested Builder; description and label are optional
 * and stay empty unless supplied.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Optional;

@JsonDeserialize(builder = VersionInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public interface VersionInfo {

    boolean isEnableVersioning();

    VersionType getVersionType();

    Optional<String> getVersionDescription();

    Optional<String> getVersionLabel();

    enum VersionType {
        MAJOR, MINOR
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Builder extends VersionInfo_Builder {

        /**
         * Presets versioning off and MAJOR, so JSON that omits these fields still builds with
         * those values.
         */
        public Builder() {
            this.setEnableVersioning(false);
            this.setVersionType(VersionType.MAJOR);
        }
    }

}
