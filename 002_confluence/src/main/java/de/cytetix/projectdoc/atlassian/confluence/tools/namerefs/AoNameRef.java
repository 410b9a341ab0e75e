/*
 * Defines the ActiveObjects table that holds one name reference row per Confluence document. Space
 * key, doctype and name are required and indexed, while short name and identifier may be null. The
 * document id column and its accessors are inherited from the parent entity.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.PageMixinEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("PD5_NAME_REFS")
public interface AoNameRef extends PageMixinEntity
{
  /**
   * These column names are passed to DBParam when a row is created and are put into generated
   * WHERE clauses.
   */
  String COLUMN_SPACE_KEY = "SPACE_KEY";

  String COLUMN_DOCTYPE = "DOCTYPE";

  String COLUMN_NAME = "NAME";

  String COLUMN_SHORT_NAME = "SHORT_NAME";

  String COLUMN_IDENTIFIER = "IDENTIFIER";

  @NotNull
  @StringLength(256)
  @Indexed
  String getSpaceKey();

  void setSpaceKey(String spaceKey);

  @NotNull
  @StringLength(450)
  @Indexed
  String getDoctype();

  void setDoctype(String doctype);

  @NotNull
  @StringLength(450)
  @Indexed
  String getName();

  void setName(String name);

  @StringLength(450)
  @Indexed
  String getShortName();

  void setShortName(String shortName);

  @StringLength(450)
  @Indexed
  String getIdentifier();

  void setIdentifier(String identifier);
}
