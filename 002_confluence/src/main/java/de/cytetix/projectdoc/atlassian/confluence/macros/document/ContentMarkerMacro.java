/*
 * Renders a Confluence rich-text macro that wraps its body in a marked container, or outputs
 * nothing, depending on permissions and on required space and document properties. licensedExecute
 * builds a macro context and a document facade, then runs the access, space-property and
 * document-property checks. Any failed check yields empty output, and an exception during the
 * checks yields a block error. Otherwise it creates a ContentRenderContext, gives it the doctype
 * and heading-number setting when the page is a projectdoc document, and renders into a buffer.
 * The context may first replace template placeholders with document properties. It then writes
 * either a wrapping element carrying id, classes and data attributes, or a locator span followed
 * by the body, and inserts a counter element into the first block when a counter is configured.
 * The output is stripped and checked for emptiness, compared against an is-empty text, and
 * relinked to the base URL on request.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.v2.RenderUtils;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.TitleHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.ContentElementCounter;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlBlockMerger;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.css.CssClasses;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.TransclusionLinker;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.util.AbstractHideMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rich-text block macro; createParameters and the ContentRenderContext render methods are
 * protected, so a subclass can supply its own render context.
 */
public class ContentMarkerMacro extends AbstractHideMacro
{
  private static final Logger LOG = LoggerFactory.getLogger(ContentMarkerMacro.class);

  // ********************************************* Macro **********************************************

  public static final String MACRO_PROJECTDOC_CONTENT_MARKER = "projectdoc-content-marker";

  // ----------- Parameters -------------------------------------------------------------------------

  public static final String PARAM_CSS = "css";

  /**
   * Trimmed and split by Utils.SPLIT_PATTERN in fetchTags; the resulting list is handed to
   * TitleHelper for the id-and-tags title help.
   */
  public static final String PARAM_TAGS = "tags";

  /**
   * When true, licensedExecute returns an empty string without rendering, but only after the
   * access and property checks have passed.
   */
  public static final String PARAM_HIDE = "hide";

  /**
   * Defines if the rendered content of this macro is marked to be considered as empty.
   */
  public static final String PARAM_CONSIDER_AS_EMPTY = "consider-as-empty";

  /**
   * Defines a text that, when contained in the rendered content, causes the macro to render nothing.
   */
  public static final String PARAM_IS_EMPTY_TEXT = "is-empty-text";

  /**
   * Defines if template buttons are ignored when checking the rendered content on being empty. The default is
   * <code>false</code>.
   */
  public static final String PARAM_IGNORE_TEMPLATE_BUTTONS = "ignore-template-buttons";

  /**
   * Passed with the template-button flag to EmptyPageBodyHelper.createIgnore before the rendered
   * output is checked on being empty.
   */
  public static final String PARAM_IGNORE_ELEMENTS = "ignore-elements";

  /**
   * Evaluated by hasRequiredSpaceProperties, which defines the leading '|' (any may match) and '!'
   * (negate) syntax.
   */
  public static final String PARAM_REQUIRED_SPACE_PROPERTIES = "required-space-properties";

  /**
   * Evaluated by hasRequiredDocumentProperties with the same syntax as the space variant, against
   * the current document.
   */
  public static final String PARAM_REQUIRED_DOCUMENT_PROPERTIES = "required-document-properties";

  /**
   * Used as container tag only when it is non-blank after normalization and HtmlUtils accepts it
   * as an HTML element; otherwise renderBody uses div.
   */
  public static final String PARAM_WRAPPING_ELEMENT = "wrapping-element";

  /**
   * When true, non-empty stripped output is passed through TransclusionLinker with the global base
   * URL before it is returned.
   */
  public static final String PARAM_LOCALIZE_LINKS = "localize-links";

  public static final String PARAM_FIRST_CHILD_FIX = "first-child-fix";

  /**
   * Read through MacroUtils with default false; when true, process merges the body's blocks with
   * HtmlBlockMerger and puts the counter into the merged block.
   */
  private static final String PARAM_MERGE_CONTENT = "merge-block-elements";

  /**
   * Read via macroContext.getPropertyAsBoolean with default "false"; when true, the container gets
   * a span holding renderingEmptyElementsQuickFix output as its first child.
   */
  public static final PropertyName SP_FIRST_CHILD_FIX = new PropertyName("projectdoc.fix.content-marker.firstChild",
      "first-child-fix", false, "false");

  /**
   * Resolved per macro context; when true, renderBody replaces template placeholders in the body
   * with the current document's properties before processing.
   */
  public static final PropertyName SP_APPLY_DOCUMENT_PROPERTIES =
      new PropertyName("projectdoc.macro.content-marker.apply-document-properties", "apply-document-properties",
          false, "false");

  // ********************************************* Members ********************************************

