package eu.valnevan.alfred.edge.security.authentication.configuration;

import lombok.Data;

/**
 * The encoder of configured passwords: bcrypt or plaintext.
 */
@Data
public class PasswordEncoderProperties {

    private String type;
}
