package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.AbstractPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes all cached document instances in the plugin cache.
 */
public class ClearDocumentCachePhaseExcecution
    extends AbstractPhaseExecution
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The logger to use for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ClearDocumentCachePhaseExcecution.class);

  // --- members --------------------------------------------------------------

  private final ProjectdocDocumentConfluenceCache confluenceCache;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   *
   * @param i18n
   *          used to translate messages.
   * @param confluenceCache
   *          the cache to be cleared.
   */
  public ClearDocumentCachePhaseExcecution(I18NBean i18n,
      ProjectdocDocumentConfluenceCache confluenceCache)
  {
    // Delegates with a null report, so execute() then returns null.
    this(i18n, null, confluenceCache);
  }

  /**
   * Default constructor.
   *
   * @param i18n
   *          used to translate messages.
   * @param report
   *          a collector of messages that can be presented to users.
   * @param confluenceCache
   *          the cache to be cleared.
   */
  public ClearDocumentCachePhaseExcecution(I18NBean i18n,
      PhaseExecutionReport report,
      ProjectdocDocumentConfluenceCache confluenceCache)
  {
    // Unlike the other phases, this superclass constructor takes the name first and no page
    // iterator, because this phase does not work page by page.
    super("de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.removeDocuments", report, i18n);
    this.confluenceCache = confluenceCache;
  }

  // ********************************* Methods *********************************

  // --- get&set --------------------------------------------------------------

  @Override
  public int getWeight()
  {
    // Minimal weight for a single operation that does not depend on the number of pages.
    return 1;
  }

  // --- business -------------------------------------------------------------

  @Override
  public PhaseExecutionReport execute(final Page page)
  {
    // Only works on the whole cache; use execute() without arguments.
    throw new UnsupportedOperationException(
        "Phase execution only clears cache completely.");
  }

  @Override
  public PhaseExecutionReport execute()
  {
    // Progress is never incremented here.
    cleanDocumentCache();
    return this.report;
  }

  private void cleanDocumentCache()
  {
    confluenceCache.clearCache();
  }
}
