/*
 * Builds the storage-format XHTML of one structured macro from three parts: a name, an ordered set
 * of parameters and a body buffer. render writes the markup into a caller's buffer. append can
 * nest other macros by rendering them into this body, so a tree of descriptors flattens into one
 * string.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Internal descriptor of a macro to be replaced into the page.
 */
public class MacroDescriptor
{
  // ********************************* Fields *********************************

  /**
   * The name of the macro.
   */
  private final String name;

  /**
   * The macro parameters.
   */
  private final Map<String, String> parameters = new LinkedHashMap<String, String>();

  /**
   * A buffer to hold the rendered content of the macro body.
   */
  private final StringBuilder body = new StringBuilder();

  // ****************************** Constructors ******************************
  public MacroDescriptor(final String name)
  {
    this.name = name;
  }

  // ********************************* Methods ********************************

  // --- factory ---

  public static MacroDescriptor createSection()
  {
    return new MacroDescriptor("projectdoc-section");
  }

  // --- business ---

  public void addParameter(final String name, final String value)
  {
    // Parameters are kept in a LinkedHashMap, so they render in the order they were added. Adding
    // a name again replaces its value but keeps its first position.
    parameters.put(name, value);
  }

  public String getParameter(final String name)
  {
    return parameters.get(name);
  }

  /**
   * Returns the internal body builder, so callers can keep appending to it directly.
   */
  public StringBuilder append(final String content)
  {
    body.append(content);
    return body;
  }

  public StringBuilder append(final MacroDescriptor macro)
  {
    // The nested macro is rendered at once, so later changes to it do not show up in this body.
    macro.render(body);
    return body;
  }

  public void appendPlaceholderText(final String placeholderText)
  {
    body.append("\n  <ac:placeholder>").append(placeholderText)
        .append("</ac:placeholder>");
  }

  public StringBuilder render(final StringBuilder buffer)
  {
    buffer.append("<ac:structured-macro ac:name=\"").append(name).append("\"");

    // With no parameters and an empty body the macro is self-closing. For example, createSection()
    // with nothing added renders as a single self-closing projectdoc-section element.
    if (parameters.isEmpty() && body.length() == 0)
    {
      buffer.append("/>\n");
      return buffer;
    }
    buffer.append('>');

    renderParameters(buffer);
    renderBody(buffer);

    buffer.append("</ac:structured-macro>\n");
    return buffer;
  }

  private void renderParameters(final StringBuilder buffer)
  {
    for (final Map.Entry<String, String> entry : parameters.entrySet())
    {
      buffer.append(' ').append("  <ac:parameter ac:name=\"")
          .append(entry.getKey()).append("\">").append(entry.getValue())
          .append("</ac:parameter>\n");
    }
  }

  private void renderBody(final StringBuilder buffer)
  {
    // An empty body leaves out the rich-text-body element even when parameters exist.
    if (body.length() > 0)
    {
      buffer.append("  <ac:rich-text-body>");
      buffer.append(body);
      buffer.append("</ac:rich-text-body>\n");
    }
  }

  @Override
  public String toString()
  {
    // The capacity of 128 is only an initial size hint for the buffer.
    return render(new StringBuilder(128)).toString();
  }
}
