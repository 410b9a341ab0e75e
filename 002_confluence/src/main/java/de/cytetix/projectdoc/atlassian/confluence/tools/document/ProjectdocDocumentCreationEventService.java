/*
 * Contract for post-processing a page created from a blueprint, given either the creation event or
 * the blueprint context map plus the page; the boolean tells whether an adjustment was applied.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;

import java.util.Map;

/**
 * Service to adjust newly created documents.
 */
public interface ProjectdocDocumentCreationEventService {
  // ********************************* Methods ********************************

  boolean adjustCreatedDocument(BlueprintPageCreateEvent event);

  boolean adjustCreatedDocument(Map<String, Object> context, Page page);

}
