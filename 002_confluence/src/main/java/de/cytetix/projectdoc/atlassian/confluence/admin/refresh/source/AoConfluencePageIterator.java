/*
 * Iterates over every document that has an AncestorLevel row in the PD5 property table. It passes
 * the base class one query, sorted ascending by that property's normalized value, a null second
 * query and a page filter. The two-argument constructor uses the shared accept-all filter; the
 * three-argument constructor applies the filter the caller supplies.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AcceptAllPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

/**
 * The main refresh mode iterator that iterates over all pages known in the
 * system.
 */
public class AoConfluencePageIterator extends AbstractAoConfluencePageIterator
    implements ConfluencePageIterator
{
  public AoConfluencePageIterator(final TxManagedService txManager,
      final TransactionalExecutorFactory transactionalExecutorFactory)
  {
    this(txManager, transactionalExecutorFactory,
        AcceptAllPageFilter.INSTANCE);
  }

  public AoConfluencePageIterator(final TxManagedService txManager,
      final TransactionalExecutorFactory transactionalExecutorFactory,
      final PageFilter filter)
  {
    super(
        txManager,
        transactionalExecutorFactory,
        "SELECT \"DOCUMENT_ID\", \"NORMALIZED_ORIGINAL_VALUE\" FROM \"AO_63F547_PD5_PROP\" WHERE \"NAME\" = 'AncestorLevel' ORDER BY \"NORMALIZED_ORIGINAL_VALUE\" ASC",
        null, filter);
  }
}
