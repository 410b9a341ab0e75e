package de.cytetix.projectdoc.atlassian.confluence.tools.persistence;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * The relationship of a page to a document.
 *
 */
public interface PageMixinEntity extends RawEntity<Long> {
  /**
   * The column providing the link to the page.
   */
  static final String DOCUMENT_ID = "DOCUMENT_ID";

  /**
   * Returns the identifier of the page.
   *
   * @return the identifier of the page.
   */
  @NotNull
  @PrimaryKey(DOCUMENT_ID)
  long getDocumentId();

  /**
   * Sets the identifier of the page.
   *
   * @param documentId the identifier of the page.
   */
  void setDocumentId(long documentId);
}
