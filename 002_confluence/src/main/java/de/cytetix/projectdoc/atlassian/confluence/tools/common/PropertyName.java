package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a name for a document property.
 * <p>
 * On the Confluence API, the names for document properties may contain
 * uppercase chars, whitespaces and many more. This is great for all the long
 * names and abbreviations, but sometimes it is also handy to have a more
 * compact name available. Examples for this are property names in the context
 * when macros replace the placeholder. Furthermore, document properties can be
 * subject for including the rendered view of the property. In this special case
 * an additional name may be required to fully identify a document property.
 * This class distinguishes between a base name for the property and the
 * corresponding parameter name which in most cases is identical to the base
 * name. </p>
 */
public class PropertyName
{
  /**
   * The sign to used when building a normalized property name.
   */
  private static final char NORMALIZIED_PROPERTY_NAME_SIGN = '\u00a7';

  /**
   * The sign to used when building a plain text property name.
   */
  private static final char TEXT_PROPERTY_NAME_SIGN = '$';

  /**
   * The base name.
   */
  private final String name;

  /**
   * A specific parameter name to address the property.
   */
  private final String parameterName;

  /**
   * The name of the context key.
   */
  private final String contextKey;

  /**
   * A default value for this parameter.
   */
  private final String defaultParameterValue;

  /**
   * Creates a new property name. The values of parameter and base name are
   * identical.
   *
   * @param name the base name which is also used as value for the parameter.
   */
  public PropertyName(final String name)
  {
    this(name, name, false);
  }

  /**
   * Creates a new property name with a given parameter name and base name.
   *
   * @param name the base name.
   * @param parameterName the name of the parameter.
   */
  public PropertyName(final String name, final String parameterName)
  {
    this(name, parameterName, false);
  }

  /**
   * Creates a new property name that optionally stores its value to the
   * context.
   *
   * @param name the base name which is also used as value for the parameter.
   * @param storeToContext <code>true</code> if a context key is to be created.
   */
  public PropertyName(final String name, final boolean storeToContext)
  {
    this(name, name, storeToContext);
  }

  /**
   * Creates a new property name that optionally stores its value to the
   * context.
   *
   * @param propertyName the base name.
   * @param parameterName the name of the parameter.
   * @param storeToContext <code>true</code> if a context key is to be created.
   */
  public PropertyName(final String propertyName, final String parameterName,
      final boolean storeToContext)
  {
    this(propertyName, parameterName, storeToContext, null);
  }

  /**
   * Creates a new property name that optionally stores its value to the
   * context.
   *
   * @param propertyName the base name.
   * @param parameterName the name of the parameter.
   * @param storeToContext <code>true</code> if a context key is to be created.
   * @param defaultParameterValue the default value for this parameter.
   */
  public PropertyName(final String propertyName, final String parameterName,
      final boolean storeToContext, final String defaultParameterValue)
  {
    this.name = propertyName;
    this.parameterName = parameterName;
    // The context key is built from the base name, not from the parameter name. It stays null
    // unless storing to the context is requested, and applyToContext then stores nothing.
    this.contextKey = storeToContext ? createContextKey(propertyName) : null;
    this.defaultParameterValue = defaultParameterValue;
  }

  // ********************************* Facets *********************************

  public String getName()
  {
    return name;
  }

  public String getParameterName()
  {
    return parameterName;
  }

  public String getContextKey()
  {
    return contextKey;
  }

  public String getDefaultParameterValue()
  {
    return defaultParameterValue;
  }

  @Nullable
  public Boolean getDefaultParameterAsBoolean()
  {
    // Any default other than "true" (case ignored) becomes FALSE. Only a missing default yields
    // null.
    return defaultParameterValue == null
        ? null
        : Boolean.valueOf(Boolean.parseBoolean(defaultParameterValue));
  }

  /**
   * Returns the given value if a default value is defined for this property.
   *
   * @param overrideDefaultParameterValue the value to return if a default is
   *          defined for this property.
   *
   * @return <code>null</code> if no default value for this property is defined,
   *         the given value otherwise.
   */
  public String hasDefaultParameterValue(
      final String overrideDefaultParameterValue)
  {
    // This returns the argument itself, not the stored default. It acts as a gate: with a default
    // of "x", calling it with "y" returns "y".
    return defaultParameterValue != null
        ? overrideDefaultParameterValue
        : null;
  }

  /**
   * Applies the {@code value} to the {@link ConversionContext context}.
   *
   * @param context the context to store the value in.
   * @param value the value to store in the conversion context.
   *
   * @return the value to enable nice chaining of calls.
   */
  public Object applyToContext(final ConversionContext context, final Object value)
  {
    if (contextKey != null)
    {
      context.setProperty(contextKey, value);
    }
    return value;
  }

