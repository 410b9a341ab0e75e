/*
 * Writes one debug line to the "templatePlaceholders" health-check log, listing the unresolved
 * placeholder identifiers of a document's page.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.util.List;

import org.slf4j.Logger;

public final class UnresolvedPlaceholderHelper
{
  private UnresolvedPlaceholderHelper()
  {
    // nothing to do.
  }

  /**
   * Does nothing for an empty list or when debug is off. Example: ["a", "b"] yields "<page
   * reference> contains 2 unresolved placeholders: a, b".
   */
  public static void healthLog(final PropertiesDocument document,
      final List<String> unresolvedPlaceholders)
  {
    if (!unresolvedPlaceholders.isEmpty())
    {
      final Logger log = ProjectdocLoggingComponents
          .getHealthCheckLog("templatePlaceholders");
      if (log.isDebugEnabled())
      {
        final StringBuilder buffer = new StringBuilder(128);
        final Page page = document.getPage();
        buffer.append(PageUtils.toReferenceString(page)).append(" contains ")
            .append(unresolvedPlaceholders.size())
            .append(" unresolved placeholders: ");
        for (final String placeholder : unresolvedPlaceholders)
        {
          buffer.append(placeholder).append(", ");
        }
        // Cuts the trailing ", " left after the last identifier; the list is non-empty here, so
        // the buffer always holds it.
        buffer.setLength(buffer.length() - 2);
        log.debug(buffer.toString());
      }
    }
  }
}
