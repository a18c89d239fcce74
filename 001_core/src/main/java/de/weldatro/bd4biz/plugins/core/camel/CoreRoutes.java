/*
 * Registers the "coreplugin" Camel component, shortens the context shutdown, installs
 * per-exception policies and wires the routes. Messages enter at direct:bd4b-entry-route, are
 * validated and size-filtered, then reach the content reader (synchronous or queued). There, delta
 * messages are registered and everything else is mapped. Mapped entities either go straight to
 * direct:entity-push or pass through the file reader, which can split one input into many
 * entities. Transport-type failures are retried with doubling delays, while content failures log
 * the affected file and end the exchange.
 */
package de.weldatro.bd4biz.plugins.core.camel;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.configs.CoreCamelComponent;
import de.weldatro.bd4biz.plugins.core.camel.exceptions.ContentNotExistException;
import de.weldatro.bd4biz.plugins.core.camel.exceptions.EntityMapperException;
import de.weldatro.bd4biz.plugins.core.camel.exceptions.FileCouldNotBeReadException;
import de.weldatro.bd4biz.plugins.core.camel.exceptions.InvalidFileRequestException;
import de.weldatro.bd4biz.plugins.core.camel.exceptions.TooManyRequestsException;
import de.weldatro.bd4biz.plugins.core.camel.filters.EntityValidatedFilter;
import de.weldatro.bd4biz.plugins.core.camel.filters.FileRequestValidatedFilter;
import de.weldatro.bd4biz.plugins.core.camel.filters.GenericSizeFilter;
import de.weldatro.bd4biz.plugins.core.camel.filters.MessageValidatedFilter;
import de.weldatro.bd4biz.plugins.core.camel.filters.ModifyDateAndDeltaCheckerFilter;
import de.weldatro.bd4biz.plugins.core.camel.filters.ModifyDateFilter;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.camel.processors.DeltaLabelProcessor;
import de.weldatro.bd4biz.plugins.core.camel.processors.DeltaRegisterProcessor;
import de.weldatro.bd4biz.plugins.core.camel.processors.EntityMapperProcessor;
import de.weldatro.bd4biz.plugins.core.camel.processors.FileReaderProcessor;
import de.weldatro.bd4biz.plugins.core.camel.processors.GlobalPostprocessor;
import de.weldatro.bd4biz.plugins.core.camel.processors.PostprocessorStepApplier;
import de.weldatro.bd4biz.plugins.core.client.exceptions.HttpClientConnectionException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.NotAcceptedFromPlatformException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.PlatformCredentialsWrongException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.TooBigDocumentSizeException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.UnknownPlatformResponseException;
import de.weldatro.bd4biz.plugins.core.loggers.EntityDumper;
import de.weldatro.bd4biz.plugins.core.loggers.NonReadableFileLogger;
import de.weldatro.bd4biz.plugins.core.progress.ProgressController;
import de.weldatro.bd4biz.plugins.core.services.PluginExitManager;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.camel.ExchangePropertyKey;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Message;
import org.apache.camel.builder.RouteBuilder;
import org.codelibs.jhighlight.tools.ExceptionUtils;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@DependsOn("pluginStartupServices")
public class CoreRoutes extends RouteBuilder {

	/**
	 * Handed to the shutdown strategy, whose default unit is seconds, so pending in-flight
	 * exchanges are waited on for at most three seconds.
	 */
	private final int shutdownTimerInSeconds = 3;
	private final PluginExitManager pluginExitManager;
	private final CoreProperties coreProperties;
	private final EntityMapperProcessor entityMapperProcessor;
	private final DeltaLabelProcessor deltaLabelProcessor;
	private final ProgressController progressController;
	private final GlobalPostprocessor globalPostprocessor;
	private final DeltaRegisterProcessor deltaRegisterProcessor;
	private final FileReaderProcessor fileReaderProcessor;
	private final PostprocessorStepApplier postprocessorStepApplier;
	private final EntityDumper entityDumper;
	private final CoreCamelComponent coreCamelComponent;

