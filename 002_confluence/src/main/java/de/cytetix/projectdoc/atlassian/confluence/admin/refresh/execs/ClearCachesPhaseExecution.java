package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefService;

import javax.annotation.Nullable;

/**
 * Clears the cache when rebuilding the document database.
 */
public class ClearCachesPhaseExecution
    extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final int pagesCount;

  /**
   * The service to determine page fragments.
   */
  private final ProjectdocPageFragmentsService pageFragmentsService;

  /**
   * The cache for document instances that has been shown to users early. Needs
   * to be cleaned up.
   */
  @Nullable
  private final ProjectdocDocumentService documentService;

  /**
   * May be null; the quick access cache is then skipped.
   */
  private final ProjectdocDocumentConfluenceCache confluenceCache;

  /**
   * Repository for name references.
   */
  private final NameRefService nameRefService;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   *
   * @param i18n
   *          used to translate messages.
   * @param report
   *          a collector of messages that can be presented to users.
   * @param pages
   *          the iterable over all pages the current execution is processed
   *          with.
   * @param pagesCount
   *          the number of pages that will be processed in the rebuild
   *          operation.
   * @param pageFragmentsService
   *          the service to determine page fragments.
   * @param documentService
   *          caches the document object for a page. May be {@code null}.
   */
  public ClearCachesPhaseExecution(I18NBean i18n, PhaseExecutionReport report,
      ConfluencePageIterator pages, int pagesCount,
      ProjectdocPageFragmentsService pageFragmentsService,
      @Nullable ProjectdocDocumentService documentService,
      ProjectdocDocumentConfluenceCache confluenceCache,
      NameRefService nameRefService)
  {
    // The phase name is a message key that the superclass receives with the i18n bean.
    super(i18n, "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.cleanCaches", report, pages);
    this.pagesCount = pagesCount;
    this.pageFragmentsService = pageFragmentsService;
    this.documentService = documentService;
    this.confluenceCache = confluenceCache;
    this.nameRefService = nameRefService;
  }

  // ********************************* Methods *********************************

  // --- get&set --------------------------------------------------------------

  @Override
  public int getWeight()
  {
    // Small fixed weight, because this phase runs once and not for each page.
    return 2;
  }

  // --- business -------------------------------------------------------------

  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // Works only on all caches at once; call execute() without arguments instead.
    throw new UnsupportedOperationException(
        "Phase execution only clears cache completely.");
  }

  @Override
  public PhaseExecutionReport execute()
  {
    // Order of clearing: quick access cache, fragments, persistent documents, then name
    // references. Each completed step except the last reports progress.
    clearQuickAccessCache();
    clearFragmentsCache();
    // Skipped when documentService is null.
    clearPersistentCache();
    // Name references do not advance progress.
    clearNameReferences();
    return this.report;
  }

  private void clearPersistentCache()
  {
    if (documentService != null)
    {
      try
      {
        documentService.clearCaches();
      }
      finally
      {
        // Reports pagesCount as complete even if clearing throws; the exception still propagates.
        incrementComplete(pagesCount);
      }
    }
  }

  private void clearFragmentsCache()
  {
    try
    {
      pageFragmentsService.clearCaches();
    }
    finally
    {
      // Reports pagesCount as complete even if clearing throws; the exception still propagates.
      incrementComplete(pagesCount);
    }
  }

  private void clearQuickAccessCache()
  {
    if (confluenceCache != null)
    {
      // Unlike the other steps, progress is not reported if clearCache throws.
      confluenceCache.clearCache();
      incrementComplete(pagesCount);
    }
  }

  private void clearNameReferences()
  {
    nameRefService.clearAllNameRefs();
  }
}
