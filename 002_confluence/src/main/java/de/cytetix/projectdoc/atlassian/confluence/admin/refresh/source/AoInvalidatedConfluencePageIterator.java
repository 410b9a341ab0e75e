package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AcceptAllPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

/**
 * Returns a list of pages that have been invalidated by <em>projectdoc</em>
 * operations. Those pages are identified by the {@code VALID} column of the
 * document table being <strong>false</strong>.
 */
public class AoInvalidatedConfluencePageIterator
    extends AbstractAoConfluencePageIterator implements ConfluencePageIterator
{
  /**
   * Convenience constructor that lets every page through the filter.
   */
  public AoInvalidatedConfluencePageIterator(final TxManagedService txManager,
      final TransactionalExecutorFactory transactionalExecutorFactory)
  {
    this(txManager, transactionalExecutorFactory,
        AcceptAllPageFilter.INSTANCE);
  }

  public AoInvalidatedConfluencePageIterator(final TxManagedService txManager,
      final TransactionalExecutorFactory transactionalExecutorFactory,
      final PageFilter filter)
  {
    // DISTINCT keeps a document with several invalid rows from being returned twice; ordering by
    // id gives a stable sequence and no version 4 fallback query is given.
    super(
        txManager,
        transactionalExecutorFactory,
        "SELECT DISTINCT \"DOCUMENT_ID\" FROM \"AO_63F547_PD5_DOC\" WHERE \"VALID\" = false ORDER BY \"DOCUMENT_ID\"",
        null, filter);
  }
}
