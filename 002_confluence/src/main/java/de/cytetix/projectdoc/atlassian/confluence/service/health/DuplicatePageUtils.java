package de.cytetix.projectdoc.atlassian.confluence.service.health;

import com.atlassian.confluence.pages.Page;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility operations used internally to check if a page is a duplicate.
 *
 */
final class DuplicatePageUtils
{
  // --- members --------------------------------------------------------------

  /**
   * A page name/title that contains a sequence {@code  #<number>} - so a space
   * is required - at the end of the text indicates that a document is a
   * duplicate of another document.
   */
  static final Pattern HASHMARK_PATTERN = Pattern.compile(" \\#\\d+$");

  /**
   * A page name/title that contains a sequence  {@code (<number>)} at the
   * end of the text indicates that a document is a duplicate of another
   * document.
   */
  static final Pattern PARENTHESES_PATTERN = Pattern.compile(" \\(\\d+\\)$");

  /**
   * The patterns to identify duplicates according to their title.
   */
  static final List<Pattern> TITLE_NAMING_PATTERNS = Collections
      .unmodifiableList(
          Arrays.asList(HASHMARK_PATTERN, PARENTHESES_PATTERN));

  // --- constructors ---------------------------------------------------------
  
  /**
   * Hidden constructor for utility class.
   */
  private DuplicatePageUtils()
  {
    // avoid instantiation.
  }

  // --- static --------------------------------------------------------------

  /**
   * Tests if the supplied page is a duplicate of another page that is deemed
   * to be the master.
   * 
   * @param page
   *          the page to test.
   * @return {@code true} if the page is considered to be a duplicate and
   *         {@code false} otherwise.
   */
  static boolean isDuplicate(Page page)
  {
    // A null page is reported as not being a duplicate rather than failing.
    if (page != null)
    {
      // The display title is matched, so only the visible title decides, e.g. "Index #2" or "Index
      // (3)".
      final String title = page.getDisplayTitle();
      return isDuplicate(title);
    }

    return false;
  }

  /**
   * Tests if the supplied page is a duplicate of another page that is deemed
   * to be the master.
   * 
   * @param title
   *          the page/document name to test.
   * @return {@code true} if the page is considered to be a duplicate and
   *         {@code false} otherwise.
   */
  static boolean isDuplicate(String title)
  {
    // The first pattern that matches decides; the order of the list only affects which pattern is
    // tried first, not the result.
    for (final Pattern pattern : TITLE_NAMING_PATTERNS)
    {
      // A null title is not handled here and would fail when the matcher is created.
      final Matcher matcher = pattern.matcher(title);
      // find() is enough because both patterns are anchored to the end with a leading space, so
      // "Index#2" or "Index (2) x" do not match.
      if (matcher.find())
      {
        return true;
      }
    }

    return false;
  }

}
