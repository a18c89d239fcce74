/*
 * Detects the language of text with Tika's Optimaize detector, loaded only with the configured
 * available languages. Every result is mapped onto those languages or the configured fallback.
 * Blank input, an unlisted result or any exception all give the fallback, so callers always get a
 * code back.
 */
package de.weldatro.bd4biz.plugins.core.language;

import java.io.IOException;
import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.tika.langdetect.optimaize.OptimaizeLangDetector;
import org.apache.tika.language.detect.LanguageResult;
import org.springframework.stereotype.Service;

/**
 * Language detection based on Apache Tika's language detector (OptimaizeLangDetector)
 */
@Service
@Log4j2
public class LanguageDetector {

    private final LanguagePreferences languagePreferences;
    private final org.apache.tika.language.detect.LanguageDetector detector;

    public LanguageDetector(LanguagePreferences languagePreferences) throws IOException {
        this.languagePreferences = languagePreferences;
        // Models are loaded once here, limited to the preference set; an IOException stops the
        // bean from being created.
        this.detector = new OptimaizeLangDetector().loadModels(languagePreferences.getAvailableLanguages());
    }

    /**
     * Detects the language of a given content (given language preferences filter the selectable languages). Returns
     * the first two letters of detected language.
     * @param content The content of a file as string.
     * @return The first two characters of the detected language.
     */
    public String getLanguage(String content) {
        try {
            if(Objects.isNull(content) || StringUtils.isBlank(content)) {
                return languagePreferences.getFallbackLanguage();
            }

            LanguageResult result = detector.detect(content);
            // Clears the text held by the shared detector so the next call starts fresh.
            detector.reset();
            // A code such as 'zh-CN' is cut to 'zh'.
            String language = result.getLanguage().substring(0, 2);

            return languagePreferences.getAvailableLanguages().contains(language) ? language : languagePreferences.getFallbackLanguage();

        } catch(Exception e) {
            // Exceptions are logged only at debug level.
            log.debug(ExceptionUtils.getStackTrace(e));

            return languagePreferences.getFallbackLanguage();
        }
    }

}
