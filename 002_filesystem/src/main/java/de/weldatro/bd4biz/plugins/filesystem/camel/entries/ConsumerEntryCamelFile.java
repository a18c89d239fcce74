/*
 * Reads the first configured source folder once with Camel's file component, wraps each matching
 * file as a BD4BCamelMessage and sends it to direct:bd4b-entry-route. When that single poll
 * reports its batch complete, a shared flag is raised. A separate one-minute timer route waits for
 * that flag and for the seda:content-reader queue to drain, then removes entries whose backlinks
 * were not touched during the scan.
 */
package de.weldatro.bd4biz.plugins.filesystem.camel.entries;

import de.weldatro.bd4biz.plugins.core.camel.constants.Constants;
import de.weldatro.bd4biz.plugins.core.camel.entries.ConsumerEntry;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.camel.services.ConsumerEntryHelperService;
import de.weldatro.bd4biz.plugins.filesystem.FilePluginProperties;
import de.weldatro.bd4biz.plugins.filesystem.models.UserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.LoggingLevel;
import org.apache.camel.Message;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.file.GenericFile;
import org.apache.camel.component.seda.SedaEndpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean only after the coreRoutes bean and only when file-polling-max-size is 0
 * or less. ConsumerEntryFilePoller covers positive values, so the two never run together.
 */
@Service
@DependsOn({"coreRoutes"})
@ConditionalOnExpression("${bigdata4biz.plugin.file-plugin.file-polling-max-size} <= 0")
@Log4j2
public class ConsumerEntryCamelFile extends ConsumerEntry {
    private final FilePluginProperties filePluginProperties;
    private final UserConfig userConfig;
    // Written by the file route when the last file of the snapshot arrives and read by the timer
    // route on another thread, hence atomic. It is never reset, so once true the removal check
    // stays armed.
    private final AtomicBoolean isFinished = new AtomicBoolean(false);

    public ConsumerEntryCamelFile(final ConsumerEntryHelperService consumerEntryHelperService, final UserConfig userConfig, final FilePluginProperties filePluginProperties) {
        super(consumerEntryHelperService);
        this.userConfig = userConfig;
        this.filePluginProperties = filePluginProperties;
    }

    // Builds the file endpoint URI for the given folder. noop leaves files in place and idempotent
    // skips files already consumed. Because this bean only exists for a max size of 0 or less,
    // repeatCount always evaluates to 1, so the scheduler fires once.
    private String fileRouteBuild(String folder) {
        /**
         * Scan all files of the source folder (snapshot)
         */
        List<String> extensions = new ArrayList<>();
        extensions.addAll(consumerEntryHelperService.getCoreProperties().getExtensionsToInclude());
        extensions.addAll(consumerEntryHelperService.getCoreProperties().getArchivesToInclude());
        extensions.addAll(consumerEntryHelperService.getCoreProperties().getMailFilesToInclude());
        // Dots are stripped and the names become regex alternatives after a literal dot, so
        // extensions .pdf and docx give the include pattern ^.*[.](pdf|docx)$.
        extensions = extensions.stream().map(e -> e.replaceAll("\\.", "")).collect(Collectors.toList());
        String include = "^.*[.]("+String.join("|",extensions)+")$";

        return "file:"+folder+
            "?noop=true" +
            "&recursive=true" +
            "&idempotent=true" +
            "&greedy=" + filePluginProperties.getFilePollingGreedy() +
            "&maxMessagesPerPoll=" + filePluginProperties.getFilePollingMaxSize() +
            "&repeatCount=" + (filePluginProperties.getFilePollingMaxSize() > 0 ? 0 : 1) +
            "&include=" + include +
            "&delay=" + filePluginProperties.getFilePollingDelay();
    }

    @Override
    protected void startConsumersImpl() throws Exception {
        RouteBuilder inputRouteBuilder = new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                // Only the first configured source path is scanned; an empty list makes get(0)
                // throw before the route is added.
                from(fileRouteBuild(userConfig.getFilesystem().getSourcePaths().get(0)))
                    .routeId("filepluginRoute")
                    .choice()
                        .when(header("CamelBatchComplete").isEqualTo(true))
                            .log(LoggingLevel.INFO, "Scanning files completed.")
                            .process(exchange -> {
                                isFinished.set(true);
                            })
                    .end()
                    .process(exchange -> {
                        // Replaces the GenericFile body with the pipeline's message: the
                        // java.io.File, its modification time, its absolute path as backlink, and
                        // its length in bytes.
                        Message in = exchange.getIn();
                        GenericFile<File> body = in.getBody(GenericFile.class);
                        in.setBody(new BD4BCamelMessage()
                            .setData(body.getFile())
                            .setLastModified(body.getLastModified())
                            .setBacklink(body.getAbsoluteFilePath())
                            .setOriginalSize(body.getFile().length()));
                    })
                    .to("direct:bd4b-entry-route");
            }
        };
        // The route id filepluginRoute registered here is the one consumerRouteIds reports.
        consumerEntryHelperService.getCamelContext().addRoutes(inputRouteBuilder);
    }

    @Override
    protected List<String> consumerRouteIds() {
        // Must match the routeId set in startConsumersImpl.
        return Arrays.asList("filepluginRoute");
    }

    @Override
    protected void startRemovePipelineImpl() throws Exception {
        // Every 60 seconds the queueSize header is filled with the exchanges in flight in the file
        // route, plus, unless parallelism is disabled and the file route reads each file itself,
        // the current depth of seda:content-reader and the exchanges in flight in the content
        // reader. Removal runs only when that value is 0 or less and the scan flag is set, so files
        // still waiting to be read or being read are not treated as untouched.
        RouteBuilder deleteSchedulerBuilder = new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                (Boolean.TRUE.equals(consumerEntryHelperService.getCoreProperties().getDisableParallelism()) ?
                    from("timer://remove-checker?period=60000")
                    .setHeader("queueSize")
                    .exchange(exchange -> exchange.getContext().getInflightRepository().size("filepluginRoute"))
                    :
                    from("timer://remove-checker?period=60000")
                    .setHeader("queueSize").exchange(exchange -> exchange.getContext().getEndpoint("seda:content-reader", SedaEndpoint.class).getCurrentQueueSize()
                        + exchange.getContext().getInflightRepository().size("filepluginRoute")
                        + exchange.getContext().getInflightRepository().size(Constants.CONTENT_READER_ROUTE_ID)))
                .choice()
                    .when(header("queueSize")
                        .isLessThanOrEqualTo(0))
                        .process(exchange -> {
                            /**
                             * remove all untouched files once scanning has finished
                             */
                            if(isFinished.get()) {
                                // Once the flag is set, this call repeats on every tick that finds
                                // the queue empty, not just once.
                                deltaRemoveAllUntouchedFilesLimitedByBacklink(userConfig.getFilesystem().getSourcePaths().get(0));
                            }
                        })
                    .end()
                .stop()
                ;
            }
        };
        consumerEntryHelperService.getCamelContext().addRoutes(deleteSchedulerBuilder);
    }

    @Override
    protected void startCustomDeltaRemoveImpl() {
        /**
         * no custom delta of files
         */
    }
}