  protected final ProjectdocUser user;
  /**
   * Needed to build the document facade whose properties feed the required-document-properties
   * check and the placeholder replacement.
   */
  protected final ProjectdocDocumentService projectdocService;
  /**
   * Together with groupManager, passed to PermissionCheckHelper both for the access check and for
   * the permission-derived CSS selectors.
   */
  protected final PermissionManager permissionManager;
  protected final GroupManager groupManager;
  /**
   * Used only when creating the TemplatePlaceholderReplacer.
   */
  private final BootstrapManager bootstrapManager;
  /**
   * Supplies the global base URL used when localize-links is on.
   */
  private final SettingsManager settingsManager;

  // ******************************************* Constructor ******************************************

  public ContentMarkerMacro(CoreMacroServices core, ProjectdocUser user,
      ProjectdocDocumentService projectdocService,
      PermissionManager permissionManager, GroupManager groupManager,
      BootstrapManager bootstrapManager, SettingsManager settingsManager)
  {
    super(core);
    this.user = user;
    this.projectdocService = projectdocService;
    this.permissionManager = permissionManager;
    this.groupManager = groupManager;
    this.bootstrapManager = bootstrapManager;
    this.settingsManager = settingsManager;
  }

  // ******************************* Content Marker Macro Context *************************************

  protected class ContentRenderContext extends HtmlIdContext
  {
    /**
     * Kept as received; renderBody never changes it and works on a local string that may have
     * placeholders replaced.
     */
    protected final String body;
    protected final List<String> tags;
    protected final boolean hide;
    protected final String spaceKey;
    /**
     * Set only when the page has a projectdoc document; otherwise it stays null when passed to
     * CssClasses.addCssSelectorDoctype.
     */
    protected String doctypeKey;
    /**
     * Boxed so that "not set" can be told apart from false; isEnableHeadingNumbers reads null as
     * false.
     */
    protected Boolean enableHeadingNumbers;
    protected final SpaceAdminConsole console;
    /**
     * Encoded once here, so later appends can write it straight into a class attribute without
     * re-encoding.
     */
    protected final String encodedHtmlAttributeCssClass;
    protected final String wrappingElement;
    private final boolean mergeBlockElements;

    // ********************************* Constructor **********************************************

    protected ContentRenderContext(Map<String, String> parameters, String body, ConversionContext context,
        SpaceAdminConsole console)
    {
      super(parameters, context);
      this.body = body;
      tags = fetchTags(parameters);
      hide = getParameterAsBoolean(parameters, PARAM_HIDE, "false");
      this.console = console;
      // Taken from the page context and later written as a space CSS selector on the container.
      spaceKey = context.getPageContext().getSpaceKey();
      encodedHtmlAttributeCssClass =
          EncodingUtils.encodeHtmlAttributeValue(getParameterAsCss(parameters, PARAM_CSS, null));

      // Normalized through EncodingUtils before it is considered as a tag name; a blank result
      // makes renderBody fall back to div.
      wrappingElement = EncodingUtils.normalizeToLettersAndDigits(getParameter(parameters, PARAM_WRAPPING_ELEMENT,
          null));
      mergeBlockElements = MacroUtils.getParameterAsBoolean(parameters, PARAM_MERGE_CONTENT, false);
    }

    // ******************************** Getters and Setters *************************************

    protected List<String> getTags()
    {
      return tags;
    }

    protected boolean isHide()
    {
      return hide;
    }

    public String getSpaceKey()
    {
      return spaceKey;
    }

    // ********************************* Rendering **********************************************

    /**
     * Renders the content of this macro.
     *
     * @return the flag returned by rendering the body.
     */
    protected boolean render(ProjectdocMacroContext macroContext,
        I18NBean i18n, ProjectdocDocumentFacade document,
        StringBuilder buffer)
    {
      final PageElementLocation pageElementLocation = getHtmlId();

      // The body goes into its own buffer first, so the anchor span is written only when the body
      // produced output.
      final StringBuilder subBuffer = new StringBuilder(128);
      final boolean force = renderBody(macroContext, i18n, document, subBuffer, pageElementLocation);

      if (subBuffer.length() > 0)
      {
        final String uniqueHtmlId = pageElementLocation.getHtmlId();
        // For id "intro" the anchor span gets id "contentstart-intro"; a blank id writes no
        // anchor, only the body.
        if (StringUtils.isNotBlank(uniqueHtmlId))
        {
          buffer.append("<span class=\"confluence-anchor-link\" id=\"");
          buffer.append("contentstart-").append(EncodingUtils.encodeHtmlAttributeValue(uniqueHtmlId)).append("\">");
          buffer.append("</span>");
        }
        buffer.append(subBuffer);
      }

      // The flag comes from renderBody, whose version in this class returns false.
      return force;
    }

