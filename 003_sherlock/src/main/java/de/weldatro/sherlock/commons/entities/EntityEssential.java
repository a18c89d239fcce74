/*
 * Holds only an entity's eid, backlink and loadtime, copied from an Entity at construction, or
 * null and zero through the no-argument constructor.
 */
package de.weldatro.sherlock.commons.entities;

import lombok.Data;
import lombok.NoArgsConstructor;

@Deprecated
@Data
@NoArgsConstructor
public class EntityEssential {
  
  private String      eid;
  private String      backlink;
  private long        loadtime;
  
  public EntityEssential(Entity entity) {
    this.eid = entity.getEid();
    this.backlink = entity.getBacklink();
    this.loadtime = entity.getLoadtime();
  }
}
