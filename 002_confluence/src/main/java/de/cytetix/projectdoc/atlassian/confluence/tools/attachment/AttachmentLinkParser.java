/*
 * Collects the file names that link or button elements in an HTML fragment carry in their
 * data-projectdoc-attachment-filename attribute.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.attachment;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceId;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads the names of attached files referenced by links in an HTML fragment.
 */
public class AttachmentLinkParser {
  public List<String> parse(final @Nullable String fragment) {
    final List<String> fileNames = new ArrayList<>();

    // A null or blank fragment, or one without an anchor or button start tag, is not parsed, and
    // the result is an empty list rather than null.
    if (StringUtils.isNotBlank(fragment)
        && (fragment.contains("<a ") || fragment.contains("<button "))) {
      final Element document = Jsoup.parse(fragment);
      final Elements elements = PageReferenceId.calcReferenceElements(document);
      for (final Element element : elements) {
        final String fileName = element
            .attr("data-projectdoc-attachment-filename");
        // Elements with a missing or blank attribute are skipped, while duplicate names are kept.
        if (StringUtils.isBlank(fileName)) {
          continue;
        }

        fileNames.add(fileName);
      }
    }

    return fileNames;
  }
}
