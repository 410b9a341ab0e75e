package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.SelectedRenderedProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of {@link TemplateProperties} backed up by a
 * {@link Map map}.
 */
public final class MappedTemplateProperties implements TemplateProperties
{
  // --- members --------------------------------------------------------------

  private final String urlPath;

  /**
   * The map to lookup property definitions for the name identifying the
   * property.
   */
  private final Map<String, DocumentProperty> properties = new HashMap<>();

  // --- constructors ---------------------------------------------------------

  public MappedTemplateProperties()
  {
    // The URL path stays null, so getUrlPath returns null.
    this(null);
  }

  public MappedTemplateProperties(final String urlPath)
  {
    this.urlPath = urlPath;
  }

  // --- business -------------------------------------------------------------

  @Override
  public String getUrlPath()
  {
    return urlPath;
  }

  public MappedTemplateProperties withProperty(final String name,
      final String value)
  {
    // The value is always stored as a plain literal, whatever text it contains.
    final DocumentPropertyValue propertyValue =
        DocumentPropertyValue.createPlainLiteral(value);
    final DocumentProperty property =
        DocumentProperty.createProperty(name, propertyValue);

    // Adding the same name twice replaces the earlier property.
    properties.put(name, property);

    // Returns this instance so calls can be chained, for example withProperty("a",
    // "1").withProperty("b", "2").
    return this;
  }

  /**
   * Gets the property with the specified name out of the properties defined in
   * this document.
   * 
   * @param propertyName
   *          the name of the property.
   * @return the property if found, or {@code null} otherwise.
   */
  @Override
  public DocumentProperty getProperty(final String propertyName)
  {
    return properties.get(propertyName);
  }

  @Override
  public SelectedPropertyPath getSelectedPath(final String propertyName)
      throws UnsupportedOperationException
  {
    // Only plain name lookups are supported here, so callers needing selected paths must use
    // another implementation.
    throw new UnsupportedOperationException("Selected path not supported.");
  }

  /**
   * Not supported for this implementation.
   */
  @Override
  public SelectedRenderedProperty getSelectedProperty(
      final String propertyName) throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException(
        "Selected property not supported.");
  }
}
