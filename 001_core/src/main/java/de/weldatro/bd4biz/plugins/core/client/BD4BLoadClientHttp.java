/*
 * Talks to the platform over HTTP and turns each response status into either a normal return or
 * one of the shared client exceptions. Each write call waits in waitUntilUnblocked, serializes its
 * payload to JSON, posts it to an endpoint taken from Endpoints and closes the response on every
 * branch. A 401 triggers re-authentication coordinated through the shared stop flag. A thread that
 * finds the flag clear sets it, authenticates and clears it, then the call is retried a bounded
 * number of times, and retries by others pause until the flag drops. Meta entities are streamed
 * back as consecutive JSON objects and passed to caller callbacks through a Reactor Flux.
 */
package de.weldatro.bd4biz.plugins.core.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import de.weldatro.bd4biz.plugins.core.CoreConfig;
import de.weldatro.bd4biz.plugins.core.client.auth.BD4BAuthOps;
import de.weldatro.bd4biz.plugins.core.client.dto.TerminationRequest;
import de.weldatro.bd4biz.plugins.core.client.exceptions.HttpClientConnectionException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.NotAcceptedFromPlatformException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.PlatformCredentialsWrongException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.TooBigDocumentSizeException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.UnknownPlatformResponseException;
import de.weldatro.bd4biz.plugins.core.generators.FragmentGenerator;
import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.sherlock.commons.acr.AccessRightPluginImportModel;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.commons.entities.MetaEntity;
import de.weldatro.sherlock.commons.plugin.PluginOwnershipModel;
import de.weldatro.sherlock.commons.plugin.PluginRegistration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * Lombok generates a constructor for the final fields only, so Spring injects those through the
 * constructor and fills the non-final HTTP client in afterwards by field injection. The bean is
 * created only when pushing to the platform is enabled and the plugin is not an internal cloud
 * plugin.
 */
@RequiredArgsConstructor
@Service
@ConditionalOnExpression("${bigdata4biz.plugin.core.push-to-platform} && !${bigdata4biz.plugin.core.internal-cloud-plugin}")
@Log4j2
public class BD4BLoadClientHttp implements BD4BLoadClient {

    /**
     * Source of the plugin id sent as pid and of the datasource sent at registration.
     */
    private final UserCoreConfig userConfig;
    /**
     * Produces the JSON body for pushEntityFragment.
     */
    private final FragmentGenerator fragmentGenerator;

    /**
     * Field-injected, so it is null while the constructor runs and usable only once Spring has
     * finished wiring the bean; the qualifier selects the OkHttpClient bean named bd4bHttpClient.
     */
    @Qualifier("bd4bHttpClient") @Autowired
    private OkHttpClient bd4bHttpClient;

    /**
     * Supplies the full URL of every call; push and delete calls append the plugin id as the pid
     * query parameter, the others use the URL unchanged.
     */
    private final Endpoints bd4bEndpoints;

    /**
     * Called for explicit authentication, before reading metas, and again whenever a write call
     * receives 401.
     */
    private final BD4BAuthOps bd4bAuthOps;

    /**
     * Provides the plugin name and version sent at registration.
     */
    private final CoreConfig coreConfig;

    /**
     * Writer for request bodies; output is pretty-printed, and JavaTimeModule lets java.time
     * values in payloads be serialized.
     */
    private ObjectWriter ow = new ObjectMapper().registerModule(new JavaTimeModule()).writer().withDefaultPrettyPrinter();
    /**
     * Reader for response bodies; unknown properties are ignored, so extra fields the platform
     * adds to a registration response do not make parsing fail.
     */
    private ObjectMapper om = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Shared by every call on this bean. It is true while one thread re-authenticates after a 401,
     * which makes any write call that starts meanwhile wait in waitUntilUnblocked. It starts
     * false, so calls run immediately until the first 401.
     */
    private AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * How often this thread has re-authenticated for the call it repeats after a 401; cleared
     * when that call ends. A fresh session can be spent by parallel calls before the repeat goes
     * out, so a few are allowed before a platform that keeps answering 401 counts as refusing the
     * credentials.
     */
    private final ThreadLocal<Integer> reauthentications = ThreadLocal.withInitial(() -> 0);
    private static final int MAX_REAUTHENTICATIONS = 3;


