/*
 * Implements the bulk delete by running a native delete on the flag table, then a JPQL delete on
 * the entities, inside one transaction.
 */
package de.weldatro.bd4biz.plugins.core.db.repos;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ExternalDeltaCustomRepositoryImpl implements ExternalDeltaCustomRepository {

    @Autowired
    private EntityManager entityManager;

    @Transactional
    @Override
    public void deleteAllWithFlags() {
        // Flags are cleared first, then entities; both are bulk statements that bypass the
        // persistence context.
        Query flagDeleteNativeQuery = entityManager.createNativeQuery("DELETE FROM EXTERNAL_DELTA_FLAGS");
        flagDeleteNativeQuery.executeUpdate();

        Query entityDeleteQuery = entityManager.createQuery("DELETE FROM ExternalDeltaEntity");
        entityDeleteQuery.executeUpdate();
    }

}
