/*
 * Immutable pair of lists, the Tika extraction results and the file references, fixed at
 * construction.
 */
package de.weldatro.bd4biz.plugins.core.camel.models;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ExtractionResponse {

    private final List<TikaResult> tikaResults;
    private final List<FileReference> fileReferences;

}
