package eu.valnevan.alfred.edge.security.authorization.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Properties listing all configured user details providers.
 */
@Data
public class AuthorizationProvidersProperties {

    private List<String> providers = new ArrayList<>();

    /**
     * @return The configured providers, each parsed into a {@link UserDetailsProviderLink}
     */
    public List<UserDetailsProviderLink> getUserDetailsProviderLinks() {
        // Parses the list anew on every call. An empty providers list yields an empty result.
        return providers.stream()
                .map(UserDetailsProviderLink::fromString)
                .collect(Collectors.toList());
    }
}
