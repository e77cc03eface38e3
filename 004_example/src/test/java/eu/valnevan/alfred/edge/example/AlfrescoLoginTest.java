/*
 * Boots the example application from alfresco-test.yml against two repository hosts, each knowing
 * one user. It checks that each user logs in and that a password is accepted only together with
 * its own user. The hosts start in static fields when the class initialises, so their base URLs
 * exist by the time servers hands them to the context. stop shuts both hosts down after all tests.
 */
package eu.valnevan.alfred.edge.example;

import java.util.Properties;

import org.alfresco.stub.RepositoryHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.embedded.netty.NettyReactiveWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * A chain of two alfresco links, each against its own repository stand-in: the users of both log
 * in, each checked by its own server.
 */
@SpringBootTest(classes = {Application.class, AlfrescoLoginTest.Netty.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.location=classpath:alfresco-test.yml")
class AlfrescoLoginTest {

    // Each host takes its users as name:password, so repo1 knows only alice and repo2 only carol.
    static final RepositoryHost repo1 = start("alice:alice-pw");
    static final RepositoryHost repo2 = start("carol:carol-pw");

    @Autowired
    WebTestClient client;

    /**
     * The stand-in's Jetty is on this test's class path too; the gateway runs on Netty, as it does
     * on its own.
     */
    static class Netty {

        @Bean
        NettyReactiveWebServerFactory nettyReactiveWebServerFactory() {
            return new NettyReactiveWebServerFactory();
        }
    }

    // Port 0 lets the host bind any free port, which getBaseUrl then reports. A failed start is
    // rethrown unchecked so the method can be used in a static field initialiser.
    static RepositoryHost start(String users) {
        Properties settings = new Properties();
        settings.setProperty("stub.port", "0");
        settings.setProperty("stub.users", users);
        try {
            return RepositoryHost.start(settings);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        // Suppliers are used so the URLs are read only when the context resolves the properties.
        registry.add("authentication.repo1.server", repo1::getBaseUrl);
        registry.add("authentication.repo2.server", repo2::getBaseUrl);
    }

    @AfterAll
    static void stop() {
        repo1.stop();
        repo2.stop();
    }

    @Test
    void usersOfEachRepositoryLogIn() {
        client.get().uri("/").headers(h -> h.setBasicAuth("alice", "alice-pw")).exchange().expectStatus().isOk();
        client.get().uri("/").headers(h -> h.setBasicAuth("carol", "carol-pw")).exchange().expectStatus().isOk();
        // Alice with carol's password must be rejected, although that password is valid on repo2.
        client.get().uri("/").headers(h -> h.setBasicAuth("alice", "carol-pw")).exchange().expectStatus().isUnauthorized();
    }
}
