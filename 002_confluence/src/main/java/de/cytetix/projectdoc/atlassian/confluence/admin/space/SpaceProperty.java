/*
 * Pairs a document property with the properties source it came from, and lets callers read the
 * property's name, values and controls while tolerating a null property. Equality and hash code
 * depend on the property alone. Natural ordering compares the source first and then the property,
 * while the nested comparator compares properties only. The fake factory builds a source-less
 * property for default values.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds a property of a space with this key and this value.
 */
public class SpaceProperty implements Comparable<SpaceProperty>
{
  /**
   * Ignores the source; ObjectUtils.compare places a null property before a non-null one.
   */
  public static final class PropertyNameComparator implements
      Comparator<SpaceProperty>
  {
    public static final Comparator<SpaceProperty> INSTANCE = new PropertyNameComparator();

    @Override
    public int compare(final SpaceProperty o1, final SpaceProperty o2)
    {
      final DocumentProperty p1 = o1.property;
      final DocumentProperty p2 = o2.property;
      return ObjectUtils.compare(p1, p2);
    }
  }

  public static final String DEFAULT_ONLY = "default-only";

  public static final String SPACE_LOCAL = "space-local";

  public static final String DOCUMENT_ONLY = "document-only";

  /**
   * The space holding the property.
   */
  private final SpacePropertiesSource space;

  /**
   * The value of the property.
   */
  private final DocumentProperty property;

  /**
   * Creates a new space property with the given key and value.
   * 
   * @param space
   *          the space holding the property.
   * @param property
   *          the value of the propertiy.
   */
  public SpaceProperty(final SpacePropertiesSource space,
      final DocumentProperty property)
  {
    this.space = space;
    this.property = property;
  }

  /**
   * Special constructor/factory method for default values.
   * 
   * @param name
   *          the name of the property.
   * @param value
   *          the value of the property.
   * @return a fake property.
   */
  public static SpaceProperty fake(final String name, final String value)
  {
    // The value is wrapped as a plain literal, and the resulting space property has no source.
    final DocumentProperty documentProperty = DocumentProperty.createProperty(
        name, DocumentPropertyValue.createPlainLiteral(value));
    final SpaceProperty spaceProperty = new SpaceProperty(null,
        documentProperty);

    return spaceProperty;
  }

  // --- get & is --------------------------------------------------------------

  @Nullable
  public SpacePropertiesSource getSpace()
  {
    return this.space;
  }

  /**
   * Requires a source; on a property made by fake the source is null and this call throws a
   * NullPointerException.
   */
  public String getKey()
  {
    return space.getKey();
  }

  /**
   * False for a null key or a missing source; otherwise the source key must match exactly,
   * case-sensitively.
   */
  public boolean isDefinedInSpace(final String spaceKey)
  {
    return spaceKey != null && space != null && spaceKey.equals(getKey());
  }

  @Nullable
  public DocumentProperty getProperty()
  {
    return this.property;
  }

  @Nullable
  public String getNormalizedOriginalValue()
  {
    if (property != null)
    {
      return property.getNormalizedOriginalValue();
    }
    return null;
  }

  /**
   * Like the original value, this is null when no property is held.
   */
  public String getNormalizedRenderedValue()
  {
    if (property != null)
    {
      return property.getNormalizedRenderedValue();
    }
    return null;
  }

  /**
   * Rendering is delegated to the wrapped property; without one nothing is rendered and null is
   * returned.
   */
  public String renderAndSet(final ConversionContext conversionContext,
      final FragmentRenderer renderer)
  {
    if (property != null)
    {
      return property.renderAndSet(conversionContext, renderer);
    }
    return null;
  }

  public boolean hasControl(final String controlName)
  {
    return property != null && property.hasControl(controlName);
  }

  /**
   * An absent property yields an empty string rather than null.
   */
  public String getControlsAsString()
  {
    return property != null ? property.getControlsAsString() : "";
  }

  @Nullable
  public String getName()
  {
    return property != null ? property.getName() : null;
  }

  /**
   * True only when the property carries the DEFAULT_ONLY control; isSpaceLocal checks SPACE_LOCAL
   * the same way.
   */
  public boolean isDefaultOnly()
  {
    return property != null && property.hasControl(DEFAULT_ONLY);
  }

  public boolean isSpaceLocal()
  {
    return property != null && property.hasControl(SPACE_LOCAL);
  }

  /**
   * A null space property counts as blank; otherwise DocumentProperty decides for the wrapped
   * property, which may itself be null.
   */
  public static boolean isBlankOriginal(final SpaceProperty spaceProperty)
  {
    if (spaceProperty == null)
    {
      return true;
    }

    final DocumentProperty documentProperty = spaceProperty.getProperty();
    return DocumentProperty.isBlankOriginal(documentProperty);
  }

  public static boolean isBlankRendered(final SpaceProperty spaceProperty)
  {
    if (spaceProperty == null)
    {
      return true;
    }

    final DocumentProperty documentProperty = spaceProperty.getProperty();
    return DocumentProperty.isBlankRendered(documentProperty);
  }

  // --- Deprecated ------------------------------------------------------------

  /**
   * @deprecated Moved to {@link PropertyName}
   */
  @Deprecated
  public static String createNormalizedPropertyName(final String propertyName)
  {
    return PropertyName.createNormalizedPropertyName(propertyName);
  }

  /**
   * @deprecated Moved to {@link PropertyName}
   */
  @Deprecated
  public static String createTextPropertyName(final String propertyName)
  {
    return PropertyName.createTextPropertyName(propertyName);
  }

  /**
   * @deprecated Moved to {@link PropertyName}
   */
  @Deprecated
  public static boolean isNormalizedOrTextProperty(final String propertyName)
  {
    return PropertyName.isNormalizedOrTextProperty(propertyName);
  }

  // --- Object Support --------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  public int hashCode()
  {
    // Only the property takes part, matching equals, so entries from different sources with equal
    // properties are equal and collapse in a hash set, even though compareTo can order them apart.
    return Objects.hashCode(property);
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(final Object object)
  {
    if (this == object)
    {
      return true;
    }
    if (object == null || getClass() != object.getClass())
    {
      return false;
    }

    final SpaceProperty other = (SpaceProperty) object;
    return Objects.equals(property, other.property);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Properties are sorted by their space, then by the property.
   * </p>
   */
  @Override
  public int compareTo(final SpaceProperty o)
  {
    // ObjectUtils.compare sorts a null source or property first, so fake properties come before
    // those with a source.
    int result = ObjectUtils.compare(space, o.space);
    if (result == 0)
    {
      result = ObjectUtils.compare(property, o.property);
    }

    return result;
  }

  /**
   * Provides a debug representation of the property.
   */
  @Override
  public String toString()
  {
    // A missing source prints as an empty key, so a fake property shows as ": " followed by the
    // property.
    return (space != null ? space.getKey() : "") + ": " + property;
  }
}
