package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.SelectedRenderedProperty;

import javax.annotation.Nullable;

/**
 * A template properties that returns always {@code null} for the properties,
 * i.e. all properties are considered to be undefined in this implementation.
 */
public class EmptyTemplateProperties implements TemplateProperties
{
  // --- business -------------------------------------------------------------

  /**
   * Returns {@code null}.
   * 
   * @param propertyName
   *          has no effect.
   * @return {@code null} always.
   */
  @Override
  @Nullable
  public DocumentProperty getProperty(final String propertyName)
  {
    // Unlike MappedTemplateProperties, no method here throws UnsupportedOperationException, so
    // this class can stand in for a source that defines nothing.
    return null;
  }

  /**
   * Returns {@code null}.
   * 
   * @param propertyName
   *          has no effect.
   * @return {@code null} always.
   */
  @Override
  @Nullable
  public SelectedRenderedProperty getSelectedProperty(
      final String propertyName)
  {
    return null;
  }

  /**
   * Returns {@code null}.
   * 
   * @param propertyName
   *          has no effect.
   * @return {@code null} always.
   */
  @Override
  @Nullable
  public SelectedPropertyPath getSelectedPath(final String propertyName)
  {
    return null;
  }

  /**
   * Returns {@code null}.
   * 
   * @return {@code null} always.
   */
  @Nullable
  @Override
  public String getUrlPath()
  {
    // With no URL path, callers get null just as they would from a missing document and space.
    return null;
  }
}
