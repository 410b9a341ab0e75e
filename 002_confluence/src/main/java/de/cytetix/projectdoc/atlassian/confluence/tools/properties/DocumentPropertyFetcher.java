/*
 * Resolves Confluence pages into PropertiesDocument instances and reads normalized original
 * property values from them, optionally climbing the page hierarchy. Every public fetchDocument
 * overload ends in the private one. That method builds a conversion context from the
 * ConfluenceDocument, wraps it in a PropertiesLoadContext and asks ProjectdocDocumentService for
 * the matching ProjectdocDocument, pairing the two only when the service returns one. Lookups by
 * name or by PageReference need the PageFetcher built from a PageManager, and without one they
 * throw IllegalStateException. Lookups from a page or document already at hand need only the space
 * admin center and the document service.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.AbstractConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;

import javax.annotation.Nullable;

public class DocumentPropertyFetcher
{
  private final SpaceAdminCenter spaceAdminCenter;
  private final ProjectdocDocumentService projectdocDocumentService;
  private final SpaceManager spaceManager;

  /**
   * Null when no PageManager was given; the name- and reference-based fetchDocument overloads
   * check this before use.
   */
  private final PageFetcher pageFetcher;
  private final AttachmentManager attachmentManager;

  public DocumentPropertyFetcher(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService projectdocDocumentService,
      final SpaceManager spaceManager, final PageManager pageManager,
      final AttachmentManager attachmentManager)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.projectdocDocumentService = projectdocDocumentService;
    this.spaceManager = spaceManager;
    // A missing PageManager leaves pageFetcher null rather than wrapping null, so one null check
    // tells whether page lookups are possible.
    this.pageFetcher =
        pageManager != null ? new PageFetcher(pageManager) : null;
    this.attachmentManager = attachmentManager;
  }

  /**
   * Builds an instance that can read properties and fetch documents from pages already at hand but
   * leaves the page, space and attachment managers unset, so fetchDocument by name or by
   * PageReference throws IllegalStateException.
   */
  public static DocumentPropertyFetcher createWithoutPageManager(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService projectdocDocumentService)
  {
    return new DocumentPropertyFetcher(spaceAdminCenter,
        projectdocDocumentService, null, null, null);
  }

  public ProjectdocDocumentService getProjectdocDocumentService()
  {
    return projectdocDocumentService;
  }

  public AttachmentManager getAttachmentManager()
  {
    return attachmentManager;
  }

  public PageManager getPageManager()
  {
    return pageFetcher.getPageManager();
  }

  /**
   * Looks only at the given document and returns null when the property is absent or its
   * normalized original value is null.
   */
  @Nullable
  public String getNormalizedOriginalPropertyValue(
      final DocumentWithProperties document, final String name)
  {
    final DocumentProperty property = document.getProperty(name);
    if (property != null)
    {
      return property.getNormalizedOriginalValue();
    }
    return null;
  }

  /**
   * Walks from the document up through its parent pages and returns the first non-null normalized
   * original value of the named property. A property that exists but has a null value does not
   * stop the search, so a parent can supply it. The walk ends with null at a document without a
   * Page, at a page without a parent, or at a parent for which the document service returns
   * nothing.
   */
  @Nullable
  public String getNormalizedOriginalPropertyValueAndAlsoCheckParents(
      final PropertiesDocument document, final String name)
  {
    PropertiesDocument currentDocument = document;
    while (currentDocument != null)
    {
      final DocumentProperty property = currentDocument.getProperty(name);
      if (property != null)
      {
        final String propertyValue = property.getNormalizedOriginalValue();
        if (propertyValue != null)
        {
          return propertyValue;
        }
      }

      // Each parent is loaded as a full PropertiesDocument, so every step up costs one
      // document-service lookup.
      currentDocument = calcParent(currentDocument);
    }

    return null;
  }

  /**
   * Passes the current document's space key as the default for the parent's ConfluenceDocument and
   * returns null when there is no Page or the page has no parent.
   */
  @Nullable
  private PropertiesDocument calcParent(
      final PropertiesDocument currentDocument)
  {
    final ConfluenceDocument currentConfluenceDocument =
        currentDocument.getConfluenceDocument();
    final Page currentPage = currentConfluenceDocument.getPage();
    if (currentPage != null)
    {
      final Page parentPage = currentPage.getParent();
      if (parentPage != null)
      {
        return fetchDocument(parentPage, currentDocument.getSpaceKey());
      }
    }

    return null;
  }

  /**
   * Returns null for a null page; otherwise it wraps the page as a ConfluenceDocument with
   * defaultSpaceKey as fallback and loads its properties.
   */
  @Nullable
  public PropertiesDocument fetchDocument(
      final AbstractPage page, final String defaultSpaceKey)
  {
    if (page == null)
    {
      return null;
    }
    final ConfluenceDocument parentConfluenceDocument =
        AbstractConfluenceDocument.from(page, defaultSpaceKey);
    return fetchDocument(parentConfluenceDocument);
  }

  /**
   * Loads the projectdoc document with a conversion context created from this ConfluenceDocument,
   * so properties are resolved relative to that page. Returns null when the service yields no
   * document, so callers treat such pages as not found.
   */
  private PropertiesDocument fetchDocument(
      final ConfluenceDocument parentConfluenceDocument)
  {
    final ConversionContext conversionContext =
        parentConfluenceDocument.createContext();
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final ProjectdocDocument parentProjectdocDocument =
        projectdocDocumentService.getDocumentFor(spaceAdminCenter,
            parentConfluenceDocument, loadContext);
    if (parentProjectdocDocument == null)
    {
      return null;
    }
    return new PropertiesDocument(parentConfluenceDocument,
        parentProjectdocDocument);
  }

  @Nullable
  public Attachment getAttachment(final long pageId, final String fileName)
  {
    final Page page = pageFetcher.fetchPage(pageId);
    return attachmentManager.getAttachment(page, fileName);
  }

  @Nullable
  public Attachment getAttachment(final Page page, final String fileName)
  {
    return attachmentManager.getAttachment(page, fileName);
  }

  /**
   * Returns the properties document.
   *
   * @param defaultSpaceKey the default space key if not given in the page
   *                        reference.
   * @param documentName    the name of the document with its space key.
   * @return the properties document or {@code null} if the document could not
   *         be found.
   * @throws IllegalStateException if no page manager has been provided.
   */
  @Nullable
  public PropertiesDocument fetchDocument(final String defaultSpaceKey,
      final String documentName)
      throws IllegalStateException
  {
    if (pageFetcher == null)
    {
      throw new IllegalStateException("Cannot determine page without a page "
          + "manager.");
    }
    // documentName may carry its own space as 'SPACE:Title'; otherwise defaultSpaceKey selects the
    // space, e.g. 'Home' with default 'DOC' looks up the page 'Home' in DOC.
    final Page page = pageFetcher.fetchPage(defaultSpaceKey, documentName);
    if (page != null)
    {
      return fetchDocument(page, defaultSpaceKey);
    }

    return null;
  }

  /**
   * Returns the properties document.
   *
   * @param ref a pointer to the page.
   * @return the properties document or {@code null} if the document could not
   *         be found.
   * @throws IllegalStateException if no page manager has been provided.
   */
  public @Nullable PropertiesDocument fetchDocument(final PageReference ref)
  {
    if (pageFetcher == null)
    {
      throw new IllegalStateException("Cannot determine page without a page "
          + "manager.");
    }
    // The reference resolves itself against the space and page managers, and its own space key,
    // not the caller's, becomes the default for the loaded document.
    final Page page = ref.getPage(spaceManager, pageFetcher.getPageManager());
    return fetchDocument(page, ref.getSpaceKey(getPageManager()));
  }
}
