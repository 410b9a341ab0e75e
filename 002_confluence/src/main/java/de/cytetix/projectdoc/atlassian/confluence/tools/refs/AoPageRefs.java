/*
 * Row in PD5_PAGE_REFS linking a referenced page id to a referring page id; both are required and
 * indexed for lookup either way.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.refs;

import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.UuidEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("PD5_PAGE_REFS")
public interface AoPageRefs extends UuidEntity
{
  @NotNull
  @Indexed
  long getPageId();

  @NotNull
  @Indexed
  long getRefById();
}
