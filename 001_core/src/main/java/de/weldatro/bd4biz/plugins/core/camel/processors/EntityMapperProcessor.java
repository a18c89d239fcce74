/*
 * Base Camel processor that turns an incoming BD4BCamelMessage into either an entity-fragment
 * message or a file-request message. Subclasses supply both mappings: mapEntity is tried first,
 * and mapFileEntity only when mapEntity returns null. The chosen path is reported in the isFileRef
 * header. Metadata from the incoming message is then merged into the result before it replaces the
 * body.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors;

import de.weldatro.bd4biz.plugins.core.camel.exceptions.EntityMapperException;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.commons.entities.PropertyType;

import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;

@RequiredArgsConstructor
public abstract class EntityMapperProcessor implements Processor {

    @Override
    public void process(Exchange exchange) throws Exception {
        final Message in = exchange.getIn();
        final BD4BCamelMessage<?> message = in.getBody(BD4BCamelMessage.class);

        BD4BCamelMessage<?> newMessage = mapEntity(message);
        if (Objects.isNull(newMessage)) {
            newMessage = mapFileEntity(message);
            // The header is set before the result is checked, so it is true even when both
            // mappings return null and the exception below is thrown.
            in.setHeader("isFileRef", true);
        } else {
            in.setHeader("isFileRef", false);
        }

        if (Objects.isNull(newMessage)) {
            throw new EntityMapperException();
        }

        // Log details prefer the mapped message. Every other field prefers the incoming message
        // and uses the mapped value only when the incoming one is null. For example, incoming
        // backlink "a" and mapped backlink "b" give "a". The incoming humanReadableBacklink getter
        // already falls back to its own backlink.
        newMessage
                .setLogDetails(Objects.isNull(newMessage.getLogDetails()) ? message.getLogDetails() : newMessage.getLogDetails())
                .setPlainSize(Objects.isNull(message.getPlainSize()) ? newMessage.getPlainSize() : message.getPlainSize())
                .setOriginalSize(Objects.isNull(message.getOriginalSize()) ? newMessage.getOriginalSize() : message.getOriginalSize())
                .setBacklink(Objects.isNull(message.getBacklink()) ? newMessage.getBacklink() : message.getBacklink())
                .setHumanReadableBacklink(Objects.isNull(message.getHumanReadableBacklink()) ? newMessage.getHumanReadableBacklink() : message.getHumanReadableBacklink())
                .setLastModified(Objects.isNull(message.getLastModified()) ? newMessage.getLastModified() : message.getLastModified());
        in.setBody(newMessage);
    }

    abstract protected BD4BCamelMessage<EntityFragment> mapEntity(BD4BCamelMessage<?> message) throws Exception;

    abstract protected BD4BCamelMessage<FileRequest> mapFileEntity(BD4BCamelMessage<?> message) throws Exception;

    /**
     * Each helper prefixes the key with its PropertyType's prefix and returns the same map, so
     * calls can be chained on one map.
     */
    protected Map<String, Object> addTextProperty(Map<String, Object> map, String key, String text) {
        map.put(PropertyType.TEXT.getPrefix() + key, text);
        return map;
    }

    protected Map<String, Object> addNumericProperty(Map<String, Object> map, String key, Long number) {
        map.put(PropertyType.NUMBER.getPrefix() + key, number);
        return map;
    }

    protected Map<String, Object> addObjectProperty(Map<String, Object> map, String key, Object object) {
        map.put(PropertyType.OBJECT.getPrefix() + key, object);
        return map;
    }

}
