package de.cytetix.projectdoc.atlassian.confluence.service.health;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;

/**
 * (Technical) service to remove all non-existing documents from the table.
 *
 */
public interface RemoveNonExistingDocumentsService extends HealthService
{
  // --- interface ------------------------------------------------------------

  /**
   * Removes all the non-existing documents from the database.
   * 
   * @return the list of page IDs that pointed to non-existing Confluence
   *         content.
   * @throws ProjectdocException in case an error occures during deletion.
   */
  RemoveNonExistingDocuments.RemovedEntries removeNonExistingDocuments()
      throws ProjectdocException;

}
