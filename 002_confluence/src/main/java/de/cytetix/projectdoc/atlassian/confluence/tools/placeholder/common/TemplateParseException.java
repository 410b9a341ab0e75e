package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common;

import de.cytetix.projectdoc.atlassian.confluence.ProjectdocException;

/**
 * Thrown if an exception is thrown while parsing a template.
 */
public class TemplateParseException extends ProjectdocException
{
  // ********************************* Fields *********************************

  /**
   * The UID for serialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The full template text being parsed, kept so that callers can report the failing position
   * within its context.
   */
  private final String template;

  /**
   * Zero-based position in the template, or -1 when the position is unknown.
   */
  private final int index;

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   * 
   * @param message
   *          a human readable explanation of what happened.
   * @param cause
   *          the underlying cause of this exception.
   * @param template
   *          the template to parse.
   * @param index
   *          the index into the template where the error occurred or {@code -}
   *          1 if unknown.
   */
  public TemplateParseException(final String message, final Throwable cause,
      final String template, final int index)
  {
    super(message, cause);
    this.template = template;
    this.index = index;
  }

  /**
   * Convenience constructor.
   * 
   * @param cause
   *          the underlying cause of this exception.
   * @param template
   *          the template to parse.
   * @param index
   *          the index into the template where the error occurred or {@code -}
   *          1 if unknown.
   */
  public TemplateParseException(final Throwable cause, final String template,
      final int index)
  {
    // Supplies a fixed default message so callers only need to give the cause and position.
    this("Failed to parse template.", cause, template, index);
  }

  /**
   * Convenience constructor.
   * 
   * @param template
   *          the template to parse.
   * @param index
   *          the index into the template where the error occurred or {@code -}
   *          1 if unknown.
   */
  public TemplateParseException(final String template, final int index)
  {
    // Used when there is no underlying cause, such as a syntax error found directly by the parser.
    this("Failed to parse template.", null, template, index);
  }

  // ********************************* Methods ********************************

  /**
   * Returns the index into the template where the error occurred.
   * 
   * @return the index or {@code -}1 if unknown.
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * Returns the template where the exception occurred while parsing.
   * 
   * @return the template.
   */
  public String getTemplate()
  {
    return template;
  }
}
