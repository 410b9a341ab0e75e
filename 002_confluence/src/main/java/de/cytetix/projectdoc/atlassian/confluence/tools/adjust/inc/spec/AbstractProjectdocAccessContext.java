/*
 * Implements the rendered-value lookup shared by access contexts. It finds the named property on
 * the document and, if the property exists, hands it to the subclass's
 * renderAndFetchNormalizedValue. A missing property yields null.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;

public abstract class AbstractProjectdocAccessContext
    implements ProjectdocAccessContext
{
  protected AbstractProjectdocAccessContext()
  {
    // nothing to do.
  }

  @Override
  public String fetchRenderedValue(final DocumentWithProperties document,
      final String propertyName)
  {
    final DocumentProperty property = document.getProperty(propertyName);
    if (property != null)
    {
      final String value = renderAndFetchNormalizedValue(property);
      return value;
    }
    else
    {
      return null;
    }
  }
}
