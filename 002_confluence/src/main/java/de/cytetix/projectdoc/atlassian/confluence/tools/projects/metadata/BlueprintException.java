package de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata;

/**
 * Signals that a page cannot be created from a blueprint. Checked, so callers decide
 * whether a failed creation stops their work.
 */
public class BlueprintException extends Exception
{
  // ********************************* Fields *********************************

  /**
   * The ID used to identify this class when serializing.
   */
  private static final long serialVersionUID = 1L;

  // ****************************** Constructors ******************************

  public BlueprintException(final String message)
  {
    super(message);
  }

  /**
   * Keeps the cause, so the original failure stays in the stack trace.
   */
  public BlueprintException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
