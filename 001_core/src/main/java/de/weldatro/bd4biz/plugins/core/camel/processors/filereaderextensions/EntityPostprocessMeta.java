/*
 * Overlays metadata from a JSON side file onto an entity fragment after its data file has been
 * read. The constructor builds a Gson that maps JSON numbers to Long or Double. postprocess
 * locates the meta file next to the data path and runs it through the file extractor service. It
 * parses the extracted text as an EntityFragment and copies every non-null field onto the fragment
 * passed in. Failures are logged and swallowed, so the fragment keeps whatever was copied before
 * the error.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors.filereaderextensions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.TikaResult;
import de.weldatro.bd4biz.plugins.core.camel.services.FileExtractorService;
import de.weldatro.sherlock.commons.entities.EntityFragment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.utils.ExceptionUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when the property expression is true, and postprocess checks
 * getMetaOverwrite again at runtime before doing anything.
 */
@Log4j2
@Service
@ConditionalOnExpression("${bigdata4biz.plugin.core.meta-overwrite}")
public class EntityPostprocessMeta implements EntityPostprocess {

    private final CoreProperties coreProperties;
    private final FileExtractorService fileExtractorService;
    private final Gson gson;

    public EntityPostprocessMeta(CoreProperties coreProperties, FileExtractorService fileExtractorService) {
        this.coreProperties = coreProperties;
        this.fileExtractorService = fileExtractorService;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Whole numbers such as 5 become Long 5 rather than Double 5.0, both for Number-typed
        // fields and for Object-typed values such as property map entries.
        gsonBuilder.setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);
        this.gson = gsonBuilder.create();
    }

    @Override
    public void postprocess(EntityFragment entityFragment, String dataPath) {
        if (coreProperties.getMetaOverwrite()) {
            try{
                // The meta file lives in a sibling folder and is named after the data file plus ".json"
                Path dataFilePath = Paths.get(dataPath);
                // resolveSibling works on the file path itself, so "/in/report.pdf" with folder
                // "meta" gives "/in/meta", and the next line yields "/in/meta/report.pdf.json".
                Path metaFolderPath = dataFilePath.resolveSibling(coreProperties.getMetaOverwriteFolder());
                Path metaFilePath = metaFolderPath.resolve(Paths.get(FilenameUtils.getName(dataPath) + ".json"));
                // Without a meta file the fragment is left untouched and nothing is logged.
                if(Files.exists(metaFilePath)){
                    InputStream inputStream = null;
                    try {
                        inputStream = Files.newInputStream(metaFilePath);
                        TikaResult tikaResult = fileExtractorService.extractContent(inputStream);
                        // For empty text Gson returns null, and the next dereference then throws
                        // into the outer catch, leaving the fragment unchanged.
                        EntityFragment fragment = gson.fromJson(tikaResult.getExtractedText(), EntityFragment.class);

                        // Each field is replaced only when the meta JSON supplies it, so absent
                        // fields keep the values produced by extraction.
                        if (Objects.nonNull(fragment.getBacklink())) {
                            entityFragment.setBacklink(fragment.getBacklink());
                        }

                        if (Objects.nonNull(fragment.getTitle())) {
                            entityFragment.setTitle(fragment.getTitle());
                        }

                        if (Objects.nonNull(fragment.getLanguage())) {
                            entityFragment.setLanguage(fragment.getLanguage());
                        }

                        if (Objects.nonNull(fragment.getClassifications())) {
                            entityFragment.setClassifications(fragment.getClassifications());
                        }

                        if (Objects.nonNull(fragment.getProperties())) {
                            // Properties are set key by key instead of replacing the whole map, so
                            // keys missing from the meta file survive.
                            for (Map.Entry<String, Object> entry: fragment.getProperties().entrySet()) {
                                entityFragment.setProperty(entry.getKey(), entry.getValue());
                            }
                        }

                        if (Objects.nonNull(fragment.getHiddenProperties())) {
                            for (Map.Entry<String, Object> entry: fragment.getHiddenProperties().entrySet()) {
                                entityFragment.setHiddenProperty(entry.getKey(), entry.getValue());
                            }
                        }
                    } finally {
                        // Runs even when parsing fails; a close error is only logged so it cannot
                        // mask the earlier outcome.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                log.warn("Error closing file stream");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.warn(ExceptionUtils.getStackTrace(e));
                log.warn("Meta parsing exception for: {}", dataPath);
            }
        }
    }
}
