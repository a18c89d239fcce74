/*
 * JPA entity in table EXTERNAL_DELTA holding one delta text per unique, indexed deltaid, plus a
 * string flag map stored in a side table and a deltaExist marker that starts as true. Lombok
 * generates chained accessors, while equality is written by hand.
 */
package de.weldatro.bd4biz.plugins.core.db.entities;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.hibernate.Hibernate;

@Data
@Accessors(chain = true)
@Entity
@NoArgsConstructor
@Table(name = "EXTERNAL_DELTA", indexes = {
        @Index(columnList = "deltaid")
})
public class ExternalDeltaEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, columnDefinition="LONGTEXT")
    private String deltaid;

    @Column(unique = false, columnDefinition="LONGTEXT")
    private String delta;

    // Loaded together with the entity; each map entry is a row in EXTERNAL_DELTA_FLAGS whose
    // flag_id column refers to this entity's id.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "EXTERNAL_DELTA_FLAGS", joinColumns = @JoinColumn(name = "flag_id"))
    @MapKeyColumn(name = "flag_key")
    @Column(name = "flag_value", columnDefinition="LONGTEXT")
    private Map<String, String> flags = new HashMap<>();

    private boolean deltaExist = true;

    // Entities are equal only when both have the same non-null id, so unsaved instances equal
    // nothing but themselves; Hibernate.getClass lets a proxy match its real class.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
        ExternalDeltaEntity that = (ExternalDeltaEntity) o;
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    // Constant per class, so the hash does not change when the id is assigned on persist.
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
