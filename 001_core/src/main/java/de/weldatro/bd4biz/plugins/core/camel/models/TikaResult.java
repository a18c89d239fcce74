/*
 * Holds the text and Tika Metadata extracted from one file, both fixed at construction. Path, name
 * and size are set later through chained setters, and the encryption flag defaults to false.
 */
package de.weldatro.bd4biz.plugins.core.camel.models;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.tika.metadata.Metadata;

@Getter
@Setter
@RequiredArgsConstructor
@Accessors(chain = true)
public class TikaResult {

    private final String extractedText;
    private final Metadata metaData;
    private String relativePath;
    private String filename;
    private Long fileSize;
    private Boolean isEncrypted = false;

}
