/*
 * Reads a property name backwards from an end index and records where the name starts. A name
 * closed by ']', '>' or '}' is taken verbatim up to the matching opener. A plain token runs back
 * to the first character that is not a letter or digit, and is then passed through
 * StringFunction.uncamelcase and trimmed.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property;

import de.cytetix.projectdoc.atlassian.confluence.tools.datatypes.StringFunction;

final class PropertyExpressionLeftSide {
  private final String propertyName;
  private final int startIndex;

  private PropertyExpressionLeftSide(final String propertyName,
      final int startIndex) {
    this.propertyName = propertyName;
    this.startIndex = startIndex;
  }

  static PropertyExpressionLeftSide fromString(final CharSequence input) {
    return fromString(input, input != null ? input.length() - 1 : -1);
  }

  /**
   * Trailing whitespace is skipped first. For "a $<Doc Name>" from index 12, the '>' selects the
   * '<' seeker; the name is "Doc Name" and the start moves back onto the '$' at 2. For "a b" from
   * index 2, the space at 1 ends the token "b", which starts at 2. A token that reaches index 0
   * takes the whole prefix, and an unmatched bracket throws IllegalArgumentException.
   */
  static PropertyExpressionLeftSide fromString(final CharSequence input,
      final int endIndex) {
    int sanitizedEndIndex = -1;

    EndSeeker seeker = EndSeeker.TOKEN_SEEKER;
    for (int index = endIndex; index >= 0; index--) {
      final char currentCharacter = input.charAt(index);

      if (sanitizedEndIndex == -1) {
        if (Character.isWhitespace(currentCharacter)) {
          continue;
        }

        if (currentCharacter == ']') {
          seeker = EndSeeker.SQUARE_OPEN_SEEKER;
          sanitizedEndIndex = index - 1;
          continue;
        }

        if (currentCharacter == '>') {
          seeker = EndSeeker.LT_SEEKER;
          sanitizedEndIndex = index - 1;
          continue;
        }

        if (currentCharacter == '}') {
          seeker = EndSeeker.CURLY_OPEN_SEEKER;
          sanitizedEndIndex = index - 1;
          continue;
        }

        sanitizedEndIndex = index;
      }

      if (seeker.check(currentCharacter)) {
        if (seeker.isTokenSeek()) {
          final CharSequence name =
              input.subSequence(index + 1, sanitizedEndIndex + 1);
          final String normalized = StringFunction.uncamelcase(name).trim();
          return new PropertyExpressionLeftSide(normalized, index + 1);
        } else {
          int sanitizedStartIndex = index;
          if (sanitizedStartIndex > 0 && '$' == input.charAt(index - 1)) {
            sanitizedStartIndex--;
          }
          return new PropertyExpressionLeftSide(input.subSequence(index + 1,
              sanitizedEndIndex + 1).toString(), sanitizedStartIndex);
        }
      }
    }

    if (seeker.isTokenSeek()) {
      return new PropertyExpressionLeftSide(StringFunction.uncamelcase(
          input.subSequence(0, sanitizedEndIndex + 1)).trim(), 0);
    }

    throw new IllegalArgumentException("The input '" + input
        + "' cannot be parsed for a property name.");
  }

  public String getPropertyName() {
    return propertyName;
  }

  public int getStartIndex() {
    return startIndex;
  }

  @Override
  public String toString() {
    return propertyName + " starting at " + startIndex;
  }
}
