/*
 * Turns a Camel message whose payload is a java.io.File into a new message carrying a FileRequest
 * built from that file, as this processor's override of the file mapping hook declared by
 * EntityMapperProcessor.
 */
package de.weldatro.bd4biz.plugins.filesystem.camel.processors;

import de.weldatro.bd4biz.plugins.core.camel.generators.FileRequestGenerator;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;
import de.weldatro.bd4biz.plugins.core.camel.processors.EntityMapperProcessor;
import de.weldatro.sherlock.commons.entities.EntityFragment;

import java.io.File;

import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
@NoArgsConstructor
public class FileContentReaderProcessor extends EntityMapperProcessor {

    @Override
    protected BD4BCamelMessage<EntityFragment> mapEntity(BD4BCamelMessage<?> input) {
        // NOT Implemented yet
        return null;
    }

    @Override
    protected BD4BCamelMessage<FileRequest> mapFileEntity(BD4BCamelMessage<?> input) {
        // The payload must be a File: any other type throws ClassCastException here, and a null
        // payload passes on as null.
        var file = (File)input.getData();

        FileRequest request = FileRequestGenerator.fromFile(file);

        // Only the data is set on the new message, so this method copies no other fields of the
        // input message onto it.
        var newMessage = new BD4BCamelMessage<FileRequest>();
        newMessage.setData(request);

        return newMessage;
    }
}
