/* Stand-in for Confluence's PlainTextMacroBody (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;

/**
 * A plain text body (<code>ac:plain-text-body</code>).
 */
public class PlainTextMacroBody implements MacroBody
{
  private final String text;

  public PlainTextMacroBody(final String text)
  {
    this.text = text;
  }

  @Override
  public String getBodyText()
  {
    return text;
  }

  @Override
  public Streamable getStorageBodyStream()
  {
    return Streamables.from(text);
  }
}
