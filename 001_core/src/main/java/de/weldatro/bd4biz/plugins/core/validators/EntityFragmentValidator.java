/*
 * Runs bean validation on an entity fragment through the Spring proxy. It throws
 * ConstraintViolationException on violations and otherwise returns the argument as given.
 */
package de.weldatro.bd4biz.plugins.core.validators;

import de.weldatro.sherlock.commons.entities.EntityFragment;

import jakarta.validation.Valid;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class EntityFragmentValidator {

    public EntityFragment validate(@Valid EntityFragment entityFragment) {
        return entityFragment;
    }
}
