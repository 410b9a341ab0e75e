/*
 * Upgrade iterator over all documents, not just some spaces. It gives the base class the PD5
 * AncestorLevel query and a PD-table query that unions two groups: documents lacking an
 * AncestorIds property, at length '0', and those having one, at the character length of its value.
 * The union is ordered ascending by that length. The filter is always the accept-all instance. Any
 * iterator passed to processPageIterator5 is replaced with an empty one.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AcceptAllPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade iterator that reads the documents from the <em>projectdoc</em> 4
 * tables if the version 5 tables are not yet populated.
 */
public class AoUpgrade4To5ConfluencePageIterator
    extends AbstractAo4And5ConfluencePageIterator
{
  private static final Logger LOG =
      LoggerFactory.getLogger(AoUpgrade4To5ConfluencePageIterator.class);

  /**
   * Adds nothing to the inherited callback; it exists as a concrete type that createCallback can
   * instantiate.
   */
  private final class ConnectionCallbackImpl
      extends AbstractAo4And5ConfluencePageIterator.AbstractConnectionCallbackImpl
  {
    // Nothing to do.
  }

  public AoUpgrade4To5ConfluencePageIterator(
      final TxManagedService txManager,
      final TransactionalExecutorFactory transactionalExecutorFactory)
  {
    super(
        txManager,
        transactionalExecutorFactory,
        "SELECT \"DOCUMENT_ID\", \"NORMALIZED_ORIGINAL_VALUE\" FROM \"AO_63F547_PD5_PROP\" WHERE \"NAME\" = 'AncestorLevel' ORDER BY \"NORMALIZED_ORIGINAL_VALUE\" ASC",
        "SELECT \"CONFLUENCE_DOCUMENT_ID\", '0' AS \"AncestorLength\" FROM \"AO_63F547_PD_DOC\" WHERE \"CONFLUENCE_DOCUMENT_ID\" NOT IN (select d.\"CONFLUENCE_DOCUMENT_ID\" FROM \"AO_63F547_PD_DOC\" d, \"AO_63F547_PD_PROP\" p WHERE d.\"ID\" = p.\"DOCUMENT_ID\" AND \"NAME\" = 'AncestorIds') UNION (SELECT d.\"CONFLUENCE_DOCUMENT_ID\", CHAR_LENGTH(p.\"VALUE_AS_CONFLUENCE_MARKUP\") AS \"AncestorLength\" FROM \"AO_63F547_PD_DOC\" d, \"AO_63F547_PD_PROP\" p WHERE d.\"ID\" = p.\"DOCUMENT_ID\" AND \"NAME\" = 'AncestorIds') ORDER BY \"AncestorLength\" ASC",
        AcceptAllPageFilter.INSTANCE);
  }

  /**
   * Each call returns a new callback of the inner type, which keeps all inherited behaviour.
   */
  @Override
  protected ConnectionCallback<PageIdIterator> createCallback()
  {
    return new ConnectionCallbackImpl();
  }

  /**
   * Whatever iterator arrives here is discarded, so no pages come from this path.
   */
  @Override
  protected PageIdIterator processPageIterator5(
      final PageIdIterator pageIdIterator)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("The table version 5 is already populated."
          + " Nothing to process, returning the empty page iterator.");
    }
    return createEmptyIterator();
  }
}
