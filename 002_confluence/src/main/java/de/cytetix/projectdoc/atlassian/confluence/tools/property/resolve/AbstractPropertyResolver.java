package de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Common resolving functionality.
 */
public class AbstractPropertyResolver
{
  // ********************************* Fields ***********************************

  /**
   * The accessor for retrieving values of parent properties.
   */
  private final PropertyValueAccessor properties;

  /**
   * Default constructor.
   */
  protected AbstractPropertyResolver(final PropertyValueAccessor properties)
  {
    this.properties = properties;
  }

  // ********************************* Methods **********************************

  // --- helper ------------------------------------------------------------

  /**
   * Resolves the properties of the specified space.
   * 
   * @param spaceProperty
   *          the space associated with its properties.
   * @return a new instance of a space associated with its resolved properties.
   */
  @CheckForNull
  public SpaceProperty resolve(final SpaceProperty spaceProperty)
  {
    // A null space yields null rather than a SpaceProperty wrapping a null property.
    if (spaceProperty == null)
    {
      return null;
    }

    final DocumentProperty documentProperty = spaceProperty.getProperty();
    // Only the property is resolved; the space reference is carried over unchanged into the new
    // instance.
    final DocumentProperty resolvedProperty = resolve(documentProperty);
    final SpaceProperty resolvedSpaceProperty = new SpaceProperty(
        spaceProperty.getSpace(), resolvedProperty);
    return resolvedSpaceProperty;

  }

  /**
   * Resolves the properties.
   * 
   * @param documentProperty
   *          the properties, i.e. name and their value, to resolve.
   * @return a new instance with the resolved values.
   */
  @CheckForNull
  public DocumentProperty resolve(final DocumentProperty documentProperty)
  {
    if (documentProperty == null)
    {
      return null;
    }

    final DocumentPropertyValue value = documentProperty.getValue();

    final DocumentPropertyValue resolvedValue = resolve(
        documentProperty.getName(), value);
    // A null resolved value drops the whole property, so callers must handle null for a non-null
    // input.
    if (resolvedValue == null)
    {
      return null;
    }

    final DocumentProperty resolvedProperty =
        DocumentProperty.create(documentProperty.getName(), resolvedValue,
            documentProperty.isSection());
    return resolvedProperty;
  }

  /**
   * Resolves the values.
   * 
   * @param id
   *          the identifier to coin recursive values.
   * @param value
   *          the value of a property as specified.
   * @return a new instance with the resolved value.
   */
  @CheckForNull
  public DocumentPropertyValue resolve(final String id,
      final DocumentPropertyValue value)
  {
    if (value == null)
    {
      return null;
    }

    final String originalValue = value.getNormalizedOriginalValue();

    // Blank values cannot hold a placeholder, so the original instance is returned without
    // scanning.
    if (StringUtils.isBlank(originalValue))
    {
      return value;
    }

    final PlaceholderHelper helper = new PlaceholderHelper(properties, id,
        originalValue);
    final String resolvedOriginalValue = helper.resolve();

    // When nothing was replaced, the same instance is returned, so callers can compare by identity
    // to detect a change.
    if (originalValue.equals(resolvedOriginalValue))
    {
      return value;
    }

    // Controls, type and validity are carried over; only the original value text changes.
    final DocumentPropertyValue resolvedValue =
        DocumentPropertyValue.create(resolvedOriginalValue,
            value.getControls(), value.getType(), value.isValid());

    return resolvedValue;
  }
}
