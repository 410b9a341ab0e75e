/*
 * Declares the operations that handle the parent page for projectdoc content, given a blueprint, a
 * doctype id, or only the context map, and that resolve a page title under a parent page id. Each
 * abstract operation takes a timestamp, and each default overload creates a new Date and delegates
 * to its timestamped variant, so implementers write only the abstract ones.
 */
package de.cytetix.projectdoc.atlassian.confluence.api;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.spaces.Space;

import java.util.Date;
import java.util.Map;

/**
 * A service to handle parent pages for projectdoc content.
 *
 */
public interface ParentPageHandler
{
  //------------------------------------------------------------------- Methods

  Page handleParentPage(
      Map<String, Object> context,
      ContentBlueprint contentBlueprint,
      Space space,
      final Page parentPage,
      Date now);

  Page handleParentPage(
      Map<String, Object> context,
      String docTypeId,
      Space space,
      final Page parentPage,
      Date now);

  /**
   * Routes to the doctype-id variant with the current time, never to the blueprint variant.
   */
  default Page handleParentPage(Map<String, Object> context,
      String docTypeId,
      Space space,
      final Page parentPage) {
    final Date now = new Date();
    return handleParentPage(context, docTypeId, space, parentPage, now);
  }

  Page handleParentPage(
      final Map<String, Object> context,
      final Space space,
      final Date now);

  default Page handleParentPage(final Map<String, Object> context,
      final Space space) {
    final Date now = new Date();
    return handleParentPage(context, space, now);
  }


  String resolveTitle(
      final Map<String, Object> context,
      final Long parentPageId,
      String pageTitle,
      Date now);

  default String resolveTitle(
      final Map<String, Object> context,
      final Long parentPageId,
      String pageTitle) {
    final Date now = new Date();
    // Each call creates its own Date, so two calls may stamp different times.
    return resolveTitle(context, parentPageId, pageTitle, now);
  }
}
