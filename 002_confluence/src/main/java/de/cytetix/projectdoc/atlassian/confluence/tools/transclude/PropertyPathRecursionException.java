/*
 * Carries the details of a detected cycle among property lookups: the tracker holding the path of
 * document-and-property visits, plus the document id and property name whose visit closed the
 * cycle. PropertyPathTracker.checkForPropertyRecursion throws it when a visit is refused, and an
 * error-page renderer there reads the tracker and offending id back out to list the path.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;

/**
 * Exception thrown if a recursion in the use of property values is caught.
 */
public class PropertyPathRecursionException extends ProjectdocException
{
  /**
   * Generated.
   */
  private static final long                 serialVersionUID =
                                                                 1L;

  // ********************************* Fields *********************************
  private final PropertyPathTracker         tracker;
  private final long                        offendingDocumentId;
  private final String                      propertyName;

  // ****************************** Initializers ******************************

  public PropertyPathRecursionException(final PropertyPathTracker tracker,
      final long offendingDocumentId, final String propertyName)
  {
    // The message embeds the tracker's toString, the visited entries as documentId:propertyName,
    // so a log line shows the whole path.
    super("Path recursion: " + tracker);
    this.tracker = tracker;
    this.offendingDocumentId = offendingDocumentId;
    this.propertyName = propertyName;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  public PropertyPathTracker getTracker()
  {
    return tracker;
  }

  public long getOffendingDocumentId()
  {
    return offendingDocumentId;
  }

  public String getPropertyName()
  {
    return propertyName;
  }

  // **************************** Inherited Methods ***************************

  // ******************************** Helpers *********************************
}
