package de.cytetix.projectdoc.atlassian.confluence.tools.service.creator;

import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;

/**
 * Creates an instance to generate projectdoc style documents.
 */
public interface DocumentCreatorService
{
  /**
   * @return the new instance.
   */
  PropertiesDocumentService createCreator();
}
