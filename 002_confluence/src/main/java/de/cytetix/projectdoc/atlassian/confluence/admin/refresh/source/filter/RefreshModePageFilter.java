/*
 * Selects pages for refresh by their stored state. In REPAIR mode it keeps pages that are not
 * current, in REVALIDATE mode it keeps pages whose persistence status is invalid, and in any other
 * mode it accepts every page.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.DocumentProcessingMode;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;

import javax.annotation.Nullable;

/**
 * Filters pages that either have a valid or invalid transformation depending on
 * the document processing mode.
 */
public class RefreshModePageFilter implements PageFilter
{
  // ********************************* Fields *********************************

  private final ProjectdocDocumentManagementService documentManagement;

  /**
   * This is only ever REPAIR or REVALIDATE, because create returns the accept-all filter for every
   * other mode.
   */
  private final DocumentProcessingMode refreshMode;

  // ***************************** Initialization *****************************

  private RefreshModePageFilter(
      final ProjectdocDocumentManagementService documentManagement,
      final DocumentProcessingMode refreshMode)
  {
    this.documentManagement = documentManagement;
    this.refreshMode = refreshMode;
  }

  public static PageFilter create(
      final ProjectdocDocumentManagementService documentManagement,
      @Nullable final DocumentProcessingMode mode)
      throws IllegalArgumentException
  {
    // Any other mode, including null, gives the accept-all filter.
    if (DocumentProcessingMode.REPAIR == mode
        || DocumentProcessingMode.REVALIDATE == mode)
    {
      return new RefreshModePageFilter(documentManagement, mode);
    }
    else
    {
      return AcceptAllPageFilter.INSTANCE;
    }
  }

  // ********************************* Methods ********************************

  @Override
  public boolean accept(final Page page)
  {
    // In REPAIR mode, a page is kept when the stored document is not current for this page id and
    // version.
    if (DocumentProcessingMode.REPAIR == refreshMode)
    {
      final boolean current =
          documentManagement.isCurrent(page.getId(), page.getVersion());
      return !current;
    }

    // Since refreshMode can only be REPAIR or REVALIDATE, this branch is the REVALIDATE case, and
    // it keeps pages whose status at this version is not valid.
    final boolean valid = documentManagement
        .fetchPersistenceStatus(page.getId(), page.getVersion()).isValid();
    return !valid;
  }
}
