package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.CssClasses;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Basic helper class to render a query result as a wiki document.
 */
public abstract class DisplayContentHelper {
  // --- constants --------------------------------------------------------------

  public static final int PAGE_BUFFER_SIZE = 8 * 1024;

  // --- members ----------------------------------------------------------------

  protected final SpaceManager spaceManager;

  protected final PageManager pageManager;

  protected final XhtmlContentHandler xhtmlContentNoMetrics;

  protected final PermissionManager permissionManager;

  protected final BootstrapManager bootstrapManager;

  protected final I18NBean i18n;

  protected final ProjectdocDocumentService projectdocService;

  // --- construction -----------------------------------------------------------

  /**
   * Creates a helper to display data.
   *
   * @param spaceManager the manager handling spaces.
   * @param pageManager the manager handling pages.
   * @param xhtmlContent the manager handling the XHTML content.
   * @param permissionManager the manager for permission checks.
   * @param bootstrapManager the manager carrying state information.
   * @param i18n accessor for internationalized texts.
   * @param projectdocService the service to access the metadata handled by
   *          ProjectDoc.
   */
  protected DisplayContentHelper(final SpaceManager spaceManager,
      final PageManager pageManager, final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager,
      final BootstrapManager bootstrapManager, final I18NBean i18n,
      final ProjectdocDocumentService projectdocService) {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.xhtmlContentNoMetrics = xhtmlContent;
    this.permissionManager = permissionManager;
    this.bootstrapManager = bootstrapManager;
    this.i18n = i18n;
    this.projectdocService = projectdocService;
  }

  // --- operations -------------------------------------------------------------

  public abstract String createContent(ConversionContext conversionContext,
      final Query query, List<PropertiesDocument> propertiesDocuments);

  // --- inner classes ----------------------------------------------------------

  /**
   * Utility class to render the properties of the documents returned by a
   * query.
   */
  public static final class PropertiesRenderMode {
    private final boolean renderPropertiesAsTable;

    private final char level;

    private final boolean extractShortDescription;

    private final boolean repeatFirstProperty;

    /**
     * The constructor of the class to handle the render modes for the property
     * macro.
     *
     * @param renderPropertiesAsTable {@code true} if the properties shall be
     *          rendered as a table.
     * @param level the heading level a document's properties are introduced
     *          with. A blank signals that the document's properties are
     *          rendered horizontally.
     * @param repeatFirstProperty {@code true} if the first property is repeated
     *          without a heading. This is off by default, but can be turned on
     *          with either a '+' token or the single level '0'.
     * @param extractShortDescription {@code true} if the short description of
     *          a document shall be extracted.
     */
    private PropertiesRenderMode(final boolean renderPropertiesAsTable,
        final char level, final boolean repeatFirstProperty,
        final boolean extractShortDescription) {
      this.renderPropertiesAsTable = renderPropertiesAsTable;
      this.level = level;
      this.repeatFirstProperty = repeatFirstProperty;
      this.extractShortDescription = extractShortDescription;
    }

    /**
     * Constructs a render mode object from a string.
     *
     * @param renderModeString the string representation of the render mode.
     * @return an object representing the render mode.
     * @throws IllegalArgumentException in case the string could not be
     *           deserialized.
     */
    public static PropertiesRenderMode fromString(final String renderModeString)
        throws IllegalArgumentException {
      return fromString(null, renderModeString);
    }

