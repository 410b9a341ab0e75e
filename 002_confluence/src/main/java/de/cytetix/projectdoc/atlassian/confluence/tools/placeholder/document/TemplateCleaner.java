/*
 * Strips unresolved ${...} placeholders from template text and drops every brace-delimited group
 * that contained one, keeping the text of the other groups without their braces. clean scans the
 * input once and sends each character through State, which holds the output buffer and a separate
 * buffer for the group currently open. On the closing brace that group is either appended to the
 * output or thrown away. hasPlaceholders is a separate check for whether any "${" sequence
 * remains, optionally ignoring ones preceded by a backslash.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import org.apache.commons.lang3.StringUtils;

/**
 * Removes content (inclusive placeholders) not resolved.
 */
public class TemplateCleaner
{
  /**
   * Collects output for one clean call: characters go to closureBuffer while a group is open and
   * to buffer otherwise.
   */
  private static final class State
  {
    private final StringBuilder buffer;
    private StringBuilder closureBuffer = new StringBuilder(32);
    private boolean inClosure;
    private boolean hasUnresolvedPlaceholder;

    private State(final int size)
    {
      this.buffer = new StringBuilder(size);
    }

    private void append(final char ch)
    {
      if (inClosure)
      {
        closureBuffer.append(ch);
      }
      else
      {
        buffer.append(ch);
      }
    }

    /**
     * Appends the group's text only if no placeholder was seen since the group opened, then resets
     * all group state so the next '{' starts fresh.
     */
    private void endClosure()
    {
      if (!hasUnresolvedPlaceholder)
      {
        if (closureBuffer.length() > 0)
        {
          buffer.append(closureBuffer);
        }
      }
      inClosure = false;
      hasUnresolvedPlaceholder = false;
      closureBuffer = new StringBuilder(32);
    }

    /**
     * Groups do not nest: a second '{' keeps the same group open, and the next unescaped '}'
     * closes it.
     */
    public void startClosure()
    {
      if (inClosure)
      {
      }
      inClosure = true;
    }

    /**
     * Removes the backslash that escaped a '{' so only the brace reaches the output; it looks only
     * at the main buffer.
     */
    public void pop()
    {
      final int length = buffer.length();
      if (length > 0 && buffer.charAt(length - 1) == '\\')
      {
        buffer.setLength(length - 1);
      }
    }
  }

  /**
   * Example: "a {b ${x} c} d {e} f" gives "a  d e f". Blank or null input is returned unchanged.
   * Text of a group still open at the end of input is not added to the result.
   */
  public String clean(final String input)
  {
    if (StringUtils.isBlank(input))
    {
      return input;
    }

    final int length = input.length();
    final State state = new State(length);

    Loop1: for (int i = 0; i < length; i++)
    {
      final char ch = input.charAt(i);
      if (ch == '$')
      {
        // A '$' not followed by '{' is kept as a literal character.
        if ((i + 1 < length) && (input.charAt(i + 1) == '{'))
        {
          // Marks the current group for dropping; outside a group the placeholder is only removed
          // and no later group is marked.
          state.hasUnresolvedPlaceholder |= state.inClosure;
          i++;
          // Skips ahead to the next '}'; if none follows, the rest of the input is consumed and
          // the outer loop ends.
          while (i < length)
          {
            final char in = input.charAt(i++);
            if (in == '}')
            {
              // Steps back onto the '}' so the outer loop's i++ resumes right after it.
              i--;
              continue Loop1;
            }
          }
        }
        else
        {
          state.append(ch);
        }
      }
      else if (ch == '{')
      {
        if (i == 0)
        {
          state.startClosure();
        }
        else if (input.charAt(i - 1) != '\\')
        {
          state.startClosure();
        }
        else
        {
          state.pop();
          state.append(ch);
        }
      }
      else if (state.inClosure && ch == '}')
      {
        // An escaped '}' is kept together with its backslash; a '}' outside a group never reaches
        // this branch and is copied through as plain text.
        if (i > 0 && input.charAt(i - 1) != '\\')
        {
          state.endClosure();
        }
        else
        {
          state.append(ch);
        }
      }
      else
      {
        state.append(ch);
      }
    }
    return state.buffer.toString();
  }

  /**
   * Returns true at the first "${"; with allowEscapes, "\${" does not count. Blank input yields
   * false.
   */
  public boolean hasPlaceholders(final String input,
      final boolean allowEscapes)
  {
    if (StringUtils.isBlank(input))
    {
      return false;
    }

    final int length = input.length();
    for (int i = 0; i < length; i++)
    {
      final char ch = input.charAt(i);
      if (ch == '$')
        if (!allowEscapes || i == 0 || input.charAt(i - 1) != '\\')
          if (i + 1 < length)
          {
            if (input.charAt(i + 1) == '{')
            {
              return true;
            }
          }
    }
    return false;
  }
}
