/*
 * Declares an extra repository operation that clears all delta entities together with their flag
 * rows in one transaction.
 */
package de.weldatro.bd4biz.plugins.core.db.repos;

import org.springframework.transaction.annotation.Transactional;

public interface ExternalDeltaCustomRepository {

    /**
     * Deletes all entries including flags (both from JPA table and native table
     */
    @Transactional
    void deleteAllWithFlags();

}
