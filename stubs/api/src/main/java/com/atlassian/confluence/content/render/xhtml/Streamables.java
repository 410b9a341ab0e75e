/* Stand-in for Confluence's Streamables (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * Creates and reads {@link Streamable}s.
 */
public final class Streamables
{
  private Streamables()
  {
    // static use only.
  }

  public static Streamable from(final String content)
  {
    return writer -> writer.write(content);
  }

  public static String writeToString(final Streamable streamable)
  {
    final StringWriter writer = new StringWriter();
    try
    {
      streamable.writeTo(writer);
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return writer.toString();
  }
}
