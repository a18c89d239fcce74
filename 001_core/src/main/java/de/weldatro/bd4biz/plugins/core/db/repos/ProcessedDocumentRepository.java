/*
 * Spring Data repository that tracks processed documents by backlink and a fileExist flag. Lookups
 * and updates work either on an exact backlink or on every backlink that starts with a given
 * prefix, so a whole subtree can be read or marked at once.
 */
package de.weldatro.bd4biz.plugins.core.db.repos;

import de.weldatro.bd4biz.plugins.core.db.entities.ProcessedDocumentEntity;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProcessedDocumentRepository extends JpaRepository<ProcessedDocumentEntity, Long> {
    Optional<ProcessedDocumentEntity> findByBacklink(String backlink);
    List<ProcessedDocumentEntity> findAllByFileExist(boolean fileExist);

    /**
     * The parameter named path is matched against backlink.
     */
    boolean existsByBacklink(String path);

    void deleteAll();

    /**
     * Prefix match: backlink 'a/b' matches both 'a/b' and 'a/b/c.txt'; an empty prefix matches
     * every row.
     */
    @Query("SELECT pde FROM ProcessedDocumentEntity pde WHERE pde.backlink LIKE CONCAT(:backlink, '%') AND pde.fileExist = :fileExist")
    List<ProcessedDocumentEntity> findAllByFileExistAndPathMatching(@Param("fileExist") boolean fileExist, @Param("backlink") String backlink);

    @Query("SELECT pde FROM ProcessedDocumentEntity pde WHERE pde.backlink LIKE CONCAT(:backlink, '%')")
    List<ProcessedDocumentEntity> findAllByBacklinkStartsWith(@Param("backlink") String backlink);

    /**
     * Flags every row in one bulk statement, without touching entities already loaded.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ProcessedDocumentEntity pde SET pde.fileExist = :fileExist")
    void setAllFileExist(@Param("fileExist") boolean fileExist);

    /**
     * Exact match only, unlike the prefix variants.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ProcessedDocumentEntity pde SET pde.fileExist = :fileExist WHERE pde.backlink = :backlink")
    void setFileExistByBacklink(@Param("backlink") String backlink, @Param("fileExist") boolean fileExist);

    /**
     * Marks every document under a prefix in one statement; a % or _ inside the prefix also acts
     * as a LIKE wildcard.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ProcessedDocumentEntity pde SET pde.fileExist = :fileExist WHERE pde.backlink LIKE CONCAT(:backlink, '%')")
    void setFileExistByBacklinkStartsWith(@Param("backlink") String backlink, @Param("fileExist") boolean fileExist);

}
