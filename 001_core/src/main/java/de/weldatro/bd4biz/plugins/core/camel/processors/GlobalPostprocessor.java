/*
 * Camel processor that finishes the entity fragment carried in the in-message body. It stamps the
 * plugin name, the optional version, the human-readable backlink and the datasource onto the
 * fragment. It then applies CoreProperties and CoreConfig settings to the searchable backlink, the
 * access-right plugin marker, text sanitizing and language detection. Missing relevant dates and
 * entity categories get default values. The body is written back even when it held no message, so
 * a null body stays null.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors;

import de.weldatro.bd4biz.plugins.core.CoreConfig;
import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.language.LanguageDetector;
import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.commons.entities.KnownCoreProperties;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class GlobalPostprocessor implements Processor {

	private final CoreProperties coreProperties;
	private final CoreConfig coreConfig;
	private final UserCoreConfig userConfig;
	private final LanguageDetector languageDetector;

	@Override
	public void process(Exchange exchange) {
		Message in = exchange.getIn();
		BD4BCamelMessage<EntityFragment> message = in.getBody(BD4BCamelMessage.class);

		if (Objects.nonNull(message)) {

			EntityFragment entity = message.getData();

			if (Objects.nonNull(entity)) {

				entity.addPluginName(coreConfig.pluginName());

				if (Objects.nonNull(coreConfig.pluginVersion())) {
					entity.addPluginVersion(coreConfig.pluginVersion());
				}

				entity.addHumanReadableBacklink(message.getHumanReadableBacklink());

				entity.setDatasource(userConfig.getPluginConfig().getDatasource());

				// When filenames are searchable, an existing hidden lowercase backlink is kept and
				// copied into the searchable backlink property; otherwise the hidden value is
				// removed so it does not stay on the entity.
				if (Boolean.TRUE.equals(coreProperties.getFilenameSearchable())) {
					if (!entity.getHiddenProperties().containsKey("lowercase_backlink")) {
						entity.addLowercaseBacklink(entity.getBacklink().toLowerCase());
					}

					entity.getProperties().put(KnownCoreProperties.SEARCHABLE_BACKLINK.getProperty(), entity.getHiddenProperties().get("lowercase_backlink"));
				} else {
					entity.removeHiddenProperty("lowercase_backlink");
				}

				// Any result other than TRUE, including null, falls back to the modify date.
				if (!Boolean.TRUE.equals(entity.isRelevantDateExist())) {
					entity.addRelevantDate(entity.getModifyDate());
				}

				if (Objects.nonNull(coreConfig.acrPluginName()) && !StringUtils.isBlank(coreConfig.acrPluginName())) {
					entity.addACRPlugin(coreConfig.acrPluginName());
				} else {
					entity.removeHiddenProperty("use_access_right_plugin");
				}

				// Jsoup keeps only the visible text, so "<p>Hi</p>" becomes "Hi"; markup-only
				// input turns blank and the text is set to null. Sanitizing comes before language
				// detection, which reads the resulting text.
				if (coreProperties.getSanitizeText() && entity.getText()!=null && !StringUtils.isBlank(entity.getText())) {
					String sanitizedText = Jsoup.parse(entity.getText()).text();
					entity.setText(StringUtils.isBlank(sanitizedText) ? null : sanitizedText);
				}

				// Detection runs only when no language is set or it is "un"; any other language
				// already on the fragment is kept.
				if (coreProperties.getDetectLanguage() && (entity.getLanguage()==null || entity.getLanguage().equals("un"))) {
					entity.setLanguage(languageDetector.getLanguage(entity.getText()));
				}

				if(Objects.isNull(entity.getEntityCategory())){
					entity.addEntityCategory("other");
				}

			}

			message.setData(entity);

		}

		in.setBody(message);

	}

}
