/*
 * No-op EntityPostprocess registered only when the meta-overwrite property is false, so fragments
 * pass through unchanged and dataPath is ignored.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors.filereaderextensions;

import de.weldatro.sherlock.commons.entities.EntityFragment;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Log4j2
@NoArgsConstructor
@Service
@ConditionalOnExpression("!${bigdata4biz.plugin.core.meta-overwrite}")
public class EntityPostprocessDefault implements EntityPostprocess {

	@Override
	public void postprocess(EntityFragment entityFragment, String dataPath) { //NOSONAR
		//nothing will happen here
	}

}
