/*
 * Applies bean validation to the user core config through Spring method validation. It throws
 * ConstraintViolationException on violations and otherwise returns the config unchanged.
 */
package de.weldatro.bd4biz.plugins.core.validators;

import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;

import jakarta.validation.Valid;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class UserConfigValidator {

    public UserCoreConfig validate(@Valid UserCoreConfig userConfig) {
        return userConfig;
    }
}
