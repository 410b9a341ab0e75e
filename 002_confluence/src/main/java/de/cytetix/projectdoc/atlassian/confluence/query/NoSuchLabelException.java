package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.macro.MacroExecutionException;

/**
 * Thrown when a label is not known.
 */
public class NoSuchLabelException extends MacroExecutionException
{
  // ****************************** Constructors ******************************

  /**
   * Creates an exception with a message and the unknown label.
   * 
   * @param s
   *          the message.
   * @param label
   *          the label that is unknown.
   */
  public NoSuchLabelException(final String s, final String label)
  {
    super(s);
    // May be null; callers must not rely on a label being present.
    this.label = label;
  }

  /**
   * Creates an exception with a message, a cause and the unknown label.
   * 
   * @param s
   *          the message.
   * @param throwable
   *          the cause.
   * @param label
   *          the label that is unknown.
   */
  public NoSuchLabelException(final String s, final Throwable throwable,
      final String label)
  {
    super(s, throwable);
    this.label = label;
  }

  // ******************************* Methods **********************************

  private final String label;

  /**
   * The label that is unknown.
   * <p>
   * Either the label as noticed in the source, or most likely the internal key
   * of the label.
   * </p>
   * 
   * @return the label that is unknown.
   */
  public String getLabel()
  {
    // Either the label as written in the source or its internal key; compare with care.
    return label;
  }

  /**
   * Constant to avoid warning.
   */
  private static final long serialVersionUID = 1L;
}
