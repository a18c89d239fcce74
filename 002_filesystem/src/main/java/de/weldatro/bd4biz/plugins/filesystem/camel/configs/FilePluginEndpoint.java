/*
 * Endpoint for fileplugin URIs. It keeps the source folder taken from the URI path, plus the batch
 * size and extension filter set from URI parameters. Producers and consumers are fetched as
 * prototype beans so their dependencies are injected, and as a singleton one instance serves a
 * given URI.
 */
package de.weldatro.bd4biz.plugins.filesystem.camel.configs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.spi.Metadata;
import org.apache.camel.spi.UriEndpoint;
import org.apache.camel.spi.UriParam;
import org.apache.camel.spi.UriPath;
import org.apache.camel.support.ScheduledPollEndpoint;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

@UriEndpoint(scheme = "fileplugin", title = "FilePlugin", syntax = "fileplugin:folder")
public class FilePluginEndpoint extends ScheduledPollEndpoint {

	@Getter
	@Setter
	@UriPath
	@Metadata(required = true)
	private String folder;
	@Getter
	@Setter
	@UriParam(defaultValue = "100", label = "consumer,scheduler",
			description = "Batch Size.")
	private long batchSize;
	@Getter
	@Setter
	@UriParam(label = "consumer,scheduler", multiValue = true,
		description = "File Extensions to include. If null, then all.")
	private String[] extensions;

	/**
	 * Filled because the endpoint is created through the filePluginEndpoint bean definition; both
	 * factory methods below depend on it.
	 */
	@Autowired
	private BeanFactory beanFactory;

	public FilePluginEndpoint(String uri, FilePluginComponent component) throws UnsupportedEncodingException {
		super(uri, component);
		final Pattern pattern = Pattern.compile("(fileplugin://)(.[^?]*)");
		final Matcher matcher = pattern.matcher(uri);
		if (matcher.find()) {
			setFolder(URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8.name()));
		}
	}

	@Override
	public Producer createProducer() throws Exception {
		return (FilePluginProducer) beanFactory.getBean("filePluginProducer", this);
	}

	@Override
	public Consumer createConsumer(Processor processor) throws Exception {
		FilePluginConsumer consumer = (FilePluginConsumer) beanFactory.getBean("filePluginConsumer", this, processor);
		// Applies the endpoint's consumer and scheduler options to the new consumer before it is
		// returned.
		configureConsumer(consumer);
		return consumer;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public void close() {
		System.out.println("Closing Endpoint!");
	}
}
