/*
 * Checks a Camel message's bean constraints through Spring method validation. It throws
 * ConstraintViolationException on violations and otherwise returns the same message unchanged.
 */
package de.weldatro.bd4biz.plugins.core.validators;

import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;

import jakarta.validation.Valid;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class CamelMessageValidator {

    public BD4BCamelMessage<?> validate(@Valid BD4BCamelMessage<?> camelMessage) {
        return camelMessage;
    }
}
