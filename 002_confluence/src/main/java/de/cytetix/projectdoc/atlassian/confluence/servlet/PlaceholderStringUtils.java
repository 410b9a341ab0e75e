package de.cytetix.projectdoc.atlassian.confluence.servlet;

import com.atlassian.confluence.macro.browser.beans.MacroMetadata;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the texts shown on macro placeholder images.
 */
final class PlaceholderStringUtils
{
  // ********************************* Fields *********************************

  private static final String SEPARATOR = " | ";

  // ****************************** Constructors ******************************

  private PlaceholderStringUtils()
  {
  }

  // ********************************* Methods ********************************

  /**
   * Returns the non-blank parameter values of the macro, each preceded by " | ", for example
   * " | Description | 2". The result is empty if no parameter has a value.
   */
  static String createParametersString(final MacroDefinition macroDefinition,
      @Nullable final MacroMetadata macroMetadata)
  {
    final StringBuilder buffer = new StringBuilder(128);
    // Values appear in the iteration order of the parameter map; parameter names are not shown.
    for (final Map.Entry<String, String> parameter : macroDefinition
        .getParameters().entrySet())
    {
      final String value = parameter.getValue();
      // Blank values are skipped, so they leave no empty " | " segment.
      if (StringUtils.isNotBlank(value))
      {
        buffer.append(SEPARATOR).append(value);
      }
    }
    return buffer.toString();
  }

  /**
   * Shortens the text to at most the given length, ending a shortened text with "...".
   */
  static String truncate(final String text, final int maxLength)
  {
    // abbreviate needs a maximum length of at least 4 and throws otherwise; "Description" with 8
    // gives "Descr...".
    return StringUtils.abbreviate(text, maxLength);
  }
}
