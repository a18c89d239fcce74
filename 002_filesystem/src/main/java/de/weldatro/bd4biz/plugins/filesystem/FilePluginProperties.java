/*
 * Binds the bigdata4biz.plugin.file-plugin settings, for example file-polling-max-size, into boxed
 * fields that stay null when a setting is absent. One instance is shared with every consumer.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("bigdata4biz.plugin.file-plugin")
public class FilePluginProperties {

	@Getter
	@Setter
	private Integer filePollingMaxSize;
	@Getter
	@Setter
	private Integer filePollingMaxInflightMessages;
	@Getter
	@Setter
	private Integer filePollingDelay;
	@Getter
	@Setter
	private Boolean filePollingGreedy;

}
