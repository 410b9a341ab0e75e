/*
 * Links a projectdoc document to a delegate document named in one of its properties. The property
 * name comes from the I18NBean under a fixed message key, and the property's normalized value is
 * parsed as a page reference. That page is resolved through the ConfluencePageAccessor, falling
 * back to the source page's space when the reference names none. If the target is a different page
 * with its own projectdoc document, loaded with the same load context, that document is set as the
 * delegate. A missing property, page or document leaves the document unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ConfluencePageAccessor;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManagerPageAccessor;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegationDocumentHelper
{
  private static final Logger LOG = LoggerFactory
      .getLogger(DelegationDocumentHelper.class);

  private final I18NBean i18n;

  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * This is either supplied directly or adapted from a PageManager by the second constructor.
   */
  private final ConfluencePageAccessor pageManager;

  private final ProjectdocDocumentService documentService;

  public DelegationDocumentHelper(final I18NBean i18n,
      final SpaceAdminCenter spaceAdminCenter, final ConfluencePageAccessor pageManager,
      final ProjectdocDocumentService documentService)
  {
    this.i18n = i18n;
    this.spaceAdminCenter = spaceAdminCenter;
    this.pageManager = pageManager;
    this.documentService = documentService;
  }

  public DelegationDocumentHelper(final I18NBean i18n,
      final SpaceAdminCenter spaceAdminCenter, final PageManager pageManager,
      final ProjectdocDocumentService documentService)
  {
    this(i18n, spaceAdminCenter, PageManagerPageAccessor.create(pageManager),
        documentService);
  }

  public void loadDelegateFor(final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument projectdocDocument,
      final PropertiesLoadContext loadContext)
  {
    // Documents not backed by a page have no delegate lookup and are skipped silently.
    final Page page = confluenceDocument.getPage();
    if (page != null)
    {
      loadDelegateFor(page, projectdocDocument, loadContext);
    }
  }

  public void loadDelegateFor(final Page page, final ProjectdocDocument projectdocDocument,
      final PropertiesLoadContext loadContext)
  {
    // Unlike the ConfluenceDocument overload, null arguments here throw a NullPointerException
    // from Validate.
    Validate.notNull(page);
    Validate.notNull(projectdocDocument);
    Validate.notNull(loadContext);

    // The property name is the localized text for this key, so which property is read depends on
    // the I18NBean's locale.
    final String delegateDocumentPageRefName = i18n
        .getText("projectdoc.doctype.common.delegateDocument.pageRef");
    final DocumentProperty delegateDocumentPageRefProperty =
        projectdocDocument.getProperty(delegateDocumentPageRefName);

    if (delegateDocumentPageRefProperty != null)
    {
      final String delegateDocumentPageRefString =
          delegateDocumentPageRefProperty.getNormalizedOriginalValue();

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Checking delegate document {} for page with id {} via Artificial Property.",
            delegateDocumentPageRefString, page.getId());
      }

      final PageReferenceTitle ref = PageReferenceTitle.fromString(null, delegateDocumentPageRefString);
      // A reference without a space key is looked up in the source page's space; for example, a
      // plain title on a page in space DOC is searched for in DOC.
      final String spaceKey = ref.getSpaceKey() != null ? ref.getSpaceKey() : page.getSpaceKey();

      final Page delegatePage = pageManager.getPage(spaceKey, ref.getPageTitle());
      if (delegatePage != null)
      {
        final long pageId = page.getId();
        final long delegatePageId = delegatePage.getId();

        // Comparing the ids stops a document from becoming its own delegate; such a reference only
        // produces a warning.
        if (pageId != delegatePageId)
        {
          handleDelegateDocument(projectdocDocument, loadContext, delegatePage);
        }
        else
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Found document {} having itself as delegate ({})!", pageId, delegatePageId);
          }
        }
      }
    }
  }

  private void handleDelegateDocument(final ProjectdocDocument projectdocDocument,
      final PropertiesLoadContext loadContext,
      final @Nullable Page delegatePage)
  {
    if (delegatePage != null)
    {
      final ConfluenceDocument delegateConfluenceDocument = new PageConfluenceDocument(
          delegatePage);
      // The delegate is loaded with the same load context, so it uses the caller's load settings.
      final ProjectdocDocument delegateDocument =
          documentService.getDocumentFor(spaceAdminCenter,
              delegateConfluenceDocument, loadContext);
      if (delegateDocument != null)
      {
        projectdocDocument.setDelegate(delegateDocument);
      }
    }
  }
}
