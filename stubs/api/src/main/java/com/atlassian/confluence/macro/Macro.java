/* Stand-in for Confluence's Macro (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/**
 * A macro of storage format: executed with its parameters and body, it returns the view HTML.
 */
public interface Macro
{
  /**
   * The body a macro takes.
   */
  enum BodyType
  {
    NONE,
    PLAIN_TEXT,
    RICH_TEXT
  }

  /**
   * Whether a macro renders inline or as a block.
   */
  enum OutputType
  {
    INLINE,
    BLOCK
  }

  String execute(Map<String, String> parameters, String body, ConversionContext context)
      throws MacroExecutionException;

  BodyType getBodyType();

  OutputType getOutputType();
}
