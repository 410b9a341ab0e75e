/*
 * Renders a rich-text body as a block-level HTML box whose type, classes and icon come from the
 * strings a subclass passes to the constructor. licensedExecute loads the view CSS, takes the box
 * type from the parameters or the constructor default, and builds a macro context. renderBody then
 * assembles the HTML as a list of string fragments from the inside out: the body, its body div,
 * the icon span and title paragraph in front, then the outer wrapper div. In the "scroll-office"
 * print quirk mode, Confluence information-macro classes replace the projectdoc ones.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The implementation of box-macros that provides a container with fixed style
 * an corresponding icon. The information could be used e.g. to give
 * annotations, hints or warnings to the user.
 */
public abstract class AbstractBoxMacro
    extends LicenseMacro
{
  // ********************************* Constants *********************************

  /**
   * The parameter for the title of the box.
   */
  public static final String PARAM_TITLE = "title";

  /**
   * Read as a boolean defaulting to "true"; false skips the icon span and adds the " has-no-icon"
   * class to the wrapper.
   */
  protected static final String PARAM_SHOW_ICON = "show-icon";

  /**
   * Overrides the constructor's boxType for a single rendering; the value ends up in a CSS class
   * and a data attribute.
   */
  protected static final String PARAM_BOX_TYPE = "box-type";

  protected static final String PARAM_LABEL = "label";

  /**
   * The prefix of the CSS classes of the rendered box.
   */
  protected static final String INFORMATION_CSS_CLASS_PREFIX =
      "projectdoc-information-macro";

  // ********************************* Members ***********************************

  protected final String boxType;

  /**
   * Suffix of the "confluence-information-macro-" class in compatibility markup; for example,
   * CautionBoxMacro passes "warning".
   */
  protected final String compabilityBoxType;

  /**
   * Appended to "aui-iconfont-" for the compatibility icon span; for example, InfoBoxMacro passes
   * "info".
   */
  protected final String compabilityIconType;

  protected final String compabilityOldName;

  /**
   * Used on every execution to require the view CSS web resource.
   */
  private final PageBuilderService pageBuilderService;

  /**
   * Supplies the space console for the conversion context and is passed, with that console, into
   * the macro context.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDocumentService documentService;

  // ******************************** Constructors *******************************

  /**
   * Default constructor.
   *
   * @param coreServices
   *          the superordinate macro services.
   * @param boxType
   *          the corresponding name of the box type macro.
   * @param compabilityBoxType
   *          a plain Confluence style box to display as fallback in export.
   * @param compabilityIconType
   *          a Confluence icon type if exported as fallback.
   * @param compabilityOldName
   *          the old name if exported as fallback.
   * @param pageBuilderService
   *          the builder for adding CSS information.
   * @param spaceAdminCenter
   *          to get space configurations.
   * @param documentService
   *          the service to interact with the document from a notes
   */
  protected AbstractBoxMacro(final CoreMacroServices coreServices,
      final String boxType, final String compabilityBoxType,
      final String compabilityIconType, final String compabilityOldName,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService)
  {
    super(coreServices);
    // Stored as given; each subclass passes fixed literals, so instances differ only in these
    // strings.
    this.boxType = boxType;
    this.compabilityBoxType = compabilityBoxType;
    this.compabilityIconType = compabilityIconType;
    this.compabilityOldName = compabilityOldName;
    this.pageBuilderService = pageBuilderService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
  }

  // ****************************** Inherited Methods ****************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // The body is inserted into the box unencoded, so it must already be markup.
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    // Block output, because the result is a div wrapper rather than inline content.
    return Macro.OutputType.BLOCK;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    // Requested before rendering so the page loads the styling for the classes written below.
    pageBuilderService.assembler().resources().requireWebResource(
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence:cytetix-confluence-view-css-resources");

    // The local boxType shadows the field; getParameter falls back to the constructor value, so a
    // CautionBoxMacro without "box-type" renders as "caution".
    final String boxType =
        getParameter(parameters, AbstractBoxMacro.PARAM_BOX_TYPE, this.boxType);

    final ProjectdocMacroContext macroContext =
        createProjectdocMacroContext(parameters, body, context);

    final String boxBody = renderBody(macroContext, parameters, body, boxType);
    return boxBody;
  }

  // ********************************* Methods ***********************************

  protected String renderBody(final ProjectdocMacroContext macroContext,
      final Map<String, String> parameters, final String body,
      final String boxType)
  {
    // May be null; a null or blank title drops both the title paragraph and the title attribute.
    final String title = getTitle(parameters);
    final boolean showIcon = getParameterAsBoolean(parameters,
        AbstractBoxMacro.PARAM_SHOW_ICON, "true");
    // True only when PrintQuirkMode reports a printer in "scroll-office" mode; that branch emits
    // Confluence-style classes instead of projectdoc ones.
    final boolean compatibilityMode =
        PrintQuirkMode.isPrinterAndInMode(macroContext, "scroll-office");

    // The HTML id is derived from the parameters, conversion context and title; a blank id leaves
    // out the id attribute.
    final HtmlIdContext htmlIdContext = new HtmlIdContext(
        macroContext.getParameters(), macroContext.getConversionContext(),
        title);
    final HtmlIdContext.PageElementLocation pageElementLocation =
        htmlIdContext.getHtmlId();
    final String encodedHtmlId =
        pageElementLocation.getHtmlAttributeEncodedHtmlId();

    // Each wrapping step inserts its opening fragments at index 0 onward and appends closing tags
    // at the end, so the call order below fixes the nesting. For a non-compatibility "info" box
    // with title "T" and an icon, the result is a wrapper div, then the title paragraph "T", the
    // icon span and a body div holding the body, then the closing wrapper div.
    final List<String> boxContent = new LinkedList<String>();
    if (compatibilityMode)
    {
      renderBody(boxContent, body);
      surroundWithBodyDivCompatibility(boxContent);
      if (showIcon)
      {
        prependIconSpanCompatibility(boxContent);
      }
      if (StringUtils.isNotBlank(title))
      {
        prependTitleCompatibility(boxContent, title);
      }
      surroundWithWrapperDivCompatibility(boxContent, boxType, title,
          encodedHtmlId, showIcon);
    }
    else
    {
      renderBody(boxContent, body);
      surroundWithBodyDiv(boxContent);
      if (showIcon)
      {
        prependIconSpan(boxContent);
      }
      if (StringUtils.isNotBlank(title))
      {
        prependTitle(boxContent, title);
      }
      surroundWithWrapperDiv(boxContent, boxType, title, encodedHtmlId,
          showIcon);
    }

    // Fragments are joined with no separator, so newlines appear only where a fragment contains
    // them.
    final String boxAsHtml =
        StringUtils.join(boxContent.toArray(new String[] {}));

    return boxAsHtml;
  }

  /**
   * Protected so subclasses can supply the title differently; by default it is the "title"
   * parameter or null.
   */
  protected String getTitle(final Map<String, String> parameters)
  {
    return getParameter(parameters, AbstractBoxMacro.PARAM_TITLE, null);
  }

  private void surroundWithWrapperDivCompatibility(
      final List<String> boxContent, final String boxType, final String title,
      final String encodedHtmlId, final boolean showIcon)
  {
    // Opening fragments go in front of the current content in order, because i advances after each
    // insert.
    int i = 0;
    boxContent.add(i++, "<div class=\"");
    boxContent.add(i++,
        "confluence-information-macro confluence-information-macro-"
            + compabilityBoxType);
    if (!showIcon)
    {
      boxContent.add(i++, " has-no-icon");
    }
    boxContent.add(i++, "\"");
    if (StringUtils.isNotBlank(title))
    {
      boxContent.add(i++, " title=\"");
      boxContent
          .add(i++, EncodingUtils.encodeHtmlAttributeValue(title));
      boxContent.add(i++, "\"");
    }
    if (StringUtils.isNotBlank(encodedHtmlId))
    {
      boxContent.add(i++, " id=\"");
      boxContent.add(i++, encodedHtmlId);
      boxContent.add(i++, "\"");
    }
    boxContent.add(i++, ">\n");
    // Appended last, after every inner fragment, so it closes the wrapper opened at index 0.
    boxContent.add("</div>");
  }

  private void prependTitleCompatibility(final List<String> boxContent,
      final String title)
  {
    int i = 0;
    boxContent.add(i++, "<p class=\"title\">");
    // The title is encoded as element text here, while the wrapper encodes it as an attribute
    // value.
    boxContent.add(i++, EncodingUtils.htmlEncode(title));
    boxContent.add(i++, "</p>");
  }

  private void prependIconSpanCompatibility(final List<String> boxContent)
  {
    int i = 0;
    boxContent.add(i++, "<span class=\"");
    boxContent.add(i++, "aui-icon aui-icon-small aui-iconfont-"
        + compabilityIconType + " confluence-information-macro-icon");
    boxContent.add(i++,
        "\">" + addFixForBrowserIssuesHandlingClosingSpans() + "</span>\n");
  }

  /**
   * A non-breaking space keeps the icon span from being empty.
   */
  private String addFixForBrowserIssuesHandlingClosingSpans()
  {
    return "&nbsp;";
  }

  private void surroundWithBodyDivCompatibility(
      final List<String> boxContent)
  {
    int i = 0;
    boxContent.add(i++, "<div class=\"");
    boxContent.add(i++, "confluence-information-macro-body");
    boxContent.add(i++, "\">");
    boxContent.add("</div>");
  }

  private void surroundWithWrapperDiv(final List<String> boxContent,
      final String boxType, final String title, final String encodedHtmlId,
      final boolean showIcon)
  {
    int i = 0;
    boxContent.add(i++, "<div class=\"");
    boxContent.add(i++,
        AbstractBoxMacro.INFORMATION_CSS_CLASS_PREFIX);
    boxContent.add(i++, " ");
    boxContent.add(i++,
        AbstractBoxMacro.INFORMATION_CSS_CLASS_PREFIX);
    // Encoded once and reused for both the class suffix and the data attribute, since the value
    // may come from a user parameter.
    final String encodedBoxType =
        EncodingUtils.encodeHtmlAttributeValue(boxType);
    boxContent.add(i++, "-");
    boxContent.add(i++, encodedBoxType);
    if (!showIcon)
    {
      boxContent.add(i++, " has-no-icon");
    }
    boxContent.add(i++, "\"");
    boxContent.add(i++, " data-projectdoc-box-type=\"");
    boxContent.add(i++, encodedBoxType);
    boxContent.add(i++, "\"");
    if (StringUtils.isNotBlank(title))
    {
      boxContent.add(i++, " title=\"");
      boxContent
          .add(i++, EncodingUtils.encodeHtmlAttributeValue(title));
      boxContent.add(i++, "\"");
    }
    if (StringUtils.isNotBlank(encodedHtmlId))
    {
      boxContent.add(i++, " id=\"");
      boxContent.add(i++, encodedHtmlId);
      boxContent.add(i++, "\"");
    }
    boxContent.add(i++, ">\n");
    boxContent.add("</div>");
  }

  private void prependTitle(final List<String> boxContent, final String title)
  {
    int i = 0;
    boxContent.add(i++, "<p class=\"title\">");
    boxContent.add(i++, EncodingUtils.htmlEncode(title));
    boxContent.add(i++, "</p>");
  }

  private void prependIconSpan(final List<String> boxContent)
  {
    int i = 0;
    // The class list is split across fragments and closed by the final fragment, which also closes
    // the span.
    boxContent.add(i++, "<span class=\"aui-icon aui-icon-small ");
    boxContent.add(i++,
        AbstractBoxMacro.INFORMATION_CSS_CLASS_PREFIX);
    boxContent.add(i++, "-icon");
    boxContent.add(i++,
        "\">" + addFixForBrowserIssuesHandlingClosingSpans() + "</span>\n");
  }

  private void surroundWithBodyDiv(final List<String> boxContent)
  {
    int i = 0;
    boxContent.add(i++, "<div class=\"");
    boxContent.add(i++,
        AbstractBoxMacro.INFORMATION_CSS_CLASS_PREFIX);
    boxContent.add(i++, "-body");
    boxContent.add(i++, "\">");
    boxContent.add("</div>");
  }

  /**
   * Adds the body as the sole initial fragment, so the wrapping steps start from a one-element
   * list.
   */
  private void renderBody(final List<String> boxContent, final String body)
  {
    boxContent.add(body);
  }

  protected ProjectdocMacroContext createProjectdocMacroContext(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
  {
    // The console for the current space is obtained from the conversion context before the builder
    // needs it.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);

    final ProjectdocMacroContext.Builder builder =
        new ProjectdocMacroContext.Builder();
    // featuresService is inherited; the context bundles services, parameters, body and space
    // console for HtmlIdContext and PrintQuirkMode.
    builder.with(documentService).with(featuresService)
        .withParameters(parameters).withBody(body)
        .with(conversionContext)
        .with(spaceAdminCenter, console);
    final ProjectdocMacroContext macroContext = builder.build();
    return macroContext;
  }

  /**
   * StringUtils.startsWith returns false for a null name instead of throwing.
   */
  public static boolean isBoxMacro(final String macroName)
  {
    return StringUtils.startsWith(macroName, "projectdoc-box-");
  }

  /**
   * The offset 15 is the length of the prefix, so "projectdoc-box-info" yields "info-box"; call
   * this only for names accepted by isBoxMacro, as shorter names or null throw.
   */
  public static String getDefaultTag(final String macroName)
  {
    // Strips the prefix "projectdoc-box-" from the macro name.
    return macroName.substring(15) + "-box";
  }
}
