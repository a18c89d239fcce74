/*
 * Factory methods for the endpoint, producer and consumer, each prototype-scoped so that every
 * getBean call with arguments builds a new instance. The component asks for endpoints, and each
 * endpoint asks for its producer or consumer, passing itself (and, for consumers, the route's
 * processor) as the arguments matched here.
 */
package de.weldatro.bd4biz.plugins.core.camel.configs;

import de.weldatro.bd4biz.plugins.core.CoreProperties;

import java.io.UnsupportedEncodingException;

import org.apache.camel.Processor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class CoreCamelComponentConfig {

    @Autowired
    private CoreProperties coreProperties;

    @Bean("coreCamelEndpoint")
    @Scope("prototype")
    public CoreCamelEndpoint coreCamelEndpoint(String uri, CoreCamelComponent component) throws UnsupportedEncodingException {
        return new CoreCamelEndpoint(uri, component);
    }

    @Bean("coreCamelProducer")
    @Scope("prototype")
    public CoreCamelProducer coreCamelProducer(CoreCamelEndpoint endpoint) {
        return new CoreCamelProducer(endpoint);
    }

    @Bean("coreCamelConsumer")
    @Scope("prototype")
    public CoreCamelConsumer coreCamelConsumer(CoreCamelEndpoint endpoint, Processor processor) {
        // CoreProperties is the one dependency the caller does not supply, so it comes from this
        // configuration's injected field.
        return new CoreCamelConsumer(endpoint, processor, coreProperties);
    }

}
