/*
 * Requests an Alfresco login ticket over HTTP with a RestTemplate. The base URL is normalised once
 * at construction. Each call sends a GET to the login endpoint with the credentials as query
 * parameters. The JSON body is then read through the nested Result, Data and Ticket holders to
 * reach the ticket string.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.alfresco;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public class AlfrescoRestProxyImpl implements AlfrescoRestProxy {

    private final RestTemplate restTemplate;
    private final String baseUrl;

    AlfrescoRestProxyImpl(String baseUrl, RestTemplate restTemplate) {
        // Drops a single trailing slash so the path join below has exactly one separator. A base
        // ending in /alfresco/ becomes /alfresco, giving /alfresco/s/api/login, while a base
        // ending in two slashes keeps one.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.restTemplate = restTemplate;
    }

    @Override
    public String getAlfrescoTicket(final String username, final String password) {

        String ticketUrl = baseUrl + "/s/api/login";
        log.debug("Retrieving ticket from Alfresco, url: {}, username: {}", ticketUrl, username);

        // @formatter:off
        UriComponentsBuilder builder = UriComponentsBuilder
            .fromHttpUrl(ticketUrl)
            .queryParam("u", username)
            .queryParam("pw", password)
            .queryParam("format", "json");
        // @formatter:on

        ResponseEntity<Result> response = restTemplate.getForEntity(builder.build().encode().toUri(), Result.class);
        Result body = response.getBody();
        // A missing body, data or ticket object is treated as a failed request rather than a
        // rejection; only a null innermost string passes through as null, which the provider then
        // reads as no ticket.
        if (body == null || body.getData() == null || body.getData().getTicket() == null) {
            throw new IllegalStateException(
                "Alfresco request succeeded, but body is empty. Body: " + response.getBody());
        }
        return body.getData().getTicket().getTicket();
    }

    /**
     * Result, Data and Ticket mirror the nested response layout that getAlfrescoTicket walks to
     * reach the ticket string.
     */
    static class Result {

        private Data data;

        Result() {
        }

        Result(Data data) {
            this.data = data;
        }

        Data getData() {
            return data;
        }

        public void setData(Data data) {
            this.data = data;
        }
    }

    static class Data {

        private Ticket ticket;

        public Data() {

        }

        Data(Ticket ticket) {
            this.ticket = ticket;
        }

        Ticket getTicket() {
            return ticket;
        }

        public void setTicket(Ticket ticket) {
            this.ticket = ticket;
        }
    }

    static class Ticket {

        private String ticket;

        Ticket(String ticket) {
            this.ticket = ticket;
        }

        String getTicket() {
            return ticket;
        }

        public void setTicket(String ticket) {
            this.ticket = ticket;
        }
    }
}
