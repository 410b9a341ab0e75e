/*
 * Builds a where clause that matches rows of any document in a list, with one "DOCUMENT_ID = ?"
 * condition per document joined by OR. The matching document IDs are kept in the same order, so
 * getQuery and getArguments line up placeholder by placeholder.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.util.ArrayList;
import java.util.List;

final class AoQueryBuilder
{
  // ******************************** Fields ***********************************

  private final StringBuilder queryBuffer = new StringBuilder(256);

  private final List<Long> ids;

  // **************************** Initialization *******************************

  private AoQueryBuilder(final int size)
  {
    this.ids = new ArrayList<Long>(size);
  }

  static AoQueryBuilder create(final List<ConfluenceDocument> documents)
  {
    // The ID list is sized to the document count; an empty list gives an empty query and no
    // arguments.
    final AoQueryBuilder builder = new AoQueryBuilder(documents.size());
    final StringBuilder buffer = builder.queryBuffer;
    for (final ConfluenceDocument document : documents)
    {
      // The separator goes only between conditions, so three documents give "DOCUMENT_ID = ? OR
      // DOCUMENT_ID = ? OR DOCUMENT_ID = ?".
      if (buffer.length() > 0)
      {
        buffer.append(" OR ");
      }
      buffer.append(AoProjectdocDocumentProperty.COLUMN_DOCUMENT_ID).append(" = ?");
      builder.ids.add(Long.valueOf(document.getId()));
    }

    return builder;
  }

  // *********************************** Methods ******************************

  public String getQuery()
  {
    return queryBuffer.toString();
  }

  public Object[] getArguments()
  {
    // The IDs are returned as boxed Longs in an Object array, in placeholder order.
    return ids.toArray(new Object[ids.size()]);
  }
}
