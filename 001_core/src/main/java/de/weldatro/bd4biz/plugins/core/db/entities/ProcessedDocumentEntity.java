/*
 * JPA entity in table PROCESSED_DOC recording a document by its unique, indexed backlink, together
 * with a loadtime value and a fileExist marker that starts as true.
 */
package de.weldatro.bd4biz.plugins.core.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.hibernate.Hibernate;

@Entity
@Data
@Accessors(chain = true)
@NoArgsConstructor
@Table(name = "PROCESSED_DOC", indexes = {
        @Index(columnList = "backlink")
})
public class ProcessedDocumentEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, columnDefinition="LONGTEXT")
    private String backlink;

    private Long loadtime;

    private boolean fileExist = true;

    // Uses the same id-based rule as ExternalDeltaEntity: two entities are equal only when their
    // non-null ids match, and hashCode stays fixed per class, so saving an entity does not move it
    // within hash sets.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        ProcessedDocumentEntity that = (ProcessedDocumentEntity) o;
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
