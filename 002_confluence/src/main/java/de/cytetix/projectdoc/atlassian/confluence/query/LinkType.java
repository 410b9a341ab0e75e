package de.cytetix.projectdoc.atlassian.confluence.query;

/**
 * Qualifies relationships between documents that are established by property
 * values.
 */
public enum LinkType
{
  // ---  enum ----------------------------------------------------------------

  /**
   * Denotes a normal value that is just printed.
   */
  NO_LINK,

  /**
   * Denotes a link pointing to a tip.
   */
  LINK_TO_LEAF;

  // ****************************** Class Methods *****************************

  /**
   * Calculates the link type for the specified character.
   *
   * @param character
   *          the leading character in a value.
   * @return the type of the link for the specified character.
   */
  public static LinkType from(final char character)
  {
    // Only the leading character decides; '+' marks a link to a leaf, and any other character,
    // including whitespace, means a plain value.
    switch (character)
    {
      case '+':
        return LINK_TO_LEAF;

      default:
        return NO_LINK;
    }
  }

  // ******************************* Methods **********************************

  // --- business -------------------------------------------------------------

  /**
   * Returns {@code true} if the result is a link of any kind.
   *
   * @return {@code true} if the result is a link of any kind.
   */
  public boolean isLink()
  {
    // Written as "not NO_LINK" so that any link kind added later counts as a link without changing
    // this method.
    return this != NO_LINK;
  }

  /**
   * Returns {@code true} if the result is a link to a tip document.
   *
   * @return {@code true} if the result is a link to a tip document.
   */
  public boolean isLinkToLeaf()
  {
    return this == LINK_TO_LEAF;
  }
}