    /**
     * Builds a PropertiesDocumentCreator and a path context from the inherited services, then
     * wraps the current document's properties document, so placeholders in the body resolve
     * against this document and the space console.
     */
    protected final TemplatePlaceholderReplacer createReplacer(ConversionContext conversionContext,
        SpaceAdminConsole console,
        I18NBean i18n, ProjectdocDocumentFacade document)
    {
      final PropertiesDocumentCreator creator =
          new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user, i18nService, pageManager,
              attachmentManager, xhtmlContentNoMetrics, storeService);
      final SelectedPropertyPath.PathContext pathContext =
          new SelectedPropertyPath.PathContext(storeService, xhtmlContentNoMetrics, creator, spaceAdminCenter,
              spaceManager, pageManager);
      return new TemplatePlaceholderReplacer(bootstrapManager, i18n, conversionContext, creator,
          new TemplatePropertiesAdapter(pathContext, console, conversionContext, document.createPropertiesDocument()));
    }

    protected boolean renderBody(ProjectdocMacroContext macroContext, I18NBean i18n,
        ProjectdocDocumentFacade document, StringBuilder buffer,
        PageElementLocation pageElementLocation)
    {
      final String encodedUniqueHtmlId = pageElementLocation.getHtmlAttributeEncodedHtmlId();

      // The counter is bound to the macro context and removed in the finally block, so it does not
      // outlive this render, even when processing throws.
      final ContentElementCounter contentCounter = ContentElementCounter.create(macroContext);

      final boolean applyDocumentProperties =
          macroContext.resolveParameterAsBoolean(SP_APPLY_DOCUMENT_PROPERTIES);

      final String replacedBody;
      if (applyDocumentProperties)
      {
        final TemplatePlaceholderReplacer replacer =
            createReplacer(macroContext.getConversionContext(), macroContext.getConsole(), i18n, document);
        // The replacer returns a WhereConstraint whose where clause holds the body text after
        // placeholder replacement.
        final WhereConstraint bodyReplaced = replacer.execute(body, true);
        replacedBody = bodyReplaced.getWhereClause();
      }
      else
      {
        replacedBody = body;
      }

      try
      {
        // A container is needed for a usable wrapping element, a CSS class or an id; with none of
        // them the locator-span branch is taken.
        boolean hasWrappingElement =
            StringUtils.isNotBlank(wrappingElement) && HtmlUtils.isHtmlElement(wrappingElement);
        boolean requiresToRenderContainer =
            hasWrappingElement || StringUtils.isNotBlank(encodedHtmlAttributeCssClass)
                || StringUtils.isNotBlank(encodedUniqueHtmlId);
        if (requiresToRenderContainer)
        {
          // For example, wrapping-element "section" yields <section ...>…</section>, while a name
          // HtmlUtils does not accept yields <div ...>…</div>.
          String tagName = hasWrappingElement ? wrappingElement : "div";
          appendStartTag(macroContext, buffer, pageElementLocation, encodedUniqueHtmlId, contentCounter, tagName);

          // With the fix on, the container's first child is a span holding only an HTML comment,
          // ahead of the processed body.
          final boolean fixFirstChild = macroContext.getPropertyAsBoolean(SP_FIRST_CHILD_FIX);
          if (fixFirstChild)
          {
            final String dummyElement = renderingEmptyElementsQuickFix();
            buffer.append("<span>").append(dummyElement).append("</span>");
          }

          buffer.append(process(contentCounter, encodedUniqueHtmlId, replacedBody));

          // Closed with the same tag name chosen above, so the start and end tags match.
          buffer.append("</").append(tagName).append('>');
        }
        else
        {
          // Without a container, an empty locator span carries the counter class, the empty marker
          // and the data attributes, and the body follows it as a sibling.
          buffer.append("<span class=\"");
          buffer.append("projectdoc-locator");
          contentCounter.addCssClass(buffer);
          buffer.append('\"');
          markAsEmpty(macroContext, buffer);
          pageElementLocation.appendDataAttributes(buffer);
          contentCounter.addHtmlDataAttribute(buffer);
          buffer.append("></span>");

          // The body has no wrapper that could carry the empty marker, so the marker attribute is
          // put on each top-level child element of the parsed body.
          if (isConsiderAsEmptyActivated(macroContext))
          {
            final Element rootElement = JSoupUtils.parseForHtmlBody(replacedBody);
            if (rootElement != null)
            {
              final List<Element> children = rootElement.children();
              for (final Element child : children)
              {
                child.attr("data-projectdoc-consider-empty", "true");
              }
            }

            // If the body could not be parsed, rootElement is null and the body string is processed as is.
            buffer.append(rootElement != null ? process(contentCounter, encodedUniqueHtmlId, rootElement)
                : process(contentCounter, encodedUniqueHtmlId, replacedBody));
          }
          else
          {
            buffer.append(process(contentCounter, encodedUniqueHtmlId, replacedBody));
          }
        }

        // Output goes into the buffer; the returned flag is false on every path.
        return false;
      }
      finally
      {
        ContentElementCounter.destroyContext(macroContext);
      }
    }

