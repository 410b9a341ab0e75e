package de.cytetix.projectdoc.atlassian.confluence.document;

import java.io.Serializable;

/**
 * Encapsulates typical access methods to properties
 * of a Projectdoc page.
 * 
 */
public class PropertyAccessorHelper implements Serializable {
  /** Hard set serial version UID to allow transparent change of source code. */
  private static final long serialVersionUID = 1L;

  /**
   * The document with the properties queried by this helper.
   */
  private final ProjectdocDocument document;

  /**
   * Initializes the helper with an optional document.
   * Without a document, all properties can only be provided with default values
   * as a fallback.
   * 
   * @param document
   *          the optional document with the properties.
   */
  public PropertyAccessorHelper(final ProjectdocDocument document) {
    this.document = document;
  }

  /**
   * Returns the default when there is no document, no such property or no rendered value.
   * Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "010" yields 8;
   * non-numeric or overflowing text throws NumberFormatException.
   */
  public Integer getPropertyValueAsInteger(String paramName,
      final Integer defaultValue) throws NumberFormatException {
    if (document == null) {
      return defaultValue;
    }

    final DocumentProperty property = document.getProperty(paramName);
    if (property == null) {
      return defaultValue;
    }

    final String valueString = property.getRenderedValue();
    if (valueString == null) {
      return defaultValue;
    }

    // Only a null rendered value falls back to the default; an empty string still reaches decode
    // and throws.
    final Integer value = Integer.decode(valueString);
    return value;
  }

  /**
   * Same lookup as getPropertyValueAsInteger, but unparsable values yield the default instead of
   * an exception.
   */
  public Integer getPropertyValueAsIntegerSafe(String paramName,
      final Integer defaultValue) {
    try {
      return getPropertyValueAsInteger(paramName, defaultValue);
    } catch (final NumberFormatException e) {
      return defaultValue;
    }
  }
}
