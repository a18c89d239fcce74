/*
 * Scheduled polling consumer for the coreplugin endpoint, built as a prototype bean by the
 * endpoint with the route's processor; its polling settings are copied from the endpoint before
 * Camel starts it.
 */
package de.weldatro.bd4biz.plugins.core.camel.configs;

import de.weldatro.bd4biz.plugins.core.CoreProperties;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Processor;
import org.apache.camel.support.ScheduledPollConsumer;

@Log4j2
public class CoreCamelConsumer extends ScheduledPollConsumer {

    private final CoreProperties coreProperties;

    private final CoreCamelEndpoint endpoint;

    public CoreCamelConsumer(CoreCamelEndpoint endpoint, Processor processor, CoreProperties coreProperties) {
        super(endpoint, processor);
        this.endpoint = endpoint;
        this.coreProperties = coreProperties;
    }

    @Override
    protected int poll() throws Exception {
        return 0;
    }
}
