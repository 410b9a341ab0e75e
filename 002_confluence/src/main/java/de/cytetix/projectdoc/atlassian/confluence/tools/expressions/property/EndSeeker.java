/*
 * Decides where a scan over an expression stops. Each instance stops at its own character. The
 * token seeker, built with a space, also stops at any character that is not a letter or digit, so
 * in "ab=c" it stops at '='.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property;

final class EndSeeker {
  static final EndSeeker TOKEN_SEEKER = new EndSeeker(' ');
  static final EndSeeker QUOTES_SEEKER = new EndSeeker('\"');
  static final EndSeeker CURLY_CLOSE_SEEKER = new EndSeeker('}');
  static final EndSeeker CURLY_OPEN_SEEKER = new EndSeeker('{');
  static final EndSeeker SQUARE_OPEN_SEEKER = new EndSeeker('[');
  static final EndSeeker LT_SEEKER = new EndSeeker('<');

  private final char seekedChar;
  private final boolean seekNonLetterOrDigit;

  EndSeeker(final char seekedChar) {
    this.seekedChar = seekedChar;
    this.seekNonLetterOrDigit = isTokenSeek();
  }

  boolean check(final char currentChar) {
    return seekedChar == currentChar || isSeekingSign(currentChar);
  }

  private boolean isSeekingSign(final char currentCharacter) {
    return seekNonLetterOrDigit && !Character.isLetterOrDigit(currentCharacter);
  }

  boolean isTokenSeek() {
    return ' ' == seekedChar;
  }

  boolean isSeeking(final char seekedChar) {
    return this.seekedChar == seekedChar;
  }
}
