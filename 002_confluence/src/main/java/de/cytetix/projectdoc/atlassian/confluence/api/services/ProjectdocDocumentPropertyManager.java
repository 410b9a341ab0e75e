/*
 * Looks up one property of a Confluence page, by name or by key, and returns its rendered value as
 * a string. Both lookups resolve a page id through the PageManager when given one, reject a null
 * page or blank name, load the full properties document through the document service, then read a
 * single property from it. Any missing page, document or property yields null.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.services;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocPropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ProjectdocDocumentPropertyManager
{
  private final PageManager pageManager;

  private final ProjectdocPropertiesDocumentService documentService;

  public ProjectdocDocumentPropertyManager(final PageManager pageManager,
      final ProjectdocPropertiesDocumentService documentService)
  {
    this.pageManager = pageManager;
    this.documentService = documentService;
  }

  /**
   * A page id with no page gives null from getPage, which the overload below returns as null.
   */
  @Nullable
  public String getDocumentPropertyAsString(final long pageId,
      final String name)
  {
    final Page page = pageManager.getPage(pageId);
    return getDocumentPropertyAsString(page, name);
  }

  @Nullable
  public String getDocumentPropertyAsString(final Page page, final String name)
  {
    // Blank covers null, empty and whitespace-only names; the document is not loaded in that case.
    if (page == null || StringUtils.isBlank(name))
    {
      return null;
    }

    // Loads the document anew through getDocument on each call.
    final RenderingPropertiesDocument document = getDocument(page);

    if (document != null)
    {
      final DocumentProperty property = document.getProperty(name);
      if (property != null)
      {
        // Returns the rendered value, not the original one.
        String value = property.getRenderedValue();
        return value;
      }
    }

    return null;
  }

  @Nullable
  public String getDocumentPropertyByKeyAsString(final long pageId,
      final String propertyKey)
  {
    final Page page = pageManager.getPage(pageId);
    return getDocumentPropertyByKeyAsString(page, propertyKey);
  }

  @Nullable
  public String getDocumentPropertyByKeyAsString(final Page page,
      final String propertyKey)
  {
    if (page == null || StringUtils.isBlank(propertyKey))
    {
      return null;
    }

    final RenderingPropertiesDocument document = getDocument(page);

    if (document != null)
    {
      // Same flow as the name lookup, but matched against property keys.
      final DocumentProperty property = document.getPropertyByKey(propertyKey);
      if (property != null)
      {
        String value = property.getRenderedValue();
        return value;
      }
    }

    return null;
  }

  /**
   * Builds a conversion context from the page, wraps it in a properties load context and lets the
   * service fetch the document; the result may be null.
   */
  @Nullable
  private RenderingPropertiesDocument getDocument(final Page page)
  {
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
        page);
    final ConversionContext conversionContext = confluenceDocument
        .createContext();
    final PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(conversionContext);
    final RenderingPropertiesDocument document = documentService
        .fetchProjectdocDocument(page, loadContext);
    return document;
  }
}
