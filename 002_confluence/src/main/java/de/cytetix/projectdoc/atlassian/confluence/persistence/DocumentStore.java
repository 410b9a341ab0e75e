/*
 * Reads and creates AoProjectdocDocument rows through ActiveObjects, keyed by the DOCUMENT_ID
 * column. ensureAoDocument first fetches without a lock, and only if nothing is found enters a
 * block synchronized on the class, which fetches again before it creates the row. Because of this,
 * concurrent callers in the same JVM do not both insert. If creation throws a RuntimeException,
 * the store waits two seconds and fetches once more. When several rows share an ID, fetch returns
 * the first one and logs a warning.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.ImmutableMap;

import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentStore
{
  // ********************************* Fields *********************************

  /**
   * The id of the internal logger.
   */
  static final String LOGGER_ID = "de.cytetix.projectdoc.Persistence";

  private static final Logger LOG = LoggerFactory
      .getLogger(DocumentStore.class);

  // --- members --------------------------------------------------------------

  private final ActiveObjects ao;

  // --- constructors ---------------------------------------------------------

  DocumentStore(final ActiveObjects ao)
  {
    this.ao = ao;
  }

  // --- business -------------------------------------------------------------

  private AoProjectdocDocument createAoDocument(final long documentId,
      final int versionId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Creating new document with ID {}.", documentId);
    }
    // The new row is created with both the DOCUMENT_ID and VERSION columns set, then persisted
    // before it is returned.
    final AoProjectdocDocument aoDocument = ao.create(
        AoProjectdocDocument.class,
        ImmutableMap.of("DOCUMENT_ID", documentId, "VERSION", versionId));
    aoDocument.save();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("New document with ID {} created successfully.", documentId);
    }
    return aoDocument;
  }

  /**
   * Fetches the document with the given ID from the database.
   *
   * @param documentId
   *          the ID of the document.
   * @return the document with all its details or {@code null} if no document
   *         is found.
   */
  @Nullable
  AoProjectdocDocument fetchAoDocument(final long documentId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Fetching existing document with ID {}.", documentId);
    }

    final AoProjectdocDocument[] documents = ao.find(
        AoProjectdocDocument.class,
        Query.select().where("DOCUMENT_ID = ?", documentId));
    // A null array and an empty array are both treated as "not found".
    if (documents == null || documents.length == 0)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Found no document with ID {}.", documentId);
      }
      return null;
    }

    // The query has no ordering, so with duplicates the database decides which row comes first and
    // is returned.
    final AoProjectdocDocument document = documents[0];
    if (documents.length == 1)
    {
      if (LOG.isDebugEnabled())
      {
        final AoProjectdocDocumentProperty[] properties = document
            .getProperties();
        LOG.debug("Fetched existing document with ID {}: {} properties",
            documentId, properties != null ? properties.length : 0);
      }
      return document;
    }

    if (LOG.isWarnEnabled())
    {
      // The capacity is 2048 characters per row, so three rows start with 6144; the text is built
      // only when warn logging is enabled.
      final StringBuilder buffer = new StringBuilder(2048 * documents.length);
      final String intro = String.format(
          "Found %s documents for ID %s. Expected was exactly one. Returning the first document.",
          documents.length, documentId);
      buffer.append(intro);
      for (final AoProjectdocDocument current : documents)
      {
        buffer.append('\n');
        buffer.append(AoUtils.toString(current));
      }
      LOG.warn(buffer.toString());
    }
    return document;
  }

  @SuppressFBWarnings(value = "SECPR", justification = "Internal use only.")
  AoProjectdocDocument ensureAoDocument(final long documentId,
      final int versionId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Checking existence of document {}. Will create if document does not exist.",
          documentId);
    }
    // This unlocked fetch keeps the common path, where the document already exists, out of the
    // synchronized block.
    AoProjectdocDocument document = fetchAoDocument(documentId);
    if (document == null)
    {
      // A store is created per call, so creation is serialized on the class, not the instance.
      synchronized (DocumentStore.class)
      {
        document = createDocument(documentId, versionId);
      }
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Document {} already existed and is fetched from database.",
            documentId);
      }
    }

    return document;
  }

  private AoProjectdocDocument createDocument(final long documentId,
      final int versionId)
  {
    try
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Entered synchronized for {}!", documentId);
      }
      // A second fetch inside the lock catches a row that another thread created between the outer
      // fetch and acquiring the lock.
      AoProjectdocDocument document = fetchAoDocument(documentId);
      if (document != null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Document {} has been found!", documentId);
        }
        return document;
      }

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Document {} has NOT been found. Trying to create it.\n{}", documentId,
            LoggingUtils.getCytetixStackTrace());
      }
      // The versionId is used only here, when creating; an existing row keeps its stored version.
      document = createAoDocument(documentId, versionId);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Document {} has been created!", documentId);
      }
      return document;
    } catch (final RuntimeException e)
    {
      // Wait briefly, then fetch the document in case it has been created
      // meanwhile.
      if(LOG.isWarnEnabled())
      {
        LOG.warn("Failed to create document {}: {}\n{}", documentId, e.getMessage(),
            LoggingUtils.getCytetixStackTrace());
      }
      try
      {
        Thread.sleep(2000);
      }
      catch (final InterruptedException e1)
      {
        // ignore, we just fetch again.
      }
      // If the row is still missing after the wait, this returns null, so ensureAoDocument can
      // return null in that case.
      return fetchAoDocument(documentId);
    }
    finally
    {
      // Runs after both the normal return and the retry path, so every entry log has a matching
      // exit log.
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Exited synchronized for {}!", documentId);
      }
    }
  }

  /**
   * The row must not be null, because save is called on it in every case.
   */
  public void save(final AoProjectdocDocument aoDocument)
  {
    if(LOG.isDebugEnabled())
    {
      LOG.debug("Saving controlled document {} ...", aoDocument.getDocumentId());
    }
    aoDocument.save();
    if(LOG.isDebugEnabled())
    {
      LOG.debug("Saving controlled document {} complete!", aoDocument.getDocumentId());
    }
  }
}
