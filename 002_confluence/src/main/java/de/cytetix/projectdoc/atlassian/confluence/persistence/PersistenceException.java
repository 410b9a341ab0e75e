package de.cytetix.projectdoc.atlassian.confluence.persistence;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;

/**
 * Signals that a document cannot be stored or loaded. Unchecked, like
 * {@link ProjectdocException}.
 */
public class PersistenceException extends ProjectdocException
{
  // ********************************* Fields *********************************

  /**
   * The ID used to identify this class when serializing.
   */
  private static final long serialVersionUID = 1L;

  // ****************************** Constructors ******************************

  public PersistenceException(final String message)
  {
    super(message);
  }

  /**
   * Keeps the cause, so the storage failure behind it stays in the stack trace.
   */
  public PersistenceException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
