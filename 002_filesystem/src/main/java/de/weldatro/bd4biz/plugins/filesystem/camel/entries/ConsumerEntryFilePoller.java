/*
 * Feeds the pipeline continuously from the first source folder through a custom fileplugin
 * component that polls in batches, wrapping each file as a BD4BCamelMessage for
 * direct:bd4b-entry-route. When an in-flight limit is configured, a one-minute timer route
 * compares the seda:content-reader queue depth with that limit. It then suspends or resumes the
 * polling route through the control bus. Delta removal runs directly, without waiting for a scan
 * to finish.
 */
package de.weldatro.bd4biz.plugins.filesystem.camel.entries;

import de.weldatro.bd4biz.plugins.core.camel.entries.ConsumerEntry;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.camel.services.ConsumerEntryHelperService;
import de.weldatro.bd4biz.plugins.filesystem.FilePluginProperties;
import de.weldatro.bd4biz.plugins.filesystem.camel.configs.FilePluginComponent;
import de.weldatro.bd4biz.plugins.filesystem.models.UserConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Message;
import org.apache.camel.builder.PredicateBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.seda.SedaEndpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean only after the coreRoutes bean and only when file-polling-max-size is
 * above 0, the opposite condition of ConsumerEntryCamelFile.
 */
@Service
@DependsOn({"coreRoutes"})
@ConditionalOnExpression("${bigdata4biz.plugin.file-plugin.file-polling-max-size} > 0")
@Log4j2
public class ConsumerEntryFilePoller extends ConsumerEntry {
    private final FilePluginProperties filePluginProperties;
    private final UserConfig userConfig;
    // Registered under the fileplugin scheme in startConsumersImpl; the input route's URI relies
    // on that name.
    private final FilePluginComponent filePluginComponent;

    public ConsumerEntryFilePoller(final ConsumerEntryHelperService consumerEntryHelperService, final UserConfig userConfig, final FilePluginProperties filePluginProperties, final FilePluginComponent filePluginComponent) {
        super(consumerEntryHelperService);
        this.userConfig = userConfig;
        this.filePluginProperties = filePluginProperties;
        this.filePluginComponent = filePluginComponent;
    }

    /**
     * Set lock to prevent the camel process from auto shutdown while waiting on new messages
     */
    @Override
    protected void startConsumersImpl() throws Exception {
        consumerEntryHelperService.getProgressController().lockAutoShutdown();

        // Must come before addRoutes, since the fileplugin: URI below is resolved against this
        // component.
        consumerEntryHelperService.getCamelContext().addComponent("fileplugin", filePluginComponent);
        /**
         * Scan all files of the source folder
         */
        List<String> extensions = new ArrayList<>();
        extensions.addAll(consumerEntryHelperService.getCoreProperties().getExtensionsToInclude());
        extensions.addAll(consumerEntryHelperService.getCoreProperties().getArchivesToInclude());
        extensions.addAll(consumerEntryHelperService.getCoreProperties().getMailFilesToInclude());
        // Dots are stripped and the names comma-joined for the component's extensions option, so
        // .pdf and docx become pdf,docx.
        extensions = extensions.stream().map(e -> e.replaceAll("\\.", "")).collect(Collectors.toList());
        // extensions is reassigned above, and the anonymous RouteBuilder can only capture
        // effectively final locals, hence this copy.
        List<String> finalExtensions = extensions;

        RouteBuilder inputRouteBuilder = new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                // Only the first source path is polled; an empty list makes get(0) throw.
                // batchSize is always positive here because of the bean condition.
                from("fileplugin:"+
                    userConfig.getFilesystem().getSourcePaths().get(0)+
                    "?delay=" + filePluginProperties.getFilePollingDelay() +
                    "&batchSize=" + filePluginProperties.getFilePollingMaxSize() +
                    "&extensions=" + String.join(",", finalExtensions))
                    .routeId("filepluginRoute")
                    .process(exchange -> {
                        Message in = exchange.getIn();
                        // The fileplugin component delivers a plain java.io.File body, so the
                        // conversion reads the time, path and length directly rather than through
                        // GenericFile.
                        File body = in.getBody(File.class);
                        in.setBody(new BD4BCamelMessage()
                            .setData(body)
                            .setLastModified(body.lastModified())
                            .setBacklink(body.getAbsolutePath())
                            .setOriginalSize(body.length()));
                    })
                    .to("direct:bd4b-entry-route");
            }
        };
        consumerEntryHelperService.getCamelContext().addRoutes(inputRouteBuilder);

        /**
         * Throttle File Polling via queue size monitoring
         */
        if(filePluginProperties.getFilePollingMaxInflightMessages() > 0) {
            // Skipped entirely when the limit is 0 or less, which leaves the polling route running
            // without interruption.
            RouteBuilder throttleRouteBuilder = new RouteBuilder() {
                // With parallelism disabled, queueSize is always 0 and the route is never
                // suspended. Otherwise, with a limit of 1000, a tick seeing 1500 queued suspends
                // filepluginRoute, a later tick seeing 800 resumes it, and ticks in between send
                // nothing.
                @Override
                public void configure() throws Exception {
                    (Boolean.TRUE.equals(consumerEntryHelperService.getCoreProperties().getDisableParallelism()) ?
                        from("timer://throttle-checker?period=60000")
                            .setHeader("queueSize")
                            .exchange(exchange -> 0)
                        :
                        from("timer://throttle-checker?period=60000")
                            .setHeader("queueSize").exchange(exchange -> exchange.getContext().getEndpoint("seda:content-reader", SedaEndpoint.class).getCurrentQueueSize()))
                        .setHeader("isSuspended").exchange(exchange -> {
                            // Read fresh on each tick so that suspend is only sent to a running
                            // route and resume only to a suspended one.
                            return exchange.getContext().getRouteController().getRouteStatus("filepluginRoute").isSuspended();
                        })
                        .choice()
                        .when(PredicateBuilder.and(
                            header("queueSize")
                                .isGreaterThan(filePluginProperties.getFilePollingMaxInflightMessages()),
                            header("isSuspended").isEqualTo(false)
                            ))
                            .to("controlbus:route?routeId=filepluginRoute&action=suspend")
                        .when(PredicateBuilder.and(
                            header("queueSize")
                                .isLessThanOrEqualTo(filePluginProperties.getFilePollingMaxInflightMessages()),
                            header("isSuspended").isEqualTo(true)
                        ))
                            .to("controlbus:route?routeId=filepluginRoute&action=resume")
                        .end()
                        .stop()
                    ;
                }
            };
            consumerEntryHelperService.getCamelContext().addRoutes(throttleRouteBuilder);
        }
    }

    @Override
    protected List<String> consumerRouteIds() {
        // Must match the routeId used both in the input route and in the control bus URIs.
        return Arrays.asList("filepluginRoute");
    }

    // Runs removal immediately on the first source path, without the empty-queue and scan-complete
    // checks that ConsumerEntryCamelFile applies through its timer route.
    @Override
    protected void startDeltaRemoveImpl() {
        /**
         * remove all untouched (the same backlinks which still stays)
         */
        deltaRemoveAllUntouchedFilesLimitedByBacklink(userConfig.getFilesystem().getSourcePaths().get(0));
    }

    @Override
    protected void startCustomDeltaRemoveImpl() {
        /**
         * no custom delta of files
         */
    }
}