    /**
     * Constructs a render mode object from a string.
     *
     * @param parameters the parameters of the query macro to dynamically adapt
     *          the parameters.
     * @param renderModeString the string representation of the render mode.
     * @return an object representing the render mode.
     * @throws IllegalArgumentException in case the string could not be
     *           deserialized.
     */
    public static PropertiesRenderMode fromString(
        @Nullable final Map<String, String> parameters,
        final String renderModeString) throws IllegalArgumentException {
      // Blank or the literal "table" yields a table with horizontal layout: level ' ' makes
      // isHorizontal true, so no heading and no repeated first property.
      if (StringUtils.isBlank(renderModeString)
          || "table".equals(renderModeString)) {
        return new PropertiesRenderMode(true, ' ', false, false);
      }

      final int length = renderModeString.length();

      // A single character is accepted only as '*' or a digit. Any other single character, such as
      // 'l' or '+', falls through to the IllegalArgumentException below.
      if (length == 1) {
        final char level = renderModeString.charAt(0);
        if ('*' == level || Character.isDigit(level)) {
          // The single level '0' also switches on repeating the first property, since
          // isRenderHeading suppresses the heading for '0'. For example, "2" gives a table with
          // heading level '2' and no repetition.
          return new PropertiesRenderMode(true, level, level == '0', false);
        }
      } else if (length >= 2) {
        // With two or more characters the first one is taken as the level without any check. The
        // flags below are searched across the whole string, including that first character, so
        // "l2" both sets level 'l' and selects list rendering.
        final char level = renderModeString.charAt(0);

        final boolean repeatFirstProperty =
            renderModeString.indexOf('+') != -1;

        final boolean renderPropertiesAsList =
            renderModeString.indexOf('l') != -1;

        final boolean extractShortDescription =
            renderModeString.indexOf('s') != -1;
        // Switching on short description extraction also writes "extract-short-desc"="true" into
        // the caller's parameter map. The map must be mutable whenever the string contains 's'.
        // The single-argument overload passes null and so skips this side effect.
        if (parameters != null && extractShortDescription) {
          parameters.put("extract-short-desc", "true");
        }

        // An 'l' anywhere in the string turns table rendering off. For example, "3l+" yields level
        // '3', list rendering and a repeated first property.
        return new PropertiesRenderMode(!renderPropertiesAsList, level,
            repeatFirstProperty, extractShortDescription);
      }
      throw new IllegalArgumentException(
          "Illegal render mode: " + renderModeString);
    }

    public char getLevel() {
      return this.level;
    }

    public boolean isRepeatFirstProperty() {
      return this.repeatFirstProperty;
    }

    /**
     * A blank level is the marker for horizontal rendering. Only the blank, empty or "table" input
     * produces it, because a blank first character in a longer string is taken as it stands.
     */
    public boolean isHorizontal() {
      return this.level == ' ';
    }

    /**
     * Headings are rendered only for a non-blank level other than '0'. Both '*' and digits from
     * '1' up qualify.
     */
    public boolean isRenderHeading() {
      return !isHorizontal() && this.level != '0';
    }

    public boolean isPropertiesRenderedAsTable() {
      return this.renderPropertiesAsTable;
    }

    /**
     * A null render mode throws NullPointerException. Matching is by prefix, so any suffix after
     * these names is accepted.
     */
    public static boolean isListRenderMode(final String renderMode)
        throws NullPointerException {
      return renderMode.startsWith("definition")
          || renderMode.startsWith("numbered")
          || renderMode.startsWith("unnumbered")
          || renderMode.startsWith("plain");
    }
  }

  // --- utility ----------------------------------------------------------------

  public static final void appendCssSelector(final StringBuilder buffer,
      final String propertyName, final DocumentPropertyValue propertyValue) {
    renderCssSelectorsForTokens(buffer, propertyName, propertyValue);
  }

  public static final void appendCssSelector(final StringBuilder buffer,
      final String propertyName, final String value) {
    // A blank value adds nothing, not even the key selector. This differs from the two-argument
    // overload, which always adds the key selector.
    if (StringUtils.isNotBlank(value)) {
      appendCssSelectorNonBlank(buffer, propertyName, value);
    }
  }

  public static final void appendCssSelector(final StringBuilder buffer,
      final String propertyName) {
    // The null value requests only the key selector, which is always appended.
    appendCssSelectorNonBlank(buffer, propertyName, null);
  }

  private static void renderCssSelectorsForTokens(final StringBuilder buffer,
      final String propertyName, final DocumentPropertyValue propertyValue) {
    // Values rendered as blank add no selector. The normalized rendered value, not the raw value,
    // decides the selector.
    if (!DocumentPropertyValue.isBlankRendered(propertyValue)) {
      final String normalizedPropertyValue =
          propertyValue.getNormalizedRenderedValue();

      appendCssSelectorNonBlank(buffer, propertyName, normalizedPropertyValue);
    }
  }

  private static void appendCssSelectorNonBlank(final StringBuilder buffer,
      final String propertyName, final String nonBlankValue) {
    // A non-null value that is not a CSS token suppresses both selectors, so the key selector
    // never appears without a value that qualifies. Each selector is preceded by a space so that
    // it can be appended to an existing class attribute.
    if (nonBlankValue == null || CssClasses.isToken(nonBlankValue)) {
      final String keyCssSelector =
          CssClasses.createKeyCssSelector(propertyName);
      buffer.append(' ').append(keyCssSelector);

      if (nonBlankValue != null) {
        final String valueCssSelector =
            CssClasses.createValueCssSelector(nonBlankValue);
        // Value selector creation may return null, in which case only the key selector is kept.
        if (valueCssSelector != null) {
          buffer.append(' ').append(valueCssSelector);
        }
      }
    }
  }
}
