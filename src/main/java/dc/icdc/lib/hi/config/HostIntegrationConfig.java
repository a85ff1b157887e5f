/*
 * Builds the one WebClient that the host integration helper uses, with pool size and timeouts
 * taken from the bound IntegrationProperties. The component scan registers the helper and
 * properties beans found under dc.icdc.lib.hi.
 */
package dc.icdc.lib.hi.config;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

@Configuration
@ComponentScan(value = "dc.icdc.lib.hi")
public class HostIntegrationConfig {

    @Bean
    public WebClient webClient(IntegrationProperties integrationProperties) {
        var httpClientConfig = integrationProperties.getHttpclient();
        // The connect timeout covers opening the socket and responseTimeout covers waiting for the
        // response. The read and write handlers are added to each new connection and fail it when
        // no data moves within their window. The pool holds at most getConnectionPool connections.
        var httpClient = HttpClient.create(ConnectionProvider.create("restConnectionProvider", httpClientConfig.getConnectionPool()))
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, httpClientConfig.getConnectionTimeoutMillis())
                .responseTimeout(Duration.ofMillis(httpClientConfig.getResponseTimeoutMillis()))
                .doOnConnected(connection ->
                        connection.addHandlerLast(new ReadTimeoutHandler(httpClientConfig.getReadTimeoutMillis(), TimeUnit.MILLISECONDS))
                                .addHandlerLast(new WriteTimeoutHandler(httpClientConfig.getWriteTimeoutMillis(), TimeUnit.MILLISECONDS)));

        return WebClient.builder().clientConnector(new ReactorClientHttpConnector(httpClient)).build();
    }
}