    /**
     * Writes the attributes in this order: id, class, empty marker, location data attributes,
     * counter data attribute.
     */
    private void appendStartTag(ProjectdocMacroContext macroContext, StringBuilder buffer,
        PageElementLocation pageElementLocation,
        final String encodedUniqueHtmlId, final ContentElementCounter contentCounter, String tagName)
    {
      buffer.append('<').append(tagName);
      renderIdAttribute(buffer, encodedUniqueHtmlId);
      appendClassAttribute(macroContext, buffer, contentCounter, encodedUniqueHtmlId);
      markAsEmpty(macroContext, buffer);
      pageElementLocation.appendDataAttributes(buffer);
      contentCounter.addHtmlDataAttribute(buffer);
      buffer.append('>');
    }

    /**
     * The class list holds the id-or-tags marker when TitleHelper reports an id or title and edit
     * permission, then doctype and space selectors, permission-derived selectors, the user CSS
     * class and the counter class. Under the same condition, title help follows the class
     * attribute.
     */
    private void appendClassAttribute(ProjectdocMacroContext macroContext, StringBuilder buffer,
        final ContentElementCounter contentCounter, final String encodedUniqueHtmlId)
    {
      final PermissionCheckHelper permissionChecker =
          new PermissionCheckHelper(macroContext, permissionManager, groupManager, spaceAdminCenter);

      final ConversionContext conversionContext = macroContext.getConversionContext();
      final TitleHelper titleHelper = new TitleHelper(permissionChecker, conversionContext, id, tags);
      final boolean hasIdAndEditPermissions = titleHelper.hasIdOrTitleAndUserHasEditPermissions();

      buffer.append(" class=\"");
      if (hasIdAndEditPermissions)
      {
        buffer.append("projectdoc-has-id-or-tags");
      }

      CssClasses.addCssSelectorDoctype(buffer, doctypeKey, true);
      CssClasses.addCssSelectorSpaceKey(buffer, spaceKey, true);
      buffer.append(' ').append(permissionChecker.getNormalizedCssSelectors(macroContext.getParameters()));
      if (StringUtils.isNotBlank(encodedHtmlAttributeCssClass))
      {
        buffer.append(' ').append(encodedHtmlAttributeCssClass);
      }
      contentCounter.addCssClass(buffer);
      buffer.append('\"');

      if (hasIdAndEditPermissions)
      {
        titleHelper.appendIdAndTagsHelpAsTitle(buffer, encodedUniqueHtmlId);
      }
    }

    /**
     * Blank bodies return "" with no id span. In merge mode the merged block is the counter
     * target. With a counter, the parsed body's first child element is the target. Without a
     * counter, or when parsing fails, the raw body is returned behind the id span.
     */
    private String process(ContentElementCounter contentCounter, String normalizedHtmlId,
        String body)
    {
      if (EmptyPageBodyHelper.isBlankValue(body))
      {
        return "";
      }

      final Element block;
      final Element bodyElement;
      if (mergeBlockElements)
      {
        block = HtmlBlockMerger.mergeFromString(body);
        bodyElement = null;
      }
      else
      {
        if (contentCounter.hasCounter())
        {
          bodyElement = JSoupUtils.parseForHtmlBody(body);
          if (bodyElement != null)
          {
            // For a body of plain text "Hello" there is no child element, so the body element is
            // renamed p and becomes the target, giving <p>Hello</p>.
            if (bodyElement.children().size() > 0)
            {
              // Get first child element...
              block = bodyElement.child(0);
            }
            else
            {
              bodyElement.tagName("p");
              block = bodyElement;
            }
          }
          else
          {
            block = null;
          }
        }
        else
        {
          bodyElement = null;
          block = null;
        }
      }

      // A null block means there is no counter, no merge result or no parse result; the body
      // string is then emitted unchanged.
      if (block != null)
      {
        return addCounterElement(contentCounter, normalizedHtmlId, block, bodyElement);
      }
      else
      {
        return renderSpanWithIdInFront(normalizedHtmlId, body);
      }
    }

    /**
     * A null counter element skips insertion, but the block is still serialized. A block without
     * child nodes gets the counter appended. When the first child is an li with content, placement
     * is left to handleListItemElement. In every other case the counter goes directly before the
     * first child, e.g. <p>text</p> becomes <p>[counter]text</p>.
     */
    private String addCounterElement(ContentElementCounter contentCounter,
        String normalizedHtmlId, final Element block, final Element rootElement)
    {
      final Element counterElement = contentCounter.createCounterElement(console);
      if (counterElement != null)
      {
        final int childNodeSize = block.childNodeSize();
        if (childNodeSize > 0)
        {
          final Node firstInBody = block.childNode(0);
          if (firstInBody.childNodeSize() > 0)
          {
            if (isListItemElement(firstInBody))
            {
              handleListItemElement(counterElement, firstInBody);
            }
            else
            {
              firstInBody.before(counterElement);
            }
          }
          else
          {
            firstInBody.before(counterElement);
          }
        }
        else
        {
          block.appendChild(counterElement);
        }

      }

      // When a parsed root is given, its outer HTML is returned, so siblings of the first block
      // stay in the output; in merge mode only the merged block is serialized.
      return renderSpanWithIdInFront(normalizedHtmlId,
          rootElement != null ? rootElement.outerHtml() : block.outerHtml());
    }

