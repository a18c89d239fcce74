/*
 * Default entity generator, registered only when try-parse-entity-jsons is false, that builds
 * every fragment from the Tika result. EntityGeneratorWithJsons carries the opposite condition, so
 * exactly one of the two is present for a given setting.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors.filereaderextensions;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;
import de.weldatro.bd4biz.plugins.core.camel.models.TikaResult;
import de.weldatro.bd4biz.plugins.core.generators.FragmentGenerator;
import de.weldatro.sherlock.commons.entities.EntityFragment;

import lombok.extern.log4j.Log4j2;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@ConditionalOnExpression("!${bigdata4biz.plugin.core.try-parse-entity-jsons}")
public class EntityGeneratorDefault extends EntityGenerator {

	public EntityGeneratorDefault(FragmentGenerator fragmentGenerator, CoreProperties coreProperties) {
		super(fragmentGenerator, coreProperties);
	}

	@Override
	public EntityFragment generateEntity(String backlink, TikaResult tikaResult, FileRequest request) {
		return generateEntityFromTikaResult(backlink, tikaResult, request);
	}

}
