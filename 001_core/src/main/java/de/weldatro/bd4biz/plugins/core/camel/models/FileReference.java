/*
 * Wraps a file together with string metadata and an optional relative path. The file is fixed at
 * construction, while the metadata and the path can be filled in later.
 */
package de.weldatro.bd4biz.plugins.core.camel.models;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
public class FileReference {

    private final File file;
    private final Map<String, String> metadata = new HashMap<>();
    @Setter
    @Accessors(chain = true)
    private String relativePath;

    public FileReference(File file) {
        this.file = file;
    }

    public FileReference(File file, String relativePath) {
        this.file = file;
        this.relativePath = relativePath;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void addMetadata(String key, String value) {
        metadata.put(key, value);
    }

}
