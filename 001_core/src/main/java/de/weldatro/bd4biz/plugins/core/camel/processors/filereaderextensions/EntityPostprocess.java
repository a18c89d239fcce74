/*
 * Hook that receives a generated entity fragment together with a data path string.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors.filereaderextensions;

import de.weldatro.sherlock.commons.entities.EntityFragment;

public interface EntityPostprocess {

	void postprocess(EntityFragment entityFragment, String dataPath);

}
