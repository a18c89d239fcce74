/*
 * Entity generator, registered only when try-parse-entity-jsons is true, that reads files with a
 * json extension as serialized entity fragments. All other files are built from the Tika result. A
 * JSON file whose text cannot be turned into a valid fragment falls back to the Tika path.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors.filereaderextensions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;
import de.weldatro.bd4biz.plugins.core.camel.models.TikaResult;
import de.weldatro.bd4biz.plugins.core.generators.FragmentGenerator;
import de.weldatro.bd4biz.plugins.core.validators.EntityFragmentValidator;
import de.weldatro.sherlock.commons.entities.EntityFragment;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.utils.ExceptionUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@ConditionalOnExpression("${bigdata4biz.plugin.core.try-parse-entity-jsons}")
public class EntityGeneratorWithJsons extends EntityGenerator {

	private final EntityFragmentValidator entityFragmentValidator;
	private final Gson gson;

	public EntityGeneratorWithJsons(FragmentGenerator fragmentGenerator, CoreProperties coreProperties, EntityFragmentValidator entityFragmentValidator) {
		super(fragmentGenerator, coreProperties);
		this.entityFragmentValidator = entityFragmentValidator;

		final GsonBuilder gsonBuilder = new GsonBuilder();
		// Whole numbers become Long and others Double, so 42 stays 42L instead of Gson's default
		// 42.0, while 4.2 stays a Double.
		gsonBuilder.setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
				.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);
		gson = gsonBuilder.create();
	}

	@Override
	public EntityFragment generateEntity(String backlink, TikaResult tikaResult, FileRequest request) {
		EntityFragment entityFragment;
		// The extension check ignores case, so "DATA.JSON" also takes the JSON path.
		if (FilenameUtils.getExtension(request.getFilename()).equalsIgnoreCase("json")) {
			entityFragment = generateEntityFromJSON(tikaResult.getExtractedText());
			if (Objects.isNull(entityFragment)) {
				entityFragment = generateEntityFromTikaResult(backlink, tikaResult, request);
			}
		} else {
			entityFragment = generateEntityFromTikaResult(backlink, tikaResult, request);
		}
		return entityFragment;
	}

	/**
	 * Malformed JSON and a fragment the validator rejects both end in the catch, are logged at
	 * debug level and return null, which tells the caller to fall back.
	 */
	private EntityFragment generateEntityFromJSON(String extractedText) {

		try {
			final EntityFragment fragment = gson.fromJson(extractedText, EntityFragment.class);
			entityFragmentValidator.validate(fragment);
			return fragment;
		} catch (Exception e) {
			log.debug(ExceptionUtils.getStackTrace(e));
			return null;
		}

	}

}
