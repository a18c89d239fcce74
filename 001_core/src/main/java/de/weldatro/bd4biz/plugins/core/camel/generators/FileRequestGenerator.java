/*
 * Builds a FileRequest from a file on disk through chained setters. It takes size, name and parent
 * folder from the file and uses lastModified for both the creation and the modify date.
 */
package de.weldatro.bd4biz.plugins.core.camel.generators;

import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;

import java.io.File;

public class FileRequestGenerator {

    public static FileRequest fromFile(File file) {
        return new FileRequest()
                .setFile(file)
                .setFileSize(file.length())
                .setFilename(file.getName())
                .setCreationDate(file.lastModified())
                .setModifyDate(file.lastModified())
                .setParentFolder(file.getParent());
    }

}