  /**
   * Applies the {@code value} to the {@link ConversionContext context}.
   *
   * @param context the context to store the value in.
   * @param value the value to store in the conversion context.
   *
   * @return the value to enable nice chaining of calls.
   */
  public String applyToContext(final ConversionContext context,
      final String value)
  {
    applyToContext(context, (Object) value);
    return value;
  }

  /**
   * The prefix is added only once, so an already-qualified key is returned unchanged. For example,
   * "foo" becomes "de.cytetix.projectdoc.foo".
   */
  public static final String createContextKey(final String parameterName)
  {
    if (parameterName.startsWith("de.cytetix.projectdoc."))
    {
      return parameterName;
    }
    return "de.cytetix.projectdoc." + parameterName;
  }

  /**
   * Creates a normalized property name from the given name.
   *
   * @param propertyName the name of a property to normalize.
   * @return the propertyName with a special suffix marker to indicate that this
   *         is a normalized property name.
   */
  public static String createNormalizedPropertyName(final String propertyName)
  {
    return propertyName + NORMALIZIED_PROPERTY_NAME_SIGN;
  }

  /**
   * Creates a text property name from the given name.
   *
   * @param propertyName the name of a property to create a text property name
   *          for.
   * @return the propertyName with a special suffix marker to indicate that this
   *         is a text property name.
   */
  public static String createTextPropertyName(final String propertyName)
  {
    return propertyName + TEXT_PROPERTY_NAME_SIGN;
  }

  /**
   * Reverse operation to {@link #createNormalizedPropertyName(String)} and
   * {@link #createTextPropertyName(String)}.
   *
   * @param propertyName the name of a property to create a name without the
   *          suffix to indicate that this is a normalized or text property
   *          name.
   * @return the propertyName without the suffix, or <code>null</code> if the
   *         name has no such suffix.
   */
  @Nullable
  public static String createPlainPropertyName(final String propertyName)
  {
    if (isNormalizedOrTextProperty(propertyName))
    {
      // Only the single trailing marker char is removed. For example, "Name$" becomes "Name".
      return propertyName.substring(0, propertyName.length() - 1);
    }

    return null;
  }

  /**
   * Checks if the {@code propertyName} is a normalized or text property
   * identified by the normalized or text character suffix.
   *
   * @param propertyName the name of the property to check.
   * @return <code>true</code> if the property name is regarded as a normalized
   *         or text property name.
   */
  public static boolean isNormalizedOrTextProperty(final String propertyName)
  {
    // This assumes a non-empty name: an empty string throws StringIndexOutOfBoundsException, and
    // null throws NullPointerException.
    final char lastChar = propertyName.charAt(propertyName.length() - 1);
    return lastChar == NORMALIZIED_PROPERTY_NAME_SIGN
    /**/|| lastChar == TEXT_PROPERTY_NAME_SIGN;
  }

  /**
   * Checks if the {@code propertyName} is a text property identified by the
   * text character suffix.
   *
   * @param propertyName the name of the property to check.
   * @return <code>true</code> if the property name is regarded as a text
   *         property name.
   */
  public static boolean isTextProperty(final String propertyName)
  {
    // The same precondition applies here: the name must be non-null and non-empty.
    final char lastChar = propertyName.charAt(propertyName.length() - 1);
    return lastChar == TEXT_PROPERTY_NAME_SIGN;
  }

  /**
   * The raw name is validated first. The normalised result is checked again because normalising
   * can turn a non-blank encoded name into blank text.
   */
  public static String normalizePropertyName(final String htmlEncodedName)
      throws IllegalArgumentException
  {
    checkValid(htmlEncodedName);

    final String normalizedName = Utils.normalizeRenderedValue(htmlEncodedName);
    if (StringUtils.isBlank(normalizedName))
    {
      throw new IllegalArgumentException(
          "A normalized document property name must not be blank!");
    }
    return normalizedName;
  }

  /**
   * Checks if the given name is a valid name, e.g. not <code>null</code>, not a
   * blank string.
   *
   * @param name the name of a document property.
   *
   * @throws IllegalArgumentException if the name is not valid.
   */
  public static void checkValid(final String name)
      throws IllegalArgumentException
  {
    if (StringUtils.isBlank(name))
    {
      throw new IllegalArgumentException(
          "A document property name must not be blank!");
    }
  }

  /**
   * Checks if the given name is a valid name, e.g. not <code>null</code>, not a
   * blank string.
   *
   * @param name the name of a document property.
   * @return the given name.
   *
   * @throws IllegalArgumentException if the name is not valid.
   */
  public static String validated(final String name)
      throws IllegalArgumentException
  {
    checkValid(name);
    return name;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