	@Override
	public void configure() {
		// Makes endpoints such as coreplugin:create and coreplugin:delete resolve to the injected
		// component; it is registered before any route that sends to it is defined.
		getCamelContext().addComponent("coreplugin", coreCamelComponent);
		getCamelContext().getShutdownStrategy().setTimeout(shutdownTimerInSeconds);
		getCamelContext().getShutdownStrategy().setSuppressLoggingOnTimeout(true);
		// The exception clauses must be declared before the routes so that Camel applies them to
		// every route this builder creates.
		defineExceptionHandling();
		defineRoutes();
	}

	private void defineExceptionHandling() {
		// Logs the error, starts a thread that calls the exit manager after a delay with a no-op
		// callback, and shuts the context down at once. The six-second sleep exceeds the
		// three-second shutdown timeout, so the shutdown can run before the exit. If the thread is
		// interrupted, the exit call is skipped silently.
		onException(PlatformCredentialsWrongException.class)
				.log(LoggingLevel.ERROR, "${exception.message}")
				.process(exchange -> {

					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(6000);
								pluginExitManager.exitWithInvalidPlatformCredentials(
										() -> {
										}
								);
							}
							catch (InterruptedException ignored) { }
						}
					});

					thread.start();
					this.getCamelContext().shutdown();
				});

		// Retries up to 10 times with exponential back-off. The delays start at 5 s and double (5,
		// 10, 20, …) within the redelivery policy's limits. The clause is not marked handled, so
		// after the last attempt the exception propagates, carrying the message as it originally
		// entered the route.
		onException(ConnectException.class)
				.log(LoggingLevel.WARN, "${exception.message}")
				.logRetryStackTrace(false)
				.maximumRedeliveries(10)
				.redeliveryDelay(5000)
				.backOffMultiplier(2)
				.useExponentialBackOff()
				.useOriginalMessage();

		// Rate-limit replies wait longer: the first retry comes after 30 s, the next after 60 s,
		// and so on, for up to 10 attempts.
		onException(TooManyRequestsException.class)
				.log(LoggingLevel.WARN, "${exception.message}")
				.logRetryStackTrace(false)
				.maximumRedeliveries(10)
				.redeliveryDelay(30_000)
				.backOffMultiplier(2)
				.useExponentialBackOff()
				.useOriginalMessage();

		onException(HttpClientConnectionException.class)
				.log(LoggingLevel.WARN, "${exception.message}")
				.logRetryStackTrace(false)
				.maximumRedeliveries(10)
				.redeliveryDelay(5000)
				.backOffMultiplier(2)
				.useExponentialBackOff()
				.useOriginalMessage();

		// Unknown platform responses get only 5 retries on the same 5-second doubling schedule.
		onException(UnknownPlatformResponseException.class)
				.log(LoggingLevel.WARN, "${exception.message}")
				.logRetryStackTrace(false)
				.maximumRedeliveries(5)
				.redeliveryDelay(5000)
				.backOffMultiplier(2)
				.useExponentialBackOff()
				.useOriginalMessage();

		// Marked handled and stopped, so the exchange ends without an error and the rest of the
		// route is skipped. Before that, the file is recorded in the non-readable file log under
		// the exception name and the entity is dumped.
		onException(TooBigDocumentSizeException.class)
				.log(LoggingLevel.WARN, "${exception.message}")
				.process(exchange -> {
					Message in = exchange.getIn();
                    try {
                        // At this point the body may not be a BD4BCamelMessage, hence the null
                        // check. Any failure while logging is swallowed so the handler itself
                        // cannot fail.
                        BD4BCamelMessage<?> message = in.getBody(BD4BCamelMessage.class);

                        if (Objects.nonNull(message)) {
							NonReadableFileLogger.logFile(
									message.getHumanReadableBacklink(),
									"TooBigDocumentSizeException",
									message.getLogDetails()
							);

							entityDumper.dump(
									message.getHumanReadableBacklink(),
									message.getLogDetails()
							);
                        }
                    }
                    catch (Exception ignored) { }
                })
				.handled(true)
				.stop();

		onException(NotAcceptedFromPlatformException.class)
				.log(LoggingLevel.WARN, "${exception.message}")
				.process(exchange -> {
					Message in = exchange.getIn();
					try {
						BD4BCamelMessage<?> message = in.getBody(BD4BCamelMessage.class);
						if (Objects.nonNull(message)) {
							NonReadableFileLogger.logFile(
									message.getHumanReadableBacklink(),
									"NotAcceptedFromPlatformException",
									message.getLogDetails()
							);

							entityDumper.dump(
									message.getHumanReadableBacklink(),
									message.getLogDetails()
							);
						}
					}
					catch (Exception ignored) { }
				})
				.handled(true)
				.stop();

		// Only the stack trace is logged; no file entry or entity dump is written before the
		// exchange is dropped.
		onException(ContentNotExistException.class)
				.log(LoggingLevel.ERROR, "${exception.stacktrace}")
				.handled(true)
				.stop();

		onException(EntityMapperException.class)
				.log(LoggingLevel.ERROR, "${exception.stacktrace}")
				.process(exchange -> {
					Message in = exchange.getIn();
					try {
						BD4BCamelMessage<?> message = in.getBody(BD4BCamelMessage.class);
						if (Objects.nonNull(message)) {
							NonReadableFileLogger.logFile(
									message.getHumanReadableBacklink(),
									"EntityMapperException",
									message.getLogDetails()
							);

							entityDumper.dump(
									message.getHumanReadableBacklink(),
									message.getLogDetails()
							);
						}
					}
					catch (Exception ignored) { }
				})
				.handled(true)
				.stop();

		// Unlike the neighbouring handlers, this one logs the file but does not dump the entity.
		onException(InvalidFileRequestException.class)
				.log(LoggingLevel.ERROR, "${exception.stacktrace}")
				.process(exchange -> {
					Message in = exchange.getIn();
					try {
						BD4BCamelMessage<?> message = in.getBody(BD4BCamelMessage.class);
						if (Objects.nonNull(message)) {
							NonReadableFileLogger.logFile(
									message.getHumanReadableBacklink(),
									"InvalidFileRequestException",
									message.getLogDetails()
							);
						}
					}
					catch (Exception ignored) { }
				})
				.handled(true)
				.stop();

		// The reason recorded is the full stack trace taken from the caught-exception property.
		// This handler has no try/catch, so an error while logging escapes it.
		onException(FileCouldNotBeReadException.class)
				.process(exchange -> {
					Message in = exchange.getIn();
					BD4BCamelMessage<?> message = in.getBody(BD4BCamelMessage.class);
					FileCouldNotBeReadException exception = exchange.getProperty(ExchangePropertyKey.EXCEPTION_CAUGHT, FileCouldNotBeReadException.class);

					if (Objects.nonNull(message) && Objects.nonNull(exception)) {
						NonReadableFileLogger.logFile(
								message.getHumanReadableBacklink(),
								ExceptionUtils.getExceptionStackTrace(exception),
								message.getLogDetails()
						);

						entityDumper.dump(
								message.getHumanReadableBacklink(),
								message.getLogDetails()
						);
					}
				})
				.handled(true)
				.stop();

		// Default
		onException(Exception.class)
				.log(LoggingLevel.ERROR, "${exception.stacktrace}")
				.process(exchange -> {
					// Catch-all clause. Camel picks the closest matching clause, so this one only
					// runs for exceptions none of the specific handlers above cover. It logs the
					// file with its stack trace but does not dump the entity.
					Message in = exchange.getIn();
					try {
						BD4BCamelMessage<?> message = in.getBody(BD4BCamelMessage.class);
						Exception exception = exchange.getProperty(ExchangePropertyKey.EXCEPTION_CAUGHT, Exception.class);

						if (Objects.nonNull(message) && Objects.nonNull(exception)) {
							NonReadableFileLogger.logFile(
									message.getHumanReadableBacklink(),
									ExceptionUtils.getExceptionStackTrace(exception),
									message.getLogDetails()
							);
						}
					}
					catch (Exception ignored) { }
				})
				.handled(true)
				.stop();
	}

	private void defineRoutes() {
		// Only an explicit TRUE selects the synchronous direct endpoint; false or null selects a
		// seda queue.
		String contentReaderRouteTo = (Boolean.TRUE.equals(coreProperties.getDisableParallelism()) ? "direct:" : "seda:") + "content-reader";
		// Only the consuming side carries the queue options. For example, with parallelism enabled
		// and 4 mapper threads this gives
		// "seda:content-reader?concurrentConsumers=4&size=2147483647".
		String contentReaderRouteFrom = contentReaderRouteTo + (Boolean.TRUE.equals(coreProperties.getDisableParallelism()) ? "" : "?concurrentConsumers=" + coreProperties.getEntityMapperThreads() + "&size=" + Integer.MAX_VALUE);

		// Every non-delta message ticks the scanned-files counter before the size filter, so files
		// rejected for size are still counted.
		from("direct:bd4b-entry-route")
				.routeId("bd4bEntryRoute")
				.filter().method(MessageValidatedFilter.class, "filter")
				.choice()
                    .when().simple("${body.getType()} != 'delta-message'")
						.process(exchange -> progressController.tickScannedFiles())
				.end()
				.filter().method(GenericSizeFilter.class, "filter")
				.to(contentReaderRouteTo);

		// A delta message is registered and stops here. Any other message must pass the
		// modify-date and delta check before it is mapped and sent on for the file-reference
		// decision.
		from(contentReaderRouteFrom)
				.routeId("bd4bContentReader")
				.choice()
					.when().simple("${body.getType()} == 'delta-message'")
						.process(deltaRegisterProcessor)
                        .stop()
				.otherwise()
                    .filter().method(ModifyDateAndDeltaCheckerFilter.class, "filter")
					.process(entityMapperProcessor)
				.to("direct:content-reader-decision")
				.end();

		// Only a header exactly equal to false goes straight to the push route. Both true and a
		// missing header are treated as file requests and must pass the request filter first.
		from("direct:content-reader-decision")
				.choice()
					.when(header("isFileRef").isEqualTo(false))
						.to("direct:entity-push")
				.otherwise()
					.filter().method(FileRequestValidatedFilter.class, "filter")
					.to("direct:file-reader")
				.end();

		// Each element of the body list is sent to the file reader separately. Elements that come
		// from an archive are counted as scanned files first.
		from("direct:multi-file-reader")
				.split(body())
				.choice()
					.when(header("fromArchive").isEqualTo(true))
						.process(exchange -> progressController.tickScannedFiles())
				.endChoice()
				.end()
				.to("direct:file-reader")
				.end();

		// After the reader runs, unsupported input is dumped using header values, but the message
		// is not stopped. The body is then split, and each part is validated, labelled for delta,
		// filtered by modify date and pushed.
		from("direct:file-reader")
				.routeId("bd4bFileReader")
				.process(fileReaderProcessor)
				.choice()
					.when(header("notSupportedByFileReader").isEqualTo(true))
						.process(exchange -> {
							Message in = exchange.getIn();
							entityDumper.dump(
									in.getHeader("humanReadableBacklink", String.class),
									in.getHeader("customLogDetails", String.class)
							);
						})
				.endChoice()
				.end()
				.split(body())
				.choice()
					.when(header("fromArchive").isEqualTo(true))
						.process(exchange -> progressController.tickScannedFiles())
				.endChoice()
				.end()
				.filter().method(MessageValidatedFilter.class, "filter")
				.process(deltaLabelProcessor)
				.filter().method(ModifyDateFilter.class, "filter")
				.to("direct:entity-push");

		// Throttles to the configured number of pushes per one-second window. Both postprocessors
		// run before validation, so the filter sees the final entity.
		from("direct:entity-push")
				.throttle(coreProperties.getEntityMaxPushRequestsPerSecond().intValue()).timePeriodMillis(1000)
				.process(postprocessorStepApplier)
				.process(globalPostprocessor)
				.filter().method(EntityValidatedFilter.class, "filter")
				.to("coreplugin:create");

		from("direct:entity-delete")
				.aggregate(constant(true), (oldExchange, newExchange) -> {
					if (oldExchange == null) {
						List<Object> list = new ArrayList<>();
						list.add(newExchange.getIn().getBody());
						newExchange.getIn().setBody(list);
						return newExchange;
					}
					else {
						List<Object> list = oldExchange.getIn().getBody(List.class);
						list.add(newExchange.getIn().getBody());
						return oldExchange;
					}
				})
				.completionSize(50)
				.completionTimeout(10_000)
				.to("coreplugin:delete");

		// Passes each message unchanged to the component's prefix-delete operation, with no
		// batching.
		from("direct:entity-delete-by-backlink-starts-with")
				.to("coreplugin:delete_by_backlink_start_with");
	}
}
