package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.cdata;

import javax.annotation.CheckForNull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Calls into jSoup whose form differs between jSoup versions, so callers do not depend on the
 * version on the class path.
 */
public final class JSoupVersion
{
  // ****************************** Constructors ******************************

  private JSoupVersion()
  {
  }

  // ****************************** Methods ***********************************

  /**
   * Returns the head element of the document, or null if it has none.
   */
  @CheckForNull
  public static Element head(final Document document)
  {
    // This is the only place the call is made, so a change between jSoup versions touches only
    // this line. Callers still check for null, as annotated.
    return document.head();
  }
}
