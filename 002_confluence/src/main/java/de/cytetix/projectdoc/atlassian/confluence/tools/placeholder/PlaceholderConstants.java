package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder;

/**
 * Constants related to placeholders.
 */
public final class PlaceholderConstants
{
  /**
   * A character that is used as the start and end delimiter of a value that
   * is to be handled by the exact variant of a placeholder.
   */
  public static final char CIRCUMFLEX = '\u005E';

  /**
   * A character that is used as the start and end delimiter of a value that
   * is to be handled by the exact variant of a placeholder, with the
   * expression opened by a parenthesis.
   */
  public static final char DEGREE = '\u00B0';

  // --- constructor ----------------------------------------------------------

  /**
   * Default constructor.
   */
  private PlaceholderConstants()
  {
    // nothing to do.
  }
}
