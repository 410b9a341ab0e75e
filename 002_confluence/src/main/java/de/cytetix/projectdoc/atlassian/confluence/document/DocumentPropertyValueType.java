package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.Doctype;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import javax.annotation.Nullable;

import org.jsoup.nodes.Element;

/**
 * Kinds of property values; the numeric values are ordered so that a larger number means a more
 * advanced type for resolveToMax.
 */
public enum DocumentPropertyValueType
{
  UNKNOWN(0),

  PLAIN_LITERAL(1),

  RENDERED_LITERAL(2),

  PROPERTY_REFERENCE(3),

  PLAIN_REFERENCE(4);

  // --- members --------------------------------------------------------------

  /**
   * The numeric representation of the type, starting with {@code 0} for
   * {@link #UNKNOWN}.
   */
  private final int numericValue;

  // --- constructors ---------------------------------------------------------

  DocumentPropertyValueType(final int numericValue)
  {
    this.numericValue = numericValue;
  }

  public static boolean isNotPlainLiteral(final int type)
  {
    // Takes the numeric form, as returned by getNumericValue.
    return (type != PLAIN_LITERAL.numericValue);
  }

  public static boolean isPlainLiteral(final int type)
  {
    return (type == PLAIN_LITERAL.numericValue);
  }

  // --- get&set --------------------------------------------------------------

  /**
   * Returns the numerical representation of the type.
   * 
   * @return the numerical representation of the type.
   */
  public int getNumericValue()
  {
    return numericValue;
  }

  // --- convert --------------------------------------------------------------

  /**
   * Converts a numeric value to its type.
   * 
   * @param numericValue
   *          the numeric value identifying the type.
   * @return the type for the numeric value.
   * @throws IllegalArgumentException
   *           if the numeric value does not represent a known value.
   */
  public static DocumentPropertyValueType from(final int numericValue)
      throws IllegalArgumentException
  {
    // Linear scan over the five constants; an unknown number throws instead of falling back to
    // UNKNOWN.
    for (final DocumentPropertyValueType type : values())
    {
      if (numericValue == type.numericValue)
      {
        return type;
      }
    }

    throw new IllegalArgumentException(
        "Unknown document property value type: " + numericValue);
  }

  /**
   * Determines the values type represented by the SEO element and thus set the
   * type in the property.
   * 
   * @param originalValueElement
   *          the SEO element containing the original value.
   * @return the evaluated type of the value.
   */
  public static DocumentPropertyValueType from(
      final Element originalValueElement)
  {
    return from(originalValueElement, null);
  }

  /**
   * Determines the values type represented by the SEO elements and thus set the
   * type in the property.
   * 
   * @param originalValueElement
   *          the SEO element containing the original value.
   * @param originalRenderedElement
   *          the SEO element containing the rendered value.
   * @return the evaluated type of the value.
   */
  public static DocumentPropertyValueType from(
      final Element originalValueElement,
      @Nullable final Element originalRenderedElement)
  {
    // Any reference macro in the original markup, or a projectdoc id in the rendered markup, makes
    // this a reference; otherwise it is a rendered literal. This path never returns the plain
    // types or UNKNOWN.
    if (containsProjectdocReferenceMacro(originalValueElement)
        || containsProjectdocDocumentReference(originalRenderedElement))
    {
      return PROPERTY_REFERENCE;
    }
    else
    {
      return RENDERED_LITERAL;
    }
  }

  private static boolean containsProjectdocReferenceMacro(
      @Nullable final Element originalValueElement)
  {
    // The transclusion-property-display check matches by prefix, so variants of that macro name
    // also count; the other macro names must match exactly.
    return originalValueElement != null
        && (!originalValueElement.getElementsByAttributeValueStarting(
            "ac:name", "projectdoc-transclusion-property-display").isEmpty()
            || !originalValueElement
                .getElementsByAttributeValue("ac:name",
                    "projectdoc-name-list").isEmpty()
            || !originalValueElement
                .getElementsByAttributeValue("ac:name",
                    "projectdoc-tag-list-macro").isEmpty()
            || !originalValueElement
                .getElementsByAttributeValue("ac:name",
                    "projectdoc-role-list-macro").isEmpty()
            || !originalValueElement
                .getElementsByAttributeValue("ac:name",
                    "projectdoc-transclusion-parent-property").isEmpty());
  }

  private static boolean containsProjectdocDocumentReference(
      @Nullable final Element originalRenderedElement)
  {
    return originalRenderedElement != null
        && !originalRenderedElement
            .getElementsByAttribute("data-projectdoc-id").isEmpty();
  }

  public static DocumentPropertyValueType from(final String originalValue)
  {
    final Element originalValueElement =
        JSoupUtils.parseForHtmlBody(originalValue);

    // Only the original markup is checked, because there is no rendered element here.
    if (containsProjectdocReferenceMacro(originalValueElement))
    {
      return PROPERTY_REFERENCE;
    }
    else
    {
      return RENDERED_LITERAL;
    }
  }

  /**
   * Resolves the two types by returning the more advanced value type of the
   * two.
   * 
   * @param type1
   *          the first type to resolve.
   * @param type2
   *          the second type to resolve.
   * @return the more advanced type of the two or the specified value if both
   *         types are equal.
   */
  public static DocumentPropertyValueType resolveToMax(
      final DocumentPropertyValueType type1,
      final DocumentPropertyValueType type2)
  {
    // On a tie type1 is returned. Example: RENDERED_LITERAL (2) and PROPERTY_REFERENCE (3) give
    // PROPERTY_REFERENCE.
    if (type1.numericValue < type2.numericValue)
    {
      return type2;
    }
    else
    {
      return type1;
    }
  }

  // --- business -------------------------------------------------------------

  public static boolean isDerivedValuesAlreadyProvidedForLiteral(
      final I18NBean i18n, final ProjectdocDocument document,
      final DocumentProperty literalValueProperty)
  {
    // Only literals are checked; if the document already has the plain or normalized date-format
    // property for this name, the derived values are present.
    if (isLiteral(literalValueProperty.getValueType()))
    {
      final String propertyName = literalValueProperty.getName();

      final String plainName =
          Doctype.createDatePlainFormatPropertyName(propertyName, i18n);
      if (document.hasProperty(plainName))
      {
        return true;
      }

      final String normalizedName =
          Doctype.createDateNormalizedFormatPropertyName(propertyName, i18n);
      if (document.hasProperty(normalizedName))
      {
        return true;
      }
    }
    return false;
  }

  public static boolean isLiteral(
      final DocumentPropertyValueType valueType)
  {
    return PLAIN_LITERAL == valueType || RENDERED_LITERAL == valueType;
  }
}
