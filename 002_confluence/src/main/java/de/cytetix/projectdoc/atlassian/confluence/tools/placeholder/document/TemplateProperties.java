/*
 * Source of values for TemplatePlaceholderReplacer: plain properties by name, selected property
 * paths by placeholder identifier, and the document URL path. Each lookup may return null when
 * nothing matches.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;

import javax.annotation.Nullable;

public interface TemplateProperties
{
  @Nullable
  DocumentProperty getProperty(String name);

  @Nullable
  SelectedPropertyPath.SelectedRenderedProperty getSelectedProperty(String name);

  @Nullable
  SelectedPropertyPath getSelectedPath(String identifier);

  @Nullable
  String getUrlPath();
}
