package de.cytetix.projectdoc.atlassian.confluence.api.services;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.api.domain.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocPropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;

import javax.annotation.Nullable;

/**
 * Looks up the projectdoc document of a Confluence page and returns it wrapped in the public
 * ProjectdocDocument view.
 */
public class ProjectdocDocumentManager
{
  private final PageManager pageManager;

  private final ProjectdocPropertiesDocumentService documentService;

  public ProjectdocDocumentManager(final PageManager pageManager,
      final ProjectdocPropertiesDocumentService documentService)
  {
    this.pageManager = pageManager;
    this.documentService = documentService;
  }

  /**
   * @param pageId the numerical identifier of a Confluence page.
   * @return the wrapper around the document or {@code null}, if the document
   *         was not found.
   */
  @Deprecated
  @Nullable
  public ProjectdocDocument getDocumentBasicsByPageId(final long pageId)
  {
    // An id without a page gives a null page, which the overload below turns into a null result.
    final Page page = pageManager.getPage(pageId);
    return getDocumentBasicsByPage(page);
  }

  /**
   * @param page the Confluence page reference.
   * @return the wrapper around the document or {@code null}.
   */
  @Deprecated
  @Nullable
  public ProjectdocDocument getDocumentBasicsByPage(final Page page)
  {
    // A null page returns null before the document service is called.
    if (page == null)
    {
      return null;
    }

    final RenderingPropertiesDocument document = documentService
        .fetchProjectdocDocument(page);
    // The wrapper also maps a null document to null. Callers therefore see null both for a missing
    // page and for a page without a document.
    return ProjectdocDocumentWrapper.create(document);
  }

  /**
   * @param pageId the numerical identifier of a Confluence page.
   * @return the wrapper around the document or {@code null}, if the document
   *         was not found.
   */
  @Nullable
  public ProjectdocDocument getDocumentBasicsByPageId(
      final ConversionContext conversionContext, final long pageId)
  {
    final Page page = pageManager.getPage(pageId);
    return getDocumentBasicsByPage(conversionContext, page);
  }

  /**
   * @param page the Confluence page reference.
   * @return the wrapper around the document or {@code null}.
   */
  @Nullable
  public ProjectdocDocument getDocumentBasicsByPage(
      final ConversionContext conversionContext, final Page page)
  {
    if (page == null)
    {
      return null;
    }

    // Passes the caller's conversion context on. Unlike getDocumentByPage, it does not build one
    // from the page.
    final RenderingPropertiesDocument document = documentService
        .fetchProjectdocDocument(conversionContext, page);
    return ProjectdocDocumentWrapper.create(document);
  }

  /**
   * @param pageId the numerical identifier of a Confluence page.
   * @return the wrapper around the document or {@code null}, if the document
   *         was not found.
   */
  @Nullable
  public ProjectdocDocument getDocumentByPageId(final long pageId)
  {
    final Page page = pageManager.getPage(pageId);
    return getDocumentByPage(page);
  }

  /**
   * @param page the Confluence page reference.
   * @return the wrapper around the document or {@code null}.
   */
  @Nullable
  public ProjectdocDocument getDocumentByPage(final Page page)
  {
    if (page == null)
    {
      return null;
    }

    // Builds a conversion context from the page itself and loads properties through a
    // PropertiesLoadContext wrapping that context.
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
        page);
    final ConversionContext conversionContext = confluenceDocument
        .createContext();
    final PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(conversionContext);
    final RenderingPropertiesDocument document = documentService
        .fetchProjectdocDocument(page, loadContext);
    return ProjectdocDocumentWrapper.create(document);
  }
}
