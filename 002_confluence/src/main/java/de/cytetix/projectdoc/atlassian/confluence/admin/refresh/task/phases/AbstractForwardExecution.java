/*
 * Builds the phase list for a forward run, in which each page is rewritten through a
 * RewriteDocumentPhaseExecution. createExecutions first asks the overridable initExecutions hook
 * for a starting list and then appends the rewrite phase, so any phases a subclass adds come
 * before it. The collaborators given to the constructor are handed unchanged to every execution
 * created. The same pages iterator and report instance are shared by every phase in one returned
 * list.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases;

import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.execs.RewriteDocumentPhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.ExecutionsProvider;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses either add phases through initExecutions, or replace createExecutions entirely, as
 * RefreshExecution does.
 */
public abstract class AbstractForwardExecution implements ExecutionsProvider
{
  // ********************************* Fields *********************************

  protected final SpaceAdminCenter spaceAdminCenter;
  /**
   * Protected so that subclasses can pass these same collaborators to phase executions they build
   * themselves.
   */
  protected final ProjectdocDocumentService documentService;
  protected final ConfluenceIndexer luceneIndexer;
  protected final I18NBean i18n;
  protected final PhaseExecutionReport report;
  protected final TxManagedService txManager;
  protected final TransactionTemplate transactionTemplate;

  // ****************************** Initializer *******************************

  protected AbstractForwardExecution(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceIndexer luceneIndexer, final I18NBean i18n,
      final PhaseExecutionReport report, final TxManagedService txManager,
      final TransactionTemplate transactionTemplate)
  {
    // Stores each reference as given, with no null checks, so a null only shows up once an
    // execution uses it.
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.luceneIndexer = luceneIndexer;
    this.i18n = i18n;
    this.report = report;
    this.txManager = txManager;
    this.transactionTemplate = transactionTemplate;
  }

  // ********************************* Methods ********************************

  // ---------------------------------- API ------------------------------------

  @Override
  public List<PhaseExecution> createExecutions(
      final ConfluencePageIterator pages, final int pagesCount)
  {
    // Whatever the hook returns is kept in order, and the rewrite phase goes after it, so with the
    // default hook the result has one element.
    final List<PhaseExecution> executions = initExecutions(pages,
        pagesCount);

    executions
        .add(new RewriteDocumentPhaseExecution(i18n, report, pages,
            spaceAdminCenter, documentService, luceneIndexer, txManager,
            transactionTemplate));

    return executions;
  }

  /**
   * The default hook returns a new, empty, mutable list. An override must also return a list that
   * supports add, because createExecutions appends to it. pagesCount is not used here but is
   * passed on for overrides.
   */
  protected List<PhaseExecution> initExecutions(
      final ConfluencePageIterator pages, final int pagesCount)
  {
    return new ArrayList<PhaseExecution>(1);
  }
}
