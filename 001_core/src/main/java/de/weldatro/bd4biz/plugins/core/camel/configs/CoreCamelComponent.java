/*
 * Camel component for coreplugin URIs that builds endpoints through the Spring bean factory. For
 * each new URI it gets a prototype CoreCamelEndpoint made from the raw URI and this component,
 * then applies the URI's query options to it.
 */
package de.weldatro.bd4biz.plugins.core.camel.configs;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Endpoint;
import org.apache.camel.support.DefaultComponent;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Log4j2
public class CoreCamelComponent extends DefaultComponent {

    @Autowired
    private BeanFactory beanFactory;

    @Override
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
        log.trace("Creating Endpoint from Component");
        // Going through the bean factory lets Spring fill the endpoint's autowired BeanFactory,
        // which createProducer and createConsumer rely on; the two arguments are passed to
        // CoreCamelComponentConfig.coreCamelEndpoint.
        CoreCamelEndpoint endpoint = (CoreCamelEndpoint) beanFactory.getBean("coreCamelEndpoint", uri, this);
        setProperties(endpoint, parameters);
        return endpoint;
    }

    @Override
    public void close() {

    }
}
