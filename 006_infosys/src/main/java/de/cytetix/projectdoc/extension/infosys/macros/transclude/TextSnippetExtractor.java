package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Extracts information from text based files based on a reference id or on
 * line numbers. A snippet starts after the first line containing the reference
 * id and ends before the next line containing it. If extra snippet markers are
 * requested, these lines must also contain <i>SNIPPET START</i> or
 * <i>SNIPPET END</i>.
 */
public class TextSnippetExtractor implements SnippetExtractor {
  // ***********************************************************************************************
  // CONSTANTS
  // ***********************************************************************************************

  /**
   * The marker at the start of the snippet.
   */
  private static final String SNIPPET_START = "SNIPPET START";

  /**
   * The marker at the end of the snippet.
   */
  private static final String SNIPPET_END = "SNIPPET END";

  // ********************************* Fields
  // ***********************************************

  /**
   * The resource bundle to access i18n strings.
   */
  private final I18NBean i18n;

  /**
   * The URL to fetch information from: only used to generate an error message.
   */
  private final String url;

  /**
   * Indicates if the lines starting and ending a snippet must contain the
   * <code>SNIPPET START</code> or <code>SNIPPET END</code> marker and a blank
   * in front of the snippet reference id.
   */
  private final boolean useExtraSnippetMarker;

  // ********************************* Constructors
  // *******************************************

  /**
   * Initializes this instance.
   * 
   * @param i18n
   *          the resource bundle to access i18n strings.
   * @param url
   *          the URL the text is taken from: only used to generate an error
   *          message.
   * @param useExtraSnippetMarker
   *          the flag to indicate if the snippet markers and a space before the
   *          reference id are required.
   */
  public TextSnippetExtractor(final I18NBean i18n, final String url,
      final boolean useExtraSnippetMarker) {
    this.i18n = i18n;
    this.url = url;
    this.useExtraSnippetMarker = useExtraSnippetMarker;
  }

  // ********************************* Methods *****************************************************

  /** {@inheritDoc} */
  @Override
  public String extractSnippet(final LineNumbersMatcher matcher, final Reader in)
      throws IOException, NumberFormatException {
    // Line numbers are 1-based and reading stops after the matcher's maximum line, so the rest of
    // a long file is never read.
    final BufferedReader bin = new BufferedReader(in);
    final StringBuilder buffer = new StringBuilder(4096);
    int currentLineNumber = 1;
    String line = bin.readLine();
    while (line != null && currentLineNumber <= matcher.getMaxLine()) {
      if (matcher.matches(currentLineNumber)) {
        buffer.append(line).append('\n');
      }

      line = bin.readLine();
      currentLineNumber++;
    }

    // Common indentation is removed only from the selected lines, not from the whole file.
    return unpadLeft(buffer.toString());
  }

  /** {@inheritDoc} */
  @Override
  public String extractSnippet(final String refId, final Reader in)
      throws IOException, RuntimeException {
    final BufferedReader bin = new BufferedReader(in);
    final StringBuilder buffer = new StringBuilder(4096);

    // With extra markers a blank must come before the id, so a line with "xfoo" does not match a
    // snippet id "foo".
    final String idTag = useExtraSnippetMarker ? ' ' + refId : refId;
    boolean copy = false;
    boolean endFound = false;
    String line = bin.readLine();
    while (line != null) {
      if (!copy) {
        // The first line that matches the id only opens the snippet and is never copied itself.
        if (!useExtraSnippetMarker || line.contains(SNIPPET_START)) {
          if (line.contains(idTag)) {
            copy = true;
          }
        }
      } else {
        // The closing marker line is not copied either. If the end is never found, an error is
        // raised.
        if (!useExtraSnippetMarker || line.contains(SNIPPET_END)) {
          if (line.contains(idTag)) {
            endFound = true;
            break;
          }
        }

        buffer.append(line).append('\n');
      }

      line = bin.readLine();
    }

    // An error is raised for an id that never opened a snippet or whose snippet was never closed.
    return returnSnippet(refId, buffer, copy, endFound);
  }

  private String returnSnippet(final String refId, final StringBuilder buffer,
      final boolean copy, final boolean endFound) throws RuntimeException {
    // The error message gets the negation word in its third and fourth arguments only for the
    // parts that failed.
    if (copy && endFound) {
      return unpadLeft(buffer.toString());
    }
    else {
      final String not = i18n
          .getText("projectdoc.macros.infosys.transclude.snippet-id.error.not");
      final String message = i18n.getText(
          "projectdoc.macros.infosys.transclude.snippet-id.error", new Object[] {
              url, refId, copy ? "" : ' ' + not, endFound ? "" : ' ' + not });
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Removes blanks and tabs at the beginning of each line that are in excess
   * from the rest.
   * 
   * @param input
   *          the input to process
   * @return the string with blank and tab padding reduced.
   * @throws NullPointerException
   *           if input is <code>null</code>.
   */
  public static String unpadLeft(final String input)
      throws NullPointerException {
    // Empty lines are kept, so blank lines and a leading newline survive in the result.
    final String[] tokens = StringUtils.removeEnd(input, "\n").split("\n", -1);
    final List<String> lines = new ArrayList<String>(tokens.length);
    int minCount = Integer.MAX_VALUE;
    for (final String line : tokens) {
      lines.add(line);

      if (StringUtils.isBlank(line)) {
        continue;
      }

      final int whitespaceCount = countLeftWhitespaces(line);
      if (minCount > whitespaceCount) {
        minCount = whitespaceCount;

        // Zero is the smallest count possible, so the input is returned unchanged without scanning
        // the rest.
        if (minCount == 0) {
          return input;
        }
      }
    }

    // Every line was blank, so there is no common indentation to strip.
    if (minCount == Integer.MAX_VALUE) {
      return input;
    }

    return unpadLeft(input, lines, minCount);
  }

  private static int countLeftWhitespaces(final String line) {
    final int length = line.length();
    for (int i = 0; i < length; i++) {
      if (!Utils.isWhitespaceOrSimilar(line.charAt(i))) {
        return i;
      }
    }

    // A line made only of whitespace counts its full length, though blank lines are skipped before
    // this is called.
    return length;
  }

  private static String unpadLeft(final String input, final List<String> lines,
      final int startIndex) {
    final StringBuilder buffer = new StringBuilder(input.length());
    for (final String line : lines) {
      // blank lines may be shorter than the common indentation
      final String unpadded =
          line.length() > startIndex ? line.substring(startIndex) : "";
      buffer.append(unpadded).append('\n');
    }

    // The trailing newline is kept only if the input had one. Otherwise the newline added after
    // the last line is chopped.
    if (input.endsWith("\n")) {
      return buffer.toString();
    }

    return StringUtils.chop(buffer.toString());
  }
}
