/*
 * Upgrade variant of the spaced iterator. It gives the base class the same PD5 self-join plus a
 * second query over the PD document and property tables. That query unions two groups of
 * documents. Documents with no AncestorIds property get a length of '0'; documents that have one
 * get the character length of its value. The result is sorted by that length, so a document whose
 * ancestor value is shorter comes earlier. The space key in both groups is read from a second
 * property row of the same document.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrade iterator that reads the documents of the given spaces from the
 * <em>projectdoc</em> 4 tables if the version 5 tables are not yet populated.
 */
public class AoSpacedUpgrade4To5InMemoryConfluencePageIterator
    extends AbstractAoSpacedInMemoryConfluencePageIterator
{
  private static final Logger LOG =
      LoggerFactory
          .getLogger(AoSpacedUpgrade4To5InMemoryConfluencePageIterator.class);

  public AoSpacedUpgrade4To5InMemoryConfluencePageIterator(
      final TxManagedService txManager,
      final TransactionalExecutorFactory transactionalExecutorFactory,
      final String nameSpaceKey, final List<String> spaceKeys)
  {
    super(
        txManager,
        transactionalExecutorFactory,
        "SELECT a.\"DOCUMENT_ID\", a.\"NORMALIZED_ORIGINAL_VALUE\" AS \"AncestorLevel\", b.\"NORMALIZED_ORIGINAL_VALUE\" AS \"SpaceKey\" FROM \"AO_63F547_PD5_PROP\" AS a, \"AO_63F547_PD5_PROP\" AS b WHERE a.\"DOCUMENT_ID\" = b.\"DOCUMENT_ID\" AND a.\"NAME\" = 'AncestorLevel' AND b.\"NAME\" = '?' ORDER BY a.\"NORMALIZED_ORIGINAL_VALUE\"",
        "SELECT d.\"CONFLUENCE_DOCUMENT_ID\", '0' AS \"AncestorLength\", a.\"VALUE_AS_CONFLUENCE_MARKUP\" AS \"SpaceKey\" FROM \"AO_63F547_PD_DOC\" AS d, \"AO_63F547_PD_PROP\" AS a WHERE a.\"DOCUMENT_ID\" NOT IN (SELECT c.\"DOCUMENT_ID\" FROM \"AO_63F547_PD_DOC\" AS d, \"AO_63F547_PD_PROP\" c WHERE c.\"NAME\" = 'AncestorIds' AND c.\"DOCUMENT_ID\" = d.\"ID\") AND a.\"NAME\" = '?' AND a.\"DOCUMENT_ID\" = d.\"ID\" UNION SELECT d.\"CONFLUENCE_DOCUMENT_ID\", CHAR_LENGTH(a.\"VALUE_AS_CONFLUENCE_MARKUP\") as \"AncestorLength\", b.\"VALUE_AS_CONFLUENCE_MARKUP\" as \"SpaceKey\" FROM \"AO_63F547_PD_DOC\" AS d, \"AO_63F547_PD_PROP\" AS a, \"AO_63F547_PD_PROP\" AS b WHERE d.\"ID\" = a.\"DOCUMENT_ID\" AND a.\"DOCUMENT_ID\" = b.\"DOCUMENT_ID\" AND a.\"NAME\" = 'AncestorIds' AND b.\"NAME\" = '?' ORDER BY \"AncestorLength\"",
        nameSpaceKey, spaceKeys);
  }

  /**
   * Throws away the iterator it is given and returns an empty one instead. The debug message links
   * this case to the version 5 table already being populated, so in that case no pages are
   * produced.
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
