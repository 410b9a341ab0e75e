package de.cytetix.projectdoc.atlassian.confluence.macros.quote;

/**
 * Constants of space properties for the quote macros.
 */
final class SpaceProperties {
  /**
   * The default page prefix that is prepended to page numbers.
   */
  static final String DEFAULT_PAGE_PREFIX = "quote-page-prefix";

  /**
   * Specifies, if the page number is separated from the prefix with whitespace.
   */
  static final String DEFAULT_PAGE_PREFIX_SEPARATE = "quote-page-prefix-separate";

  /**
   * A regular expression to suppress the page prefix if the page number is made
   * of letters.
   */
  static final String SUPPRESS_PAGE_PREFIX_ON_LETTER = "quote-page-prefix-suppress-on-letter";

  /**
   * Should the date of the quote be enclosed in brackets? Default is to render
   * with brackets. The value is a boolean.
   */
  static final String RENDER_DATE_WITH_BRACKETS = "quote-macro-render-date-with-brackets";

  /*
   * Suppress the default constructor to ensure non-instantiability.
   */
  private SpaceProperties() {
    // ensure non-instantiability
  }
}
