/*
 * Validates a file request's constraints when called through the Spring proxy. It throws
 * ConstraintViolationException if any constraint fails and otherwise returns the request itself.
 */
package de.weldatro.bd4biz.plugins.core.validators;

import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;

import jakarta.validation.Valid;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class FileRequestValidator {

    public FileRequest validate(@Valid FileRequest fileRequest) {
        return fileRequest;
    }
}
