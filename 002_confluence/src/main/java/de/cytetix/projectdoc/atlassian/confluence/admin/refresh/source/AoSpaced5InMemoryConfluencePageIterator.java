/*
 * Lists pages for the given spaces by joining the PD5 property table with itself on DOCUMENT_ID.
 * The join pairs each document's AncestorLevel value with the value of a second property row and
 * orders the result by the level. No second query is passed to the base class.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import java.util.List;

/**
 * The refresh mode iterator that iterates over all pages of the given spaces.
 */
public class AoSpaced5InMemoryConfluencePageIterator
    extends AbstractAoSpacedInMemoryConfluencePageIterator
{
  public AoSpaced5InMemoryConfluencePageIterator(final TxManagedService txManager,
      final TransactionalExecutorFactory transactionalExecutorFactory,
      final String nameSpaceKey, final List<String> spaceKeys)
  {
    super(
        txManager,
        transactionalExecutorFactory,
        "SELECT a.\"DOCUMENT_ID\", a.\"NORMALIZED_ORIGINAL_VALUE\" AS \"AncestorLevel\", b.\"NORMALIZED_ORIGINAL_VALUE\" AS \"SpaceKey\" FROM \"AO_63F547_PD5_PROP\" AS a, \"AO_63F547_PD5_PROP\" AS b WHERE a.\"DOCUMENT_ID\" = b.\"DOCUMENT_ID\" AND a.\"NAME\" = 'AncestorLevel' AND b.\"NAME\" = '?' ORDER BY a.\"NORMALIZED_ORIGINAL_VALUE\"",
        null, nameSpaceKey, spaceKeys);
  }

  /**
   * Returns the iterator it receives unchanged, so pages from the PD5 query are used exactly as
   * the base class supplies them.
   */
  @Override
  protected PageIdIterator processPageIterator5(
      final PageIdIterator pageIdIterator)
  {
    return pageIdIterator;
  }
}
