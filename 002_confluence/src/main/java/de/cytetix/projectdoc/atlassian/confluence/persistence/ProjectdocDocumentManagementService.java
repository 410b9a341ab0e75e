package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.util.List;

/**
 * The interface carries the transaction annotation as well, so proxies built from the interface
 * run each call in a transaction.
 */
@Transactional
public interface ProjectdocDocumentManagementService
{
  // ******************************** Methods *********************************

  /**
   * <p>
   * To mark the AO representations of the Confluence document as invalid and to
   * force a parsing of the respective Confluence page as soon as possible to
   * make information available.
   * </p>
   * <p>
   * Invalidation of a page will prevent concurrent requests to be all parsed at
   * their own.
   * </p>
   * <p>
   * The invalidation works as follows:
   * <ul>
   * <li>The respective document is marked invalid.</li>
   * <li>If the marker is not yet set, a job is scheduled to really parse the
   * page ASAP to parse the page and write the data to the AO instead of the
   * current request.</li>
   * <li>When the job has already been scheduled, then another schedule request
   * is ignored.</li>
   * <li>When the page has been parsed, the marker is removed.</li>
   * </ul>
   */
  void invalidateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceDocument confluenceDocument);

  /**
   * @see #invalidateDocument(SpaceAdminCenter, ProjectdocDocumentService,
   *      ConfluenceDocument) .
   */
  void invalidateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext);

  /**
   * @see #invalidateDocument(SpaceAdminCenter, ProjectdocDocumentService,
   *      ConfluenceDocument) .
   */
  void invalidateDocument(final int versionId, final boolean forceNoRewrite,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocument document,
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext);

  /**
   * @see #invalidateDocument(SpaceAdminCenter, ProjectdocDocumentService,
   *      ConfluenceDocument) .
   */
  void invalidateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final Page page);

  /**
   * @see #invalidateDocument(SpaceAdminCenter, ProjectdocDocumentService,
   *      ConfluenceDocument) when the ID of the document is only known.
   */
  void invalidateDocument(final boolean forceNoRewrite,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final long documentId);

  /**
   * Invalidates a set of documents based on their IDs.
   * 
   * @param spaceAdminCenter
   *          the space administration center to retrieve the space
   *          configuration from.
   * @param documentService
   *          the service to access documents with.
   * @param documentIds
   *          the IDs of the documents to invalidate.
   */
  void invalidateDocuments(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final List<Long> documentIds);

  /**
   * Answers from the store whether the stored document is marked valid and matches the given
   * version.
   */
  boolean isValidAndCurrent(final long documentId, final int versionId);

  /**
   * Unlike isValidAndCurrent, this checks only the version and not the valid marker.
   */
  boolean isCurrent(final long documentId, final int versionId);

  /**
   * Checks if all necessary AO documents are present for a given Confluence
   * document id.
   * 
   * @param documentId
   *          the ID of the Confluence document.
   * @param versionId
   *          the version of the Confluence document.
   * @return the status of the persistence of all relevant AO documents for the
   *         Confluence document.
   */
  DocumentPersistenceStatus fetchPersistenceStatus(
      final long documentId, final int versionId);

  /**
   * @see #invalidateDocument(SpaceAdminCenter, ProjectdocDocumentService,
   *      ConfluenceDocument) .
   */
  void invalidateDocument(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PropertiesDocument document);
}
