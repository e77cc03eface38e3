/*
 * Runs Application.main in a child JVM with the tests' class path and the example application.yml.
 * It reads the child's merged output up to the DNS cache line, checks the log messages, then
 * fetches /login on the port the log reports. The finally block destroys the child whatever the
 * assertions do, and waits up to ten seconds for it to end.
 */
package eu.valnevan.alfred.edge.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Starts the gateway as a user does, from Application.main in its own JVM with the example
 * settings, and asks it for the login page.
 */
class ApplicationStartTest {

    @Test
    void startsFromMainWithBlockHound() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The redefinition flag is passed because the test expects BlockHound, which redefines
        // classes, to be installed. server.port=0 binds a free port, which is read back from the
        // log.
        Process process = new ProcessBuilder(java, "-XX:+AllowRedefinitionToAddDeleteMethods",
                "-cp", System.getProperty("java.class.path"), Application.class.getName(),
                "--server.port=0", "--spring.config.location=classpath:application.yml")
                .redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            StringBuilder log = new StringBuilder();
            String line;
            // Reading stops at the DNS cache line or at the end of output. If the child dies
            // early, the loop ends and the log assertions fail instead of hanging.
            while ((line = out.readLine()) != null && !line.contains("Starting with DNS Cache")) {
                log.append(line).append('\n');
            }
            assertThat(log).contains("BlockHound is installed", "DNS Cache is not disabled");
            // The port is taken from a line such as "Netty started on port 41234"; find must
            // succeed before group(1) can be read.
            Matcher port = Pattern.compile("Netty started on port (\\d+)").matcher(log);
            assertThat(port.find()).isTrue();

            HttpResponse<String> login = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port.group(1) + "/login")).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(login.statusCode()).isEqualTo(200);
            // A _csrf field shows that the login form is served with a CSRF token.
            assertThat(login.body()).contains("name=\"_csrf\"");
        } finally {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
