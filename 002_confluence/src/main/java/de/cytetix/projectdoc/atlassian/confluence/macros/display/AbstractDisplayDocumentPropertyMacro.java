/*
 * Base for display macros: holds the shared services and a PropertiesDocumentCreator, and offers
 * static readers for the common macro parameters. It renders one property of one or several
 * documents into inline HTML. Each document goes through a blank check, space console setup, a
 * recursion check, rendering and the configured matcher. Then come optional append text, an
 * optional CSS span and an optional link with tooltip. For several documents, one ElementBuffer
 * collects the results, drops repeats and blank values, and joins them with ", ". The
 * single-document variant returns the default-not-set text when nothing was written.
 * handleReference records references for the property and for the localized title and space key
 * names.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.url.UrlPageInfo;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.url.UrlPageInfoBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupListMerger;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for all ProjectDoc macros to display document properties.
 */
public abstract class AbstractDisplayDocumentPropertyMacro
    extends LicenseMacro
{
  // ****************************** Inner Classes *****************************

  private static final class ElementBuffer
  {
    private final StringBuilder buffer = new StringBuilder(512);

    /**
     * Holds every rendered value seen in this buffer, blanks included, so repeats are detected
     * across all documents of one call.
     */
    private final Set<String> duplicateDetector = new HashSet<String>();

    /**
     * Removes the trailing ", " delimiter, if the buffer ends with one.
     */
    private void cleanup()
    {
      // At most one trailing delimiter exists, because a delimiter is only added after an element
      // was written.
      if (StringUtils.endsWith(buffer, ", "))
      {
        buffer.setLength(buffer.length() - 2);
      }
    }

    public Appendable append(String input)
    {
      return buffer.append(input);
    }

    public StringBuilder append(char input)
    {
      return buffer.append(input);
    }

    private void appendDelimiter()
    {
      append(", ");
    }

    private boolean checkDuplicate(final String renderedProperty)
    {
      // Set.add returns false for a value already present, so true means the value is seen for the
      // first time.
      return duplicateDetector.add(renderedProperty);
    }

    @Override
    public String toString()
    {
      return buffer.toString();
    }
  }

  // ********************************* Fields *********************************

  private static final String PARAM_DOCUMENTS = "document";

  public static final String PARAM_PROPERTY_NAME = "property-name";

  protected static final String PARAM_DEFAULT_NOT_SET = "default-not-set";

  protected static final String PARAM_PREPEND_NEWLINE = "prepend-newline";

  protected static final String PARAM_ADD_LINK = "add-link";

  private static final String PARAM_APPEND_TEXT = "append-text";

  private static final String PARAM_APPEND = "append";

  public static final String PARAM_DOCTYPE = "doctype";

  protected static final String PARAM_CSS = "css";

  private static final String PARAM_RENDER_MODE = "render-mode";

  protected final ProjectdocUser user;

  protected final BootstrapManager bootstrapManager;

  /**
   * Built once per macro instance and used by subclasses to fetch documents and render properties.
   */
  protected final PropertiesDocumentCreator creator;

  // ****************************** Constructors ******************************

  protected AbstractDisplayDocumentPropertyMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager)
  {
    super(core);
    this.user = user;
    this.bootstrapManager = bootstrapManager;
    // The services passed in come from the LicenseMacro superclass, which super(core) initializes
    // first.
    this.creator = new PropertiesDocumentCreator(
        spaceAdminCenter, spaceManager, user, i18nService, pageManager,
        attachmentManager, xhtmlContentNoMetrics, storeService);
  }

  // ********************************* Methods ********************************

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  /**
   * Returns the documents listed in the document parameter.
   *
   * @param parameters all macro parameters.
   * @return the document names or <code>null</code> if none are given.
   */
  @Nullable
  protected String[] getDocuments(final Map<String, String> parameters)
  {
    return getDocuments(parameters, PARAM_DOCUMENTS);
  }
  
  /**
   * Returns the documents listed in the given parameter.
   *
   * @param parameters all macro parameters.
   * @param paramName the name of the parameter listing the documents.
   * @return the document names or <code>null</code> if none are given.
   */
  @Nullable
  protected String[] getDocuments(final Map<String, String> parameters, final String paramName)
  {
    final String documentsString =
        getParameter(parameters, paramName, null);
    // A blank parameter gives null rather than an empty array.
    if (StringUtils.isNotBlank(documentsString))
    {
      return Utils.splitByComma(documentsString);
    }

    return null;
  }

  public static String getDefaultNotSet(final Map<String, String> parameters)
  {
    // Without the parameter the label is "", giving either "" or an empty span when CSS is set.
    final String defaultLabel = getParameter(parameters,
        AbstractDisplayDocumentPropertyMacro.PARAM_DEFAULT_NOT_SET, "");
    final String css = getCss(parameters);
    if (StringUtils.isNotBlank(css))
    {
      final String normalizedCss = EncodingUtils.normalizeToCssSelector(css);
      // The extra projectdoc-default-value class marks the value as a default rather than a real
      // property value.
      return "<span class=\"projectdoc-property projectdoc-default-value "
          + normalizedCss + "\">" + EncodingUtils.htmlEncode(defaultLabel)
          + "</span>";
    }
    return EncodingUtils.htmlEncode(defaultLabel);
  }

  public static String getAppendText(final Map<String, String> parameters)
  {
    final String value = getParameter(parameters, PARAM_APPEND_TEXT, null);
    return EmptyPageBodyHelper.replaceNbsp(value);
  }

  public static boolean isAppend(final Map<String, String> parameters)
  {
    return getParameterAsBoolean(parameters,
        AbstractDisplayDocumentPropertyMacro.PARAM_APPEND, "false");
  }

  public static boolean isPrependNewline(final Map<String, String> parameters)
  {
    return getParameterAsBoolean(parameters, PARAM_PREPEND_NEWLINE, "false");
  }

  public static boolean isAddLink(final Map<String, String> parameters,
      final String defaultValue)
  {
    // Callers choose the default: the ancestor macro passes "true" and the image macro passes
    // "false".
    return getParameterAsBoolean(parameters, PARAM_ADD_LINK, defaultValue);
  }

  public static String getCss(final Map<String, String> parameters)
  {
    return getParameterAsCss(parameters, PARAM_CSS, null);
  }

  protected String createContent(final ConversionContext baseContext,
      final List<PropertiesDocument> documents, final DisplayConfig config)
      throws PropertyPathRecursionException
  {
    // A single buffer spans the loop, so duplicate detection works across all documents.
    final ElementBuffer elementBuffer = new ElementBuffer();

    if (config.isPrependNewline())
    {
      elementBuffer.append("<br/>");
    }

    for (final PropertiesDocument document : documents)
    {
      if (createContent(elementBuffer, baseContext, document, config))
      {
        // Delimiters follow each written element, e.g. values a and b give "a, b, ", which cleanup
        // turns into "a, b".
        elementBuffer.appendDelimiter();
      }
    }

    // When no document writes anything, the result is "" (plus any leading break), not the
    // default-not-set text.
    elementBuffer.cleanup();

    return elementBuffer.toString();
  }

  protected String createContent(final ConversionContext baseContext,
      final PropertiesDocument document, final DisplayConfig config)
      throws PropertyPathRecursionException
  {
    final ElementBuffer elementBuffer = new ElementBuffer();

    if (!createContent(elementBuffer, baseContext, document, config))
    {
      // Only this single-document variant falls back to the default-not-set text.
      return config.getDefaultNotSet();
    }

    return elementBuffer.toString();
  }

  private boolean createContent(final ElementBuffer elementBuffer,
      final ConversionContext baseContext, final PropertiesDocument document,
      final DisplayConfig config) throws PropertyPathRecursionException
  {
    final String propertyName = config.getPropertyName();
    final DocumentProperty property = document.getProperty(propertyName);
    // The caller's context is reused when the document is the page being rendered; any other
    // document gets its own derived context.
    final ConversionContext conversionContext =
        document.getDocumentId() == baseContext.getEntity().getId()
            ? baseContext
            : document.createContext(baseContext);

    if (DocumentProperty.isBlank(creator, conversionContext,
        document.getProjectdocDocument(), property))
    {
      return false;
    }

    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    // The console is stored in the context before rendering, so property rendering in this context
    // can look it up under SpaceAdminConsole.KEY.
    conversionContext.setProperty(SpaceAdminConsole.KEY, console);

    // This throws before rendering if the property already lies on the current property path.
    PropertyPathTracker.checkForPropertyRecursion(conversionContext,
        document.getDocumentId(), property.getName());

    final String appendText = config.getAppendText();
    final String renderedProperty = config
        .applyMatcher(property.renderAndSet(conversionContext, creator));

    // Skip empty properties and duplicates
    if (!elementBuffer.checkDuplicate(renderedProperty)
        || StringUtils.isBlank(renderedProperty))
    {
      // checkDuplicate runs first, so a blank value is also recorded. Duplicates are judged on the
      // value after applyMatcher.
      return false;
    }

    if (config.isPrependNewline())
    {
      elementBuffer.append("<br/>");
    }

    final StringBuilder contentBuffer = new StringBuilder(512);
    if (appendText != null)
    {
      // Append text is always encoded here, while the rendered property is inserted as HTML.
      final String renderedAppendText = EncodingUtils.htmlEncode(appendText);
      final boolean append = config.isAppend();
      if (append)
      {
        contentBuffer.append(renderedProperty).append(renderedAppendText);
      }
      else
      {
        contentBuffer.append(renderedAppendText).append(renderedProperty);
      }
    }
    else
    {
      contentBuffer.append(renderedProperty);
    }

    final String css = config.getCss();
    final boolean hasCss = StringUtils.isNotBlank(css);

    if (hasCss)
    {
      elementBuffer.append("<span class=\"projectdoc-property");

      final String normalizedCss = EncodingUtils.normalizeToCssSelector(css);
      // For example, css "x" produces '<span class="projectdoc-property x">', using the normalized
      // selector form of the parameter.
      elementBuffer.append(' ').append(normalizedCss).append("\">");
    }

    final String content = contentBuffer.toString();

    final boolean isAddLink = config.isAddLink();
    if (isAddLink)
    {
      final UrlPageInfoBuilder helper =
          new UrlPageInfoBuilder(bootstrapManager, creator);
      final UrlPageInfo urlInfo =
          helper.calcUrl(conversionContext, document, content);

      final String tooltip = TooltipHelper.renderTooltip(config.getI18n(),
          creatorService, document, conversionContext);

      // The link opening is written straight into the inner buffer, and urlInfo.render supplies
      // the link body from the content.
      urlInfo.renderLinkStart(elementBuffer.buffer, tooltip)
          .append(urlInfo.render(content)).append("</a>");
    }
    else
    {
      elementBuffer.append(content);
    }

    if (hasCss)
    {
      // The span is closed only when it was opened above, keeping the markup balanced.
      elementBuffer.append("</span>");
    }

    // Returning true tells the list variant to add a delimiter and the single variant to skip the
    // default.
    return true;
  }

  protected void handleReference(final I18NBean i18n,
      final ConversionContext conversionContext, final String propertyName,
      final String spaceKey, final String pageTitle)
  {
    ReferenceUtils.handleReference(conversionContext, propertyName, spaceKey,
        pageTitle);
    // Besides the property itself, references are always recorded for the localized title and
    // space key names.
    standardReferences(i18n, conversionContext, spaceKey, pageTitle);
  }

  protected void standardReferences(final I18NBean i18n,
      final ConversionContext conversionContext, final String spaceKey,
      final String pageTitle)
  {
    final String titleName = i18n.getText("projectdoc.doctype.common.title");
    ReferenceUtils.handleReference(conversionContext, titleName, spaceKey,
        pageTitle);
    final String spaceKeyName =
        i18n.getText("projectdoc.doctype.common.spaceKey");
    ReferenceUtils.handleReference(conversionContext, spaceKeyName, spaceKey,
        pageTitle);
  }

  public static String calcPropertyName(final I18NBean i18n,
      final Map<String, String> parameters)
  {
    final String propertyName =
        getParameter(parameters, PARAM_PROPERTY_NAME, null);
    // A blank parameter falls back to the localized "name" property, so callers rarely see an
    // empty name.
    if (StringUtils.isNotBlank(propertyName))
    {
      return propertyName;
    }

    final String defaultPropertyName =
        i18n.getText("projectdoc.doctype.common.name");
    return defaultPropertyName;
  }

  protected static JSoupListMerger.ListMode getListRenderMode(
      final Map<String, String> parameters)
  {
    // The raw map value is passed on, so a missing render-mode reaches fromString as null.
    return JSoupListMerger.ListMode.fromString(parameters.get(PARAM_RENDER_MODE));
  }
}