    private boolean isListItemElement(final Node firstInBody)
    {
      return firstInBody instanceof Element && "li".equals(((Element) firstInBody).tagName());
    }

    /**
     * Only reached for li elements with content. A block first child with nodes gets the counter
     * before its own first node, e.g. <li><p>x</p></li> becomes <li><p>[counter]x</p></li>. An
     * empty block first child gets the counter appended. Any other first node gets the counter
     * placed before it.
     */
    private void handleListItemElement(final Element counterElement, final Node firstInBody)
    {
      final int firstChildNodeSize = firstInBody.childNodeSize();
      if (firstChildNodeSize > 0)
      {
        final Node firstItemNode = firstInBody.childNode(0);
        final Element blockElement = deriveBlockElement(firstItemNode);
        if (blockElement != null)
        {
          final int firstItemChildNodeSize = firstItemNode.childNodeSize();
          if (firstItemChildNodeSize > 0)
          {
            final Node firstItemFirstChild = firstItemNode.childNode(0);
            firstItemFirstChild.before(counterElement);
          }
          else
          {
            // add counter as last child of node
            blockElement.appendChild(counterElement);
          }
        }
        else
        {
          firstItemNode.before(counterElement);
        }
      }
      else
      {
        // add counter as last child of node
        final Element firstElement = (Element) firstInBody;
        // The cast holds because only elements that isListItemElement accepted as li are passed
        // in.
        firstElement.appendChild(counterElement);
      }
    }

    /**
     * Text and other non-element nodes, and elements HtmlUtils does not report as block elements,
     * yield null.
     */
    private Element deriveBlockElement(final Node node)
    {
      if (node instanceof Element)
      {
        final Element element = (Element) node;
        if (HtmlUtils.isBlockElement(element.tagName()))
        {
          return element;
        }
      }

      return null;
    }

    /**
     * Expects an already attribute-encoded id: id "x" with content "<p>a</p>" gives <span
     * data-id="x"></span><p>a</p>, and a blank id returns the content unchanged.
     */
    private String renderSpanWithIdInFront(String normalizedHtmlId, String content)
    {
      return (StringUtils.isNotBlank(normalizedHtmlId)
          ? "<span data-id=\"" + normalizedHtmlId + "\"></span>"
          : "") + content;
    }

    /**
     * Used by the consider-as-empty branch, where the children already carry the marker. Without
     * merging, only the inner HTML is emitted, so the parsed root's own tag is dropped. In merge
     * mode the root itself becomes the counter target and is serialized with its outer HTML.
     */
    private String process(ContentElementCounter contentCounter, String normalizedHtmlId,
        Element body)
    {
      if (mergeBlockElements)
      {
        return addCounterElement(contentCounter, normalizedHtmlId, body, null);
      }
      else
      {
        return renderSpanWithIdInFront(normalizedHtmlId, body.html());
      }
    }

    public void setEnableHeadingNumbers(Boolean enableHeadingNumbers)
    {
      this.enableHeadingNumbers = enableHeadingNumbers;
    }

    protected boolean isEnableHeadingNumbers()
    {
      final boolean enable = enableHeadingNumbers == null ? false : enableHeadingNumbers;
      return enable;
    }

