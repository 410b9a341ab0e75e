package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.google.common.base.Preconditions;

import de.cytetix.projectdoc.atlassian.confluence.api.domain.ProjectdocDocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.Materializers;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * Wrapper to represent the content and other details of a master data section.
 */
public class DocumentProperty
    implements ProjectdocDocumentProperty, Comparable<DocumentProperty>,
    Serializable
{
  // --- constants ------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // --- members --------------------------------------------------------------

  private final String name;

  /**
   * Never null; the constructor rejects a null value, so the delegating getters need no null
   * check.
   */
  private final DocumentPropertyValue value;

  /**
   * Indicates a property that is a section (for example, {@code h1}).
   */
  private final boolean isSection;

  // --- factory methods ------------------------------------------------------

  /**
   * Constructs and initializes the instance.
   * 
   * @param name
   *          the name of the property.
   * @param value
   *          the value of the property.
   * @throws NullPointerException
   *           if the name or the value is {@code null}.
   * @throws IllegalArgumentException
   *           if the name is invalid.
   */
  public DocumentProperty(final String name, final DocumentPropertyValue value,
      final boolean isSection)
      throws NullPointerException, IllegalArgumentException
  {
    // Rejects a null or invalid name before the value is checked, so a bad name wins over a null
    // value.
    this.name = PropertyName.validated(name);
    this.value = Preconditions.checkNotNull(value);
    this.isSection = isSection;
  }

  /**
   * Instantiates a new property with the specified name and value.
   * 
   * @param name
   *          the name of the property.
   * @param value
   *          the value (rendered or edited) of the property as present in the
   *          document.
   * @return the document property.
   */
  public static DocumentProperty createProperty(final String name,
      final DocumentPropertyValue value) throws NullPointerException
  {
    return new DocumentProperty(name, value, false);
  }

  /**
   * Factory method to instantiate a section with the specified name and value.
   * 
   * @param name
   *          the name of the section (the {@code h1} header title).
   * @param value
   *          the value (rendered or edited) of the section content as present
   *          in the document.
   * @return the section.
   */
  public static DocumentProperty createSection(final String name,
      final DocumentPropertyValue value) throws NullPointerException
  {
    return new DocumentProperty(name, value, true);
  }

  /**
   * Same as the constructor; use when the section flag is only known at runtime.
   */
  public static DocumentProperty create(final String name,
      final DocumentPropertyValue value, final boolean isSection)
  {
    return new DocumentProperty(name, value, isSection);
  }

  /**
   * Constructs and initializes the instance from a simple body with a
   * synthesized body type.
   * 
   * @param name
   *          the name of the property.
   * @param value
   *          the value of the property.
   * @param isSection
   *          {@code true} to define a section in the document (just as the
   *          {@code h1} header markup)
   * @throws NullPointerException
   *           if the name or the value is {@code null}.
   */
  public static DocumentProperty fake(final String name, final String value,
      final boolean isSection) throws NullPointerException
  {
    // Builds a synthetic value from a plain string, for properties that do not come from parsed
    // markup.
    return new DocumentProperty(name, DocumentPropertyValue.fake(value),
        isSection);
  }

  /**
   * Constructs a fake instance with a new name and an existing value.
   * 
   * @param name
   *          the name for the new property with the prior document property
   *          value.
   * @param property
   *          the property with its value to wrap with the new name.
   * @return a new document property that wraps the value of an existing
   *         property with a new name.
   */
  public static DocumentProperty wrapWithNewName(final String name,
      final DocumentProperty property)
  {
    // The new property shares the same value instance, so changes to the value such as setting the
    // delegated flag show in both properties.
    return new DocumentProperty(name, property.value, property.isSection);
  }

  // --- object ---------------------------------------------------------------

  @Override
  public String getName()
  {
    return name;
  }

  public DocumentPropertyValue getValue()
  {
    return value;
  }

  @Override
  public String getNormalizedOriginalValue()
  {
    return value.getNormalizedOriginalValue();
  }

  @Override
  public String getNormalizedRenderedValue()
  {
    return value.getNormalizedRenderedValue();
  }

  @Override
  public String getOriginalValue()
  {
    return value.getOriginalValue();
  }

  public boolean isBlankRendered()
  {
    return value.isBlankRendered();
  }

  public DocumentPropertyValueType getValueType()
  {
    return value.getType();
  }

  public int getValueTypeAsNumericValue()
  {
    return value.getType().getNumericValue();
  }

  public boolean isValid()
  {
    return value.isValid();
  }

  public boolean isBlankOriginal()
  {
    return value.isBlankOriginal();
  }

  /**
   * Determines if the value of the property is <em>blank</em>. If the
   * property defines a delegation to a doctype property and the delegation has
   * been specified, it is checked if the rendered property value is blank.
   * 
   * @param renderer
   *          the renderer to use if the value needs to be generated.
   * @param conversionContext
   *          the context in which the property is rendered.
   * @param document
   *          the document containing the properties.
   * @param property
   *          the property to check if blank.
   * @return {@code true} if the property is {@code null}, its original value
   *         is blank or, on delegation, its rendered value is blank,
   *         {@code false} otherwise.
   */
  public static boolean isBlank(final FragmentRenderer renderer,
      final ConversionContext conversionContext,
      final ProjectdocDocument document, final DocumentProperty property)
  {
    // A null property counts as blank.
    boolean isBlank = isBlankOriginal(property);
    // Only when the document has a delegate and the property carries the delegate control is the
    // value rendered; otherwise the original value alone decides blankness.
    if (property != null && document.getDelegate() != null
        && property.hasControl("delegate"))
    {
      // Rendering stores the result in the value, so this check changes the property's state.
      property.renderAndSet(conversionContext, renderer);
      isBlank = isBlankRendered(property);
    }

    return isBlank;
  }

  @Override
  public String getRenderedValue()
  {
    return value.getRenderedValue();
  }

  public PropertyControls.ReadOnlyControls getControls()
  {
    return value.getControls();
  }

  public Materializers getMaterializers(final String nameName)
  {
    // Materializers are built from the given name, this property's name and its controls.
    return Materializers.create(nameName, name, value.getControls());
  }

  public String getTransclusionReferences()
  {
    return value.getRenderedTransclusionReferences();
  }

  public String getNameReferences()
  {
    return value.getRenderedNameReferences();
  }

  public boolean isTranscluded()
  {
    return value.isTranscluded();
  }

  public boolean isDelegatedValue()
  {
    return value.isDelegatedValue();
  }

  public void setDelegated(final boolean value)
  {
    // Changes the shared value object, not only this property.
    this.value.setDelegatedValue(value);
  }

  public boolean isArtificial()
  {
    return value.isArtificial();
  }

  @Override
  public boolean isSection()
  {
    return isSection;
  }

  /**
   * Properties with the document-only control are kept out of space properties.
   */
  public boolean isAllowedAsSpaceProperty()
  {
    // do not allow document-only values to be configured as space properties.
    return !hasControl("document-only");
  }

  @Override
  public boolean hasControl(final String controlName)
  {
    return value.hasControl(controlName);
  }

  /**
   * Checks if the property has at least one of the given controls.
   */
  public boolean hasAnyControl(final String... controlNames)
  {
    for (final String controlName : controlNames)
    {
      if (hasControl(controlName))
      {
        return true;
      }
    }
    return false;
  }

  public String getControlValue(final String controlName)
  {
    return value.getControlValue(controlName);
  }

  public String getControlValue(final String controlName,
      final String defaultValue)
  {
    final String controlValue = value.getControlValue(controlName);

    // A blank control value counts as missing, so the default applies to an empty string too.
    if (StringUtils.isBlank(controlValue))
    {
      return defaultValue;
    }
    else
    {
      return controlValue;
    }
  }

  public String getControlsAsString()
  {
    return value.getControlsAsString();
  }

  // --- convenience static methods -------------------------------------------

  /**
   * Use this method to extract the value from the property in a <em>null</em>
   * safe manner.
   * 
   * @param property
   *          the property to extract the value of.
   * @return the normalized original value of the property if the property
   *         exists or <em>null</em> if the property is <em>null</em>.
   */
  public static String getNormalizedOriginalValue(
      final DocumentProperty property)
  {
    if (property != null)
    {
      return property.getNormalizedOriginalValue();
    }
    else
    {
      return null;
    }
  }

  /**
   * Extracts the original value from a document.
   * 
   * @param document
   *          the document to extract the property from to get the value from.
   * @param propertyName
   *          the name of the property for which the value should be returned.
   * @return the normalized original value of the property from the document or
   *         {@code null} if the value for the property has not been defined.
   */
  public static String getNormalizedOriginalValue(
      final ProjectdocDocument document, final String propertyName)
  {
    final DocumentProperty property = document.getProperty(propertyName);
    return getNormalizedOriginalValue(property);
  }

  /**
   * The HTML element containing the already parsed value.
   * 
   * @return the element containing the original value of the property.
   */
  public Element getOriginalValueElement()
  {
    return value.getOriginalValueAsElement();
  }

  /**
   * Use this method to extract the value from the property in a <em>null</em>
   * safe manner.
   * 
   * @param property
   *          the property to extract the value of.
   * @return the normalized rendered value of the property if the property
   *         exists or <em>null</em> if the property is <em>null</em>.
   */
  public static String getNormalizedRenderedValue(
      final DocumentProperty property)
  {
    if (property != null)
    {
      return property.getNormalizedRenderedValue();
    }
    else
    {
      return null;
    }
  }

  /**
   * Extracts the rendered value from a document.
   * 
   * @param document
   *          the document to extract the property from to get the value from.
   * @param propertyName
   *          the name of the property for which the value should be returned.
   * @return the normalized rendered value of the property from the document or
   *         {@code null} if the value for the property has not been defined.
   */
  public static String getNormalizedRenderedValue(
      final ProjectdocDocument document, final String propertyName)
  {
    final DocumentProperty property = document.getProperty(propertyName);
    return getNormalizedRenderedValue(property);
  }

  /**
   * The HTML element containing the already parsed and rendered value.
   * 
   * @return the element containing the rendered value of the property.
   */
  public Element getRenderedValueElement()
  {
    return value.getRenderedValueAsElement();
  }

  public static boolean isBlankRendered(final DocumentProperty property)
  {
    // Null is treated as blank so callers can pass the result of a lookup directly.
    return property == null || property.value.isBlankRendered();
  }

  public static boolean isBlankOriginal(final DocumentProperty property)
  {
    return property == null || property.value.isBlankOriginal();
  }

  public static boolean equalsNormalizedRenderedValue(
      final DocumentProperty firstDoctype, final String secondDoctypeValue)
  {
    return DocumentPropertyValue.equalsNormalizedRenderedValue(
        firstDoctype != null ? firstDoctype.value : null, secondDoctypeValue);
  }

  /**
   * Checks if the rendered value of the property equals any of the given
   * values. If the property is <em>null</em>, {@code false} is returned.
   * 
   * @param firstDoctype
   *          the first property.
   * @param secondDoctypeValues
   *          a comma separated list of the values to check against.
   * @return {@code true} if <em>any</em> of the values of the second document
   *         values equals the value of the property or {@code false}
   *         otherwise.
   */
  public static boolean equalsAnyNormalizedRenderedValue(
      final DocumentProperty firstDoctype, final String secondDoctypeValues)
  {
    // A null property is passed on as a null value, which gives false.
    return equalsAnyNormalizedRenderedValue(
        firstDoctype != null ? firstDoctype.value : null, secondDoctypeValues);
  }

  /**
   * Checks if the rendered value of the property value equals any of the given
   * values. If the property value is <em>null</em>, {@code false} is returned.
   * 
   * @param firstDoctype
   *          the first property value.
   * @param secondDoctypeValues
   *          a comma separated list of the values to check against.
   * @return {@code true} if <em>any</em> of the values of the second document
   *         values equals the value of the property or {@code false}
   *         otherwise.
   */
  public static boolean equalsAnyNormalizedRenderedValue(
      final DocumentPropertyValue firstDoctype, final String secondDoctypeValues)
  {
    if (firstDoctype != null)
    {
      final String firstValue = firstDoctype.getNormalizedRenderedValue();

      // Each comma-separated entry is compared exactly to the normalized rendered value; the first
      // match returns true.
      final String[] secondValues = Utils.splitByComma(secondDoctypeValues);
      for (final String secondValue : secondValues)
      {
        if (Objects.equals(firstValue, secondValue))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Checks if the rendered values of two properties are identical. If either
   * property is <em>null</em>, it is interpreted as being equal to an empty
   * string value.
   * 
   * @param firstDoctype
   *          the first property.
   * @param secondDoctype
   *          the second property.
   * @return {@code true} of both values are identical or {@code false}
   *         otherwise.
   */
  public static boolean equalsNormalizedRenderedValue(
      final DocumentProperty firstDoctype, final DocumentProperty secondDoctype)
  {
    return DocumentPropertyValue.equalsNormalizedRenderedValue(
        firstDoctype != null ? firstDoctype.value : null,
        secondDoctype != null ? secondDoctype.value : null);
  }

  public static void renderAndSet(final ConversionContext conversionContext,
      final FragmentRenderer renderer, final ProjectdocDocument document,
      final String propertyName)
  {
    // A missing property in the document is ignored by the overload below.
    renderAndSet(conversionContext, renderer, document.getProperty(propertyName));
  }

  public static void renderAndSet(final ConversionContext conversionContext,
      final FragmentRenderer renderer, final DocumentProperty property)
  {
    if (property != null)
    {
      property.renderAndSetReturnNormalized(conversionContext, renderer);
    }
  }

  public String renderAndSet(final ConversionContext conversionContext,
      final FragmentRenderer renderer)
  {
    // Sections are never rendered here; their current rendered value is returned unchanged.
    if (!isSection)
    {
      return value.renderAndSet(conversionContext, renderer, this);
    }

    return value.getRenderedValue();
  }

  /**
   * Renders the value for the view and keeps the result, as
   * {@link #renderAndSet(ConversionContext, FragmentRenderer)} does.
   */
  public String renderForView(final ConversionContext conversionContext,
      final FragmentRenderer renderer)
  {
    return renderAndSet(conversionContext, renderer);
  }

  /**
   * Re-render the value from the original value. Sections are not rendered;
   * their current rendered value is returned.
   * 
   * @param conversionContext
   *          the context in which the property is generated.
   * @param renderer
   *          the renderer to use.
   * @return the rendered value.
   */
  public String rerenderAndSet(final ConversionContext conversionContext,
      final FragmentRenderer renderer)
  {
    if (!isSection)
    {
      return value.rerenderAndSet(conversionContext, renderer, this);
    }

    return value.getRenderedValue();
  }

  public String renderAndSetReturnNormalized(
      final ConversionContext conversionContext, final FragmentRenderer renderer)
  {
    if (!isSection)
    {
      return value.renderAndSetReturnNormalized(conversionContext, renderer,
          this);
    }

    // Sections return the raw rendered value, not a normalized one.
    return value.getRenderedValue();
  }

  public RenderResult render(final ConversionContext conversionContext,
      final FragmentRenderer renderer)
  {
    // Unlike the renderAndSet methods, this does not skip sections.
    return value.render(conversionContext, renderer, this);
  }

  public boolean isUnrendered()
  {
    return !value.isRendered();
  }

  public String[] splitToElements(final String normalizedValue)
  {
    // Only the first character of the value-separator control is used, so a value of "; " splits
    // on ';' alone; a blank control means comma splitting.
    final String separator =
        getControlValue("value-separator");
    if (StringUtils.isBlank(separator))
    {
      return Utils.splitByComma(normalizedValue);
    }
    else
    {
      return Utils.splitByChar(normalizedValue, separator.charAt(0));
    }
  }

  @Override
  public int compareTo(final DocumentProperty o)
  {
    // Ordering ignores case while equals and hashCode do not, so "Name" and "name" compare as 0
    // but are not equal and may both be kept in a hash set.
    return name.toLowerCase().compareTo(o.name.toLowerCase());
  }

  @Override
  public int hashCode()
  {
    // Identity is the name only; two properties with different values but the same name are equal.
    return name.hashCode();
  }

  @Override
  public boolean equals(final Object object)
  {
    if (this == object)
    {
      return true;
    }

    if ((object == null) || (getClass() != object.getClass()))
    {
      return false;
    }

    final DocumentProperty other = (DocumentProperty) object;
    return name.equals(other.name);
  }

  @Override
  public String toString()
  {
    return name + ": " + value;
  }
}
