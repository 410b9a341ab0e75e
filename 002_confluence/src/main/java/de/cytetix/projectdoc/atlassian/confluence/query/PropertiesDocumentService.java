/*
 * Defines the contract for turning conversion contexts, bodies, page titles, space keys or page
 * ids into ConfluenceDocument and PropertiesDocument objects, along with the fragment rendering
 * inherited from FragmentRenderer. The fetch methods form a ladder of overloads that all resolve a
 * ConfluenceDocument first and then query the store. Only two methods may return a fake, and
 * isFake tells fakes from stored documents.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.RenderResult;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.xml.stream.XMLStreamException;

/**
 * PropertiesDocumentCreator implements this and passes itself to its parsers and renderers, so
 * those helpers see this contract.
 */
public interface PropertiesDocumentService extends FragmentRenderer
{
  ProjectdocDocumentService getProjectdocDocumentService();

  ProjectdocUser getUser();

  /**
   * In the shown implementation, a stored document is returned when present. Otherwise a fake is
   * returned, and null only when no ConfluenceDocument can be built from the context.
   */
  PropertiesDocument fetchOrFake(ConversionContext conversionContext);

  /**
   * In the shown implementation, this is the only method that may parse and store a document; it
   * returns null only when the body and context yield no ConfluenceDocument.
   */
  PropertiesDocument fetchRenderFromBodyOrFake(String body,
      ConversionContext conversionContext) throws IllegalStateException;

  /**
   * Meaningful for results of the two fake-returning methods; a stored document carrying a real
   * doctype gives false.
   */
  boolean isFake(PropertiesDocument document);

  ConfluenceDocument createConfluenceDocument(final String body,
      final ConversionContext conversionContext)
          throws IllegalStateException;

  ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext, final String bodyContent,
      final String pageTitleWithOptionalSpaceKey);

  ConfluenceDocument phantomConfluenceDocument(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey);

  ConfluenceDocument phantomConfluenceDocument(
      final PageReferenceTitle pageRef);

  @Override
  TranscludedMacroDefinitions getMacroDefinitions(
      final ConversionContext conversionContext,
      final TransclusionContext context, final String confluencePageFragment);

  /**
   * Store-only lookups: in the shown implementation neither overload parses or compares versions.
   */
  ProjectdocDocument fetchProjectdocDocument(
      final ConversionContext conversionContext);

  PropertiesDocument fetchDocument(
      final ConversionContext conversionContext);

  PropertiesDocument fetchDocument(
      final ConversionContext conversionContext,
      final PropertiesLoadContext loadContext);

  ProjectdocDocument fetchProjectdocDocument(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext);

  /**
   * In the shown implementation the page title may name a page other than the one being rendered;
   * null covers both an unresolved title and a missing stored document.
   */
  PropertiesDocument fetchDocument(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey)
          throws IllegalStateException;

  PropertiesDocument fetchDocument(final String body,
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey)
          throws IllegalStateException;

  /**
   * The page-based overloads return null when the page does not exist, and also when the store
   * holds no document for it.
   */
  PropertiesDocument fetchDocument(final String spaceKey,
      final String pageTitle, final PropertiesLoadContext loadContext)
          throws IllegalStateException;

  PropertiesDocument fetchDocument(final String spaceKey,
      final String pageTitle) throws IllegalStateException;

  PropertiesDocument fetchDocument(final long pageId,
      final PropertiesLoadContext loadContext)
          throws IllegalStateException;

  PropertiesDocument fetchDocument(final long pageId)
      throws IllegalStateException;

  PropertiesDocument fetchDocument(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext);

  @Override
  RenderResult render(final ConversionContext conversionContext,
      final String confluencePageFragment, final DocumentProperty property)
          throws XMLStreamException, XhtmlException;

  @Override
  DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext, final String propertyName,
      final Page page, final PageFragmentNormalizer normalizer)
          throws XMLStreamException, XhtmlException;

}
