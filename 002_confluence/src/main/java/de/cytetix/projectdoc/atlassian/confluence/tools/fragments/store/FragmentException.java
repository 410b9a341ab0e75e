package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

/**
 * The exception that is thrown in case of critical failures of cached fragment
 * storage.
 */
public class FragmentException extends RuntimeException
{
  // ////////////////////////////////////////////////////////////////////////
  // CONSTANTS

  /**
   * The version number to support object streams of this type (according to
   * {@link java.io.Serializable}).
   */
  private static final long serialVersionUID = 1L;

  // ////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR

  /**
   * Initializes an instance with its mandatory properties.
   * 
   * @param message
   *          a description of the error.
   */
  public FragmentException(final String message)
  {
    // A message-only exception has a null cause.
    this(message, null);
  }

  /**
   * Initializes an instance with its mandatory properties.
   * 
   * @param message
   *          a description of the error.
   * @param cause
   *          the root cause exception, if any.
   */
  public FragmentException(final String message, final Throwable cause)
  {
    super(message, cause);
  }

  // ////////////////////////////////////////////////////////////////////////
}
