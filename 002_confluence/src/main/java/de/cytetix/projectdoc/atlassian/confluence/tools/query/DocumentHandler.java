/*
 * Callback that receives each document a query produces, one at a time.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.query;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

public interface DocumentHandler
{
  void handle(PropertiesDocument document);
}
