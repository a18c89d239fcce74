/*
 * Camel component that builds FilePluginEndpoint instances through Spring rather than with new, so
 * each endpoint gets its autowired fields, and then applies the URI options to it.
 */
package de.weldatro.bd4biz.plugins.filesystem.camel.configs;

import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Endpoint;
import org.apache.camel.support.DefaultComponent;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Log4j2
@Component
public class FilePluginComponent extends DefaultComponent {

	@Autowired
	private BeanFactory beanFactory;

	@Override
	protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
		log.trace("Creating Endpoint from Component");
		final FilePluginEndpoint endpoint = (FilePluginEndpoint) beanFactory.getBean("filePluginEndpoint", uri, this);
		// Binds the remaining query parameters, such as batchSize and extensions, through the
		// endpoint's setters after its constructor has read the folder.
		setProperties(endpoint, parameters);
		return endpoint;
	}

	@Override
	public void close() {
	}
}
