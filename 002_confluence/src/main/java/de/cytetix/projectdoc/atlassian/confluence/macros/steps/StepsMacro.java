/*
 * Wraps the rich-text body of a block macro in a div that carries a steps CSS class, so the body's
 * ordered list can be styled step by step. licensedExecute builds a macro context and an attribute
 * renderer, picks the CSS class by print mode, and merges it into the css-classes parameter.
 * HtmlStyledOutput then writes the div's attributes, and the body is appended unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.steps;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.macros.HtmlStyledOutput;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides step by step layout for {@code <ol>} content.
 */
@SuppressWarnings("UnusedDeclaration")
public class StepsMacro extends LicenseMacro
{
  // ********************************* Fields *********************************

  /**
   * The unique name of the macro. {@value}
   */
  public static final String MACRO_NAME = "projectdoc-steps-macro";

  // ****************************** Constructors ******************************

  /**
   * The default constructor for IoC.
   * 
   * @param core
   *          technical services commonly used to provide macros in ProjectDoc.
   */
  public StepsMacro(final CoreMacroServices core)
  {
    super(core);
  }

  // ****************************** Methods ***********************************

  @Override
  public BodyType getBodyType()
  {
    // The body arrives as rendered rich text and is copied into the div without being parsed or
    // altered.
    return BodyType.RICH_TEXT;
  }

  @Override
  public OutputType getOutputType()
  {
    return OutputType.BLOCK;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    final StringBuilder buffer = new StringBuilder(1024);

    final ProjectdocMacroContext macroContext = createMacroContext(parameters,
        body, conversionContext);
    final I18NBean i18n = i18nService.createI18n();
    final SpaceAdminConsole console = spaceAdminCenter
        .ensureConsoleFor(conversionContext);

    final HtmlStyledOutput outputHelper = new HtmlStyledOutput(console, i18n);

    // Word mode selects projectdoc-steps-word instead of projectdoc-steps; nothing else in the
    // output depends on the print mode.
    final boolean isInWordMode = PrintQuirkMode.isPrinterAndInMode(
        macroContext, "word");
    final String cssClass = isInWordMode ? "projectdoc-steps-word"
        : "projectdoc-steps";

    buffer.append("<div ");

    // get classes
    String userCssClasses = MacroUtils.getParameterAsCss(parameters,
        "css-classes", null);
    // The chosen steps class always comes first, followed by any user classes. For a user value of
    // wide, the parameter becomes "projectdoc-steps wide"; blank user input leaves only the steps
    // class.
    if (StringUtils.isNotBlank(userCssClasses))
    {
      // This writes into the caller's parameters map and overwrites css-classes. renderAttributes
      // receives this same map, so the merged value must be stored there before that call.
      parameters.put("css-classes", cssClass + ' '
          + userCssClasses);
    }
    else
    {
      parameters.put("css-classes", cssClass);
    }

    // Attributes must be written before the closing '>' is appended, because the buffer already
    // holds the open "<div " tag.
    outputHelper.renderAttributes(conversionContext, parameters, buffer);
    buffer.append('>');

    buffer.append(body);

    buffer.append("</div>");

    final String result = buffer.toString();
    return result;
  }

}
