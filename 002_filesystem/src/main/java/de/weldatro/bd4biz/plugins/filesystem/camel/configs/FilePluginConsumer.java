/*
 * Polls a folder tree on a schedule and sends each regular file to the route's processor as the
 * body of a new exchange, one batch per poll. The iterator is built on the first poll and kept
 * between polls, so each poll resumes where the last one stopped. When nothing remains, the
 * consumer stops itself and calls unlockAutoShutdown.
 */
package de.weldatro.bd4biz.plugins.filesystem.camel.configs;

import de.weldatro.bd4biz.plugins.core.progress.ProgressController;
import de.weldatro.bd4biz.plugins.core.services.PluginExitManager;
import de.weldatro.bd4biz.plugins.filesystem.FilePluginProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.support.ScheduledPollConsumer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Log4j2
public class FilePluginConsumer extends ScheduledPollConsumer {

	private final FilePluginProperties filePluginProperties;
	private final FilePluginEndpoint endpoint;
	private final ProgressController progressController;
	private final PluginExitManager pluginExitManager;
	/**
	 * Null before the first poll and again after a finished scan, so a restarted consumer rescans
	 * from the start.
	 */
	private Iterator<File> fileIterator;

	public FilePluginConsumer(FilePluginEndpoint endpoint, Processor processor, final FilePluginProperties filePluginProperties, final ProgressController progressController, final PluginExitManager pluginExitManager) {
		super(endpoint, processor);
		this.endpoint = endpoint;
		this.filePluginProperties = filePluginProperties;
		this.progressController = progressController;
		this.pluginExitManager = pluginExitManager;
	}

	@Override
	protected int poll() throws Exception {

		if (fileIterator == null) {
			final Path path = Paths.get(endpoint.getFolder());
			if (Files.exists(path)) {
				log.info("Initializing file iterator...");
				// The walk is recursive. Null extensions include every file; otherwise names like
				// "txt" are matched without the dot.
				fileIterator = FileUtils.iterateFiles(new File(endpoint.getFolder()), endpoint.getExtensions(), true);
			} else {
				pluginExitManager.exitWithInvalidPluginConfig(() -> log.error("Sourcepath does not exist: {}", endpoint.getFolder()));
			}
		}

		long filesInBatch = 0;
		final List<File> iteratedFiles = new ArrayList<>();
		try {
			// Only regular files count toward the batch. With batchSize 100 and 250 files, the
			// polls return 100, 100, 50, then 0.
			while ((filesInBatch < endpoint.getBatchSize()) && fileIterator.hasNext()) {
				final File file = fileIterator.next();
				if (file.isFile()) {
					log.trace("Got file system entry for: {}", file.getAbsolutePath());
					iteratedFiles.add(file);
					filesInBatch++;
				}
			}
		}
		catch (Exception e) {
			log.error("Error while iterating files", e);
		}

		try {
			// A final partial batch is still processed, and the stop happens on the following,
			// empty poll.
			if (!fileIterator.hasNext() && iteratedFiles.isEmpty()) {
				stop();
				progressController.unlockAutoShutdown();
				log.info("Scanning files completed.");
				fileIterator = null;
				return 0;
			}
		}
		catch (Exception e) {
			// Auto-shutdown is unlocked even if this block throws, and any files already collected
			// are still processed below.
			progressController.unlockAutoShutdown();
			log.error("Error during stopping consumer");
			log.debug(ExceptionUtils.getStackTrace(e));
		}

		return processExchanges(iteratedFiles.stream().map(this::createExchange).collect(Collectors.toList()));
	}

	private Exchange createExchange(File body) {
		final Exchange exchange = endpoint.createExchange();
		exchange.getIn().setBody(body);
		return exchange;
	}

	/**
	 * Runs the exchanges one after another in list order. A processor exception skips the rest and
	 * leaves poll, and the returned size is the poll's message count.
	 */
	private int processExchanges(List<Exchange> exchanges) throws Exception {
		for (Exchange exchange: exchanges) {
			getProcessor().process(exchange);
		}
		return exchanges.size();
	}

}
