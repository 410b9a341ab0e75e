package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;

/**
 * The renderer responsible for showing documents properties on a Confluence
 * page.
 */
interface DocumentPropertiesRenderer
{
  /**
   * Must be called once before any renderProperty call; writes the opening markup.
   */
  void init();

  void renderProperty(DocumentProperty property, String propertyName,
      String renderedValue);

  void renderProperty(String propertyName, String renderedValue,
      String normalizedRenderedValue);

  /**
   * Must follow the last renderProperty call to close the elements opened by init.
   */
  void close();

  @Override
  String toString();

  /**
   * When true, the caller should not render these properties at all.
   */
  boolean skip();
}
