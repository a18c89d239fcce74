/*
 * Mutable description of a file to process. Its content may be given as a File, as bytes or as an
 * InputStream, alongside name, dates, size and parent folder, and its setters chain for building.
 */
package de.weldatro.bd4biz.plugins.core.camel.models;

import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class FileRequest {

    private File file;
    private byte[] bytes;
    private InputStream inputStream;
    @NotNull
    private String filename;
    @NotNull
    private Long creationDate;
    @NotNull
    private Long modifyDate;
    @NotNull
    private Long fileSize;
    private String parentFolder;
    /**
     * Both property maps start empty rather than null.
     */
    @NotNull
    private Map<String, Object> properties = new HashMap<>();
    @NotNull
    private Map<String, Object> hiddenProperties = new HashMap<>();
    private Boolean doNotOverwriteModifyDate;
    /**
     * Defaults to false, while doNotOverwriteModifyDate starts as null.
     */
    private Boolean alwaysRead = false;

}
