/*
 * Builds EntityFragment objects for documents and serializes them to pretty-printed JSON. Every
 * fragment built here is stamped with the datasource from the user plugin configuration, so that
 * configuration must be loaded before the first call. The shorter generateEntityFragment overloads
 * fill in a null external link or a fresh empty property map and delegate to the five-argument
 * version, which does all the work. Both JSON methods reuse one shared writer.
 */
package de.weldatro.bd4biz.plugins.core.generators;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.sherlock.commons.entities.EntityFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FragmentGenerator {

    /**
     * Read on every fragment build to supply the datasource.
     */
    private final UserCoreConfig userConfig;
    /**
     * Built once with the default pretty printer, so the output spans several indented lines.
     */
    private ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

    /**
     * Generates an EntityFragment as JSON string
     * @param entityFragment The EntityFragment
     * @return The EntityFragment as JSON string
     * @throws JsonProcessingException
     */
    public String generateEntityFragmentAsJson(EntityFragment entityFragment) throws JsonProcessingException {
        // Serializes whatever fields the fragment already carries; no datasource is added here.
        return ow.writeValueAsString(entityFragment);
    }

    /**
     * Generates an EntityFragment as JSON string
     * @param backlink The complete backlink (externalid)
     * @param title Title of the document
     * @param text Text content of the document or a part of it
     * @param externalLink Link to the original document
     * @param properties Properties to add in the document
     * @return The EntityFragment as JSON string
     * @throws JsonProcessingException
     */
    public String generateEntityFragmentAsJson(String backlink, String title, String text, String externalLink, Map<String, Object> properties) throws JsonProcessingException {
        // Builds the fragment through the same path as generateEntityFragment, then serializes it,
        // so the datasource is always set.
        EntityFragment entityFragment = generateEntityFragment(backlink, title, text, externalLink, properties);

        return ow.writeValueAsString(entityFragment);
    }

    /**
     * Generates an EntityFragment
     * @param backlink The complete backlink (externalid)
     * @param title Title of the document
     * @param text Text content of the document or a part of it
     * @param externalLink Link to the original document
     * @param properties Properties to add in the document
     * @return The EntityFragment
     */
    public EntityFragment generateEntityFragment(String backlink, String title, String text, String externalLink, Map<String, Object> properties){
        // A new fragment per call; nothing is reused between calls.
        EntityFragment entityFragment = new EntityFragment();
        // The datasource comes from configuration, never from the caller.
        entityFragment.setDatasource(userConfig.getPluginConfig().getDatasource());
        entityFragment.setBacklink(backlink);
        entityFragment.setTitle(title);
        entityFragment.setText(text);
        entityFragment.setProperties(properties);

        // A null link is skipped, so the overloads that pass null add no external link.
        if(Objects.nonNull(externalLink)) {
            entityFragment.addExternalLink(externalLink);
        }

        return entityFragment;
    }

    /**
     * Generates an EntityFragment without properties
     * @param backlink The complete backlink (externalid)
     * @param title Title of the document
     * @param text Text content of the document or a part of it
     * @param externalLink Link to the original document
     * @return The EntityFragment
     */
    public EntityFragment generateEntityFragment(String backlink, String title, String text, String externalLink) {
        // A new empty map is passed on each call, so fragments never share one property map.
        return generateEntityFragment(backlink, title, text, externalLink, new HashMap<>());
    }

    /**
     * Generates an EntityFragment without external link and properties
     * @param backlink The complete backlink (externalid)
     * @param title Title of the document
     * @param text Text content of the document or a part of it
     * @return The EntityFragment
     */
    public EntityFragment generateEntityFragment(String backlink, String title, String text) {
        // Null link and empty properties, the same as the four-argument form without the link.
        return generateEntityFragment(backlink, title, text, null, new HashMap<>());
    }

    /**
     * Generates an EntityFragment without external link
     * @param backlink The complete backlink (externalid)
     * @param title Title of the document
     * @param text Text content of the document or a part of it
     * @param properties Properties to add in the document
     * @return The EntityFragment
     */
    public EntityFragment generateEntityFragment(String backlink, String title, String text, Map<String, Object> properties) {
        // Keeps the caller's properties and passes a null link.
        return generateEntityFragment(backlink, title, text, null, properties);
    }

}
