package de.cytetix.projectdoc.atlassian.confluence.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Retrieves the attribute information from the macro parameter and writes it to the buffer.
 */
public class HtmlStyledOutput
{
  // ********************************************************************************
  // === Constants ===
  // ********************************************************************************

  /**
   * The parameter name to set the identifier.
   */
  public static final String PARAM_ID = "identifier";

  /**
   * The parameter name to set the CSS class.
   */
  public static final String PARAM_CSS_CLASSES = "css-classes";

  /**
   * The parameter name to set the CSS styles.
   */
  public static final String PARAM_STYLES = "styles";

  // ********************************************************************************
  // === Attributes ===
  // ********************************************************************************

  /**
   * Used to resolve resources.
   */
  private final SpaceAdminConsole console;

  /**
   * Any text in macros can be translated.
   */
  private final I18NBean i18n;

  // ********************************************************************************
  // === Constructors ===
  // ********************************************************************************


  /**
   * Default constructor.
   *
   * @param console used to resolve resources.
   * @param i18n    any text in macros can be translated.
   */
  public HtmlStyledOutput(final SpaceAdminConsole console, final I18NBean i18n)
  {
    this.console = console;
    this.i18n = i18n;
  }

  // ********************************************************************************
  // === Methods ===
  // ********************************************************************************

  /**
   * Renders the attributes of the target item.
   *
   * @param conversionContext the context to resolve the ID from the console.
   * @param parameters        the macro parameters.
   * @param buffer            the buffer to write and append info to.
   */
  public void renderAttributes(final ConversionContext conversionContext,
                               final Map<String, String> parameters,
                               final StringBuilder buffer)
  {
    // A missing identifier parameter defaults to the empty string and is then skipped, so no id
    // attribute is written.
    final String idKey = MacroUtils.getParameter(parameters, PARAM_ID, "");
    if (StringUtils.isNotBlank(idKey))
    {
      // The parameter value is treated as a key. It is resolved through the space console first,
      // then through i18n, and only a non-blank result is written.
      final String id = resolve(idKey);
      if (StringUtils.isNotBlank(id))
      {
        EncodingUtils.appendEncodedIdAttribute(buffer, conversionContext, id);
      }
    }
    // The class attribute reads its parameter through the CSS-specific getter, while style uses
    // the plain getter. Both are resolved the same way afterwards.
    appendOptionalCssAttribute(parameters, i18n, console, buffer, "class", PARAM_CSS_CLASSES);
    appendOptionalAttribute(parameters, i18n, console, buffer, "style", PARAM_STYLES);
  }

  private void appendOptionalCssAttribute(final Map<String, String> parameters,
                                          final I18NBean i18n,
                                          final SpaceAdminConsole console,
                                          final StringBuilder newBody,
                                          final String attributeName,
                                          final String paramName)
  {
    // The i18n and console arguments are not read here. resolve uses the instance fields instead.
    final String cssKey = MacroUtils.getParameterAsCss(parameters, paramName, "");
    if (StringUtils.isNotBlank(cssKey))
    {
      final String css = resolve(cssKey);
      if (StringUtils.isNotBlank(css))
      {
        EncodingUtils.appendEncodedAttribute(newBody, attributeName, css);
      }
    }
  }

  private void appendOptionalAttribute(final Map<String, String> parameters,
                                       final I18NBean i18n,
                                       final SpaceAdminConsole console,
                                       final StringBuilder newBody,
                                       final String attributeName,
                                       final String paramName)
  {
    final String cssKey = MacroUtils.getParameter(parameters, paramName, "");
    if (StringUtils.isNotBlank(cssKey))
    {
      final String css = resolve(cssKey);
      if (StringUtils.isNotBlank(css))
      {
        EncodingUtils.appendEncodedAttribute(newBody, attributeName, css);
      }
    }
  }

  /**
   * Tries to resolve the key with the console and the i18n Bean.
   *
   * @param key the key to resolve.
   * @return the resolved value.
   */
  public String resolve(final String key)
  {
    // A blank key is returned as given, whether it is null, empty or whitespace, without any
    // lookup.
    if(StringUtils.isBlank(key))
    {
      return key;
    }

    String value = console.getPropertyAsString(key);
    // A console value, even an empty one, takes precedence. i18n is asked only when the console
    // has no property for the key.
    if (value == null)
    {
      value = i18n.getText(key);
    }
    return value;
  }
}
