/*
 * Renders a selection property value as an inline Confluence macro that takes no body. The modern
 * execute resolves a page context and delegates to the legacy execute. The legacy execute turns
 * the raw value into a localized, HTML-escaped label. The modern execute then wraps that label in
 * a span that carries CSS classes and the entity id. Subclasses change only the name, which picks
 * the i18n key family, the default value and the opening span.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A macro to render the value of a selection.
 */
public class SelectionMacro implements Macro
{
  // ********************************** Fields **********************************

  /**
   * The name (without the text properties notation part) of the parameter
   * containing the value of the enum.
   */
  private static final String PARAM_NAME_ENUM_VALUE = "value";

  /**
   * May be null; the legacy execute then shows the raw value instead of a localized label.
   */
  private final I18nResolver i18n;

  // ****************************** Initialization ******************************

  public SelectionMacro(final I18nResolver i18n)
  {
    this.i18n = i18n;
  }

  // ******************************** Overwrite *********************************

  @Override
  public BodyType getBodyType()
  {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType()
  {
    return OutputType.INLINE;
  }

  public String execute(final Map parameters, final String body,
      final RenderContext renderContext) throws MacroException
  {
    // Unchecked assignment from the raw map, relying on the macro framework to supply string
    // values.
    final Map<String, String> parametersWithStringValues = parameters;

    // getDefaultValue() is passed as the fallback for the value parameter, so subclasses control
    // what an absent parameter renders as.
    final String value = MacroUtils.getParameter(parametersWithStringValues,
        PARAM_NAME_ENUM_VALUE, getDefaultValue());
    // An empty value is returned as is, with no i18n lookup and no escaping.
    if (StringUtils.isEmpty(value))
    {
      return value;
    }

    final String type = getName();
    // The key is built from the macro name and the value: name projectdoc-priority with value high
    // gives
    // "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-priority.param.value.value.high.label".
    final String key = "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence."
        + type + ".param.value.value." + value + ".label";
    final String label = i18n != null ? i18n.getText(key) : value;
    // Falls back to the raw value when no resolver is set or it returns null; either way the text
    // is escaped before it reaches HTML.
    return StringEscapeUtils.escapeHtml4(label != null ? label : value);
  }

  protected String getDefaultValue()
  {
    return "";
  }

  /**
   * Selects the i18n key family in the legacy execute; each subclass overrides it with its own
   * macro name.
   */
  protected String getName()
  {
    return "projectdoc-selection";
  }
  
  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext) throws MacroExecutionException
  {
    try
    {
      final String value = MacroUtils.getParameter(parameters,
          PARAM_NAME_ENUM_VALUE, getDefaultValue());

      // Prefers the entity's own page context and uses the conversion context's page context only
      // when there is no entity.
      final PageContext pageContext; 
      final ContentEntityObject entity = conversionContext.getEntity();
      if (entity != null)
      {
        pageContext = entity.toPageContext();
      }
      else
      {
        pageContext = conversionContext.getPageContext();
      }
      
      // PageContext is a RenderContext, so this call goes to the legacy execute above; the value
      // parameter is read again there.
      final String content = execute(parameters, body, pageContext);

      final StringBuilder buffer = new StringBuilder();
      // The class suffix uses the raw value, not the localized label, so styling stays the same
      // across languages.
      surroundWithSpanBegin(parameters, body, conversionContext, buffer, value);
      buffer.append(content);
      surroundWithSpanEnd(buffer);

      return buffer.toString();
    }
    catch (final MacroException e)
    {
      // Wraps the legacy exception so callers see the exception type of the modern macro API.
      throw new MacroExecutionException(e);
    }
  }

  protected void surroundWithSpanBegin(Map<String, String> parameters,
      String body, ConversionContext conversionContext, StringBuilder buffer,
      final String content)
  {
    buffer.append("<span ");
    // Escaping and then replacing apostrophes keeps the value from closing the single-quoted class
    // attribute.
    buffer.append("class='pd-document-property-value-")
        .append(StringUtils.replace(StringEscapeUtils.escapeHtml4(content), "'", "&#39;"))
        .append(" projectdoc-selection")
        .append("'");

    appendEntityId(buffer, conversionContext);

    buffer.append(">");
  }

  /**
   * Adds a double-quoted data-projectdoc-id attribute only when the context has an entity.
   */
  protected void appendEntityId(StringBuilder buffer,
      final ConversionContext conversionContext)
  {
    final ContentEntityObject entity = conversionContext.getEntity();
    if (entity != null)
    {
      final String entityId = entity.getIdAsString();
      buffer.append(' ')
          .append("data-projectdoc-id")
          .append("=\"")
          .append(entityId)
          .append('"');
    }
  }

  /**
   * Writes name='value' followed by a space, so consecutive calls stay separated; the value is
   * written as given.
   */
  protected void appendTag(final StringBuilder buffer, final String tag,
      final String value)
  {
    buffer.append(tag).append("=").append("'").append(value).append("' ");
  }

  private void surroundWithSpanEnd(final StringBuilder buffer)
  {
    buffer.append("</span>");
  }
}
