/*
 * Drives a plugin's start-up: it can export access rights, prepares the processed-document cache,
 * lets the subclass start its polling routes, and then registers timer routes that restart, clean
 * up after and shut down the plugin. startConsumers is the entry point, and
 * startIngestionConsumers runs only after access-right export succeeded or was disabled. Failures
 * end in a call to the plugin exit manager rather than a thrown exception. The shared state is the
 * cache's fileExist flag: it is cleared before a scan, and entries still false once the pollers
 * are idle are sent to the entity delete route. Subclasses supply the polling route ids and the
 * routes themselves, and may override the hooks for custom repositories, custom delta removal and
 * access-right export.
 */
package de.weldatro.bd4biz.plugins.core.camel.entries;

import de.weldatro.bd4biz.plugins.core.camel.constants.Constants;
import de.weldatro.bd4biz.plugins.core.camel.services.ConsumerEntryHelperService;
import de.weldatro.bd4biz.plugins.core.client.exceptions.NotAcceptedFromPlatformException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.PlatformCredentialsWrongException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.UnknownPlatformResponseException;
import de.weldatro.bd4biz.plugins.core.db.entities.ProcessedDocumentEntity;
import de.weldatro.sherlock.commons.acr.AccessRightPluginImportModel;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.camel.LoggingLevel;
import org.apache.camel.Predicate;
import org.apache.camel.builder.PredicateBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.seda.SedaEndpoint;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.support.DefaultConsumer;
import org.apache.camel.support.ScheduledPollConsumer;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Lombok generates a constructor that takes the helper service, which is the only final field, so
 * subclasses must pass it through.
 */
@RequiredArgsConstructor
@Log4j2
public abstract class ConsumerEntry {
    private static final Long MINIMUM_SHUTDOWN_DELAY_SECONDS = 20L * 60L; //20mins

    /**
     * Single source of the repositories, platform client, properties, progress controller, exit
     * manager, producer template and Camel context; every method reaches shared state only through
     * it.
     */
    protected final ConsumerEntryHelperService consumerEntryHelperService;


    /**
     * When export is disabled, ingestion starts at once. Otherwise the subclass's access-right
     * model is sent to the platform first, and ingestion starts only if that call returns
     * normally. A null from isAccessRightExportPipeEnabled counts as enabled, because only
     * Boolean.FALSE selects the first branch.
     */
    public void startConsumers() {
        if (Boolean.FALSE.equals(isAccessRightExportPipeEnabled())) {
            log.info("Access right exporting is not enabled.");
            startIngestionConsumers();
        } else {
            log.info("Access right exporting is enabled.");
            AccessRightPluginImportModel acrExport = accessRightExportImpl();
            // A null model while export is enabled ends the plugin without ingesting anything.
            if (Objects.nonNull(acrExport)) {
                try {
                    consumerEntryHelperService.getBd4BLoadClient().exportAccessRights(acrExport);
                } catch (UnknownHostException | ConnectException e) {
                    consumerEntryHelperService.getPluginExitManager().exitWithUnknownError(() -> {
                        log.error("Could not export access rights because of connection exception.");
                        log.debug(ExceptionUtils.getStackTrace(e));
                    });
                    return;
                } catch (PlatformCredentialsWrongException e) {
                    consumerEntryHelperService.getPluginExitManager().exitWithInvalidPlatformCredentials(() -> {
                        log.error("Could not export access rights because of unauthorized or unauthenticated platform credentials.");
                        log.debug(ExceptionUtils.getStackTrace(e));
                    });
                    return;
                } catch (NotAcceptedFromPlatformException e) {
                    consumerEntryHelperService.getPluginExitManager().exitWithUnknownError(() -> {
                        log.error("Could not export access rights because of invalid request.");
                        log.debug(ExceptionUtils.getStackTrace(e));
                    });
                    return;
                } catch (UnknownPlatformResponseException e) {
                    consumerEntryHelperService.getPluginExitManager().exitWithUnknownError(() -> {
                        log.error("Could not export access rights because of unknown platform exception.");
                        log.debug(ExceptionUtils.getStackTrace(e));
                    });
                    return;
                }
                startIngestionConsumers();
            } else {
                consumerEntryHelperService.getPluginExitManager().exitWithUnknownError(() -> {
                    log.error("Access rights exporting is enabled but no implementation found, therefore terminating plugin.");
                });
            }
        }
    }

