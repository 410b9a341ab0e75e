package de.cytetix.projectdoc.atlassian.confluence.document;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;

/**
 * Signals that a property tracker cannot record a property or create the document
 * from the recorded properties. Unchecked, like {@link ProjectdocException}.
 */
public class TrackingException extends ProjectdocException
{
  // ********************************* Fields *********************************

  /**
   * The ID used to identify this class when serializing.
   */
  private static final long serialVersionUID = 1L;

  // ****************************** Constructors ******************************

  public TrackingException(final String message)
  {
    super(message);
  }

  /**
   * Pass the cause along so the failure that stopped the tracking is not lost.
   */
  public TrackingException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