    @Override
    public void authenticate() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
        try {
            bd4bAuthOps.authenticate();
        } catch (Exception e) {
            // Clears the stop flag before rethrowing, so callers polling in waitUntilUnblocked are
            // released after a failed authentication; on success the flag is left as it was.
            unlockClients();
            throw e;
        }
    }

    @Override
    public void pushEntityFragment(EntityFragment entityFragment) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
        // Blocks while another thread holds the stop flag, so the request goes out only after that
        // thread's re-authentication has finished.
        waitUntilUnblocked();

        try {
            String json = fragmentGenerator.generateEntityFragmentAsJson(entityFragment);
            RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
            // The plugin id from the user config is appended as ?pid=; for example, plugin id p1
            // gives the update-fragment URL followed by ?pid=p1.
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getUpdateFragment() + "?pid=" + userConfig.getPluginConfig().getPluginId())
                    .post(body)
                    .build();
            // Runs synchronously on the calling thread; only the status code chooses the branch
            // below, and every branch closes the response so its connection is released.
            Response response = bd4bHttpClient.newCall(request).execute();
            // 202 is the only status treated as success here.
            if (response.code() == 202) {
                log.debug("Successfully pushed to platform: {}", entityFragment.getBacklink());
                response.close();
            } else if (response.code() == 400) {
                // The body must be read before close(), since OkHttp cannot read it afterwards;
                // "N/A" stands in when there is no body, and the platform's message becomes the
                // exception text.
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                log.warn("Document {} is not accepted from platform. Message from platform: {}", entityFragment.getBacklink(), receivedBody);
                response.close();
                throw new NotAcceptedFromPlatformException(receivedBody);
            } else if (response.code() == 401) {
                response.close();
                try {
                    reauthenticate();
                    // Repeats the whole call with the same fragment, including waitUntilUnblocked
                    // and a fresh request; each further 401 repeats this step again, until this
                    // thread has re-authenticated MAX_REAUTHENTICATIONS times for the call.
                    pushEntityFragment(entityFragment);
                } finally {
                    reauthentications.remove();
                }
            } else if (response.code() == 403) {
                response.close();
                log.error("PluginID is registered for another User or Tenant");
                throw new PlatformCredentialsWrongException();
            } else if (response.code() == 413) {
                response.close();
                log.warn("Document size was too large: {}", entityFragment.getBacklink());
                throw new TooBigDocumentSizeException();
            } else {
                // Any other status is turned into a message of the form code, colon, body; for
                // example, a 500 with body boom gives "500: boom".
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                int code = response.code();
                response.close();
                log.warn("Received {}: {} during ingesting {}", code, receivedBody, entityFragment.getBacklink());
                throw new UnknownPlatformResponseException(code + ": " + receivedBody);
            }
        } catch (JsonProcessingException e) {
            log.error("Could not process ingest request correctly. File was: {}", entityFragment.getBacklink());
            throw new PlatformCredentialsWrongException();
        } catch (IOException e) {
            log.warn("Connection error during ingestion: {}", e.getMessage());
            // Failures of execute() or of reading a body keep the original IOException as cause.
            throw new HttpClientConnectionException(e);
        }
    }

    // Bulk push is a no-op in this client.
    @Override
    public void pushEntityFragmentBulk(List<EntityFragment> entityFragments) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
    }

    @Override
    public void deleteEntityBulk(List<String> backlinks) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
        waitUntilUnblocked();

        try {
            // Sends the backlinks as a JSON array of strings; an empty list still sends an empty
            // array, and the platform's response decides the outcome.
            String json = ow.writeValueAsString(backlinks);
            RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getDeleteByBacklinks() + "?pid=" + userConfig.getPluginConfig().getPluginId())
                    .post(body)
                    .build();
            Response response = bd4bHttpClient.newCall(request).execute();
            // There is no separate 400 or 413 branch here; those statuses fall through to
            // UnknownPlatformResponseException.
            if (response.code() == 202) {
                log.debug("Successfully pushed deletions to platform: {}", backlinks);
                response.close();
            } else if (response.code() == 401) {
                response.close();
                // Same re-authentication handshake as pushEntityFragment, after which the
                // identical list is sent again.
                try {
                    reauthenticate();
                    deleteEntityBulk(backlinks);
                } finally {
                    reauthentications.remove();
                }
            } else if (response.code() == 403) {
                response.close();
                log.error("PluginID is registered for another User or Tenant");
                throw new PlatformCredentialsWrongException();
            } else {
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                int code = response.code();
                response.close();
                log.warn("Received {}: {} during removing {}", code, receivedBody, backlinks);
                throw new UnknownPlatformResponseException(code + ": " + receivedBody);
            }
        } catch (JsonProcessingException e) {
            log.error("Could not process remove request correctly. File was: {}", backlinks);
            throw new PlatformCredentialsWrongException();
        } catch (IOException e) {
            log.warn("Connection error during ingestion: {}", e.getMessage());
            throw new HttpClientConnectionException(e);
        }
    }

    @Override
    public void deleteEntitiesByBacklinksStartWith(List<String> backlinksStartWith) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException {
        waitUntilUnblocked();

        try {
            // The prefixes go as a JSON array to their own endpoint. Statuses are handled as in
            // deleteEntityBulk: 202 success, 401 re-authenticate and retry, 403 credentials error,
            // anything else an unknown response.
            String json = ow.writeValueAsString(backlinksStartWith);
            RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getDeleteByBacklinksStartsWith() + "?pid=" + userConfig.getPluginConfig().getPluginId())
                    .post(body)
                    .build();
            Response response = bd4bHttpClient.newCall(request).execute();
            if (response.code() == 202) {
                log.debug("Successfully pushed deletions by backlinks start with to platform: {}", backlinksStartWith);
                response.close();
            } else if (response.code() == 401) {
                response.close();
                try {
                    reauthenticate();
                    deleteEntitiesByBacklinksStartWith(backlinksStartWith);
                } finally {
                    reauthentications.remove();
                }
            } else if (response.code() == 403) {
                response.close();
                log.error("PluginID is registered for another User or Tenant");
                throw new PlatformCredentialsWrongException();
            } else {
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                int code = response.code();
                response.close();
                log.warn("Received {}: {} during removing by backlinks start with {}", code, receivedBody, backlinksStartWith);
                throw new UnknownPlatformResponseException(code + ": " + receivedBody);
            }
        } catch (JsonProcessingException e) {
            log.error("Could not process remove by backlinks start with request correctly. File was: {}", backlinksStartWith);
            throw new PlatformCredentialsWrongException();
        } catch (IOException e) {
            log.warn("Connection error during remove: {}", e.getMessage());
            throw new HttpClientConnectionException(e);
        }
    }

    @Override
    public void readMetasSync(Consumer<MetaEntity> consumer, Consumer<Throwable> errorConsumer, Runnable completeConsumer) {
        try {
            // Authenticates up front on every call instead of reacting to 401, and never reads or
            // changes the stop flag, so it never waits in waitUntilUnblocked.
            bd4bAuthOps.authenticate();
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getMetaStreamGet())
                    .get()
                    .build();
            // The outer try-with-resources closes the response and the inner one closes the body
            // source once the stream has been read.
            try (Response response = bd4bHttpClient.newCall(request).execute()) {
                // A non-2xx status becomes an IOException caught below and handed to
                // errorConsumer; a 404, for example, yields the message "ERROR: 404", and
                // completeConsumer is not called on that path.
                if (!response.isSuccessful()) throw new IOException("ERROR: " + response.code());
                ResponseBody body = response.body();
                try (BufferedSource source = body.source()) {
                    JsonReader jsonReader = new JsonReader(new InputStreamReader(source.inputStream(), StandardCharsets.UTF_8));
                    // Lenient mode lets the reader accept several top-level JSON objects in a row
                    // in the same stream, and the loop below parses one per iteration.
                    jsonReader.setLenient(true);
                    Gson gson = new Gson();
                    Flux<MetaEntity> flux = Flux.create(emitter -> {
                        try {
                            while (jsonReader.hasNext()) {
                                JsonObject jsonObject = JsonParser.parseReader(jsonReader).getAsJsonObject();
                                // An object with no error field is mapped to a MetaEntity and
                                // emitted; one that has an error field becomes an error signal
                                // carrying the whole object as text.
                                if (jsonObject.get("error") == null) {
                                    MetaEntity metaEntity = gson.fromJson(jsonObject, MetaEntity.class);
                                    emitter.next(metaEntity);
                                } else {
                                    emitter.error(new Exception(jsonObject.toString()));
                                }
                            }
                        } catch (IOException e) {
                            emitter.error(e);
                        }
                        // Reached after the loop ends and after a read error too; Reactor ignores
                        // completion once an error has been signalled, so each subscription ends
                        // with either an error or completion.
                        emitter.complete();
                    });
                    // Wait until flux completes. The reader loop runs once, for this one
                    // subscription; an error has reached errorConsumer and then ends the wait.
                    flux.doOnNext(consumer).doOnError(errorConsumer).doOnComplete(completeConsumer).onErrorComplete().blockLast();
                }
            } catch (IOException e) {
                // Covers a failed status and failures while opening or reading the body, so these
                // reach errorConsumer instead of being thrown to the caller.
                errorConsumer.accept(e);
            }
        } catch (ConnectException e) {
            // A ConnectException from the authentication step is also handed to errorConsumer,
            // which is why this method declares no checked exceptions.
            errorConsumer.accept(e);
        }
    }


    @Override
    public PluginOwnershipModel registerPlugin() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
        waitUntilUnblocked();

        try {
            // The payload carries the datasource from the user config and the plugin version and
            // type from CoreConfig; unlike the push calls, the URL gets no pid parameter.
            PluginRegistration registerRequest = new PluginRegistration()
                    .setDatasource(userConfig.getPluginConfig().getDatasource())
                    .setPluginVersion(coreConfig.pluginVersion())
                    .setPluginType(coreConfig.pluginName());

            String json = ow.writeValueAsString(registerRequest);
            RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getRegisterPlugin())
                    .post(body)
                    .build();
            Response response = bd4bHttpClient.newCall(request).execute();
            // Only 200 counts as success here; the body is read as text and parsed by the lenient
            // mapper into the ownership model that is returned.
            if (response.code() == 200) {
                log.info("Successfully registered plugin");
                ResponseBody responseBody = response.body();
                PluginOwnershipModel pluginOwnershipModel = om.readValue(responseBody.string(), PluginOwnershipModel.class);
                response.close();
                return pluginOwnershipModel;
            } else if (response.code() == 400) {
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                log.error("Registration request is not accepted from platform. Message from platform: {}", receivedBody);
                response.close();
                throw new NotAcceptedFromPlatformException(receivedBody);
            } else if (response.code() == 401) {
                response.close();
                try {
                    reauthenticate();
                    // Returns the retried call's result, so a registration that succeeds after
                    // re-authentication still reaches the caller.
                    return registerPlugin();
                } finally {
                    reauthentications.remove();
                }
            } else if (response.code() == 403) {
                response.close();
                log.error("PluginID is registered for another user, tenant, datasource or plugin type. Or registered plugin has newer version.");
                throw new PlatformCredentialsWrongException();
            } else {
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                int code = response.code();
                response.close();
                log.warn("Received {}: {} during registration", code, receivedBody);
                throw new UnknownPlatformResponseException(code + ": " + receivedBody);
            }
        } catch (JsonProcessingException e) {
            log.error("Could not process registration request");
            throw new UnknownPlatformResponseException(e);
        } catch (IOException e) {
            log.warn("Connection error during registration: {}", e.getMessage());
            throw new HttpClientConnectionException(e);
        }
    }

    @Override
    public void terminatePlugin(int status) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException {
        waitUntilUnblocked();

        try {
            // The status is wrapped in TerminationRequest and posted without a pid parameter; 202
            // means success.
            TerminationRequest terminationRequest = new TerminationRequest(status);

            String json = ow.writeValueAsString(terminationRequest);
            RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getTerminatePlugin())
                    .post(body)
                    .build();
            Response response = bd4bHttpClient.newCall(request).execute();
            if (response.code() == 202) {
                log.info("Successfully terminated plugin");
                response.close();
            } else if (response.code() == 400) {
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                log.error("Termination request is not accepted from platform. Message from platform: {}", receivedBody);
                response.close();
                throw new NotAcceptedFromPlatformException(receivedBody);
            } else if (response.code() == 401) {
                response.close();
                try {
                    reauthenticate();
                    terminatePlugin(status);
                } finally {
                    reauthentications.remove();
                }
            } else if (response.code() == 403) {
                response.close();
                log.error("PluginID is registered for another user, tenant, datasource or plugin type. Or registered plugin has newer version.");
                throw new PlatformCredentialsWrongException();
            } else {
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                int code = response.code();
                response.close();
                log.warn("Received {}: {} during termination", code, receivedBody);
                throw new UnknownPlatformResponseException(code + ": " + receivedBody);
            }
        } catch (JsonProcessingException e) {
            log.error("Could not process termination request");
            throw new PlatformCredentialsWrongException();
        } catch (IOException e) {
            log.warn("Connection error during termination: {}", e.getMessage());
            throw new HttpClientConnectionException(e);
        }
    }

    @Override
    public void exportAccessRights(AccessRightPluginImportModel acrImport) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException {
        waitUntilUnblocked();

        try {
            // Writes the plugin id into the caller's model before serializing, so the passed
            // object is changed even if the request later fails.
            acrImport.setPid(userConfig.getPluginConfig().getPluginId());

            String json = ow.writeValueAsString(acrImport);
            RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(bd4bEndpoints.getAcrExport())
                    .post(body)
                    .build();
            Response response = bd4bHttpClient.newCall(request).execute();
            // This endpoint signals success with 201 rather than 202.
            if (response.code() == 201) {
                log.info("Successfully exported access rights");
                response.close();
            } else if (response.code() == 400) {
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                log.error("Access rights export request is not accepted from platform. Message from platform: {}", receivedBody);
                response.close();
                throw new NotAcceptedFromPlatformException(receivedBody);
            } else if (response.code() == 401) {
                response.close();
                try {
                    reauthenticate();
                    exportAccessRights(acrImport);
                } finally {
                    reauthentications.remove();
                }
            } else if (response.code() == 403) {
                response.close();
                log.error("Authenticated user does not have role/rights to export access rights");
                throw new PlatformCredentialsWrongException();
            } else {
                String receivedBody = response.body() != null ? response.body().string() : "N/A";
                int code = response.code();
                response.close();
                log.warn("Received {}: {} during access right export", code, receivedBody);
                throw new UnknownPlatformResponseException(code + ": " + receivedBody);
            }
        } catch (JsonProcessingException e) {
            log.error("Could not process access rights export request");
            throw new PlatformCredentialsWrongException();
        } catch (IOException e) {
            log.warn("Connection error during access rights export: {}", e.getMessage());
            throw new HttpClientConnectionException(e);
        }
    }


    /**
     * The 401 handshake of every write call. The random pause inside isClientsLocked staggers
     * threads that got 401 together. Whichever sees the flag clear counts the attempt, locks,
     * authenticates and unlocks (also when the authentication fails), while a thread that sees it
     * set skips authentication and relies on the retry to wait in waitUntilUnblocked.
     */
    private void reauthenticate() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
        if (!isClientsLocked()) {
            if (reauthentications.get() >= MAX_REAUTHENTICATIONS) {
                log.error("Platform still answers 401 after {} authentications", MAX_REAUTHENTICATIONS);
                throw new PlatformCredentialsWrongException();
            }
            reauthentications.set(reauthentications.get() + 1);
            lockClients();
            log.debug("Trying to authenticate...");
            authenticate();
            unlockClients();
        }
    }

    private boolean isClientsLocked() {
        try {
            // Sleeps a random 0 to 100 ms before reading the flag; for example, Math.random()
            // returning 0.374 rounds to 37 ms. This spreads out threads that received 401 at the
            // same moment.
            Thread.sleep(Math.round(Math.random() * 100));
        } catch (InterruptedException e) {
            // An interrupt only cuts the pause short; the flag is still read.
            log.trace("Client isLocked sleep could not be executed");
        }
        return stop.get();
    }

    private void lockClients() {
        stop.set(true);
    }

    private void unlockClients() {
        stop.set(false);
    }

    private void waitUntilUnblocked() {
        // Returns at once when the flag is clear; otherwise it polls every 500 ms, with no time
        // limit, until another thread clears the flag.
        if (stop.get()) {
            while (true) {
                try {
                    log.trace("Waiting for Authentication");
                    Thread.sleep(500);
                    if (!stop.get()) {
                        log.trace("Continue ingesting...");
                        return;
                    }
                } catch (InterruptedException e) {
                    // The interrupt is logged and polling continues, so interrupting the thread
                    // does not end this wait.
                    log.trace("Client sleep interrupted");
                }
            }
        }
    }
}
