/*
 * Finds the operator after an angle-bracket placeholder's identifier and the start of its value,
 * for AbstractTemplateHandler.parseValue. runToValue copies every scanned character into the
 * caller's buffer until it meets '=', ':', '~', '<', '>' or '+', then skips whitespace to the
 * value; '<' or '>' directly followed by '=' forms "<=" or ">=". notAnArrow lets parseId keep "->"
 * inside an identifier.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

/**
 * Logic for parsing a query string to figure out the operator.
 */
final class OperatorParser
{

  // ********************************* Classes ********************************

  static final class DelimiterResult
  {
    /**
     * Index of the value's first non-whitespace character, or Integer.MAX_VALUE when no operator
     * was found.
     */
    final int position;

    final String operator;

    private DelimiterResult(int position)
    {
      // Only the not-found result uses this form, with "=" as its operator.
      this(position, "=");
    }

    private DelimiterResult(int position, String operator)
    {
      this.position = position;
      this.operator = operator;
    }
  }

  // ********************************** Methods *******************************

  static DelimiterResult runToValue(final StringBuilder tempBuffer,
      final String config, final int length, final int startIndex)
  {
    for (int j = startIndex; j < length; j++)
    {
      char ch = config.charAt(j);
      tempBuffer.append(ch);
      if (ch == '=' || ch == ':' || ch == '~' || ch == '<' || ch == '>'
          || ch == '+')
      {
        // A '<' or '>' followed by '=' is passed over so the '=' forms the operator; in " >= 5"
        // the scan skips '>', stops at '=' and returns ">=" with the index of '5'.
        boolean isTwoCharsModePass =
            twoCharOperatorCheck(config, length, startIndex, j, ch);
        if (isTwoCharsModePass)
        {
          for (int w = j + 1; w < length; w++)
          {
            char wch = config.charAt(w);
            if (!Utils.isWhitespaceOrSimilar(wch))
            {
              // At startIndex there is no earlier character, so zero is used and no two-character
              // operator can form.
              char prevChar = (j != startIndex) ? config.charAt(j - 1) : 0;
              if (isTwoCharOperator(prevChar, ch))
              {
                StringBuilder operator = new StringBuilder(2);
                operator.append(prevChar).append(ch);
                return new DelimiterResult(w, operator.toString());
              }
              else
              {
                return new DelimiterResult(w, String.valueOf(ch));
              }
            }
            tempBuffer.append(wch);
          }
        }
      }
    }

    return new DelimiterResult(Integer.MAX_VALUE);
  }

  private static boolean twoCharOperatorCheck(final String config,
      int inputLength, int startIndex, int currentIndex, char currentCharacter)
  {
    boolean pass;
    if (currentCharacter == '>' || currentCharacter == '<')
    {
      pass = notTwoCharOperator(config, inputLength, currentIndex,
          currentCharacter);
    }
    else
    {
      pass = true;
    }
    return pass;
  }

  private static boolean notTwoCharOperator(final String config,
      int inputLength, int currentIndex, char currentCharacter)
  {
    return (currentIndex >= inputLength - 1)
        || !isTwoCharOperator(currentCharacter, config.charAt(currentIndex + 1));
  }

  private static boolean isTwoCharOperator(char ch, char followingChar)
  {
    return followingChar == '=' && (ch == '>' || ch == '<');
  }

  static boolean notAnArrow(char ch, char lastChar)
  {
    // False only for a '>' directly after '-', so an arrow does not close an angle-bracket
    // identifier.
    return ch != '>'
        || (ch == '>' && lastChar != '-');
  }

}
