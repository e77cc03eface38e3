/*
 * Renders the home, login and logout views of the edge service. Login and logout put the
 * exchange's CSRF token into the model for their forms. Login also lists the registered OAuth2
 * clients, each with a link to start authorization and an icon and style chosen from a small set
 * of well-known names. When no client registration repository is present, the login page gets an
 * empty client list.
 */
package eu.valnevan.alfred.edge.controllers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.security.oauth2.client.registration.InMemoryReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.web.server.csrf.CsrfToken;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Controller
public class EdgeController {

    private final Optional<ReactiveClientRegistrationRepository> clientRegistrationRepository;

    public EdgeController(Optional<ReactiveClientRegistrationRepository> clientRegistrationRepository) {
        // The Optional itself must not be null; an absent repository is an empty Optional, which
        // makes oAuth2Clients return an empty list.
        this.clientRegistrationRepository = Objects.requireNonNull(clientRegistrationRepository);
    }

    @GetMapping(value = "/")
    public String index(Model model) {
        return "home";
    }

    @GetMapping(value = "/login")
    public String login(Model model, ServerWebExchange exchange) {
        // The client list is built eagerly on each request and wrapped in a Flux, which WebFlux
        // resolves before the view renders.
        model.addAttribute("oauth2clients", Flux.fromIterable(this.oAuth2Clients()));
        addCsrfToken(model, exchange);

        return "login";
    }

    @GetMapping(value = "/logout")
    public String logout(Model model, ServerWebExchange exchange) {
        addCsrfToken(model, exchange);
        return "logout";
    }

    /**
     * The forms of the login and logout pages post the CSRF token, which the security chain keeps
     * as a Mono in the exchange (absent when CSRF protection is disabled).
     */
    private static void addCsrfToken(Model model, ServerWebExchange exchange) {
        Mono<CsrfToken> csrfToken = exchange.getAttribute(CsrfToken.class.getName());
        if (csrfToken != null) {
            model.addAttribute("_csrf", csrfToken);
        }
    }

    /**
     * Builds one view entry per registered client, in the repository's iteration order.
     */
    private List<OAuth2Client> oAuth2Clients() {
        if (this.clientRegistrationRepository.isEmpty()) {
            return Collections.emptyList();
        }
        // The repository must be the in-memory implementation, or the cast fails with
        // ClassCastException. Each URL is the prefix plus the registration id, so id "google"
        // gives "/oauth2/authorization/google". The initial capacity of 5 is only a size hint.
        final List<OAuth2Client> list = new ArrayList<>(5);
        ((InMemoryReactiveClientRegistrationRepository) this.clientRegistrationRepository.get()).iterator()
            .forEachRemaining(
                clientRegistration -> list.add(new OAuth2Client("/oauth2/authorization/" + clientRegistration
                    .getRegistrationId(), clientRegistration.getClientName())));

        return list;
    }

    /**
     * An immutable value exposed to the login template through its getters.
     */
    private static class OAuth2Client {

        /**
         * Matched against the lowercased client name, not the registration id.
         */
        private static final Set<String> WELLKNOWN_CLIENTS = Set.of("google");

        private final String url;
        private final String name;
        private final String icon;
        private final String style;

        private OAuth2Client(String url, String name) {
            this.url = url;
            this.name = name;

            // if it is a known client then use it for style and icon
            this.icon = WELLKNOWN_CLIENTS.contains(name.toLowerCase()) ? name.toLowerCase() : "openid";
            this.style = WELLKNOWN_CLIENTS.contains(name.toLowerCase()) ? name.toLowerCase() : "default";
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return this.icon;
        }

        public String getStyle() {
            return this.style;
        }

    }
}
