/* Stand-in for Confluence's RichTextMacroBody (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;

/**
 * A rich text body (<code>ac:rich-text-body</code>) in storage format.
 */
public class RichTextMacroBody implements MacroBody
{
  private final Streamable storage;

  private RichTextMacroBody(final Streamable storage)
  {
    this.storage = storage;
  }

  public static RichTextMacroBody withStorage(final Streamable storage)
  {
    return new RichTextMacroBody(storage);
  }

  @Override
  public String getBodyText()
  {
    return Streamables.writeToString(storage);
  }

  @Override
  public Streamable getStorageBodyStream()
  {
    return storage;
  }
}
