/*
 * When the access.logging property is true, this adds a Netty server customizer that turns on
 * Reactor Netty access logging and renders each completed request as one JSON AccessLogMessage.
 * The formatter lambda runs for every logged request and builds a fresh message from the request
 * arguments.
 */
package eu.valnevan.alfred.edge.config;

import static eu.valnevan.logging.json.ValnevanJsonUtil.formatLocalDateTime;
import static eu.valnevan.logging.json.ValnevanJsonUtil.getTimestamp;
import static java.util.Objects.requireNonNull;

import eu.valnevan.logging.json.AccessLogMessage;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.netty.NettyReactiveWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import reactor.netty.http.server.logging.AccessLog;

@Configuration
public class AccessLogsConfiguration {
    /**
     * The bean exists only when the property equals "true", so an absent property or any other
     * value leaves access logging off.
     */
    @Bean
    @ConditionalOnProperty(name = "access.logging", havingValue = "true")
    public WebServerFactoryCustomizer<NettyReactiveWebServerFactory> accessLogsCustomizer() {
        return factory -> {
            factory.addServerCustomizers(httpServer -> httpServer.accessLog(true, args -> {

                // The clock is read when the log entry is formatted, which is after the response,
                // so time marks completion and duration covers the request.
                LocalDateTime localDateTime = LocalDateTime.now();

                // The status arrives as text such as "200" and is parsed to 200. A missing status,
                // method, connection info or URI throws NullPointerException instead of giving a
                // partial entry.
                AccessLogMessage msg = AccessLogMessage.builder()
                        .time(formatLocalDateTime(localDateTime))
                        .timestamp(getTimestamp(localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()))
                        .responseStatus(Integer.parseInt(requireNonNull(args.status()).toString()))
                        .type("access")
                        .requestTime(getTimestamp(args.duration()))
                        .requestMethod(requireNonNull(args.method()).toString())
                        .remoteAddr(requireNonNull(args.connectionInformation()).hostName())
                        .requestUri(requireNonNull(args.uri()).toString())
                        .build();

                // toJson declares IOException, which a formatter function cannot throw, so it is
                // wrapped unchecked.
                try {
                    return AccessLog.create(msg.toJson());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }));
        };
    }
}
