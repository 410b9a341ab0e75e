package de.cytetix.projectdoc.atlassian.confluence.tools.html.css;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * These are classes used to control view states in different modi of the
 * plug-in.
 */
public class CssClasses
{
  /**
   * Class of specific values for a given document property of documents.
   */
  public static final String DOCUMENT_PROPERTY_VALUE =
      "pd-document-property-value";

  public static final String DOCUMENT_SECTION_VALUE =
      "pd-document-section-value";

  /**
   * The class used for sections and controls hiding titles.
   */
  public static final String SECTION_WITHOUT_TITLE =
      "projectdoc-section-without-title";

  public static final String STEPS = "projectdoc-steps";

  public static final String STEPS_WORD_MODE = STEPS + "-word";

  public static final String SPECIFIC = "projectdoc-specific";

  /**
   * The class that enables the display of the IDs and tags. Per default they
   * are hidden.
   */
  public static final String HAS_ID_OR_TAGS = "projectdoc-has-id-or-tags";

  public static final String NO_DOCS = "projectdoc-no-docs";

  /**
   * The prefix of project documentation configuration specific to a space.
   */
  public static final String SPACE_PREFIX = "projectdoc-space-key-";

  public static final String DOCTYPE_PREFIX = "projectdoc-doctype-";

  public static final String HIDE = "projectdoc-hide";

  public static final String PROPERTY_VALUE_BLOCK = "projectdoc-property-value-block";

  public static final String PROPERTY_VALUE_COMPACT = "projectdoc-property-value-compact";

  // ********************************************************************
  // Constructor
  // ********************************************************************

  private CssClasses()
  {
    // use static module methods
  }

  // ********************************************************************
  // Methods
  // ********************************************************************

  /**
   * Appends a selector information for the space key. The appended information
   * will contain a single space followed by the selector. This means, if one
   * already has an existing selector of an HTML element, the appended
   * information can be chain with the existing selector if the buffer is not
   * empty.
   * <p>
   * <b>Note:</b> When space keys are being used, the handling should be case
   * insensitive. The framework will make sure of that. Developers of plug-ins
   * must make sure to use case insensitive checks.
   * </p>
   * 
   * @param buffer
   *          the buffer to append the selector information.
   * @param spaceKey
   *          the key of the space for which the information should be appended.
   * @param withPrefix
   *          if <code>true</code>, a single space will be prepended to the
   *          selector information.
   * @return the given buffer.
   */
  public static StringBuilder addCssSelectorSpaceKey(final StringBuilder buffer,
      final String spaceKey, final boolean withPrefix)
  {
    // The leading space lets the result join an existing class list; without it the new class
    // would merge into the previous one.
    if (withPrefix)
    {
      buffer.append(' ');
    }

    // Space keys are lowercased with a fixed English locale so selectors stay case insensitive and
    // do not change with the server's default locale.
    final String spaceKeyLower = StringUtils.lowerCase(spaceKey, Locale.ENGLISH);
    // For a space key of "ABC" this appends "projectdoc-space-key-abc".
    buffer.append(SPACE_PREFIX).append(spaceKeyLower);

    return buffer;
  }

  /**
   * Appends a selector information for the document type. The appended
   * information will contain a single space followed by the selector. This means
   * if one already has an existing selector of an HTML element, the appended
   * information can be chained with the existing selector if the buffer is not
   * empty.
   * <p>
   * <b>Note:</b> When space keys are being used, the handling should be case
   * insensitive. The framework will make sure of that. Developers of plug-ins
   * must make sure to use case insensitive checks.
   * </p>
   * 
   * @param buffer
   *          the buffer to append the selector information.
   * @param doctype
   *          the document type key.
   * @param withPrefix
   *          if <code>true</code>, a single space will be prepended to the
   *          selector information.
   * @return the given buffer.
   * 
   * @see #addCssSelectorSpaceKey(StringBuilder, String, boolean)
   */
  public static StringBuilder addCssSelectorDoctype(
      final StringBuilder buffer, final String doctype,
      final boolean withPrefix)
  {
    // The same leading-space rule as for space keys applies here, so the result can be appended to
    // an existing class list.
    if (withPrefix)
    {
      buffer.append(' ');
    }

    final String doctypeSelectorPart = encodeDoctype(doctype);
    buffer.append(DOCTYPE_PREFIX).append(doctypeSelectorPart);
    // Two classes are written for one doctype, the prefixed one and a shorter "projectdoc-" one,
    // so stylesheets can match either form. For "Topic" this gives "projectdoc-doctype-topic
    // projectdoc-topic".
    buffer.append(' ').append("projectdoc-").append(doctypeSelectorPart);

    return buffer;
  }

  /**
   * Returns a lowercased doctype that is encoded for use in an HTML attribute. A null or blank
   * doctype becomes a fixed marker, so the selector never ends in a bare prefix.
   */
  private static String encodeDoctype(final String doctype)
  {
    if (StringUtils.isNotBlank(doctype))
    {
      return EncodingUtils
          .encodeHtmlAttributeValue(StringUtils.lowerCase(doctype,
              Locale.ENGLISH));
    }

    return "not-a-doctype";
  }
}
