/*
 * Declares the operations the increment code can call on its host: rendering and reading
 * normalized property values, resolving a ProjectdocDocument from a ConfluenceDocument, looking up
 * texts by key, and reading and writing content properties.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.util.Comparator;

public interface ProjectdocAccessContext
{
  String renderAndFetchNormalizedValue(DocumentProperty property);

  ProjectdocDocument fetchDocument(ConfluenceDocument confDoc);

  String getText(final String key);

  String fetchContentProperty(final PropertiesDocument source, final String key);

  String fetchContentProperty(Page target, String propertyName);

  String fetchRenderedValue(final DocumentWithProperties document, final String key);

  void writeContentProperty(final Page page, final String key, final String value);

  /**
   * Takes the parent document and a configuration string, and orders version strings with the
   * given comparator.
   */
  void updateSequence(final Page page, final ProjectdocDocument parent, final String incrementConfiguration,
      final Comparator<String> versionComparator);

}
