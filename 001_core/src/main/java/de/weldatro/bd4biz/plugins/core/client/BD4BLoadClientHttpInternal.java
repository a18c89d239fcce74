/*
 * Sends plugin data to the platform over HTTP through OkHttp. Each operation serializes its
 * payload to JSON and posts or gets it with Tenant and Requester-User headers taken from the user
 * configuration. It then maps the response status code onto the client's checked exceptions.
 * Endpoints supplies every URL, and the fragment, bulk-delete and prefix-delete calls add the
 * plugin id as a pid query parameter. registerPlugin returns the ownership model the platform
 * answers with, while readMetasSync feeds streamed meta entities to caller callbacks and blocks
 * until the stream ends.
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
 * The bean exists only when both the push-to-platform and internal-cloud-plugin properties
 * evaluate to true. Lombok builds the constructor from the final fields only.
 */
@Service
@ConditionalOnExpression("${bigdata4biz.plugin.core.push-to-platform} && ${bigdata4biz.plugin.core.internal-cloud-plugin}")
@Log4j2
@RequiredArgsConstructor
public class BD4BLoadClientHttpInternal implements BD4BLoadClient {

	/**
	 * Source of the tenant and username headers, the pid query value, the datasource and the
	 * plugin id used by every request below.
	 */
	private final UserCoreConfig userConfig;
	private final FragmentGenerator fragmentGenerator;
	
	/**
	 * Field-injected rather than passed to the constructor because the field is not final, so
	 * Lombok's constructor leaves it out. It stays null until Spring fills it after construction.
	 */
	@Qualifier("bd4bHttpClient")
	@Autowired
	private OkHttpClient bd4bHttpClient;
	
	private final Endpoints bd4bEndpoints;
	private final CoreConfig coreConfig;

	/**
	 * Shared writer for all outgoing bodies. It supports java.time values through JavaTimeModule
	 * and emits pretty-printed JSON.
	 */
	private ObjectWriter ow = new ObjectMapper().registerModule(new JavaTimeModule()).writer().withDefaultPrettyPrinter();
	/**
	 * Reader used only for the registration response. Unknown properties are ignored, so extra
	 * fields sent by the platform do not make parsing fail.
	 */
	private ObjectMapper om = new ObjectMapper().registerModule(new JavaTimeModule()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
			false);
	
