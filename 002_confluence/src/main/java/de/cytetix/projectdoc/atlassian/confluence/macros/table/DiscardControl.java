/*
 * Reads the discard macro parameter once and turns it into boolean flags that row filters test.
 * Each flag is set when its token occurs anywhere in the parameter text. Several tokens can
 * therefore be combined in one value, and their order does not matter.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.table;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

/**
 * Provides parameter facilities for rows to remove.
 */
class DiscardControl
{
  // ****************************** Constants *********************************

  private static final String DISCARD = "discard";

  private static final String DISCARD_EMPTY = "empty";

  private static final String DISCARD_FULL = "full";

  private static final String DISCARD_PARTIAL = "partial";

  private static final String DISCARD_NO_LINKS = "no-links";

  private static final String DISCARD_NO_ITEMS = "no-items";

  private static final String DISCARD_CHECKED = "is-checked";

  private static final String DISCARD_UNCHECKED = "is-not-checked";

  private static final String DISCARD_STRIKETHROUGH = "strikethrough";

  /**
   * NAME.getName() also serves as the prefix of the activation property read in the constructor.
   */
  protected static final PropertyName NAME = new PropertyName(
      "projectdoc.projectdoc-table-merger-macro.param.discard", DISCARD);

  // ********************************* Fields *********************************

  protected final boolean discardEmpty;

  protected final boolean discardFull;

  protected final boolean discardPartial;

  protected final boolean discardNoLinks;

  protected final boolean discardNoItems;

  protected final boolean discardChecked;

  protected final boolean discardUnchecked;

  protected final boolean discardStrikethrough;

  // ****************************** Constructors ******************************

  protected DiscardControl(final MacroParameterConfig parameterConfig)
  {
    // Without a discard parameter the value is "empty", so by default only discardEmpty is set.
    final String discard = parameterConfig.getParameter(NAME, DISCARD_EMPTY);
    final boolean isDiscardNoItems = discard.contains(DISCARD_NO_ITEMS);
    // no-items needs both the token and the activation property, which defaults to true. With the
    // property turned off, the token no longer filters by items but still implies discardEmpty
    // below.
    discardNoItems = parameterConfig.getPropertyAsBoolean(
        NAME.getName() + ".activate." + DISCARD_NO_ITEMS, true)
        && isDiscardNoItems;
    discardNoLinks = discard.contains(DISCARD_NO_LINKS);
    // Any of no-items, no-links or empty turns on empty-row discarding. For example, "no-links,
    // is-checked" sets discardNoLinks, discardEmpty and discardChecked.
    discardEmpty = discardNoItems || isDiscardNoItems || discardNoLinks
        || discard.contains(DISCARD_EMPTY);
    discardFull = discard.contains(DISCARD_FULL);
    discardPartial = discard.contains(DISCARD_PARTIAL);
    discardChecked = discard.contains(DISCARD_CHECKED);
    discardUnchecked = discard.contains(DISCARD_UNCHECKED);
    discardStrikethrough = discard.contains(DISCARD_STRIKETHROUGH);
  }

}