    /**
     * Prepares the cache, then starts the subclass pollers and the optional timer routes in a
     * fixed order. Any exception not handled inside is turned into an unknown-error exit by the
     * outer catch.
     */
    private void startIngestionConsumers() {
        try {
            log.info("Supported files: {}", consumerEntryHelperService.getCoreProperties().getExtensionsToInclude());
            log.info("Supported archives: {}", consumerEntryHelperService.getCoreProperties().getArchivesToInclude());
            log.info("Supported mails: {}", consumerEntryHelperService.getCoreProperties().getMailFilesToInclude());

            // Both flags come from the platform-owned ownership model, and a null Boolean counts
            // as false.
            boolean resetCache = Boolean.TRUE.equals(consumerEntryHelperService.getPluginOwnershipCache().getPluginOwnershipModel().getResetCacheEachRun());
            boolean doNotSync = Boolean.TRUE.equals(consumerEntryHelperService.getPluginOwnershipCache().getPluginOwnershipModel().getDoNotSyncEachRun());

            // A forced reset wipes processed documents, external deltas and subclass repositories
            // before anything else reads them.
            if (resetCache) {
                log.info("Enforced from the platform to remove all cache!");
                log.info("Removing document repository...");
                consumerEntryHelperService.getProcessedDocumentRepository().deleteAllInBatch();
                log.info("Removing third party delta repository...");
                consumerEntryHelperService.getExternalDeltaRepository().deleteAllWithFlags();
                log.info("Removing custom repositories...");
                deleteAllFromCustomRepositories();
            }

            // With meta fetching on, the local cache is rebuilt from the platform's record of
            // ingested backlinks; otherwise the existing rows are kept and only their flags and
            // counters are reset.
            if (consumerEntryHelperService.getCoreProperties().getFetchMetaEntities()) {
                if (doNotSync) {
                    log.info("Enforced from the platform to avoid skipping by modification date!");
                }
                // Skipped after a forced reset, because the repository was already emptied above.
                if (!resetCache) {
                    log.info("Clearing cached repository...");
                    consumerEntryHelperService.getProcessedDocumentRepository().deleteAllInBatch();
                    log.info("Clearing cached repository completed.");
                }
                log.info("Synchronizing the cache with the platform...");
                try {
                    // readMetasSync takes three callbacks: one per meta entity, one for an error
                    // and one on completion.
                    consumerEntryHelperService.getBd4BLoadClient().readMetasSync(metaEntity -> {

                                // Each platform backlink creates or updates a cache row with
                                // fileExist false, so it counts as untouched until something sets
                                // the flag back to true.
                                Optional<ProcessedDocumentEntity> processedDocument = consumerEntryHelperService.getProcessedDocumentRepository().findByBacklink(metaEntity.getBacklink());

                                if (processedDocument.isPresent()) {
                                    ProcessedDocumentEntity processedDocumentEntity = processedDocument.get();
                                    // Long.MIN_VALUE is lower than any real timestamp the stored
                                    // load time may be compared with, whereas without doNotSync a
                                    // new row takes the platform's own load time.
                                    if (doNotSync) {
                                        processedDocumentEntity.setLoadtime(Long.MIN_VALUE);
                                    }
                                    consumerEntryHelperService.getProcessedDocumentRepository().save(processedDocumentEntity.setFileExist(false));
                                } else {
                                    consumerEntryHelperService.getProcessedDocumentRepository().save(new ProcessedDocumentEntity()
                                            .setBacklink(metaEntity.getBacklink())
                                            .setLoadtime(doNotSync ? Long.MIN_VALUE : metaEntity.getLoadtime())
                                            .setFileExist(false)
                                    );
                                }
                                // Every synced backlink, whether existing or new, counts as
                                // already ingested for progress reporting.
                                consumerEntryHelperService.getProgressController().tickAlreadyIngestedFiles();
                            },
                            error -> {
                                // A 403 is taken to mean there is nothing to sync yet, so start-up
                                // continues with the cleared cache. Any other error, including one
                                // with a null message, ends the plugin.
                                if (error.getMessage() != null && error.getMessage().contains("ERROR: 403")) {
                                    log.info("PID is not yet registered or no cache to synchronize. Synchronization avoided.");
                                } else {
                                    consumerEntryHelperService.getPluginExitManager().exitWithUnknownError(() -> {
                                        log.error("Error while downloading meta entities");
                                        log.error(ExceptionUtils.getStackTrace(error));
                                    });
                                }
                            }, () -> log.info("Synchronizing the cache with the platform completed."));
                } catch (Exception e) {
                    // Covers exceptions thrown by the call itself rather than passed to the error
                    // callback.
                    consumerEntryHelperService.getPluginExitManager().exitWithUnknownError(() -> log.error(ExceptionUtils.getStackTrace(e)));
                }
            } else {
                // Without platform sync, the existing rows are reused, and resetRun only clears
                // their flags and resets the counters.
                resetRun();
            }

            consumerEntryHelperService.getProgressController().setStatus("Scanning Files...");
            try {
                // The subclass creates the polling routes here; a failure is reported as an
                // invalid user configuration, not as an unknown error.
                startConsumersImpl();
            } catch (Exception e) {
                consumerEntryHelperService.getPluginExitManager().exitWithInvalidUserConfig(() -> {
                    log.error("Poller could not be initialized");
                    log.error(ExceptionUtils.getStackTrace(e));
                });
            }
            // The timer routes below are added only after startConsumersImpl, because on each tick
            // they look up the consumer routes by id.
            if (consumerEntryHelperService.getCoreProperties().getEnableEntityRemoval()) {
                startRemovePipelineImpl();
            }
            // A value of zero or less disables automatic shutdown, and the same rule disables
            // rescheduling below.
            if (consumerEntryHelperService.getCoreProperties().getDurationMaxIdleSeconds() > 0) {
                startShutdownCheckerImpl();
            }
            if (consumerEntryHelperService.getCoreProperties().getPollingScheduleEveryMs() > 0) {
                startReschedulerImpl();
            }
            // Clears the exist flag of every external delta before the custom delta checker is
            // added; that checker is registered on every start, whatever the removal setting.
            consumerEntryHelperService.getExternalDeltaRepository().setAllDeltaExist(false);
            startRemoveCustomDeltaPipelineImpl();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            consumerEntryHelperService.getPluginExitManager().exitWithUnknownError(() -> {
                log.error("Error during initialization of the plugin, terminating...");
            });
        }
    }

