/*
 * Maps the filter-mode parameter text to a mode; fromString compares ids exactly and
 * case-sensitively, so "hide" gives HIDE, while null, "Hide" or any unknown text falls back to
 * REMOVE.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.section;

enum FilterMode
{
  // ******************************** Constants *******************************

  REMOVE("remove"), HIDE("hide");

  // ********************************** Fields ********************************

  private final String id;

  // ***************************** Constructors *******************************

  FilterMode(final String id)
  {
    this.id = id;
  }

  // ******************************* Methods **********************************

  static FilterMode fromString(final String value)
  {
    for (final FilterMode mode : values())
    {
      if (mode.id.equals(value))
      {
        return mode;
      }
    }

    return REMOVE;
  }
}
