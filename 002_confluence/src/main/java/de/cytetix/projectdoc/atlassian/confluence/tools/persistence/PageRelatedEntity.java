package de.cytetix.projectdoc.atlassian.confluence.tools.persistence;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Specifies common properties of an entity related to a page.
 *
 */
public interface PageRelatedEntity extends RawEntity<Long> {
  /**
   * Returns the identifier of the entity.
   *
   * @return the identifier of the entity.
   */
  @AutoIncrement
  @NotNull
  @PrimaryKey("ID")
  long getID();
}
