package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import java.io.Serializable;

/**
 * Counts the headings levels.
 *
 */
public class HeadingCounter
    implements Serializable
{
  // ******************************** Constants ********************************

  private static final long serialVersionUID = 1L;

  public static final String KEY =
      "de.cytetix.projectdoc.headingCounter";

  // ********************************* Fields **********************************

  private final int[] counters;

  // ***************************** Initialization ******************************

  /**
   * Creates an instance.
   */
  public HeadingCounter()
  {
    // One counter for each heading level h1 to h6.
    counters = new int[6];
  }

  // ********************************* Methods *********************************

  /**
   * Increments the given level. Levels below the given one are reset to zero.
   *
   * @param level
   *          the level to increment.
   */
  public void incrementForLevel(final int level)
  {
    if (level < 1 || level > 6)
    {
      throw new IllegalArgumentException(
          "Level is required within 1 to 6, but was: " + level);
    }

    counters[level - 1]++;
    // Deeper levels restart, for example counters 2,3,1 after incrementing level 2 become 2,4,0.
    for (int i = level; i < 6; i++)
    {
      counters[i] = 0;
    }
  }

  /**
   * Resets all counters.
   */
  public void reset()
  {
    for (int i = 0; i < 6; i++)
    {
      counters[i] = 0;
    }
  }

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(17);
    for (int i = 0; i < 6; i++)
    {
      final int number = counters[i];
      // Output stops at the first zero level, so gaps hide deeper counters.
      if (number < 1)
      {
        break;
      }
      buffer.append(number);
      buffer.append('.');
    }
    final int length = buffer.length();
    if (length > 0)
    {
      // The trailing dot turns into a space, for example 2,4 gives "2.4 ".
      buffer.setCharAt(length - 1, ' ');
    }
    return buffer.toString();
  }

}
