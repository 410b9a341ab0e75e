/*
 * Lets through only pages that ProjectdocPageHelper recognises as projectdoc documents, unless the
 * caller turns that restriction off.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;

/**
 * A filter for pages that have been created by projectdoc.
 */
public class ProjectdocDocumentPageFilter implements PageFilter
{
  // ********************************* Fields *********************************

  private final ProjectdocPageHelper projectdocPageHelper;

  // ***************************** Initialization *****************************

  private ProjectdocDocumentPageFilter(
      final ProjectdocPageHelper projectdocPageHelper)
  {
    this.projectdocPageHelper = projectdocPageHelper;
  }

  public static PageFilter create(
      final ProjectdocPageHelper projectdocPageHelper)
  {
    // The single-argument form always restricts to projectdoc documents.
    return create(projectdocPageHelper, true);
  }

  public static PageFilter create(
      final ProjectdocPageHelper projectdocPageHelper,
      final boolean processProjectdocDocumentsOnly)
  {
    // With the flag false, the helper is not used, and every page passes.
    if (processProjectdocDocumentsOnly)
    {
      return new ProjectdocDocumentPageFilter(projectdocPageHelper);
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
    // The test is left entirely to the helper.
    return projectdocPageHelper.isProjectdocDocument(page);
  }
}
