/*
 * Signals a cycle in the chain of transcluded pages, carrying the TransclusionPathTracker with the
 * page ids visited so far and the id whose visit was refused. Unlike the property variant it
 * extends Exception directly, so it is a checked exception that must be declared or caught.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

/**
 * Exception thrown if a recursion on the transcluding of macros is caught.
 */
public class TransclusionPathRecursionException extends Exception
{
  /**
   * Generated.
   */
  private static final long                 serialVersionUID =
                                                                 1L;

  // ********************************* Fields *********************************
  private final TransclusionPathTracker     tracker;
  private final long                        offendingDocumentId;

  // ****************************** Initializers ******************************

  public TransclusionPathRecursionException(
      final TransclusionPathTracker tracker, final long offendingDocumentId)
  {
    // The message includes the tracker's toString, the visited page ids as a list such as [12,
    // 34].
    super("Path recursion: " + tracker);
    this.tracker = tracker;
    this.offendingDocumentId = offendingDocumentId;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  public TransclusionPathTracker getTracker()
  {
    return tracker;
  }

  public long getOffendingDocumentId()
  {
    return offendingDocumentId;
  }

  // **************************** Inherited Methods ***************************

  // ******************************** Helpers *********************************

}
