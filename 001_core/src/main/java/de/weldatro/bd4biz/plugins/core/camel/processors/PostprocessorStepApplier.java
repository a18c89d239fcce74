/*
 * Camel processor that runs every configured TextPostprocessStep over the entity fragment in the
 * in-message body. Each step receives the fragment returned by the previous one, plus the tenant
 * from the platform config. Nothing runs when the list is empty, the message is null, or the
 * fragment or its text is null; the body is written back in every case.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors;

import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.postprocess.TextPostprocessStep;

import java.util.List;
import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class PostprocessorStepApplier implements Processor {

    private final UserCoreConfig userConfig;

    //Textpostprocessing steps are applied for this List
    private final List<TextPostprocessStep> textPostprocessSteps;

    /**
     * The step list is used as given, and its order is the order in which the steps run.
     */
    public PostprocessorStepApplier(List<TextPostprocessStep> textPostprocessSteps, UserCoreConfig userConfig) {
        this.textPostprocessSteps = textPostprocessSteps;
        this.userConfig = userConfig;
    }

    @Override
    public void process(Exchange exchange) {
        Message in = exchange.getIn();
        BD4BCamelMessage<EntityFragment> message = in.getBody(BD4BCamelMessage.class);
        if (Objects.nonNull(message) && !textPostprocessSteps.isEmpty() ) {
            EntityFragment entity = message.getData();
            // The loop is the whole body of this if; setData below runs whether or not any step
            // ran.
            if(Objects.nonNull(entity) && Objects.nonNull(entity.getText()))
                for (var postprocessStep : textPostprocessSteps) {
                    entity = postprocessStep.postprocess(entity,userConfig.getPlatformConfig().getTenant(),false,false);
                }
            message.setData(entity);
        }
        in.setBody(message);
    }
}
