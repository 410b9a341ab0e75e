/* Stand-in for Confluence's MacroBody (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

/**
 * The body of a macro as written in storage format.
 */
public interface MacroBody
{
  /**
   * @return the body text: the plain text of a plain text body, the storage format of a rich
   *         text body.
   */
  String getBodyText();

  /**
   * @return the body as it is written inside the body element of the storage format.
   */
  Streamable getStorageBodyStream();
}
