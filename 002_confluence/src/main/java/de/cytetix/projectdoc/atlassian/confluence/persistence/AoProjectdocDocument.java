/*
 * Declares the Active Objects entity for a stored document in table PD5_DOC, preloaded, holding a
 * page version, a validity flag and its property rows, linked through their getDocument.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.PageMixinEntity;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Data managed by Active Objects to hold information about Confluence pages.
 */
@Preload
@Table("PD5_DOC")
public interface AoProjectdocDocument extends PageMixinEntity
{
  /**
   * Column name of the version attribute, for raw query strings.
   */
  String COLUMN_VERSION_ID = "VERSION";

  /* default */@OneToMany(reverse = "getDocument")
  AoProjectdocDocumentProperty[] getProperties();

  int getVersion();

  void setVersion(int version);

  boolean isValid();

  void setValid(boolean valid);
}
