/*
 * Maps an anchor name to a link target by appending the title suffix to form a page title;
 * createUrl logs that title at error level and returns null.
 */
package de.cytetix.projectdoc.extension.maven.tools.html;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The context that is needed to parse HTML.
 */
public class ParserContext {
  private static final Logger LOG =
      LoggerFactory.getLogger(ParserContext.class);

  private final String titleSuffix;

  public ParserContext(final String titleSuffix) {
    this.titleSuffix = titleSuffix;
  }

  public String createUrl(final String anchorId) {
    final String pageTitle = anchorId + titleSuffix;
    if (LOG.isErrorEnabled()) {
      LOG.error("Cannot resolve: " + pageTitle);
    }
    return null;
  }
}
