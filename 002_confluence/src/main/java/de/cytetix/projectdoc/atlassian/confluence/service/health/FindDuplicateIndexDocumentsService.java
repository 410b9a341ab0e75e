package de.cytetix.projectdoc.atlassian.confluence.service.health;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;

/**
 * Retrieves duplicates of index documents - pages with a naming pattern
 * indicating that the document is a duplicate of another document.
 *
 */
public interface FindDuplicateIndexDocumentsService extends HealthService
{
  // --- constants ------------------------------------------------------------

  /**
   * If set to {@code true} both - old and new - index pages are checked.
   */
  String PROPERTY_SUPPORT_OLD_IDENTIFICATION =
      "projectdoc.health.index-pages.dups.where.support-old";

  // --- interface ------------------------------------------------------------

  /**
   * Retrieves duplicates of index documents - pages with a naming pattern
   * indicating that the document is a duplicate of another document.
   * 
   * @param conversionContext
   *          the conversion context of an attribute is used to retrieve the
   *          configuration to determine if only new projectdoc flags or project
   *          flags and also tags are searched.
   * @param spaceKeys
   *          the keys of the spaces to consider (for performance). If omitted
   *          all spaces are inspected.
   * @return the list of duplicates of index pages.
   * @throws ProjectdocException
   *           in case the page search fails.
   */
  PageList findDuplicates(ConversionContext conversionContext,
      String... spaceKeys)
      throws ProjectdocException;

}
