/*
 * Models a stored entity: the content fields inherited from EntityFragment plus the tenant, eid,
 * pid and loadtime that identify one load of it. Constructors build it from raw fields, from a
 * fragment (deriving the eid by hashing tenant, backlink and pid), or by copying another entity.
 * Identity in equals and hashCode rests only on eid, tenant, pid and backlink, so two loads that
 * differ in content or loadtime still compare equal.
 */
package de.weldatro.sherlock.commons.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonView;

import de.weldatro.sherlock.commons.rest.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Entity extends EntityFragment {

  @JsonView(View.Partial.class)
  @NotEmpty(message = "tenant must be set")
  private String tenant;

  @JsonView(View.Partial.class) @NotNull(message = "eid must be set")
  private String eid;

  @JsonView(View.Partial.class) @NotNull(message = "pid must be set")
  private UUID    pid;

  @JsonView(View.Partial.class) @Min(value = 1,message = "loadtime must be set")
  private long    loadtime;

  public Entity(String backlink, String eid, UUID pid, long loadtime,
      String datasource, String language, String title, String classification) {
    // The singleton set is copied into an ArrayList so the list can be changed later; a null
    // classification gives a one-element list holding null.
    this(backlink, eid, pid, loadtime, datasource, language, title, 
        new ArrayList<String>(Collections.singleton(classification)));
  }

  public Entity(String backlink, String eid, UUID pid, long loadtime,
                String datasource, String language, String title,
                List<String> classifications) {
    this.backlink = backlink;
    this.eid = eid;
    this.pid = pid;
    this.loadtime = loadtime;
    this.datasource = datasource;
    this.language = language;
    this.title = title;
    // The list is stored as given, not copied, so the caller and this entity share it.
    this.classifications = classifications;
  }

  public Entity(Entity entity) {
    // A copy keeps the source's classifications list by reference, or an unmodifiable empty list
    // when the source has none.
    this(entity.getBacklink(), entity.getEid(), entity.getPid(), entity.getLoadtime(), entity.getDatasource(), 
        entity.getLanguage(), entity.getTitle(), 
        entity.getClassifications() != null ? entity.getClassifications() : Collections.emptyList());
    // Tenant and text are not constructor parameters, so they are set after delegating.
    this.tenant = entity.getTenant();
    this.text = entity.getText();
    // Source maps are passed entry by entry to the setters; a null map is skipped.
    if (entity.properties != null) {
      entity.properties().forEach(this::setProperty);
    }
    if (entity.hidden_properties != null) {
      entity.hiddenProperties().forEach(this::setHiddenProperty);
    }
    if (entity.text_index != null) {
      this.setText_index(entity.getText_index());
    }
  }

  public Entity(EntityFragment entityFragment, String tenant, UUID pid, Long loadtime) {
    // Needs a non-null pid and loadtime, since pid.toString() and unboxing the Long would throw
    // otherwise.
    this(entityFragment.getBacklink(),
            EntityIDHasher.hashEntityID(tenant, entityFragment.getBacklink(), pid.toString()), 
            pid, loadtime, entityFragment.getDatasource(), entityFragment.getLanguage(),
            entityFragment.getTitle(), entityFragment.getClassifications());
    this.setText(entityFragment.getText());
    this.setTenant(tenant);
    this.setProperties(entityFragment.getProperties());
    this.setHiddenProperties(entityFragment.getHiddenProperties());
    this.setText_index(entityFragment.getText_index());
  }

  // two-letter ISO code, "un" when no language is known
  @JsonGetter("language") 
  public String getIsoLanguage() {
    // "en-US" yields "en"; a language shorter than two characters counts as unknown.
    return language != null && language.length() >= 2 ? getLanguage().substring(0,2) : "un";
  }

  public Map<String, Object> properties() {
    // Returns the live map, which may be null.
    return properties;
  }

  public Map<String, Object> hiddenProperties() {
    return hidden_properties;
  }

  @Override
  public int hashCode() {
    // Combines exactly the fields equals compares, so equal entities always hash alike.
    int result = eid != null ? eid.hashCode() : 0;
    result = 31 * result + (tenant != null ? tenant.hashCode() : 0);
    result = 31 * result + (pid != null ? pid.hashCode() : 0);
    result = 31 * result + (backlink != null ? backlink.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    // Requires the exact same runtime class, so an Entity never equals an instance of a subclass.
    if (o != null && o.getClass().equals(this.getClass())) {
      Entity entity = (Entity) o;
      return (entity.getEid() == null ? this.eid == null : entity.getEid().equals(this.eid))
          && (entity.getTenant() == null ? this.tenant == null : entity.getTenant().equals(this.tenant))
          && (entity.getPid() == null ? this.pid == null : entity.getPid().equals(this.pid))
          && (entity.getBacklink() == null ? this.backlink == null : entity.getBacklink().equals(this.backlink));
    }
    else return false;
  }
}
