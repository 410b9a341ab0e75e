package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

/**
 * Maintains the marker and the labels that mark pages as projectdoc documents.
 */
public interface ProjectdocMarkerSupport
{
  // ******************************** Methods *********************************

  /**
   * Ensure a corresponding document marker page is available for every page
   * with a projectdoc document.
   * 
   * @param page
   *          the page with a projectdoc document.
   */
  void ensureProjectdocDocumentMarkerOn(final Page page);

  /**
   * Counterpart of ensureProjectdocDocumentMarkerOn.
   */
  void removeProjectdocDocumentMarkerFrom(final Page page);

  /**
   * Checks if the given page has the projectdoc marker.
   * 
   * @param page
   *          the page to check.
   * @return {@code true} if the projectdoc marker is attached to the page;
   *         {@code false} otherwise.
   */
  boolean hasProjectdocMarker(AbstractPage page);

  /**
   * Checks if the given page has the projectdoc marker.
   * 
   * @param page
   *          the page to check.
   * @return {@code true} if the projectdoc marker is attached to the page;
   *         {@code false} otherwise.
   */
  boolean hasProjectdocMarker(ContentEntityObject page);

  /**
   * Adds the label only when it is not already present on the page.
   */
  void ensureLabeledWith(String label, final Page page);

  /**
   * Checks for the projectdoc label only; the marker is checked by hasProjectdocMarker.
   */
  boolean hasProjectdocLabel(final ContentEntityObject page);

  /**
   * Checks whether the page carries the given label.
   */
  boolean hasLabel(String label,
      final com.atlassian.confluence.pages.Page page);
}
