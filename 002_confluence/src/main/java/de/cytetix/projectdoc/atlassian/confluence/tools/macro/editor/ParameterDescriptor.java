/*
 * Names one macro parameter and says whether its name is shown beside its value. The same
 * descriptor reads the value from a request for display (add, append) and writes it from a
 * parameter map into a placeholder URL (appendToUrl). The names put into the image URL are
 * therefore the ones the image later reads back. Null or empty values are skipped by all three
 * methods.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.macro.editor;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class ParameterDescriptor
{
  // ********************************* Fields *********************************

  private final String name;

  /**
   * When true, output reads name=value, for example where=status=open; when false, only the value
   * appears.
   */
  private final boolean showName;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  private ParameterDescriptor(final String name, final boolean showName)
  {
    this.name = name;
    this.showName = showName;
  }

  // ****************************** Inner Classes *****************************

  // ****************************** Inner Interfaces **************************

  // ****************************** Class Methods *****************************

  public static ParameterDescriptor create(final String name,
      final boolean showName)
  {
    return new ParameterDescriptor(name, showName);
  }

  // ****************************** Instance Methods **************************

  public StringBuilder append(final HttpServletRequest request,
      final StringBuilder buffer)
  {
    // The value arrives decoded through RenderingUtils.getParameterValue; nothing is appended when
    // it is null or empty.
    final String value = RenderingUtils.getParameterValue(request, name);
    if (StringUtils.isNotEmpty(value))
    {
      if (showName)
      {
        buffer.append(name).append('=');
      }
      buffer.append(value);
    }
    return buffer;
  }

  public void add(final HttpServletRequest request, final List<String> lines)
  {
    final String value = RenderingUtils.getParameterValue(request, name);
    if (StringUtils.isNotEmpty(value))
    {
      if (showName)
      {
        lines.add(name + '=' + value);
      }
      else
      {
        lines.add(value);
      }
    }
  }

  /**
   * Prefixes '&', so the buffer must already hold a query part. For select=Name it appends
   * &select=Name, with both name and value run through EncodingUtils.encodeUrl.
   */
  public StringBuilder appendToUrl(final StringBuilder buffer,
      final Map<String, String> parameters)
  {
    final String value = parameters.get(name);
    if (StringUtils.isNotEmpty(value))
    {
      buffer.append('&').append(EncodingUtils.encodeUrl(name)).append('=')
          .append(EncodingUtils.encodeUrl(value));
    }
    return buffer;
  }

  // ********************************* Methods ********************************

  @Override
  public String toString()
  {
    // For example select:true.
    return name + ":" + showName;
  }
}