	@Override
	public void authenticate() throws ConnectException, PlatformCredentialsWrongException,
			UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
	}

	/**
	 * Posts a single fragment, and only status 202 counts as success. A 400 becomes
	 * NotAcceptedFromPlatformException carrying the platform's message, a 403 becomes
	 * PlatformCredentialsWrongException and a 413 becomes TooBigDocumentSizeException. Every other
	 * status becomes UnknownPlatformResponseException.
	 */
	@Override
	public void pushEntityFragment(EntityFragment entityFragment) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
		try {
			// FragmentGenerator produces the JSON. If it throws JsonProcessingException, the first
			// catch below handles it.
			String json = fragmentGenerator.generateEntityFragmentAsJson(entityFragment);
		    RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
		    Request request = new Request.Builder()
		      .addHeader("Tenant", userConfig.getPlatformConfig().getTenant())
		      .addHeader("Requester-User", userConfig.getPlatformConfig().getUsername())
		      .url(bd4bEndpoints.getUpdateFragmentInternal()+"?pid="+userConfig.getPluginConfig().getPluginId())
		      .post(body)
		      .build();
		    
	    	// execute() blocks the calling thread until the response arrives. Network failures
	    	// surface as IOException, which the last catch wraps in HttpClientConnectionException.
	    	Response response =	bd4bHttpClient.newCall(request).execute();
	    	if (response.code()!=202) {
	    		if (response.code()==400) {
	    			// The body is read before close() because it cannot be read afterwards. If
	    			// there is no body, the literal "N/A" is logged and passed on instead.
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			log.warn("Document {} is not accepted from platform. Message from platform: {}", entityFragment.getBacklink(), receivedBody);
	    			response.close();
	    			throw new NotAcceptedFromPlatformException(receivedBody);
	    		} else if (response.code()==403) {
	    			response.close();
	    			log.error("PluginID is registered for another User or Tenant");
	    			throw new PlatformCredentialsWrongException();
	    		} else if (response.code()==413) {
	    			response.close();
	    			log.warn("Document size was too large: {}", entityFragment.getBacklink());
	    			throw new TooBigDocumentSizeException();
	    		} else {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			// The code is copied into a local before closing so that the log line and
	    			// exception message can still use it. For example, a 500 with body "boom"
	    			// yields the message "500: boom".
	    			int code = response.code();
	    			response.close();
	    			log.warn("Received {}: {} during ingesting {}", code, receivedBody, entityFragment.getBacklink());
	    			throw new UnknownPlatformResponseException(code+": "+receivedBody);
	    		}
	    	} else {
    			log.debug("Successfully pushed to platform: {}", entityFragment.getBacklink());
	    		response.close();
	    	}
		} catch (JsonProcessingException e) {
			log.error("Could not process ingest request correctly. File was: {}", entityFragment.getBacklink());
			// A serialization failure reaches the caller as PlatformCredentialsWrongException, and
			// only the fragment's backlink is logged.
			throw new PlatformCredentialsWrongException();
		} catch (IOException e) {
			log.warn("Connection error during ingestion: {}", e.getMessage());
			// Covers IOException from execute() and from reading the body with string().
			throw new HttpClientConnectionException(e);
		}
	}

	@Override
	public void pushEntityFragmentBulk(List<EntityFragment> entityFragments) throws ConnectException,
			PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException,
			NotAcceptedFromPlatformException {
		
	}

	/**
	 * Asks the platform to delete entities by exact backlink, sending the whole list as one JSON
	 * array. Status 202 means success and 403 means credentials. Every other status, 400 included,
	 * becomes UnknownPlatformResponseException with "code: body".
	 */
	@Override
	public void deleteEntityBulk(List<String> backlinks)
			throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException,
			HttpClientConnectionException, NotAcceptedFromPlatformException {
		try {
			// A list such as ["a","b"] becomes a pretty-printed JSON array, and an empty list is
			// still sent as [].
			String json = ow.writeValueAsString(backlinks);
		    RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
		    Request request = new Request.Builder()
		      .addHeader("Tenant", userConfig.getPlatformConfig().getTenant())
		      .addHeader("Requester-User", userConfig.getPlatformConfig().getUsername())
		      .url(bd4bEndpoints.getDeleteByBacklinks()+"?pid="+userConfig.getPluginConfig().getPluginId())
		      .post(body)
		      .build();
		    
	    	// Same blocking call and IOException path as in pushEntityFragment.
	    	Response response =	bd4bHttpClient.newCall(request).execute();
	    	if (response.code()!=202) {
	    		 if (response.code()==403) {
	    			response.close();
	    			log.error("PluginID is registered for another User or Tenant");
	    			throw new PlatformCredentialsWrongException();
	    		} else {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			int code = response.code();
	    			response.close();
	    			log.warn("Received {}: {} during removing {}", code, receivedBody, backlinks);
	    			throw new UnknownPlatformResponseException(code+": "+receivedBody);
	    		}
	    	} else {
    			log.debug("Successfully pushed deletions to platform: {}", backlinks);
	    		response.close();
	    	}
		} catch (JsonProcessingException e) {
			log.error("Could not process remove request correctly. File was: {}", backlinks);
			throw new PlatformCredentialsWrongException();
		} catch (IOException e) {
			log.warn("Connection error during remove: {}", e.getMessage());
			throw new HttpClientConnectionException(e);
		}
	}
	
	/**
	 * Works like deleteEntityBulk but posts to the prefix endpoint, so each string is treated as a
	 * backlink prefix rather than a full backlink. It uses the same status handling: 202 success,
	 * 403 credentials, anything else unknown.
	 */
	@Override
	public void deleteEntitiesByBacklinksStartWith(List<String> backlinksStartWith)
			throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException,
			HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException {
		try {
			String json = ow.writeValueAsString(backlinksStartWith);
		    RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
		    Request request = new Request.Builder()
		      .addHeader("Tenant", userConfig.getPlatformConfig().getTenant())
		      .addHeader("Requester-User", userConfig.getPlatformConfig().getUsername())
		      .url(bd4bEndpoints.getDeleteByBacklinksStartsWith()+"?pid="+userConfig.getPluginConfig().getPluginId())
		      .post(body)
		      .build();
		    
	    	Response response =	bd4bHttpClient.newCall(request).execute();
	    	if (response.code()!=202) {
	    		 if (response.code()==403) {
	    			response.close();
	    			log.error("PluginID is registered for another User or Tenant");
	    			throw new PlatformCredentialsWrongException();
	    		} else {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			int code = response.code();
	    			response.close();
	    			log.warn("Received {}: {} during remove by backlinks start with {}", code, receivedBody, backlinksStartWith);
	    			throw new UnknownPlatformResponseException(code+": "+receivedBody);
	    		}
	    	} else {
    			log.debug("Successfully pushed deletions to platform: {}", backlinksStartWith);
	    		response.close();
	    	}
		} catch (JsonProcessingException e) {
			log.error("Could not process remove by backlinks start with request correctly. File was: {}", backlinksStartWith);
			throw new PlatformCredentialsWrongException();
		} catch (IOException e) {
			log.warn("Connection error during remove: {}", e.getMessage());
			throw new HttpClientConnectionException(e);
		}
	}

	/**
	 * Reads meta entities from the platform's stream endpoint and hands each one to consumer.
	 * Failures go to errorConsumer instead of being thrown, so callers must check that callback.
	 * The method returns only after the flux has terminated.
	 */
	@Override
	public void readMetasSync(Consumer<MetaEntity> consumer, Consumer<Throwable> errorConsumer, Runnable completeConsumer) {
	    // Unlike the push and delete calls, this GET carries no pid query parameter.
	    Request request = new Request.Builder()
		      .addHeader("Tenant", userConfig.getPlatformConfig().getTenant())
		      .addHeader("Requester-User", userConfig.getPlatformConfig().getUsername())
		      .url(bd4bEndpoints.getMetaStreamGet())
		      .get()
		      .build();
		try (Response response = bd4bHttpClient.newCall(request).execute()) {

		    // A non-2xx status is turned into an IOException so that the outer catch passes it to
		    // errorConsumer together with connection errors.
		    if (!response.isSuccessful()) {
		    	throw new IOException("ERROR: " + response.code());
		    }
		    ResponseBody body = response.body();
		    // The source is closed by try-with-resources only after blockLast below returns, so
		    // the reader stays open while the flux drains it.
		    try (BufferedSource source = body.source()) {
		        JsonReader jsonReader = new JsonReader(new InputStreamReader(source.inputStream(), StandardCharsets.UTF_8));
		        // Lenient mode lets the reader accept several top-level JSON values back to back
		        // in one body. That is how each loop pass can pull the next object.
		        jsonReader.setLenient(true);
		        Gson gson = new Gson();
				
				// The response is a stream of JSON objects; an object with an "error" field signals a platform error
				Flux<MetaEntity> flux = Flux.create(emitter -> {
					try {
					    while (jsonReader.hasNext()) {
						    // Each pass consumes one top-level value. That value must be a JSON
						    // object, because getAsJsonObject rejects anything else.
						    JsonObject jsonObject = JsonParser.parseReader(jsonReader).getAsJsonObject();
						    // Objects without an "error" member are mapped to MetaEntity by Gson
						    // field names.
						    if (jsonObject.get("error")==null) {
						    	MetaEntity metaEntity = gson.fromJson(jsonObject, MetaEntity.class);
						    	emitter.next(metaEntity);
						    } else {
						    	// An error object is reported as an Exception whose message is the
						    	// whole JSON text of that object.
						    	emitter.error(new Exception(jsonObject.toString()));
						    }
				    		 
					    }
					} catch (IOException e1) {
						// A read failure in the middle of the stream goes to the emitter rather
						// than to the outer catch.
						emitter.error(e1);
					} 
					emitter.complete();
				});
				// The three callbacks receive, in order, each entity, any error, and the
				// completion signal. Waits until the flux terminates so that the enclosing try
				// blocks do not close the response while it is still in use; the reader loop runs
				// once, for this one subscription, and an error that has reached errorConsumer
				// ends the wait.
				flux.doOnNext(consumer).doOnError(errorConsumer).doOnComplete(completeConsumer).onErrorComplete().blockLast();
		    }
		} catch (IOException e) {
			// Request failures, non-success statuses and close failures all end here and are
			// delivered to errorConsumer. Nothing propagates to the caller.
			errorConsumer.accept(e);
		}
	}

	/**
	 * Registers this plugin with the platform and returns the ownership model the platform answers
	 * with. Unlike the other calls, success here is status 200.
	 */
	@Override
	public PluginOwnershipModel registerPlugin()
			throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException,
			HttpClientConnectionException, NotAcceptedFromPlatformException {
		try {
			// The payload combines the configured datasource with the plugin name and version
			// reported by CoreConfig.
			PluginRegistration registerRequest = new PluginRegistration()
					.setDatasource(userConfig.getPluginConfig().getDatasource())
					.setPluginVersion(coreConfig.pluginVersion())
					.setPluginType(coreConfig.pluginName());
			
			String json = ow.writeValueAsString(registerRequest);
		    RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
		    // This request has no pid query parameter, so the plugin is identified only by the
		    // body and headers.
		    Request request = new Request.Builder()
		      .addHeader("Tenant", userConfig.getPlatformConfig().getTenant())
		      .addHeader("Requester-User", userConfig.getPlatformConfig().getUsername())
		      .url(bd4bEndpoints.getRegisterPlugin())
		      .post(body)
		      .build();
		    
	    	Response response =	bd4bHttpClient.newCall(request).execute();
	    	if (response.code()!=200) {
	    		if (response.code()==400) {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			log.error("Registration request is not accepted from platform. Message from platform: {}", receivedBody);
	    			response.close();
	    			throw new NotAcceptedFromPlatformException(receivedBody);
	    		} else if (response.code()==403) {
	    			response.close();
	    			log.error("PluginID is registered for another user, tenant, datasource or plugin type. Or registered plugin has newer version.");
	    			throw new PlatformCredentialsWrongException();
	    		} else {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			int code = response.code();
	    			response.close();
	    			log.warn("Received {}: {} during registration", code, receivedBody);
	    			throw new UnknownPlatformResponseException(code+": "+receivedBody);
	    		}
	    	} else {
    			log.info("Successfully registered plugin");
	    		// In this branch the body is assumed to be present, because string() is called on
	    		// it without a null check.
	    		ResponseBody responseBody = response.body();
	    		// A malformed body throws JsonProcessingException, which the first catch turns
	    		// into PlatformCredentialsWrongException.
	    		PluginOwnershipModel pluginOwnershipModel = om.readValue(responseBody.string(), PluginOwnershipModel.class);
	    		response.close();
	    		return pluginOwnershipModel;
	    	}
		} catch (JsonProcessingException e) {
			log.error("Could not process registration request");
			// Serialization and parsing failures are both reported as
			// PlatformCredentialsWrongException.
			throw new PlatformCredentialsWrongException();
		} catch (IOException e) {
			log.warn("Connection error during ingestion: {}", e.getMessage());
			throw new HttpClientConnectionException(e);
		}
	}
	
	/**
	 * Tells the platform the plugin is stopping, passing the given status inside a
	 * TerminationRequest. Success is 202, with 400, 403 and other statuses mapped as in the
	 * fragment push, minus the 413 case.
	 */
	@Override
	public void terminatePlugin(int status) throws ConnectException, PlatformCredentialsWrongException,
			UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException {
		try {
			// The int status is sent unchanged, so the platform receives exactly the value the
			// caller passed in.
			TerminationRequest terminationRequest = new TerminationRequest(status);
			
			String json = ow.writeValueAsString(terminationRequest);
		    RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
		    Request request = new Request.Builder()
		      .addHeader("Tenant", userConfig.getPlatformConfig().getTenant())
		      .addHeader("Requester-User", userConfig.getPlatformConfig().getUsername())
		      .url(bd4bEndpoints.getTerminatePlugin())
		      .post(body)
		      .build();
		    
	    	Response response =	bd4bHttpClient.newCall(request).execute();
	    	if (response.code()!=202) {
	    		if (response.code()==400) {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			log.error("Termination request is not accepted from platform. Message from platform: {}", receivedBody);
	    			response.close();
	    			throw new NotAcceptedFromPlatformException(receivedBody);
	    		} else if (response.code()==403) {
	    			response.close();
	    			log.error("PluginID is registered for another user, tenant, datasource or plugin type. Or registered plugin has newer version.");
	    			throw new PlatformCredentialsWrongException();
	    		} else {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			int code = response.code();
	    			response.close();
	    			log.warn("Received {}: {} during termination", code, receivedBody);
	    			throw new UnknownPlatformResponseException(code+": "+receivedBody);
	    		}
	    	} else {
    			log.info("Successfully terminated plugin");
	    		response.close();
	    	}
		} catch (JsonProcessingException e) {
			log.error("Could not process termination request");
			throw new PlatformCredentialsWrongException();
		} catch (IOException e) {
			log.warn("Connection error during termination: {}", e.getMessage());
			throw new HttpClientConnectionException(e);
		}
	}
	
	/**
	 * Exports access-right data for this plugin, and success is status 201. A 403 here means the
	 * requesting user lacks the rights to export.
	 */
	@Override
	public void exportAccessRights(AccessRightPluginImportModel acrImport) throws ConnectException,
			PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException,
			NotAcceptedFromPlatformException, UnknownHostException {
		try {
			// The plugin id is written into the caller's model before serialization, so the passed
			// object keeps the new pid after the call returns.
			acrImport.setPid(userConfig.getPluginConfig().getPluginId());
			
			// The pid travels inside the JSON body rather than as a query parameter.
			String json = ow.writeValueAsString(acrImport);
			
		    RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
		    Request request = new Request.Builder()
		      .addHeader("Tenant", userConfig.getPlatformConfig().getTenant())
		      .addHeader("Requester-User", userConfig.getPlatformConfig().getUsername())
		      .url(bd4bEndpoints.getAcrExport())
		      .post(body)
		      .build();
		    
	    	Response response =	bd4bHttpClient.newCall(request).execute();
	    	// Any status other than 201, including 200 or 202, is treated as a failure.
	    	if (response.code()!=201) {
	    		if (response.code()==400) {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			log.error("Termination request is not accepted from platform. Message from platform: {}", receivedBody);
	    			response.close();
	    			throw new NotAcceptedFromPlatformException(receivedBody);
	    		} else if (response.code()==403) {
	    			response.close();
	    			log.error("Authenticated user does not have role/rights to export access rights");
	    			throw new PlatformCredentialsWrongException();
	    		} else {
	    			String receivedBody = response.body()!=null? response.body().string() : "N/A";
	    			int code = response.code();
	    			response.close();
	    			log.warn("Received {}: {} during access right export", code, receivedBody);
	    			throw new UnknownPlatformResponseException(code+": "+receivedBody);
	    		}
	    	} else {
    			log.info("Successfully exported access rights");
	    		response.close();
	    	}
		} catch (JsonProcessingException e) {
			log.error("Could not process access rights export request");
			throw new PlatformCredentialsWrongException();
		} catch (IOException e) {
			log.warn("Connection error during access rights export: {}", e.getMessage());
			throw new HttpClientConnectionException(e);
		}
	}
}
