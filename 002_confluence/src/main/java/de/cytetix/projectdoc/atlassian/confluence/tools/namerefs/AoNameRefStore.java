/*
 * Persists name references in the ActiveObjects table, keyed by Confluence document id, with at
 * most one row per document. store inserts or updates that row and delete removes it. find turns a
 * NameRefQuery into a WHERE clause via QueryBuilder and maps the rows back to NameRef, and
 * clearAllNameRefs empties the table. Finding more than one row for a document id raises
 * IllegalStateException.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AoNameRefStore implements NameRefStore
{
  private static final Logger LOG = LoggerFactory
      .getLogger(AoNameRefStore.class);

  private final ActiveObjects ao;

  public AoNameRefStore(ActiveObjects ao)
  {
    this.ao = ao;
  }

  @Override
  public void store(NameRef ref)
  {
    final long documentId = ref.getDocumentId();
    // A document id of 0 marks a document that is not fully configured, so such refs are only
    // logged at debug level and never stored.
    if (documentId != 0L)
    {
      final AoNameRef[] aoNameRefs = ao.find(AoNameRef.class,
          Query.select().where("DOCUMENT_ID = ?", documentId));
      final AoNameRef aoNameRef;
      // With no row yet, all columns are set in one create call; with exactly one row, its columns
      // are overwritten from the ref.
      if (aoNameRefs.length == 0)
      {
        aoNameRef = ao
            .create(
                AoNameRef.class,
                new DBParam(AoNameRef.COLUMN_SPACE_KEY, ref.getSpaceKey()),
                new DBParam(AoNameRef.COLUMN_DOCTYPE, ref.getDoctype()),
                new DBParam(AoNameRef.COLUMN_NAME, ref.getName()),
                new DBParam(AoNameRef.COLUMN_SHORT_NAME, ref.getShortName()),
                new DBParam(AoNameRef.COLUMN_IDENTIFIER, ref.getIdentifier()),
                new DBParam("DOCUMENT_ID", documentId));
      }
      else if (aoNameRefs.length == 1)
      {
        aoNameRef = aoNameRefs[0];
        ref.update(aoNameRef);
      }
      else
      {
        throw new IllegalStateException(
            "Found more than one reference for the specified document identifier "
                + documentId);
      }
      // save is needed so that the setter changes made by NameRef.update are written.
      aoNameRef.save();
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Rejected to store references for document with ID {}. This identifier indicates that the document for which references are about to be stored is not fully configured: {}.{} in {}",
            documentId, ref.getDoctype(), ref.getName(), ref.getSpaceKey());
      }
    }
  }

  @Override
  public boolean delete(long documentId)
  {
    final AoNameRef[] nameRefs = ao
        .find(AoNameRef.class, "DOCUMENT_ID = ?", documentId);
    if (nameRefs.length == 0)
    {
      return false;
    }
    else if (nameRefs.length == 1)
    {
      final AoNameRef nameRef = nameRefs[0];
      ao.delete(nameRef);
      return true;
    }

    throw new IllegalStateException(
        "Found more than one reference for the specified page identifier "
            + documentId);
  }

  @Override
  public List<NameRef> find(NameRefQuery query)
  {
    final QueryBuilder.AoQuery aoQuery = QueryBuilder.createQuery(query);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Find name refs with {}", aoQuery);
    }

    // NameRefQuery guarantees non-empty doctypes and names, so the generated clause is never
    // empty.
    final AoNameRef[] aoNameRefs = ao.find(AoNameRef.class,
        Query.select().where(aoQuery.getQueryString(), aoQuery.getArguments()));

    final List<NameRef> nameRefs = new ArrayList<NameRef>(aoNameRefs.length);
    for (AoNameRef aoNameRef : aoNameRefs)
    {
      // NameRef.from returns null for a row with a blank space key, doctype or name, so the list
      // may hold null entries.
      final NameRef nameRef = NameRef.from(aoNameRef);
      nameRefs.add(nameRef);
    }

    return nameRefs;
  }

  @Override
  public void clearAllNameRefs()
  {
    // A null WHERE clause deletes every row, and the entity cache is flushed only when rows were
    // actually removed.
    final int count = ao.deleteWithSQL(AoNameRef.class, null, new Object[0]);
    if (count > 0)
    {
      ao.flushAll();
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Cleared name reference table with " + count + " references.");
    }
  }
}
