/*
 * Spring Data repository for delta entities, combining derived queries by deltaid or deltaExist, a
 * bulk flag update and the custom delete-with-flags operation.
 */
package de.weldatro.bd4biz.plugins.core.db.repos;

import de.weldatro.bd4biz.plugins.core.db.entities.ExternalDeltaEntity;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ExternalDeltaRepository extends JpaRepository<ExternalDeltaEntity, Long>, ExternalDeltaCustomRepository {

    /**
     * Empty when no entity has this deltaid.
     */
    Optional<ExternalDeltaEntity> findByDeltaid(String deltaid);
    List<ExternalDeltaEntity> findAllByDeltaExist(boolean deltaExist);

    void deleteByDeltaid(String deltaid);

    /**
     * Sets deltaExist on every row in one bulk update, so entities already loaded keep their old
     * value until reloaded.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ExternalDeltaEntity pde SET pde.deltaExist = :deltaExist")
    void setAllDeltaExist(@Param("deltaExist") boolean deltaExist);


}
