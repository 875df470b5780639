/*
 * Turns an IRestRequesterConfig into an Apache HttpClient 5 classic client whose connections use
 * the config's connect and socket timeouts, given in milliseconds. Each call builds a new client
 * with its own connection pool; RestRequester closes it after one request.
 */
package com.renrilin.http;

import com.renrilin.rest.requester.IRestRequesterConfig;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.util.Timeout;

public class HttpClientFactory {

    /**
     * Builds a client with the config's connect and socket timeouts.
     */
    public CloseableHttpClient createHttpClient(IRestRequesterConfig config) {
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
            .setConnectTimeout(Timeout.ofMilliseconds(config.getConnectTimeoutMs()))
            .setSocketTimeout(Timeout.ofMilliseconds(config.getSocketTimeoutMs()))
            .build();
        // The timeouts are set as the pool's default connection config, so they apply to every
        // connection the pool opens.
        return HttpClients.custom()
            .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(connectionConfig)
                .build())
            .build();
    }
}