    /**
     * Called by licensedExecute with the facade's doctype, only when a projectdoc document exists.
     */
    public void setDoctypeKey(String docTypeKey)
    {
      this.doctypeKey = docTypeKey;
    }

  }

  /**
   * A blank or missing parameter gives an immutable empty list; otherwise the trimmed value is
   * split into a fixed-size list, so callers cannot add tags.
   */
  private static List<String> fetchTags(Map<String, String> parameters)
  {
    final String tags = getParameter(parameters, PARAM_TAGS, null);
    return StringUtils.isNotBlank(tags)
        ? Arrays.asList(Utils.SPLIT_PATTERN.split(Utils.trim(tags))) : Collections.<String>emptyList();
  }

  /**
   * Factory hook; licensedExecute calls it only after all access and property checks have passed.
   */
  protected ContentRenderContext createParameters(Map<String, String> parameters, String body,
      ConversionContext context, SpaceAdminConsole console)
  {
    return new ContentRenderContext(parameters, body, context, console);
  }

  // ********************************* Macro Interface ************************************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // Confluence passes a rich-text body to the macro as rendered HTML, which is what the JSoup
    // parsing in process works on.
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.BLOCK;
  }

  /**
   * Returns "" when a check fails, the hide flag is set, the output is empty, or it contains the
   * is-empty text. Returns a block error when a check throws. Otherwise returns the stripped and
   * possibly relinked output.
   */
  @Override
  public String licensedExecute(Map<String, String> parameters, String body, ConversionContext conversionContext)
      throws MacroExecutionException
  {
    final I18NBean i18n = i18nService.createI18n();

    final SpaceAdminConsole console = spaceAdminCenter.ensureConsoleFor(conversionContext);
    final ProjectdocMacroContext macroContext =
        createProjectdocMacroContext(parameters, body, conversionContext, console);

    final ProjectdocDocumentFacade document = ProjectdocDocumentFacade.createDocumentFacade(spaceAdminCenter,
        projectdocService, core.createRequestTimeDocumentFetcher(), conversionContext, i18n);

    // Only the checks sit inside the try, so an exception from a check is turned into an error
    // block instead of propagating, while rendering errors are not caught here.
    try
    {
      final PermissionCheckHelper checker =
          new PermissionCheckHelper(macroContext, permissionManager, groupManager, spaceAdminCenter);
      // Checks short-circuit in order: access, then space properties, then document properties; a
      // false result from any of them returns empty output.
      if (!checker.hasPermissionToAccess(parameters, conversionContext)
          || !hasRequiredSpaceProperties(parameters, conversionContext)
          || !hasRequiredDocumentProperties(parameters, conversionContext, document))
      {
        return "";
      }
    }
    catch (Exception e)
    {
      // The stack trace is logged only at debug level; users see only the HTML-encoded message in
      // the error block.
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot render content.", e);
      }
      final String message = e.getMessage();
      return RenderUtils.blockError(i18n.getText("projectdoc.macros.contentMarker.error",
          new String[]{EncodingUtils.htmlEncode(message)}), "");
    }

    final ContentRenderContext rendererContext = createParameters(parameters, body, conversionContext, console);
    // Without a projectdoc document, doctypeKey stays null and heading numbers stay unset, which
    // isEnableHeadingNumbers reads as false.
    if (document.getProjectdocDocument() != null)
    {
      rendererContext.setDoctypeKey(document.getDoctype());

      final Headings headings = new Headings(macroContext);
      final boolean enableViaDocument = headings.calcEnableHeadingNumbers(conversionContext, document);
      rendererContext.setEnableHeadingNumbers(enableViaDocument);
    }

    if (LOG.isDebugEnabled())
    {
      LOG
          .debug(rendererContext.getSpaceKey() + '.' + rendererContext.getPageTitle() + '=' + document.getDoctype());
    }

    if (!rendererContext.isHide())
    {
      final StringBuilder buffer = new StringBuilder(8192);
      // The returned flag is not used; only the buffer content matters from here on.
      rendererContext.render(macroContext, i18n, document, buffer);

      final boolean ignoreTemplateButtons =
          getParameterAsBoolean(parameters, PARAM_IGNORE_TEMPLATE_BUTTONS, "false");

      final boolean ignoreElements = getParameterAsBoolean(parameters, PARAM_IGNORE_ELEMENTS, "false");

      final EmptyPageBodyHelper helper = EmptyPageBodyHelper.createIgnore(ignoreTemplateButtons, ignoreElements);
      final String renderedBody = buffer.toString();
      // Blank stripped content counts as empty and is returned as it is, skipping the is-empty
      // text and relinking steps.
      final String strippedContent = helper.stripAndCheckOnEmpty(renderedBody);

      if (StringUtils.isNotBlank(strippedContent))
      {
        // Read through the macro context's property lookup rather than the raw parameter map. This
        // is a substring test, so with is-empty text "n/a" any output containing "n/a" renders
        // nothing.
        final String isEmptyText = macroContext.getPropertyAsString(PARAM_IS_EMPTY_TEXT);
        if (StringUtils.isNotBlank(isEmptyText) && strippedContent.contains(isEmptyText))
        {
          return "";
        }

        final boolean localizeLinks = getParameterAsBoolean(parameters, PARAM_LOCALIZE_LINKS, "false");
        if (localizeLinks)
        {
          // Relinking is applied only to non-blank output that passed the is-empty text test.
          final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
          final TransclusionLinker linker = new TransclusionLinker(baseUrl, pageManager);
          return linker.relink(strippedContent);
        }
      }

      return strippedContent;
    }
    else
    {
      return "";
    }
  }

  private ProjectdocMacroContext createProjectdocMacroContext(Map<String, String> parameters,
      String body,
      ConversionContext conversionContext, final SpaceAdminConsole console)
  {
    // Gives the context the document service, features service, parameters, body, conversion
    // context and the space console resolved by the caller.
    final ProjectdocMacroContext.Builder builder = new ProjectdocMacroContext.Builder();
    builder.with(projectdocService).with(core.getFeaturesService()).withParameters(parameters).withBody(body).with(
        conversionContext).with(spaceAdminCenter, console);
    final ProjectdocMacroContext macroContext = builder.build();
    return macroContext;
  }

  /**
   * A blank parameter passes. The value is split into assignments of a property name with an
   * optional expected value. Without a leading '|', all assignments must hold: a plain name needs
   * its rendered value to match, and a '!' name needs it not to match. With a leading '|', one
   * holding assignment is enough. For example, names a and !b require a to match and b not to
   * match.
   */
  protected boolean hasRequiredSpaceProperties(Map<String, String> parameters, ConversionContext context)
  {
    final String requiredSpacePropertiesString =
        getParameter(parameters, PARAM_REQUIRED_SPACE_PROPERTIES, null);

    if (StringUtils.isNotBlank(requiredSpacePropertiesString))
    {
      final SpaceAdminConsole console = spaceAdminCenter.ensureConsoleFor(context);

      // A lone "|" is only one character long, so it goes to the all-must-hold branch and is
      // parsed as an assignment list there.
      if (requiredSpacePropertiesString.charAt(0) == '|' && requiredSpacePropertiesString.length() > 1)
      {
        // List of properties - if one is available it is fine.
        final List<Utils.Assignment> assigments =
            Utils.splitAssignments(requiredSpacePropertiesString.substring(1));
        for (final Utils.Assignment assignment : assigments)
        {
          final String propertyName = assignment.getId();
          final ExpectedPropertyMatcher expectedPropertyMatcher =
              new ExpectedPropertyMatcher(assignment.getValue());
          // A bare "!" is one character long and is looked up as a literal property name, not
          // negated.
          if (propertyName.startsWith("!") && propertyName.length() > 1)
          {
            final SpaceProperty spaceProperty = console.getProperty(propertyName.substring(1));
            final String propertyValue = renderValue(context, spaceProperty);
            if (!expectedPropertyMatcher.match(propertyValue))
            {
              return true;
            }
          }
          else
          {
            final SpaceProperty spaceProperty = console.getProperty(propertyName);
            final String propertyValue = renderValue(context, spaceProperty);
            if (expectedPropertyMatcher.match(propertyValue))
            {
              return true;
            }
          }
        }
        // No alternative held; an empty assignment list also ends here and fails.
        return false;
      }
      else
      {
        // In this branch an empty assignment list passes, through the final return true.
        final List<Utils.Assignment> assigments = Utils.splitAssignments(requiredSpacePropertiesString);
        for (final Utils.Assignment assignment : assigments)
        {
          final String propertyName = assignment.getId();
          final ExpectedPropertyMatcher expectedPropertyMatcher =
              new ExpectedPropertyMatcher(assignment.getValue());
          if (propertyName.startsWith("!") && propertyName.length() > 1)
          {
            final SpaceProperty spaceProperty = console.getProperty(propertyName.substring(1));
            final String propertyValue = renderValue(context, spaceProperty);
            if (expectedPropertyMatcher.match(propertyValue))
            {
              return false;
            }
          }
          else
          {
            final SpaceProperty spaceProperty = console.getProperty(propertyName);
            final String propertyValue = renderValue(context, spaceProperty);
            if (!expectedPropertyMatcher.match(propertyValue))
            {
              return false;
            }
          }
        }
      }
    }

    return true;
  }

  /**
   * A missing space property or a null document property gives null, which ExpectedPropertyMatcher
   * never matches. The property is rendered again on every check through renderAndSet.
   */
  private String renderValue(ConversionContext context, final SpaceProperty spaceProperty)
  {
    String propertyValue = null;
    if (spaceProperty != null)
    {
      final DocumentProperty documentProperty = spaceProperty.getProperty();

      if (documentProperty != null)
      {
        documentProperty.renderAndSet(context, creatorService);
        propertyValue = documentProperty.getNormalizedRenderedValue();
      }
    }

    return propertyValue;
  }

  /**
   * Writes the attribute with a leading space, so it can follow any attribute already in the
   * buffer.
   */
  protected void markAsEmpty(ProjectdocMacroContext macroContext, StringBuilder buffer)
  {
    final boolean isConsiderAsEmptyActivated = isConsiderAsEmptyActivated(macroContext);
    if (isConsiderAsEmptyActivated)
    {
      final String attributeName = "data-projectdoc-consider-empty";
      buffer.append(' ').append(attributeName).append("=\"true\"");
    }
  }

  private boolean isConsiderAsEmptyActivated(ProjectdocMacroContext macroContext)
  {
    final boolean isConsiderAsEmptyActivated = macroContext.getParameterAsBoolean(PARAM_CONSIDER_AS_EMPTY, false);
    return isConsiderAsEmptyActivated;
  }

  // ********************************* Inner classes **********************************************

  private static final class ExpectedPropertyMatcher
  {
    private final String expectedPropertyValue;

    private ExpectedPropertyMatcher(String expectedPropertyValue)
    {
      this.expectedPropertyValue = expectedPropertyValue;
    }

    /**
     * An empty rendered value never matches, even when the expectation is empty. An empty
     * expectation matches any non-empty value. Otherwise equality is exact and case-sensitive:
     * expected "draft" matches "draft" but not "Draft". So a '!' name without a value passes when
     * the property is missing or empty.
     */
    private boolean match(String renderedNormalizedValue)
    {
      if (StringUtils.isEmpty(renderedNormalizedValue))
      {
        return false;
      }
      else if (StringUtils.isEmpty(expectedPropertyValue))
      {
        return true;
      }
      else
      {
        return expectedPropertyValue.equals(renderedNormalizedValue);
      }
    }
  }

  // ******************************* Required document properties *************************************

  protected boolean hasRequiredDocumentProperties(final Map<String, String> parameters,
      final ConversionContext conversionContext, final ProjectdocDocumentFacade document)
  {
    // A missing parameter gives null, which the overload treats as blank and therefore passes.
    final String requiredDocumentPropertiesString =
        getParameter(parameters, PARAM_REQUIRED_DOCUMENT_PROPERTIES, null);
    return hasRequiredDocumentProperties(conversionContext, requiredDocumentPropertiesString, document);
  }

  /**
   * Applies the same rules as hasRequiredSpaceProperties, but looks properties up on the document
   * facade and renders them through getValue.
   */
  protected boolean hasRequiredDocumentProperties(ConversionContext conversionContext,
      final String requiredDocumentPropertiesString,
      final ProjectdocDocumentFacade document)
  {

    if (StringUtils.isNotBlank(requiredDocumentPropertiesString))
    {
      if (requiredDocumentPropertiesString.charAt(0) == '|' && requiredDocumentPropertiesString.length() > 1)
      {
        // List of properties - if one is available it is fine.
        final List<Utils.Assignment> assigments =
            Utils.splitAssignments(requiredDocumentPropertiesString.substring(1));
        for (final Utils.Assignment assignment : assigments)
        {
          final String propertyName = assignment.getId();
          final ExpectedPropertyMatcher expectedPropertyMatcher =
              new ExpectedPropertyMatcher(assignment.getValue());
          if (propertyName.startsWith("!") && propertyName.length() > 1)
          {
            final DocumentProperty property = document.getProperty(propertyName.substring(1));
            final String propertyValue = getValue(conversionContext, property);
            if (!expectedPropertyMatcher.match(propertyValue))
            {
              return true;
            }
          }
          else
          {
            final DocumentProperty property = document.getProperty(propertyName);
            final String propertyValue = getValue(conversionContext, property);
            if (expectedPropertyMatcher.match(propertyValue))
            {
              return true;
            }
          }
        }
        return false;
      }
      else
      {
        final List<Utils.Assignment> assigments = Utils.splitAssignments(requiredDocumentPropertiesString);

        for (final Utils.Assignment assignment : assigments)
        {
          final String propertyName = assignment.getId();
          final ExpectedPropertyMatcher expectedPropertyMatcher =
              new ExpectedPropertyMatcher(assignment.getValue());
          if (propertyName.startsWith("!") && propertyName.length() > 1)
          {
            final DocumentProperty property = document.getProperty(propertyName.substring(1));
            final String propertyValue = getValue(conversionContext, property);
            if (expectedPropertyMatcher.match(propertyValue))
            {
              return false;
            }
          }
          else
          {
            final DocumentProperty property = document.getProperty(propertyName);
            final String propertyValue = getValue(conversionContext, property);
            if (!expectedPropertyMatcher.match(propertyValue))
            {
              return false;
            }
          }
        }
      }
    }

    return true;
  }

  /**
   * Renders the property in place through renderAndSet and returns its normalized rendered value;
   * a null property gives null, which fails a plain match.
   */
  String getValue(final ConversionContext conversionContext,
      final DocumentProperty property)
  {
    String propertyValue;
    if (property != null)
    {
      property.renderAndSet(conversionContext, creatorService);
      propertyValue = property.getNormalizedRenderedValue();
    }
    else
    {
      propertyValue = null;
    }
    return propertyValue;
  }

  // ********************************** Utilities *************************************************

  public static String getTitle(MacroDefinition definition)
  {
    // The title parameter wins; a blank title falls back to the id parameter, which may itself be
    // null.
    String title = definition.getParameter("title");
    if (StringUtils.isBlank(title))
    {
      title = definition.getParameter("id");
    }
    return title;
  }

  // ********************************* Workarounds ************************************************

  /**
   * @return dummy markup rendered as the first child of the container element.
   */
  protected static String renderingEmptyElementsQuickFix()
  {
    // An HTML comment shows nothing on the page, so the wrapping span adds a first child without
    // visible content.
    return "<!-- first child -->";
  }
}
