package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Supports the extraction of strings indicate some place to insert other
 * placeholder and the replacement string for this placeholder.
 */
abstract class AbstractPlaceholderExtractor implements PlaceholderExtractor
{
  // ********************************* Fields *********************************

  /**
   * The placeholder strings to replace. These strings are bound in
   * <code>${}</code>.
   */
  private final List<String> placeholderList = new ArrayList<String>();

  /**
   * The placeholder strings with an HTML encoding to replace. These strings are
   * bound in <code>${}</code>.
   */
  private final List<String> placeholderEncodedList = new ArrayList<String>();

  /**
   * The replacement strings for the placeholders.
   */
  private final List<String> replacementList = new ArrayList<String>();

  // **************************** Initialization ******************************

  /**
   * Hidden constructor.
   */
  protected AbstractPlaceholderExtractor()
  {
    // nothing to do.
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPlaceholders()
  {
    // Only replacements are counted. Every subclass adds a placeholder and a replacement together,
    // so the lists stay the same length.
    return !replacementList.isEmpty();
  }

  /**
   * Returns the placeholders defined with standard encoding.
   *
   * @return the placeholders.
   */
  @Override
  public String[] getPlaceholderList()
  {
    return placeholderList.toArray(new String[placeholderList.size()]);
  }

  /**
   * Returns the placeholders defined with an HTML encoding.
   *
   * @return the placeholders.
   */
  @Override
  public String[] getEncodedPlaceholderList()
  {
    return placeholderEncodedList.toArray(new String[placeholderList.size()]);
  }

  /**
   * Returns the replacements.
   *
   * @return the replacements.
   */
  @Override
  public String[] getPlaceholderReplacements()
  {
    return replacementList.toArray(new String[replacementList.size()]);
  }

  /**
   * Adds the key twice, as raw text and as HTML-encoded text, both wrapped as ${key}. The two
   * placeholder lists therefore keep the same index as the replacement list.
   */
  protected final void addPlaceholder(final String key)
  {
    placeholderList.add("${" + key + '}');
    placeholderEncodedList.add("${" +
        EncodingUtils.htmlEncode(key) + '}');
  }

  /**
   * Must be called once for each addPlaceholder call, in the same order. Otherwise placeholders
   * and replacements no longer pair up by index.
   */
  protected final void addReplacement(final String replacement)
  {
    replacementList.add(replacement);
  }
}