    /**
     * Ids of the polling routes that startConsumersImpl creates. Each id must name a route in the
     * Camel context whose consumer is a ScheduledPollConsumer, because the reschedule checker
     * casts to it.
     */
    protected abstract List<String> consumerRouteIds();

    /**
     * Must create the routes named by consumerRouteIds; any exception ends the plugin with an
     * invalid-config exit.
     */
    protected abstract void startConsumersImpl() throws Exception;

    /**
     * Marks every cached document as not seen and seeds progress: already-ingested equals the row
     * count, and scanned restarts at zero. Called at start-up without meta fetching and before
     * every rescheduled poll.
     */
    protected void resetRun() {
        consumerEntryHelperService.getProcessedDocumentRepository().setAllFileExist(false);
        consumerEntryHelperService.getProgressController().setAlreadyIngestedFilesNumber(consumerEntryHelperService.getProcessedDocumentRepository().count());
        consumerEntryHelperService.getProgressController().setScannedFilesNumber(0L);
    }

    /**
     * Every getPollingScheduleEveryMs milliseconds, restarts the pollers, but only when none of
     * them is starting, started or suspended.
     */
    protected void startReschedulerImpl() throws Exception {
        RouteBuilder restartSchedulerBuilder = new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                // Builds two predicates per route, both requiring false. For ids a and b this
                // gives four checks: asuspendedHeader, apollingHeader, bsuspendedHeader and
                // bpollingHeader.
                List<Predicate> predicates = consumerRouteIds()
                        .stream()
                        .map(id ->
                                Arrays.asList(
                                        header(id + "suspendedHeader").isEqualTo(false),
                                        header(id + "pollingHeader").isEqualTo(false))
                        )
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                Predicate predicate = PredicateBuilder.and(predicates);

                // Headers are recomputed from live route status on each tick, and the predicate
                // built above reads them afterwards within the same exchange.
                ProcessorDefinition<RouteDefinition> route = from("timer://reschedule-checker?period=" + consumerEntryHelperService.getCoreProperties().getPollingScheduleEveryMs());
                for (String routeId : consumerRouteIds()) {
                    route = route
                            .setHeader(routeId + "suspendedHeader")
                            .exchange(exchange -> exchange.getContext()
                                    .getRouteController()
                                    .getRouteStatus(routeId)
                                    .isSuspended())
                            .setHeader(routeId + "pollingHeader")
                            .exchange(exchange -> ((ScheduledPollConsumer) exchange.getContext()
                                    .getRoute(routeId)
                                    .getConsumer()).isStartingOrStarted());
                }
                // resetRun runs before the restart, so the new scan starts from cleared flags and
                // counters; both run under the lock the remove checker holds, so it never sees the
                // cleared flags with the pollers still idle. stop ends the exchange after the
                // choice.
                route.choice().when(predicate)
                        .log(LoggingLevel.INFO, "Restarting file poller")
                        .process(exchange -> {
                            synchronized (ConsumerEntry.this) {
                                resetRun();
                                for (String routeId : consumerRouteIds()) {
                                    ((ScheduledPollConsumer) consumerEntryHelperService.getCamelContext().getRoute(routeId).getConsumer()).start();
                                }
                            }
                        })
                        .end()
                        .stop();
            }
        };
        consumerEntryHelperService.getCamelContext().addRoutes(restartSchedulerBuilder);
    }

    /**
     * Once a minute, if no poller is starting or started and the content reader queue is empty,
     * removes every cached document still flagged as not seen. It fires on every tick that meets
     * the condition, so startDeltaRemoveImpl can run several times between polls.
     */
    protected void startRemovePipelineImpl() throws Exception {
        RouteBuilder deleteSchedulerBuilder = new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                List<Predicate> predicates = consumerRouteIds()
                        .stream()
                        .map(id -> header(id + "header").isEqualTo(false))
                        .collect(Collectors.toList());
                // The queue-size condition keeps removal from running while messages are still
                // waiting in the seda:content-reader queue or being read by the content reader.
                predicates.add(header("queueSize").isLessThanOrEqualTo(0));
                Predicate predicate = PredicateBuilder.and(predicates);

                ProcessorDefinition<RouteDefinition> route;
                // With parallelism disabled, no seda queue is consulted, so queueSize is fixed at
                // 0 and only the poller status decides.
                if (Boolean.TRUE.equals(consumerEntryHelperService.getCoreProperties().getDisableParallelism())) {
                    route = from("timer://remove-checker?period=60000")
                            .setHeader("queueSize")
                            .exchange(exchange -> 0);
                } else {
                    route = from("timer://remove-checker?period=60000")
                            .setHeader("queueSize")
                            .exchange(exchange -> exchange.getContext()
                                    .getEndpoint("seda:" + Constants.CONTENT_READER_ROUTE_POSTFIX, SedaEndpoint.class)
                                    .getCurrentQueueSize()
                                    + exchange.getContext().getInflightRepository().size(Constants.CONTENT_READER_ROUTE_ID)
                            );
                }

                // The consumer is cast to DefaultConsumer, and only isStartingOrStarted is checked
                // here; suspension is not part of this condition.
                for (String routeId : consumerRouteIds()) {
                    route = route
                            .setHeader(routeId + "header")
                            .exchange(exchange -> ((DefaultConsumer) exchange.getContext()
                                    .getRoute(routeId)
                                    .getConsumer()).isStartingOrStarted());
                }
                // The rescheduler may clear the flags and restart the pollers after the check
                // above, so the pollers are checked again under its lock before anything is
                // removed.
                route.choice().when(predicate)
                        .process(exchange -> {
                            synchronized (ConsumerEntry.this) {
                                if (consumerRouteIds().stream().noneMatch(routeId -> ((DefaultConsumer) exchange.getContext().getRoute(routeId).getConsumer()).isStartingOrStarted())) {
                                    startDeltaRemoveImpl();
                                }
                            }
                        })
                        .end()
                        .stop();
            }
        };
        consumerEntryHelperService.getCamelContext().addRoutes(deleteSchedulerBuilder);
    }
    /**
     * Uses the same trigger as the remove pipeline but on its own timer, and calls the subclass's
     * startCustomDeltaRemoveImpl instead of the cache-based removal.
     */
    protected void startRemoveCustomDeltaPipelineImpl() throws Exception {
        RouteBuilder deleteSchedulerBuilder = new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                List<Predicate> predicates = consumerRouteIds()
                        .stream()
                        .map(id -> header(id + "header").isEqualTo(false))
                        .collect(Collectors.toList());
                predicates.add(header("queueSize").isLessThanOrEqualTo(0));
                Predicate predicate = PredicateBuilder.and(predicates);

                ProcessorDefinition<RouteDefinition> route;
                if (Boolean.TRUE.equals(consumerEntryHelperService.getCoreProperties().getDisableParallelism())) {
                    route = from("timer://remove-delta-checker?period=60000")
                            .setHeader("queueSize")
                            .exchange(exchange -> 0);
                } else {
                    route = from("timer://remove-delta-checker?period=60000")
                            .setHeader("queueSize")
                            .exchange(exchange -> exchange.getContext()
                                    .getEndpoint("seda:" + Constants.CONTENT_READER_ROUTE_POSTFIX, SedaEndpoint.class)
                                    .getCurrentQueueSize()
                            );
                }

                for (String routeId : consumerRouteIds()) {
                    route = route
                            .setHeader(routeId + "header")
                            .exchange(exchange -> ((DefaultConsumer) exchange.getContext()
                                    .getRoute(routeId)
                                    .getConsumer()).isStartingOrStarted());
                }
                route.choice().when(predicate)
                        .process(exchange -> startCustomDeltaRemoveImpl())
                        .end()
                        .stop();
            }
        };
        consumerEntryHelperService.getCamelContext().addRoutes(deleteSchedulerBuilder);
    }

    /**
     * Ends the plugin after a period without events, with configured values below the floor raised
     * to it. For example, 300 s becomes 1200 × 1000 = 1,200,000 ms, while 3600 s stays 3,600,000
     * ms.
     */
    protected void startShutdownCheckerImpl() throws Exception {
        long millis;
        if (consumerEntryHelperService.getCoreProperties().getDurationMaxIdleSeconds() < MINIMUM_SHUTDOWN_DELAY_SECONDS) {
            millis = MINIMUM_SHUTDOWN_DELAY_SECONDS * 1000;
            log.warn("Minimum auto shutdown duration must be {} seconds, therefore using {} seconds instead of {} seconds.", MINIMUM_SHUTDOWN_DELAY_SECONDS, MINIMUM_SHUTDOWN_DELAY_SECONDS, consumerEntryHelperService.getCoreProperties().getDurationMaxIdleSeconds());
        } else {
            millis = consumerEntryHelperService.getCoreProperties().getDurationMaxIdleSeconds() * 1000;
        }


        RouteBuilder shutdownSchedulerBuilder = new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                // Checks every 30000 ms, so the exit can come up to about 30 s after the idle
                // limit has passed.
                from("timer://shutdown-checker?period=30000")
                        .process(exchange -> {
                            // While the progress controller holds the lock, shutdown is deferred
                            // however long ago the last event was.
                            if (!consumerEntryHelperService.getProgressController().isAutoShutdownLocked()) {
                                // For example, with the last event at t and a limit of 1,200,000
                                // ms, the exit happens at the first check where the current time
                                // exceeds t + 1,200,000.
                                if ((System.currentTimeMillis() - consumerEntryHelperService.getProgressController().getLastEventTime()) > millis) {
                                    consumerEntryHelperService.getPluginExitManager().exit(() -> log.info("Shutdown after inactivity."));
                                } else {
                                    log.debug("Shutdown is avoided because of delay");
                                }
                            } else {
                                log.debug("Shutdown is avoided because of lock");
                            }
                        })
                        .end()
                        .stop();
            }
        };
        consumerEntryHelperService.getCamelContext().addRoutes(shutdownSchedulerBuilder);
    }

    /**
     * By default, removal covers every not-seen document; a subclass can override this to narrow
     * it, for instance with deltaRemoveAllUntouchedFilesLimitedByBacklink.
     */
    protected void startDeltaRemoveImpl() {
        deltaRemoveAllUntouchedFiles();
    }

    /**
     * Sends each not-seen document matched by backlinkBeginWith to the entity delete route, one
     * message per backlink, through the producer template.
     */
    protected void deltaRemoveAllUntouchedFilesLimitedByBacklink(String backlinkBeginWith) {
        for (ProcessedDocumentEntity entity : consumerEntryHelperService.getProcessedDocumentRepository().findAllByFileExistAndPathMatching(false, backlinkBeginWith)) {
            consumerEntryHelperService.getProducerTemplate().sendBody(Constants.ENTITY_DELETE_ROUTE, entity.getBacklink());
        }
    }

    /**
     * Sends the backlink of every cached document still flagged fileExist false to the entity
     * delete route, one message each.
     */
    protected void deltaRemoveAllUntouchedFiles() {
        for (ProcessedDocumentEntity entity : consumerEntryHelperService.getProcessedDocumentRepository().findAllByFileExist(false)) {
            consumerEntryHelperService.getProducerTemplate().sendBody(Constants.ENTITY_DELETE_ROUTE, entity.getBacklink());
        }
    }

    /**
     * Called by the custom delta checker on every tick where the pollers are idle and the queue is
     * empty, so it must tolerate repeated calls.
     */
    protected abstract void startCustomDeltaRemoveImpl();

    /**
     * Hook for the forced cache reset; subclasses with their own repositories clear them here.
     */
    protected void deleteAllFromCustomRepositories() {
        log.debug("No custom repositories.");
    }

    /**
     * Returning true makes startConsumers require a non-null model from accessRightExportImpl
     * before ingestion can start.
     */
    protected Boolean isAccessRightExportPipeEnabled() {
        log.debug("Access right exporting is disabled by default.");
        return false;
    }

    /**
     * Returning null while export is enabled terminates the plugin instead of ingesting.
     */
    protected AccessRightPluginImportModel accessRightExportImpl() {
        log.warn("Access right exporter is not implemented");
        return null;
    }
}
