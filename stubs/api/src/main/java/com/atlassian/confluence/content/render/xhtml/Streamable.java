/* Stand-in for Confluence's Streamable (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.Writer;

/**
 * Content that writes itself to a writer.
 */
public interface Streamable
{
  void writeTo(Writer writer) throws IOException;
}
