/*
 * Maps the three title strategy ids "no-title", "file-name" and "path" to constants, and names the
 * property key SP_RENDER_TITLE under which a strategy can be stored. fromString is the only lookup
 * and never returns null.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

import javax.annotation.Nullable;

enum TitleStrategy
{
  // ********************************** Enumeration ************************************************

  NO_TITLE("no-title"), FILE_NAME("file-name"), PATH("path");

  // ****************************** Content Properties *********************************************

  static final PropertyName SP_RENDER_TITLE = new PropertyName(
      "projectdoc.extension.information-systems.code.attachment.title-strategy");

  // *************************************** Fields ************************************************

  final String id;

  // ************************************ Constructors *********************************************

  TitleStrategy(final String id)
  {
    this.id = id;
  }

  // ************************************* Utilities ***********************************************

  static TitleStrategy fromString(@Nullable final String id)
  {
    for (final TitleStrategy current : TitleStrategy.values())
    {
      // The comparison is made on the constant's own id, which is never null, so a null argument
      // fails every comparison instead of throwing.
      if (current.id.equals(id))
      {
        return current;
      }
    }

    // Unknown, null or differently cased ids fall back here; for example fromString("Path")
    // returns FILE_NAME because matching is case-sensitive.
    return FILE_NAME;
  }
}
