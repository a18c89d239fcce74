/*
 * Producer side of the fileplugin endpoint, built per endpoint through the filePluginProducer
 * prototype bean; process leaves each exchange unchanged.
 */
package de.weldatro.bd4biz.plugins.filesystem.camel.configs;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.support.DefaultProducer;

@Log4j2
public class FilePluginProducer extends DefaultProducer {

	public FilePluginProducer(FilePluginEndpoint endpoint) {
		super(endpoint);
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		// Nothing here
	}
}
