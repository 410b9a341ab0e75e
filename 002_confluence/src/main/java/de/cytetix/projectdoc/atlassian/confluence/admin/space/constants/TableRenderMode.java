package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.Translation;

public class TableRenderMode
{
  /**
   * The same "#" serves as the key for the translation lookup and as the final fallback heading.
   */
  private static final String DEFAULT_COUNTER_COLUMN_HEADER = "#";

  public static final PropertyName COUNTER_COLUMN_HEADER =
      new PropertyName("counter-column-header", true);

  // ********************************* Fields ***********************************

  private final ProjectdocMacroContext macroContext;

  /**
   * Translations take precedence over the space property when choosing the counter heading.
   */
  private final Translation translation;

  // ****************************** Constructors ********************************

  public TableRenderMode(final ProjectdocMacroContext macroContext,
      final Translation translation)
  {
    this.macroContext = macroContext;
    this.translation = translation;
  }

  // ****************************** Methods *************************************

  /**
   * Determines the name of the first column in a table with counted list
   * items.
   *
   * @return the name of the first column.
   */
  public String calcCounterColumnHeading()
  {
    // The order is translation, then space property, then "#". For example, with no translation
    // and the property set to "No.", the heading is "No.".
    String counterColumnHeading =
        translation.getTranslationOrNull(DEFAULT_COUNTER_COLUMN_HEADER);
    if (counterColumnHeading == null)
    {
      final String spaceControlledCounterColumnHeading =
          macroContext.getPropertyAsString(COUNTER_COLUMN_HEADER);
      if (null != spaceControlledCounterColumnHeading)
      {
        counterColumnHeading = spaceControlledCounterColumnHeading;
      }
      else
      {
        counterColumnHeading = DEFAULT_COUNTER_COLUMN_HEADER;
      }
    }
    // The result is HTML decoded, so entity text such as &amp;num; in the property becomes plain
    // text.
    return EncodingUtils.htmlDecode(counterColumnHeading);
  }
}
