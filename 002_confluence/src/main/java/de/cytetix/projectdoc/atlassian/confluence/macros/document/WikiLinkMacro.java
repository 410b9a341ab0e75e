/*
 * Renders an inline link to a Confluence page given as a title, a localization key, a
 * "SPACE:Title" pair, "/" for a space home page, or "@self". licensedExecute first builds the
 * reference through calcPageKey and placeholder replacement. calcPage then looks the page up in
 * the given space, the current space or the space closure, filtered by optional doctypes, and
 * PageInfo records whether it is a doctype home page. If the page exists and the viewer may see
 * it, an anchor is built with CSS classes, a document id, a tooltip, request parameters and a
 * fragment. Otherwise the empty-handling parameters choose between a create button, an empty
 * string and plain text. The class also builds the editor placeholder image URL from the macro
 * parameters.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.macro.ResourceAware;
import com.opensymphony.webwork.ServletActionContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceClosureExpander;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.WikiLinkMode;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.BlueprintRenderResult;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.RenderTemplateButtonHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocPropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.css.CssClasses;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ParseConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyValueUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Constraints;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Select;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.PageTitleReplacements;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates links to documents available in the Confluence space.
 */
public class WikiLinkMacro extends LicenseMacro
    implements EditorImagePlaceholder, ResourceAware
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(WikiLinkMacro.class);

  /**
   * The css class added to references that point to documents in the same
   * Confluence installation.
   */
  protected static final String CSS_INTRA_SITE_LINK =
      "projectdoc-intra-site-link";

  /**
   * Passed as the macro parameter of the placeholder image URL built by calculateImagePlaceholder.
   */
  public static final String MACRO_NAME = "projectdoc-link-wiki";

  /**
   * When set and not blank, calcPage searches only this space and skips the space closure
   * fallback; renderLink uses it as the target space and falls back to the current space.
   */
  public static final String PARAM_SPACE_KEY = "space-key";

  /**
   * Name of the page parameter.
   */
  public static final String PARAM_PAGE = "page";

  /**
   * Name of the document parameter. The document can be addressed by a page
   * title or page key. If not available falls back to {@link #PARAM_PAGE}.
   */
  public static final String PARAM_DOCUMENT = "document";

  /**
   * Name of the label parameter.
   */
  protected static final String PARAM_LABEL = "label";

  /**
   * Name of the CSS classes parameter.
   */
  public static final String PARAM_CSS = "css-classes";

  /**
   * Name of the parameter to render an empty string if the document does not
   * exist.
   *
   * @deprecated Replaced by {@link #PARAM_EMPTY_HANDLING}.
   */
  @Deprecated
  private static final String PARAM_EMPTY_IF_NOT_EXISTS =
      "empty-if-not-exists";

  /**
   * Name of the parameter to render plain text if the document does not
   * exist.
   *
   * @deprecated Replaced by {@link #PARAM_EMPTY_HANDLING}.
   */
  @Deprecated
  private static final String PARAM_PLAIN_TEXT_IF_NOT_EXISTS =
      "plain-text-if-not-exists";

  /**
   * Name of the referred document not found parameter.
   */
  private static final String PARAM_EMPTY_HANDLING = "empty-handling";

  /**
   * Empty handling option: render a link to create the document.
   */
  private static final String EMPTY_HANDLING_CREATE_LINK = "create-link";

  /**
   * Empty handling option: replace the document link with an empty string.
   */
  private static final String EMPTY_HANDLING_EMPTY = "empty";

  /**
   * Empty handling option: replace the document link with a plain text string.
   */
  private static final String EMPTY_HANDLING_PLAIN_TEXT = "plain-text";

  /**
   * Name of the anchor parameter.
   */
  public static final String PARAM_ANCHOR = "anchor";

  /**
   * Boolean parameter defaulting to "true"; when true and the target is a doctype home page,
   * calcNoHitsCss may add the class "projectdoc-no-docs".
   */
  protected static final String PARAM_RENDER_NO_DOCS_CSS =
      "render-no-docs-css";

  /**
   * Boolean parameter defaulting to "true"; when true, a target page outside the current space
   * gets the class "projectdoc-space-reference".
   */
  protected static final String PARAM_RENDER_SPACE_REF_CSS =
      "render-space-ref-css";

  /**
   * Name of the parameter with request parameters appended to the link URL.
   */
  private static final String PARAM_REQUEST_PARAMS = "request-parameters";

  /**
   * Replaces the label when the current request already carries exactly the configured request
   * parameters, so the link can switch a view off again.
   */
  private static final String PARAM_REQUEST_TOGGLE_LABEL =
      "request-toggle-label";

  /**
   * Tooltip used together with the toggle label; read only in the toggled state.
   */
  private static final String PARAM_REQUEST_TOGGLE_TOOLTIP =
      "request-toggle-tooltip";

  /**
   * The URL path to the image used as placeholder of this macro in the editor.
   */
  private static final String IMAGE_PATH =
      "/plugins/servlet/projectdoc/dynamicImageServlet.png";

  /**
   * The bootstrap manager.
   */
  private final BootstrapManager bootstrapManager;

  /**
   * Provides the list of doctypes available in the application.
   */
  private final ProjectdocDoctypeService doctypeService;

  /**
   * Creates the I18NBean for each rendering, so keys are resolved in the viewer's locale, and
   * checks view permission on the target page.
   */
  private final ProjectdocUser user;

  /**
   * Passed to RenderTemplateButtonHelper when the empty handling asks for a create link.
   */
  private final CreateButtonTxService createButtonService;

  /**
   * Built once in the constructor and shared with documentFetcher; also fetches the current page's
   * document when page keys contain placeholders.
   */
  private final PropertiesDocumentCreator creator;

  /**
   * Loads the projectdoc document of a page for doctype filtering, home page flags, child checks
   * and link properties.
   */
  private final ProjectdocPropertiesDocumentService documentService;

  /**
   * Runs the instance search of the "search" mode and resolves placeholders in label and tooltip
   * templates.
   */
  private final DocumentFetcher documentFetcher;

  // **************************** Initialization **************************

  /**
   * Default constructor.
   *
   * @param core the bundle of core services used by a macro.
   * @param bootstrapManager the bootstrap manager.
   * @param user a helper service to make the core user easier to access.
   * @param doctypeService provides the list of doctypes available in the
   *          application.
   */
  public WikiLinkMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final ProjectdocDoctypeService doctypeService,
      final ProjectdocUser user,
      final CreateButtonTxService createButtonService,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final SearchManager searchManager)
  {
    // Java requires this call first; the inherited services read in the lines below (space admin
    // center, space manager, page manager and the others) are accessed only after it.
    super(core);
    this.bootstrapManager = bootstrapManager;
    this.doctypeService = doctypeService;
    this.user = user;
    this.createButtonService = createButtonService;
    // Must be built before documentFetcher, which receives it as a constructor argument.
    this.creator = new PropertiesDocumentCreator(spaceAdminCenter, spaceManager,
        user, i18nService, pageManager, attachmentManager,
        xhtmlContentNoMetrics, storeService);
    this.documentService = core.getProjectdocPropertiesDocumentService();
    this.documentFetcher = new DocumentFetcher(xhtmlContentNoMetrics,
        spaceAdminCenter, spaceManager, contentMarkerSupport, user,
        searchManager, predefinedSearchBuilder, pageManager, storeService,
        creator);
  }

  // **************************************************************************

  private final class PageConstraints
  {
    /**
     * Locale used when loading each candidate page's document to read its doctype.
     */
    private final I18NBean i18n;
    /**
     * Allowed doctypes taken from the comma-separated "doctype" parameter.
     */
    private final List<String> doctypes;

    private PageConstraints(final I18NBean i18n, final String doctypes)
    {
      this.i18n = i18n;
      this.doctypes = Utils.splitByCommaToList(doctypes);
    }

    /**
     * A null page never matches; with no doctype restriction any existing page matches; otherwise
     * the page needs a projectdoc document whose doctype is listed. Example: with doctype
     * "role,topic", a page of doctype "topic" matches and a plain page without projectdoc
     * properties does not.
     */
    @SuppressWarnings("boxing")
    private boolean matches(final Page page)
    {
      if (null == page)
      {
        return false;
      }

      if (doctypes.isEmpty())
      {
        return true;
      }

      // One document load per checked page, so each candidate in the space closure search costs a
      // fetch.
      final RenderingPropertiesDocument document =
          documentService.fetchProjectdocDocument(i18n, page);
      if (null != document)
      {
        final String doctype = document.getDoctype();
        return doctypes.contains(doctype);
      }

      return false;
    }
  }

  /**
   * A missing "doctype" parameter reaches PageConstraints as null.
   */
  private PageConstraints createPageConstraints(
      final Map<String, String> parameters, final I18NBean i18n)
  {
    final String doctypesString =
        MacroUtils.getParameter(parameters, "doctype", null);
    return new PageConstraints(i18n, doctypesString);
  }

  /**
   * Carries the resolved page, its space-reference CSS class and, for a doctype home page, the
   * doctype whose instances it lists plus the key prefix used to derive the index page key.
   */
  private final class PageInfo
  {
    private final Page page;
    private final String cssClass;
    /**
     * Set only when the doctype is detected from the key pattern; detection through the flags
     * property leaves it unset.
     */
    private String prefix;
    private String doctypeInstances;

    /**
     * The page key, not the translated title, is handed on, because the home page pattern is
     * matched against the localization key.
     */
    private PageInfo(final ConversionContext conversionContext,
        final Page page, final String cssClass, final String pageKey)
    {
      this.page = page;
      this.cssClass = cssClass;
      initDoctypeInstances(conversionContext, pageKey);
    }

    /**
     * Tries two detections in order: the key pattern "<prefix>.content.<doctype>.home.title", then
     * the flags of the page's document. Example: "app.content.topic.home.title" gives contentStart
     * 3, start 12, end 28 - 11 = 17, so doctype "topic" and prefix "app".
     */
    private void initDoctypeInstances(
        final ConversionContext conversionContext, final String pageTitle)
    {
      boolean found = false;

      if (pageTitle != null && pageTitle.contains(".content.")
          && pageTitle.endsWith(".home.title"))
      {
        // Check if this may be a main page that defines the pattern of children
        // pages known to exist in the space.
        final int contentStart = pageTitle.indexOf(".content.");
        // 9 is the length of ".content.", so start points at the first character of the doctype.
        final int start = contentStart + 9;
        // 11 is the length of ".home.title", so end stops just before that suffix.
        final int end = pageTitle.length() - 11;
        final String doctype = pageTitle.substring(start, end);
        // A doctype containing a dot is not accepted, and the flags check below gets its turn.
        if (doctype.indexOf('.') == -1)
        {
          doctypeInstances = doctype;
          prefix = pageTitle.substring(0, contentStart);
          found = true;
        }
      }

      // Runs only for a resolved page whose key did not match the pattern.
      if (!found && null != page)
      {
        final RenderingPropertiesDocument document =
            documentService.fetchProjectdocDocument(conversionContext, page);
        if (null != document)
        {
          // The flags property is looked up by its localized name, not by key.
          final String flagsName =
              i18nService.createI18n().getText("projectdoc.doctype.common.flags");
          final DocumentProperty flagsProperty = document.getProperty(flagsName);
          if (null != flagsProperty)
          {
            final List<String> values =
                PropertyValueUtils.getValueAsList(flagsProperty);
            // The page counts as a doctype home page only if its flags hold more than two values,
            // including both the home flag and the "all" flag.
            if (values != null && values.size() > 2
                && values.contains("projectdoc.doctype-home")
                && values.contains("projectdoc.all"))
            {
              // Every matching flag overwrites the previous one, so the last dot-free related
              // doctype wins.
              for (final String value : values)
              {
                if (value.startsWith("projectdoc.related.doctype."))
                {
                  // 27 is the length of "projectdoc.related.doctype.", leaving the doctype name.
                  final String doctype = value.substring(27);
                  if (doctype.indexOf('.') == -1)
                  {
                    doctypeInstances = doctype;
                  }
                }
              }
            }
          }
        }
      }
    }

    /**
     * Example: prefix "app" and doctype "topic" give "app.content.topic.index.all.title", which
     * calcNoHitsCss translates and looks up as the index page.
     */
    private String getIndexPageKey()
    {
      return prefix + ".content." + doctypeInstances + ".index.all.title";
    }

    /**
     * The key pattern may set doctypeInstances even when no page was found; the page check keeps
     * such references out of the no-docs check.
     */
    private boolean isMainPage()
    {

      return doctypeInstances != null && page != null;
    }
  }

  // **************************************************************************

  /**
   * {@inheritDoc}
   */
  public BodyType getBodyType()
  {
    // The macro takes parameters only.
    return BodyType.NONE;
  }

  /**
   * {@inheritDoc}
   */
  public OutputType getOutputType()
  {
    // The result is placed inside surrounding text.
    return OutputType.INLINE;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("deprecation")
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // Flow: resolve the key, pick label and tooltip (toggle or normal), resolve the page, then
    // either build the anchor for a viewable page or fall through to the empty handling at the
    // end.
    final I18NBean i18n = user.createI18n();

    final String pageKey = replacePlaceholders(parameters, conversionContext, i18n);

    final String label;
    final String overridingTooltip;
    final String toggleLabel =
        getParameter(parameters, PARAM_REQUEST_TOGGLE_LABEL, null);
    final boolean toggleState;
    // Null only when the request-parameters parameter is absent; otherwise the names are kept and
    // the values are URL-encoded.
    final String requestParameters =
        calcRequestParameters(parameters.get(PARAM_REQUEST_PARAMS));
    // Toggle state needs all three: configured request parameters, a non-blank toggle label, and a
    // current request whose parameters equal them. Example: "view=full" on a page opened with
    // ?view=full shows the toggle label, and the href below omits "view=full".
    if (null != requestParameters && StringUtils.isNotBlank(toggleLabel)
        && isCalledBySelf(requestParameters))
    {
      label = toggleLabel;
      overridingTooltip =
          getParameter(parameters, PARAM_REQUEST_TOGGLE_TOOLTIP, null);
      toggleState = true;
    }
    else
    {
      label = getParameter(parameters, PARAM_LABEL, null);
      overridingTooltip = getParameter(parameters, "tooltip", null);
      toggleState = false;
    }

    // Only strings made of letters, '.', '-' and '_' are translated; a title such as "Release 2"
    // or "My Page" is used as it is.
    final String pageTitle = isPossiblyKey(pageKey) ? i18n.getText(pageKey) : pageKey;

    final PageInfo pageInfo =
        calcPage(parameters, conversionContext, i18n, pageKey, pageTitle);
    final Page page = pageInfo.page;
    // A missing page and a page the viewer may not see both continue to the empty handling below,
    // so the viewer gets no link to a hidden page.
    if (null != page)
    {
      final boolean hasPermissionsToView = user.hasPermissionsToView(page);
      if (hasPermissionsToView)
      {
        final String noHitsCssSelector =
            calcNoHitsCssSelector(parameters, conversionContext, i18n, pageInfo);

        // Called with true, so the page's document is always loaded on this path.
        final DocumentProperties documentProperties =
            extractShortDescription(conversionContext, page,
                hasPermissionsToView, overridingTooltip);

        // Square and angle brackets are left untouched in label templates; the tooltip replacer
        // further down uses the default configuration.
        final ParseConfig parseConfig = ParseConfig.Builder.aDefault()
            .handleSquareBracket(false).handleAngleBracket(false).build();

        // Null when the page has no projectdoc document; handleTemplate then only HTML-encodes the
        // label.
        final TemplatePlaceholderReplacer labelReplacer =
            documentProperties.document != null
                ? new TemplatePlaceholderReplacer(bootstrapManager, i18n,
                    conversionContext, documentFetcher, new TemplatePropertiesAdapter(
                        conversionContext, documentProperties.document.getPropertiesDocument()), parseConfig)
                : null;

        final String url = bootstrapManager.getWebAppContextPath()
            + page.getUrlPath();

        final StringBuilder buffer = new StringBuilder(256);
        buffer.append("<a ");

        final String cssClass = calcCssClass(parameters, pageInfo, noHitsCssSelector);
        final boolean hasCssClass = StringUtils.isNotBlank(cssClass);
        // The class attribute is written only when there is a CSS class or a doctype; the boolean
        // tells CssClasses whether the doctype selector needs a separating space.
        if (hasCssClass || documentProperties.doctype != null)
        {
          buffer.append("class=\"");
          if (hasCssClass)
          {
            buffer.append(EncodingUtils.encodeHtmlAttributeValue(cssClass));
          }
          if (documentProperties.doctype != null)
          {
            CssClasses.addCssSelectorDoctype(buffer, documentProperties.doctype,
                hasCssClass);
          }
          buffer.append("\" ");
        }
        // The document id is exposed only for pages that have a projectdoc document.
        if (null != documentProperties.document)
        {
          buffer.append("data-projectdoc-id").append("=\"")
              .append(documentProperties.document.getDocumentId())
              .append("\" ");
        }
        // AbbrevMode writes the tooltip attribute before href and decides below whether the label
        // is written directly (isNone) or through renderLabel.
        final AbbrevMode abbrevMode = new AbbrevMode(parameters, i18n,
            conversionContext, documentProperties.document, labelReplacer);
        abbrevMode.renderLinkTooltip(buffer, overridingTooltip);
        buffer.append("href=\"");
        final StringBuilder urlBuffer = new StringBuilder(64);
        urlBuffer.append(url);

        // In toggle state the parameters are left out, so the link leads back to the page without
        // them; '?' or '&' is chosen by whether the URL already has a query.
        if (null != requestParameters && !toggleState)
        {
          if (urlBuffer.indexOf("?") == -1)
          {
            urlBuffer.append('?');
          }
          else
          {
            urlBuffer.append('&');
          }
          urlBuffer.append(requestParameters);
        }

        // An anchor starting with '#' is used literally and URL-encoded, so "#" alone yields a
        // bare '#'; any other text is turned into a fragment by HtmlIdContext with the page title.
        final String urlFragment = parameters.get(WikiLinkMacro.PARAM_ANCHOR);
        if (StringUtils.isNotBlank(urlFragment))
        {
          if ('#' == urlFragment.charAt(0))
          {
            urlBuffer.append('#');
            if (urlFragment.length() > 1)
            {
              urlBuffer.append(EncodingUtils.encodeUrlFragment(urlFragment.substring(1)));
            }
          }
          else
          {
            HtmlIdContext.appendUrlFragment(conversionContext, urlBuffer,
                urlFragment, page.getTitle());
          }
        }
        // The complete URL, including query and fragment, is attribute-encoded once here.
        buffer.append(EncodingUtils.encodeHtmlAttributeValue(urlBuffer.toString()));
        buffer.append("\">");

        // An explicit label goes through template replacement, whose result is inserted unencoded;
        // without a label, the document name is HTML-encoded.
        if (abbrevMode.isNone())
        {
          final String encodedLinkLabel = abbrevMode
              .toLowerCase(StringUtils.isNotBlank(label)
                  ? handleTemplate(label, labelReplacer)
                  : EncodingUtils.htmlEncode(documentProperties.name));
          buffer.append(encodedLinkLabel);
        }
        else
        {
          // Label and tooltip are both resolved here and passed to renderLabel, which handles the
          // abbreviated form.
          final String overridingResolvedLabel = StringUtils.isNotBlank(label)
              ? handleTemplate(label, labelReplacer)
              : null;

          TemplatePlaceholderReplacer tooltipReplacer =
              documentProperties.document != null
                  ? new TemplatePlaceholderReplacer(bootstrapManager, i18n,
                      conversionContext, documentFetcher,
                      new TemplatePropertiesAdapter(conversionContext,
                      documentProperties.document.getPropertiesDocument()))
                  : null;

          final String overridingResolvedTooltip = StringUtils
              .isNotBlank(overridingTooltip)
                  ? handleTemplate(overridingTooltip, tooltipReplacer)
                  : null;

          abbrevMode.renderLabel(buffer, overridingResolvedLabel,
              overridingResolvedTooltip);
        }

        buffer.append("</a>");

        return buffer.toString();
      }
    }

    // Reached when no page was found or the viewer lacks permission to view it.
    final LowerCaseMode lowerCaseMode = new LowerCaseMode(parameters, i18n);
    final String emptyHandling =
        getParameter(parameters, PARAM_EMPTY_HANDLING, null);
    // Falls back to the page title, which may be the translated text of a key, not the raw
    // parameter.
    final String linkLabel = lowerCaseMode
        .toLowerCase(StringUtils.isNotBlank(label) ? label : pageTitle);
    // The label is passed unencoded to the create button helper; only the text branches below
    // encode it.
    if (EMPTY_HANDLING_CREATE_LINK.equals(emptyHandling))
    {
      return renderLink(i18n, parameters, conversionContext, pageTitle, linkLabel);
    }
    final String encodedLinkLabel = EncodingUtils.htmlEncode(linkLabel);
    // Empty-handling is checked first; the deprecated boolean parameters count only when it is
    // absent or has another value.
    if (EMPTY_HANDLING_EMPTY.equals(emptyHandling))
    {
      return "";
    }
    if (EMPTY_HANDLING_PLAIN_TEXT.equals(emptyHandling))
    {
      return encodedLinkLabel;
    }

    final boolean emptyIfNotExists =
        getParameterAsBoolean(parameters, PARAM_EMPTY_IF_NOT_EXISTS, "false");
    if (emptyIfNotExists)
    {
      return "";
    }

    final boolean plainTextIfNotExists = getParameterAsBoolean(parameters,
        PARAM_PLAIN_TEXT_IF_NOT_EXISTS, "false");
    if (plainTextIfNotExists)
    {
      return encodedLinkLabel;
    }

    // With no option set, the default is the encoded label as plain text.
    return encodedLinkLabel;
  }

  /**
   * With a replacer the placeholders are resolved against the linked document and the output is
   * used as returned; without one the template is only HTML-encoded.
   */
  static String handleTemplate(final String template, final TemplatePlaceholderReplacer replacer)
  {
    if (null != replacer)
    {
      return replacer.executeToString(template);
    }
    return EncodingUtils.htmlEncode(template);
  }

  /**
   * Returns true only when a servlet request exists and every name=value pair decodes to the value
   * of the same request parameter. Example: "a=1&b=2" with ?a=1&b=2 is true, and with ?a=1 it is
   * false because b is null there. Without a request, as outside a web call, it is false.
   */
  private boolean isCalledBySelf(final String requestParameters)
  {
    final HttpServletRequest request = ServletActionContext.getRequest();
    if (null != request)
    {
      // The input comes already encoded from calcRequestParameters, hence the decoding of both
      // name and value below.
      final String[] params = Utils.splitByChar(requestParameters, '&');
      for (final String param : params)
      {
        final Utils.Assignment assignment = Utils.splitAssignment(param);
        if (!Objects.equals(EncodingUtils.decodeUrl(assignment.getValue()), request
            .getParameter(EncodingUtils.decodeUrl(assignment.getId()))))
        {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  /**
   * Scans from the end and rejects on any character other than a letter, '.', '-' or '_'; a digit
   * is rejected too. Blank input is not a key. Example: "app.content.topic.home.title" passes,
   * "Release 2" fails on '2'.
   */
  private static boolean isPossiblyKey(final String pageKey)
  {
    if (StringUtils.isBlank(pageKey))
    {
      return false;
    }

    for (int i = pageKey.length() - 1; i >= 0; i--)
    {
      final char ch = pageKey.charAt(i);
      if (ch == '.' || ch == '-' || ch == '_' || Character.isAlphabetic(ch))
      {
        if (Character.isDigit(ch))
        {
          return false;
        }
      }
      else
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Link data for a viewable page; document and doctype are null when the page has no projectdoc
   * document.
   */
  static final class DocumentProperties {
    @Nullable private final RenderingPropertiesDocument document;
    @Nullable private final String doctype;
    private final String name;
    private final String shortDescription;

    /**
     * Used when no document is available, so the anchor gets no doctype class and no document id.
     */
    private DocumentProperties(final String name, final String shortDescription) {
      this(null, null, name, shortDescription);
    }

    private DocumentProperties(@Nullable final RenderingPropertiesDocument document,
                               @Nullable final String doctype,
                               final String name, final String shortDescription) {
      this.document = document;
      this.doctype = doctype;
      this.name = name;
      this.shortDescription = shortDescription;
    }

    @Nullable public RenderingPropertiesDocument getDocument() { return document; }

    @Nullable public String getDoctype() { return doctype; }

    public String getName()
    {
      return name;
    }

    public String getShortDescription()
    {
      return shortDescription;
    }
  }

  /**
   * Returns the document, doctype, display name and tooltip, not only the short description. A
   * non-blank override wins and is HTML-decoded; else the rendered short description is used; the
   * name comes from the name property or the page's display title.
   */
  private DocumentProperties extractShortDescription(final ConversionContext conversionContext,
      final Page page, final boolean hasPermissionsToView, final String overridingTooltip)
  {
    if (hasPermissionsToView)
    {
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);
      final RenderingPropertiesDocument document =
          documentService.fetchProjectdocDocument(page, loadContext);
      if (null != document)
      {
        final DocumentProperty shortDescriptionProperty =
            document.getPropertyByKey(
                "projectdoc.doctype.common.shortDescription");
        final String decodedTooltip;
        if (StringUtils.isNotBlank(overridingTooltip))
        {
          decodedTooltip = EncodingUtils.htmlDecode(overridingTooltip);
        }
        else if (shortDescriptionProperty != null)
        {
          // Distinguishes a whitespace-only override: " " is blank but not empty, so the tooltip
          // becomes null instead of the short description.
          if (StringUtils.isEmpty(overridingTooltip))
          {
            final String tooltip =
                shortDescriptionProperty.getRenderedValue();
            decodedTooltip = EncodingUtils.htmlDecode(tooltip);
          }
          else
          {
            decodedTooltip = null;
          }
        }
        else
        {
          decodedTooltip = null;
        }

        final DocumentProperty nameProperty =
            document.getPropertyByKey("projectdoc.doctype.common.name");
        final String name =
            null != nameProperty ? nameProperty.getValue().getNormalizedRenderedValue()
                : page.getDisplayTitle();

        final DocumentProperty doctypeProperty =
            document.getPropertyByKey("projectdoc.doctype.common.doctype");
        final String doctype =
            null != doctypeProperty
                ? doctypeProperty.getValue().getNormalizedRenderedValue()
                : null;

        return new DocumentProperties(document, doctype, name, decodedTooltip);
      }
    }

    // Without a document, the override is kept as given, without the decoding applied above.
    return new DocumentProperties(page.getDisplayTitle(), overridingTooltip);
  }

  /**
   * Names are copied and values URL-encoded, pairs joined by '&'; a null input yields null, which
   * disables request parameters and the toggle check.
   */
  @Nullable
  private String calcRequestParameters(final String paramString)
  {
    if (null != paramString)
    {
      final StringBuilder buffer = new StringBuilder(paramString.length());
      if (paramString.indexOf('&') != -1)
      {
        final String[] params = Utils.splitByChar(paramString, '&');
        for (final String param : params)
        {
          handleAssignments(buffer, param);
        }
      }
      else
      {
        handleAssignments(buffer, paramString);
      }

      return buffer.toString();
    }

    return null;
  }

  /**
   * Relies on the buffer holding only earlier pairs, so '&' is written before every pair but the
   * first.
   */
  private static void handleAssignments(final StringBuilder buffer,
      final String param)
  {
    if (buffer.length() != 0)
    {
      buffer.append('&');
    }
    // Names go into the URL without encoding; only the value is encoded.
    final Utils.Assignment assignment = Utils.splitAssignment(param);
    final String encodedValue = EncodingUtils.encodeUrl(assignment.getValue());
    buffer.append(assignment.getId()).append('=').append(encodedValue);
  }

  /**
   * Renders a create button for the missing title in the space from space-key or the current
   * space, with the classes "projectdoc-createlink createlink"; on failure it returns an error
   * message in the viewer's locale.
   */
  private String renderLink(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final String pageTitle,
      final String linkLabel)
  {
    final String spaceKey =
        getParameter(parameters, PARAM_SPACE_KEY, conversionContext.getSpaceKey());
    final Space space = spaceManager.getSpace(spaceKey);
    final RenderTemplateButtonHelper helper =
        new RenderTemplateButtonHelper(bootstrapManager, doctypeService,
            createButtonService, PARAM_LABEL);
    final BlueprintRenderResult blueprintRenderResult =
        helper.renderTemplateButton(parameters, conversionContext, space,
            pageTitle, linkLabel, "projectdoc-createlink createlink");

    if (blueprintRenderResult.isSuccessful())
    {
      return blueprintRenderResult.getContent();
    }
    return blueprintRenderResult.renderErrorMessage(i18n);
  }

  private String replacePlaceholders(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n)
  {
    final PageTitleReplacements helper = new PageTitleReplacements();
    final String pageKey = calcPageKey(parameters, conversionContext, i18n);
    // PageTitleReplacements runs on every key, including one from the document parameter, which
    // skips the placeholder step in calcPageKey.
    return helper.replace(conversionContext, pageKey);
  }

  private String calcPageKey(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n)
  {
    String pageKey = getParameter(parameters, PARAM_DOCUMENT, null);
    if (StringUtils.isNotBlank(pageKey))
    {
      if ("@self".equals(pageKey))
      {
        final ContentEntityObject entity = conversionContext.getEntity();
        if (entity != null)
        {
          return entity.getDisplayTitle();
        }
        return "@self";
      }
      return pageKey;
    }

    pageKey = getParameter(parameters, PARAM_PAGE, "");
    if (StringUtils.isBlank(pageKey)
        || "@self".equals(pageKey))
    {
      final ContentEntityObject entity = conversionContext.getEntity();
      if (null != entity)
      {
        pageKey = entity.getDisplayTitle();
        if (pageKey != null)
        {
          return pageKey;
        }
      }
      pageKey = getParameter(parameters, PARAM_LABEL, null);
    }

    // Only the page and label paths reach the "${" placeholder step here.
    pageKey = replacePlaceholders(parameters, conversionContext, i18n, pageKey);

    return pageKey;
  }

  /**
   * Resolves "${...}" placeholders against the properties of the page being rendered, found by its
   * title in the page context; keys without "${" come back unchanged.
   */
  private String replacePlaceholders(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final String pageKey)
  {
    if (pageKey != null && pageKey.contains("${"))
    {
      final PropertiesDocument propertiesDocument = creator.fetchDocument(
          conversionContext, conversionContext.getPageContext().getPageTitle());

      final ProjectdocMacroContext macroContext =
          createMacroContext(parameters, "", conversionContext);

      // An empty set, so no property value is lowered in case during replacement.
      final Collection<String> lowerCaseProperties = Collections.emptySet();

      final StatefulDocumentPropertyFetcher propertyFetcher =
          new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
              pageManager, xhtmlContentNoMetrics, i18n);

      final SelectedPropertyPath.PathContext pathContext =
          new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
              creator, spaceAdminCenter, spaceManager, pageManager);
      final TemplatePlaceholderReplacer replacer =
          new TemplatePlaceholderReplacer(bootstrapManager, i18n,
              conversionContext, creator, new TemplatePropertiesAdapter(pathContext,
              conversionContext, propertiesDocument), lowerCaseProperties, macroContext);
      return replacer.execute(pageKey).toString();
    }
    return pageKey;
  }

  /**
   * Joins the css-classes parameter, the space-reference class and the no-docs class with single
   * spaces, skipping absent parts. Example: "btn", another space and no instances give "btn
   * projectdoc-space-reference projectdoc-no-docs"; with none it is empty.
   */
  private String calcCssClass(final Map<String, String> parameters,
      final PageInfo pageInfo, final String noHitsCssSelector)
  {
    final StringBuilder buffer = new StringBuilder(256);

    final String cssClass = getParameterAsCss(parameters, PARAM_CSS, "");
    if (StringUtils.isNotBlank(cssClass))
    {
      buffer.append(cssClass);
    }

    if (null != pageInfo.cssClass)
    {
      if (buffer.length() > 0)
      {
        buffer.append(' ');
      }
      buffer.append(pageInfo.cssClass);
    }

    if (noHitsCssSelector != null)
    {
      if (buffer.length() > 0)
      {
        buffer.append(' ');
      }
      buffer.append(noHitsCssSelector);
    }

    return buffer.toString();
  }

  /**
   * Runs the instance check only when render-no-docs-css is true and the target is a doctype home
   * page; otherwise null.
   */
  private String calcNoHitsCssSelector(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final PageInfo pageInfo)
  {
    final boolean noDocsClass =
        getParameterAsBoolean(parameters, PARAM_RENDER_NO_DOCS_CSS, "true");
    final String noHitsCss;
    if (noDocsClass && pageInfo.isMainPage())
    {
      noHitsCss = calcNoHitsCss(parameters, conversionContext, i18n, pageInfo);
    }
    else
    {
      noHitsCss = null;
    }
    return noHitsCss;
  }

  /**
   * The mode comes from the space console, default "heuristic", which has no case and takes the
   * default branch. Each branch yields "projectdoc-no-docs" when no instance is found, else null.
   */
  private String calcNoHitsCss(final Map<String, String> parameters, final ConversionContext context, final I18NBean i18n, final PageInfo pageInfo) {
    String noHitsCss;
    SpaceAdminConsole console = spaceAdminCenter.ensureConsoleFor(context);

    final String searchMode = console.getPropertyAsString(WikiLinkMode
        .DOCTYPE_INSTANCES_LOCALIZATION_MODE.getName(), "heuristic");
    switch (searchMode) {
      case "children-check" :
        // Only direct children are checked; the first child whose doctype property equals the home
        // page's doctype ends the loop.
        final List<Page> children = pageInfo.page.getChildren();
        // The doctype property is looked up by its localized name.
        final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
        boolean found = false;
        for (Page child : children) {
          final RenderingPropertiesDocument document = documentService.fetchProjectdocDocument(context, child);
          if (document == null) {
            continue;
          }
          final DocumentProperty property = document.getProperty(doctypeName);
          if (property != null && pageInfo.doctypeInstances.equals(property.getNormalizedRenderedValue())) {
            found = true;
            break;
          }
        }
        noHitsCss = ! found ? "projectdoc-no-docs" : null;
        break;
      case "search":
        final Query.Translations translations = new Query.Translations(i18n);
        final String nameName = translations.getPropertyName();
        final Select select = new Select(nameName, new ArrayList(0),
            nameName);
        // Limits the search to the home page's space and its doctype.
        final Constraints constraints =
            new Constraints(SpaceKeysSpecification.fromValidatedSpaceKey(pageInfo.page.getSpaceKey()),
                pageInfo.doctypeInstances, 1, 1);
        // Restricts hits to documents below the home page by its ancestor id.
        final Query query =
            new Query(user, translations, select,
                WhereConstraint.createForQuery("AncestorIdsExact=\"" + pageInfo.page.getIdAsString() + 'x' + "\""), "", constraints);
        try {
          final SearchResults results = this.documentFetcher.runSearch(context, query);
          noHitsCss = results.size() == 0 ? "projectdoc-no-docs" : null;
          // Leaves the switch only on success; a failed search falls through to the index page
          // check.
          break;
        } catch (MacroExecutionException e) {
          if (LOG.isWarnEnabled()) {
            LOG.warn("Cannot execute search for counting instances of a given doctype. Defaulting to quick search. Problem:" + e.getMessage());
          }
        }
        // falls back to the index page check
      default:
        // Reached in heuristic mode or after a failed search; calcPage applies the macro's doctype
        // and space parameters to the index page lookup too.
        final String indexPageKey = pageInfo.getIndexPageKey();
        final String indexPageTitle = i18n.getText(indexPageKey);
        final PageInfo indexPageInfo =
            calcPage(parameters, context, i18n, indexPageKey, indexPageTitle);
        // An index page found only in another space of the closure does not count as proof of
        // instances.
        noHitsCss = (indexPageInfo.page != null
            && SpaceKeysHelper.isSameSpace(pageInfo.page, indexPageInfo.page))
            ? null : "projectdoc-no-docs";
    }
    return noHitsCss;
  }

  /**
   * Searches the space-key parameter or the current space; only without an explicit space key does
   * it try the space closure in order, stopping at the first hit. A miss still yields a PageInfo
   * with a null page and null CSS class.
   */
  private PageInfo calcPage(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final String pageKey, final String pageTitle)
  {
    final String defaultSpaceKey = conversionContext.getSpaceKey();
    final String overridingSpaceKey = getParameter(parameters, PARAM_SPACE_KEY, null);
    final String spaceKey = StringUtils.isNotBlank(overridingSpaceKey) ? overridingSpaceKey : defaultSpaceKey;

    final PageConstraints constraints = createPageConstraints(parameters, i18n);
    Page page = fetchPage(constraints, spaceKey, pageTitle);

    if (null == page && StringUtils.isBlank(overridingSpaceKey))
    {
      final SpaceAdminConsole console =
          spaceAdminCenter.ensureConsoleFor(conversionContext);
      final SpaceClosureExpander expander =
          new SpaceClosureExpander(console);
      final List<String> spaceClosure = expander.expandClosure(parameters);
      for (final String searchSpaceKey : spaceClosure)
      {
        page = fetchPage(constraints, searchSpaceKey, pageTitle);
        if (page != null)
        {
          break;
        }
      }
    }

    if (null == page)
    {
      return new PageInfo(conversionContext, null, null, pageKey);
    }

    final String pageSpaceKey = page.getSpaceKey();
    // Compares with the current space, not the requested one, so an explicit space-key naming
    // another space gives the space-reference class.
    final boolean sameSpace = Objects.equals(pageSpaceKey, defaultSpaceKey);
    final String style = calcSpaceKeyCssStyle(parameters, sameSpace);

    return new PageInfo(conversionContext, page, style, pageKey);
  }

  private String calcSpaceKeyCssStyle(final Map<String, String> parameters,
      final boolean sameSpace)
  {
    final boolean renderSpaceRefCss =
        getParameterAsBoolean(parameters, PARAM_RENDER_SPACE_REF_CSS, "true");
    // Null when the class is disabled or the page lies in the current space.
    return renderSpaceRefCss && !sameSpace ? "projectdoc-space-reference" : null;
  }

  /**
   * A non-matching page yields null at once, without trying the other lookups.
   */
  @Nullable
  private Page fetchPage(final PageConstraints constraints,
      final String resolvedSpaceKey, final String pageTitle)
  {
    if (null == pageTitle)
    {
      return null;
    }

    // "/" means the space's home page; if the space does not exist, "/" continues as an ordinary
    // title.
    if ("/".equals(pageTitle))
    {
      final Space space = spaceManager.getSpace(resolvedSpaceKey);
      if (null != space)
      {
        final Page page = space.getHomePage();
        if (constraints.matches(page))
        {
          return page;
        }
        else
        {
          return null;
        }
      }
    }

    // "KEY:Title" is read as space and title only if a space with that key exists and a title
    // follows. Example: "DOCS:Intro" with space DOCS finds "Intro" there; "Note: draft" with no
    // space "Note" is looked up as the full title.
    final int colonIndex = pageTitle.indexOf(':');
    if (colonIndex != -1)
    {
      final String pageTitleSpaceKey = pageTitle.substring(0, colonIndex);
      if (pageTitle.length() > colonIndex + 1
          && null != spaceManager.getSpace(pageTitleSpaceKey))
      {
        final String title = pageTitle.substring(colonIndex + 1);
        final Page page = this.pageManager.getPage(pageTitleSpaceKey, title);
        if (constraints.matches(page))
        {
          return page;
        }
        else
        {
          return null;
        }
      }
    }

    final Page page = this.pageManager.getPage(resolvedSpaceKey, pageTitle);
    if (constraints.matches(page))
    {
      return page;
    }
    else
    {
      return null;
    }
  }

  // **************************************************************************
  // placeholder images shown in the editor

  /**
   * Create and returns the image placeholder shown for this macro within the
   * editor.
   *
   * @param params the parameters of the macro.
   * @param context the conversion context.
   * @return the image placeholder.
   */
  public ImagePlaceholder getImagePlaceholder(
      final Map<String, String> params, final ConversionContext context)
  {
    // A non-empty page parameter is passed through the translation, since it may be a key.
    String page = params.get("page");
    final I18NBean i18n = user.createI18n();
    if (!StringUtils.isEmpty(page))
    {
      page = i18n.getText(page);
    }
    String text = getImageLabelText(params, page);
    boolean isDefault = false;

    // Without label, document or page, the macro's localized name is shown and the image is marked
    // as default.
    if (StringUtils.isEmpty(text))
    {
      isDefault = true;
      text = i18n.getText(getMacroNameKey());
    }

    return calculateImagePlaceholder(text, isDefault, null, context, MACRO_NAME);
  }

  /**
   * Writes into the given map, so it needs a mutable map; the default classes go after any classes
   * already set, and a blank default changes nothing.
   */
  protected void provideDefaultCss(
      final Map<String, String> parameters,
      final String defaultCss)
  {
    if (StringUtils.isNotBlank(defaultCss))
    {
      final String css = getParameter(parameters, PARAM_CSS, null);
      if (StringUtils.isNotBlank(css))
      {
        parameters.put(PARAM_CSS, css + ' ' + defaultCss);
      }
      else
      {
        parameters.put(PARAM_CSS, defaultCss);
      }
    }
  }

  /**
   * Returns the text to be displayed as the label
   * for the macro's image representation within the editor.
   *
   * @param params the parameters of the macro.
   * @param page   the linked page.
   * @return the text for the label used by the macro in the editor.
   */
  protected String getImageLabelText(final Map<String, String> params, final String page)
  {
    final String document = params.get(PARAM_DOCUMENT);
    final String label = params.get(PARAM_LABEL);
    // Example: label "Intro", document "Guide", page "Start" give "Intro|Guide|Start".
    final String text = ignoreNullJoin("|", label, document, page);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("WIKILINK document:" + document + " page:" + page + " label:" + label + " text:" + text);
    }
    return text;
  }

  protected String getMacroNameKey()
  {
    // Localization key of the macro's display name, shown when the placeholder has no text.
    return "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-link-wiki.label";
  }

  protected ImagePlaceholder calculateImagePlaceholder(
      final String text, final boolean isDefault, final String doctype, final ConversionContext context, final String macroName)
  {
    // Text and doctype are trimmed, and null or empty becomes "", so the URL always carries both
    // values.
    final String listText = StringUtils.isEmpty(text) ? "" : text.trim();
    final String doctypeText = StringUtils.isEmpty(doctype) ? "" : doctype.trim();
    String url;
    try
    {
      url = IMAGE_PATH + "?macro="
          + macroName + "&text="
          + URLEncoder.encode(listText, "UTF-8")
          + "&doctype="
          + URLEncoder.encode(doctypeText, "UTF-8")
          + "&isDefault="
          + isDefault;
    } catch (UnsupportedEncodingException e)
    {
      // UTF-8 is a charset every Java platform must support, so this branch is not expected to
      // run; its URL uses the macro name as text and drops the doctype.
      if (LOG.isErrorEnabled())
      {
        LOG.error("Could not encode:" + listText);
      }
      url = IMAGE_PATH + "?macro="
              + macroName + "&text="
              + macroName + "&isDefault="
              + isDefault;
    }
    return new DefaultImagePlaceholder(url, true, ImageDimensions.EMPTY);
  }

  /**
   * Skips null parts, trims the others and returns "" for a null array; a separator precedes a
   * part only when the part directly before it was non-null.
   */
  protected String ignoreNullJoin(String separator, String... parts) {
    StringBuilder builder = new StringBuilder();
    if (parts != null) {
      boolean addSeparator = false;
      for (String part : parts) {
        if (part != null) {
          if (addSeparator) {
            builder.append(separator);
          }
          builder.append(part.trim());
        }
        addSeparator = part != null;
      }
    }
    return builder.toString();
  }

  // **************************************************************************
  // ResourceAware

  @Override
  public String getResourcePath()
  {
    // Returns an empty path whatever is passed to setResourcePath, because the setter stores
    // nothing.
    return "";
  }

  @Override
  public void setResourcePath(final String path)
  {
    // no resource path is kept
  }
}
