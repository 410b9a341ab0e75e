/*
 * Contract for building ConfluenceDocument wrappers, raw entities and parsed page references from
 * a conversion context, a "SPACE:title" string or a page id. ConfluenceDocumentCreator implements
 * it and returns null whenever nothing can be found or wrapped.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;

public interface ConfluenceDocumentService
{
  ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext)
      throws IllegalStateException;

  ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext,
      final String body) throws IllegalStateException;

  ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext,
      final String body,
      final String pageTitleWithOptionalSpaceKey);

  ContentEntityObject createContentEntityObject(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey);

  ConfluenceDocument readFromPageReference(
      final ConversionContext conversionContext, final String body,
      final String pageTitleWithOptionalSpaceKey);

  ConfluenceDocument phantomFromPageReference(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey);

  /**
   * Accepts an already parsed reference, so callers that hold one skip parsing.
   */
  ConfluenceDocument phantomFromPageReference(PageReferenceTitle pageRef);

  /**
   * Only parses; createPage and the two-String createConfluenceDocument split the string the same
   * way and add the lookup.
   */
  PageReferenceTitle createPageReference(final String defaultSpaceKey,
      final String pageTitleWithOptionalSpaceKey);

  Page createPage(final String defaultSpaceKey,
      final String pageTitleWithOptionalSpaceKey);

  ConfluenceDocument createConfluenceDocument(
      final String defaultSpaceKey,
      final String pageTitleWithOptionalSpaceKey);

  ConfluenceDocument createConfluenceDocument(Long pageId);
}
