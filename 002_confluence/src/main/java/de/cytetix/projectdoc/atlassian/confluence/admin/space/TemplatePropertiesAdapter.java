/*
 * Exposes a space admin console's properties to template placeholder replacement, unwrapping each
 * space property into its document property. Selected-property lookups throw. Paths are parsed
 * straight from the given name, and the URL path comes from the console's space.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;

/**
 * Template replacers needs access to other properties of the document. To
 * support this, the console provides an adapter for this purpose.
 */
public class TemplatePropertiesAdapter implements TemplateProperties
{
  private final SpaceAdminConsole console;

  public TemplatePropertiesAdapter(final SpaceAdminConsole console)
  {
    this.console = console;
  }

  @Override
  public DocumentProperty getProperty(final String propertyName)
  {
    // Null when the console has no property of that name; otherwise the wrapped document property,
    // which may itself be null.
    final SpaceProperty spaceProperty = console.getProperty(propertyName);
    if (spaceProperty == null)
    {
      return null;
    }
    return spaceProperty.getProperty();
  }

  @Override
  public SelectedPropertyPath.SelectedRenderedProperty getSelectedProperty(
      final String propertyName) throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException("Selected property not supported.");
  }

  @Override
  public String getUrlPath()
  {
    // Yields null when the console has no space.
    final Space space = console.getSpace();
    if (space != null)
    {
      return space.getUrlPath();
    }
    return null;
  }

  @Override
  public SelectedPropertyPath getSelectedPath(final String propertyName)
  {
    return SelectedPropertyPath.fromString(propertyName);
  }

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();
    buffer.append(console);
    return buffer.toString();
  }
}
