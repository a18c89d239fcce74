/*
 * Builds the two beans the platform client depends on: the Endpoints holding every platform URL
 * and a shared OkHttpClient. Endpoints reads the base URL from UserCoreConfig. An unparsable URL
 * is handed to PluginExitManager together with a callback that logs the bad value.
 */
package de.weldatro.bd4biz.plugins.core.client;

import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.bd4biz.plugins.core.services.PluginExitManager;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClientConfig {
    private static final Logger log = LogManager.getLogger(ClientConfig.class);

    @Autowired
    private PluginExitManager pluginExitManager;

    @Autowired
    private UserCoreConfig userConfig;

    @Bean
    public Endpoints bd4bEndpoints() {
        // Stays null only if exitWithInvalidUserConfig returns instead of ending the process, in
        // which case the bean registered is null.
        Endpoints endpoints = null;
        try {
             endpoints = new Endpoints(userConfig);
        } catch (URISyntaxException e) {
            pluginExitManager.exitWithInvalidUserConfig(() -> log.error("Provided platform Url is not valid: {}", userConfig.getPlatformConfig().getUrl()));
        }
        return endpoints;
    }

    @Bean
    @Qualifier("bd4bHttpClient")
    public OkHttpClient bd4bHttpClient() {
        // ACCEPT_ALL makes the cookie jar keep every cookie any server sets, so later requests
        // through this client send them back.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Restricted to HTTP/1.1. Connect, write and read each get a separate 30-second timeout.
        return new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .build();
    }
}
