/*
 * Inline macro that replaces its rich-text body with a single number computed from that body by
 * HtmlTableAndListUtils.count. When the css parameter is set, the number is wrapped in a span
 * whose class is the normalized parameter value; otherwise the bare number is returned as text.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.table;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlTableAndListUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a simple count of table rows.
 */
@SuppressWarnings("UnusedDeclaration")
public class CountMacro extends LicenseMacro
{
  // ****************************** Constants *********************************

  /**
   * The defined parameter name to the CSS class for the wrapping {@code span}
   * element of the field. {@value}
   */
  static final String PARAM_CSS_CLASS = "css";

  // ****************************** Constructors ******************************

  /**
   * The default constructor for IoC.
   */
  public CountMacro(final CoreMacroServices core)
  {
    super(core);
  }

  // ****************************** Methods ***********************************

  @Override
  public BodyType getBodyType()
  {
    return BodyType.RICH_TEXT;
  }

  @Override
  public OutputType getOutputType()
  {
    return OutputType.INLINE;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // The body itself is never echoed; only this count reaches the output.
    final int count = HtmlTableAndListUtils.count(body);
    final String css = MacroUtils.getParameterAsCss(parameters,
        PARAM_CSS_CLASS, null);
    // A blank or missing css parameter falls through to the plain number, for example "3" rather
    // than a span.
    if (StringUtils.isNotBlank(css))
    {
      // The parameter value passes through EncodingUtils.normalizeToCssSelector before it is
      // placed in the single-quoted class attribute.
      return "<span class='" + EncodingUtils.normalizeToCssSelector(css) + "'>"
          + count + "</span>";
    }
    return String.valueOf(count);
  }

}
