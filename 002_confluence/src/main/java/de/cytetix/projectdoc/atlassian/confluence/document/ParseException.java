package de.cytetix.projectdoc.atlassian.confluence.document;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;

/**
 * Signals that a page cannot be parsed into a document. Unchecked, like
 * {@link ProjectdocException}.
 */
public class ParseException extends ProjectdocException
{
  // ********************************* Fields *********************************

  /**
   * The ID used to identify this class when serializing.
   */
  private static final long serialVersionUID = 1L;

  // ****************************** Constructors ******************************

  public ParseException(final String message)
  {
    super(message);
  }

  /**
   * Keeps the cause, so the underlying failure stays in the stack trace.
   */
  public ParseException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
