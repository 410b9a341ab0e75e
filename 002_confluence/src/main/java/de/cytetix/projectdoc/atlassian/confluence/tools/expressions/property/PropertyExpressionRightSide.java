/*
 * Reads the right side of a comparison forward from a start index and records where it ends.
 * Quoted text yields a literal value. Text in curly brackets yields a property name passed through
 * StringFunction.uncamelcase. Anything else is a token value that ends before the first character
 * that is not a letter or digit. Whichever of name and value is not used stays null.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property;

import de.cytetix.projectdoc.atlassian.confluence.tools.datatypes.StringFunction;

final class PropertyExpressionRightSide {
  private final String propertyName;
  private final String propertyValue;
  private final int endIndex;

  private PropertyExpressionRightSide(final String propertyName,
      final String propertyValue, final int endIndex) {
    this.propertyName = propertyName;
    this.propertyValue = propertyValue;
    this.endIndex = endIndex;
  }

  static PropertyExpressionRightSide fromString(final CharSequence input) {
    return fromString(input, input != null ? 0 : Integer.MAX_VALUE);
  }

  /**
   * Leading whitespace and '$' are skipped. For ' "a b" x' from 0, the quote at 1 starts the value
   * and the quote at 5 ends it, giving "a b" with end index 5. For "  42 & x", the space at 4 ends
   * the token "42" with end index 3, its last character. A token running to the end of the input
   * ends at length - 1. A missing closing quote or brace, or null input, throws
   * IllegalArgumentException.
   */
  static PropertyExpressionRightSide fromString(final CharSequence input,
      final int startIndex) {
    if (input != null) {
      int sanitizedStartIndex = -1;

      EndSeeker seeker = EndSeeker.TOKEN_SEEKER;
      final int length = input.length();
      for (int index = startIndex; index < length; index++) {
        final char currentCharacter = input.charAt(index);

        if (sanitizedStartIndex == -1) {
          if (Character.isWhitespace(currentCharacter) || currentCharacter == '$') {
            continue;
          }

          if (currentCharacter == '\"') {
            seeker = EndSeeker.QUOTES_SEEKER;
            sanitizedStartIndex = index + 1;
            continue;
          }

          if (currentCharacter == '{') {
            seeker = EndSeeker.CURLY_CLOSE_SEEKER;
            sanitizedStartIndex = index + 1;
            continue;
          }

          sanitizedStartIndex = index;
        }

        if (seeker.check(currentCharacter)) {
          if (seeker.isTokenSeek()) {
            final CharSequence name =
                input.subSequence(sanitizedStartIndex, index);
            final String normalized = name.toString().trim();
            return new PropertyExpressionRightSide(null, normalized, index - 1);
          } else {
            final String result =
                input.subSequence(sanitizedStartIndex, index).toString();
            if (seeker == EndSeeker.CURLY_CLOSE_SEEKER) {
              return new PropertyExpressionRightSide(
                  StringFunction.uncamelcase(result), null, index);
            }
            return new PropertyExpressionRightSide(null, result, index);
          }
        }
      }

      if (seeker.isTokenSeek()) {
        return new PropertyExpressionRightSide(null, input
            .subSequence(sanitizedStartIndex, length).toString().trim(),
            length - 1);
      }
    }

    throw new IllegalArgumentException("The input '" + input
        + "' cannot be parsed for a property value.");
  }

  public String getPropertyName() {
    return propertyName;
  }

  public String getPropertyValue() {
    return propertyValue;
  }

  public int getEndIndex() {
    return endIndex;
  }

  @Override
  public String toString() {
    return (propertyName != null ? "Property name '" + propertyName
        : "Property value '" + propertyValue) + "' ending at " + endIndex;
  }
}
