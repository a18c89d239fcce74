/*
 * Prototype bean factories for the endpoint, producer and consumer. Callers of getBean supply the
 * constructor arguments, and each call returns a new instance whose @Autowired fields Spring
 * fills. Only the consumer also receives the plugin properties, progress controller and exit
 * manager held here.
 */
package de.weldatro.bd4biz.plugins.filesystem.camel.configs;

import de.weldatro.bd4biz.plugins.core.progress.ProgressController;
import de.weldatro.bd4biz.plugins.core.services.PluginExitManager;
import de.weldatro.bd4biz.plugins.filesystem.FilePluginProperties;

import java.io.UnsupportedEncodingException;

import org.apache.camel.Processor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class FilePluginComponentConfig {

	@Autowired
	private FilePluginProperties filePluginProperties;
	@Autowired
	private ProgressController progressController;
	@Autowired
	private PluginExitManager pluginExitManager;

	/**
	 * The name must match the string FilePluginComponent passes to getBean, and the prototype
	 * scope lets its explicit arguments reach this method.
	 */
	@Bean("filePluginEndpoint")
	@Scope("prototype")
	public FilePluginEndpoint filePluginEndpoint(String uri, FilePluginComponent component) throws UnsupportedEncodingException {
		return new FilePluginEndpoint(uri, component);
	}

	@Bean("filePluginProducer")
	@Scope("prototype")
	public FilePluginProducer filePluginProducer(FilePluginEndpoint endpoint) {
		return new FilePluginProducer(endpoint);
	}

	@Bean("filePluginConsumer")
	@Scope("prototype")
	public FilePluginConsumer filePluginConsumer(FilePluginEndpoint endpoint, Processor processor) {
		return new FilePluginConsumer(endpoint, processor, filePluginProperties, progressController, pluginExitManager);
	}
}
