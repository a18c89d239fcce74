/*
 * Authenticates against the platform over HTTP with an OkHttp client, always trying the token
 * refresh endpoint first and falling back to a login with the configured tenant, username and
 * password. authenticate delegates to refreshToken, a 401 from refresh leads to login(true), and a
 * 400 or 403 from login leads back to refreshToken only when no refresh came before it, so the
 * two private methods never call each other in a loop. Status
 * codes map either to a return value of true on 200 or to unchecked exceptions otherwise. Every
 * response is closed before the method returns or throws, and the class keeps no state of its own
 * between calls.
 */
package de.weldatro.bd4biz.plugins.core.client.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.weldatro.bd4biz.plugins.core.client.Endpoints;
import de.weldatro.bd4biz.plugins.core.client.dto.LoginRequest;
import de.weldatro.bd4biz.plugins.core.client.exceptions.HttpClientConnectionException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.PlatformCredentialsWrongException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.UnknownPlatformResponseException;
import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;

import java.io.IOException;
import java.net.ConnectException;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class BD4BAuthOps {
    /**
     * Supplies the tenant, username and password, which are read again from this object for each
     * login request.
     */
    private final UserCoreConfig userConfig;
    /**
     * Not final, so Lombok's generated constructor leaves it out; Spring sets it by field
     * injection after construction, choosing the bean qualified as bd4bHttpClient, so it is only
     * usable once the bean is fully built.
     */
    @Qualifier("bd4bHttpClient")
    @Autowired
    private OkHttpClient bd4bHttpClient;
    private final Endpoints bd4bEndpoints;

    /**
     * Authenticates the user against the BD4B platform.
     * <p>
     * Before performing a login, a refresh token attempt is executed. An attempt to log in is then performed only when
     * refreshing the token is not possible.
     *
     * @return true if the login was successful or if the tokens were refreshed
     * @throws HttpClientConnectionException      If a connection error occurs during authentication
     * @throws PlatformCredentialsWrongException  If the login had not been accepted by the platform
     * @throws UnknownPlatformResponseException   If the platform returned an unexpected response
     */
    public boolean authenticate() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException {
           // Refresh always comes first and login happens only through refreshToken's 401 branch,
           // so a 200 from refresh returns true without any credentials being sent.
           return refreshToken();
    }

    /**
     * Performs a login.
     *
     * @param doNotAttemptRefresh If true, a 400 or 403 response is not followed by a refresh token attempt
     * @return true if the login was successful
     * @throws HttpClientConnectionException      If a connection error occurs during login
     * @throws PlatformCredentialsWrongException  If the login had not been accepted by the platform
     * @throws UnknownPlatformResponseException   If the platform returned an unexpected response
     */
    private boolean login(boolean doNotAttemptRefresh) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException {
        // Credentials are taken from the platform config on every call and serialized as
        // pretty-printed JSON for the POST body.
        LoginRequest loginRequest = new LoginRequest()
                                        .setTenant(userConfig.getPlatformConfig().getTenant())
                                        .setUsername(userConfig.getPlatformConfig().getUsername())
                                        .setPassword(userConfig.getPlatformConfig().getPassword());
        try {
            ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
            String json = ow.writeValueAsString(loginRequest);
            RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getLoginUrl())
                    .post(body)
                    .build();
            // execute() blocks until the response arrives; an IOException here, or while reading
            // an error body below, ends in the IOException catch.
            Response response = bd4bHttpClient.newCall(request).execute();
            if(response.code() == 200) {
                log.debug("Login succeed");
                response.close();
                return true;
            } else if(response.code() == 400) {
                response.close();
                if(doNotAttemptRefresh) {
                    // As for 403: a refresh has already been attempted and led here, so refreshing
                    // again would only repeat the same two requests
                    log.error("Received 400 from login endpoint");
                    throw new PlatformCredentialsWrongException();
                }
                return refreshToken();
            } else if(response.code() == 401) {
                response.close();
                throw new PlatformCredentialsWrongException();
            } else if(response.code() == 403) {
                if(doNotAttemptRefresh) {
                    // A refresh has already been attempted, so there is nothing left to try
                    log.error("Received 403 from login endpoint");
                    response.close();
                    throw new PlatformCredentialsWrongException();
                } else {
                    log.debug("Received 403 from login endpoint");
                    response.close();
                    return refreshToken();
                }
            } else {
                // For any other status the body is read before closing, and the message joins code
                // and body; for example, a 500 with body "busy" gives "500: busy". The exception
                // is unchecked, so it passes through the IOException catch unchanged.
                String receivedBody = response.body().string();
                response.close();
                throw new UnknownPlatformResponseException(response.code() + ": " + receivedBody);
            }
        } catch (JsonProcessingException e) {
            log.error("Could not process login request correctly");
            throw new PlatformCredentialsWrongException();
        } catch (IOException e) {
            log.warn("Connection error during login: {}", e.getMessage());
            throw new HttpClientConnectionException(e);
        }
    }

    /**
     * Performs a refresh of the access and refresh token.
     * <p>
     * If the refresh endpoint answers with 401, the login endpoint is requested.
     *
     * @return true if the tokens were refreshed
     * @throws HttpClientConnectionException      If a connection error occurs during refreshing tokens
     * @throws PlatformCredentialsWrongException  If the subsequent login had not been accepted by the platform
     * @throws UnknownPlatformResponseException   If the platform returned an unexpected response
     */
    private boolean refreshToken() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException {
        try {
            // The GET itself carries only the refresh URL, with no body and no credentials.
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getRefreshUrl())
                    .get()
                    .build();
            Response response = bd4bHttpClient.newCall(request).execute();
            if (response.code() == 200) {
                log.debug("Refresh Token succeed");
                response.close();
                return true;
            } else if (response.code() == 401) {
                // Token invalid. Login required
                log.debug("Token is invalid. Trying login...");
                response.close();

                // Passing true makes a later 403 from login fail with
                // PlatformCredentialsWrongException instead of refreshing once more.
                return login(true);
            } else {
                // Any status other than 200 or 401, such as 403 or 500, ends here in an
                // UnknownPlatformResponseException carrying the code and the body text.
                String receivedBody = response.body().string();
                response.close();
                throw new UnknownPlatformResponseException(response.code() + ": " + receivedBody);
            }
        } catch (IOException e) {
            log.warn("Connection error during refreshing tokens: {}", e.getMessage());
            throw new HttpClientConnectionException(e);
        }
    }
}
