/*
 * Renders the HTML frame around transcluded content: a fieldset whose legend links to the source
 * document and may show a timestamp, an edit link and a refresh link. A caller first asks
 * isRenderingBoxRequested whether a frame is wanted. It then opens the frame with renderBoxStart
 * or renderTransclusionBoxStart and closes it with renderBoxEnd, but only when the opening call
 * returned true. Both the decision and the rendering run the page or document through a fresh
 * Impersonator before it is used. The instance keeps only its constructor-injected services and
 * the refresh flag, so it carries no state from one render to the next.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.User;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.FragmentCachingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a box for small edit features around transclusions.
 */
public class TransclusionBox
{
  // ********************************* Logging **********************************

  /** The logger. */
  private static final Logger LOG = LoggerFactory.getLogger(TransclusionBox.class);

  // ********************************* Fields ***********************************

  /**
   * The name of the macro parameter to mark that the transclusion box should be
   * rendered.
   */
  public static final String PARAM_RENDER_REFERENCE_BOX = "render-reference-box";

  /** Renders the name property of a document if it contains macros. */
  private final FragmentRenderer renderer;

  /** The console for configuration centralization. */
  private final SpaceAdminConsole console;

  /** Caching objects when fragment caching is activated. */
  private final FragmentCachingContext fragmentContext;

  /** The context with information about the current user. */
  private final ProjectdocUser user;

  /** Capable of checking permissions. */
  private final PermissionManager permissionManager;

  /** Provides the configuration. */
  private final BootstrapManager bootstrapManager;

  /** Provides internationalization of strings. */
  private final I18NBean i18n;

  /**
   * The refresh link is emitted only when this is true and fragment caching is active; the
   * seven-argument constructor sets it to true.
   */
  private final boolean isAllowedRefesh;

  // ****************************** Initialization ******************************

  public TransclusionBox(final SpaceAdminConsole console,
      final FragmentCachingContext fragmentContext,
      final FragmentRenderer renderer, final ProjectdocUser user,
      final PermissionManager permissionManager,
      final BootstrapManager bootstrapManager, final I18NBean i18n)
  {
    // Delegates with refresh allowed, so callers that do not care about refresh get the refresh
    // link whenever fragment caching is on.
    this(console, fragmentContext, renderer, user, permissionManager,
        bootstrapManager, i18n, true);
  }

  /**
   * Stores the collaborators without checks; a null service only fails when a render step first
   * calls it, for example fragmentContext in calcTimestamp.
   */
  public TransclusionBox(final SpaceAdminConsole console,
      final FragmentCachingContext fragmentContext,
      final FragmentRenderer renderer, final ProjectdocUser user,
      final PermissionManager permissionManager,
      final BootstrapManager bootstrapManager, final I18NBean i18n,
      final boolean isAllowedRefesh)
  {
    this.console = console;
    this.fragmentContext = fragmentContext;
    this.renderer = renderer;
    this.user = user;
    this.permissionManager = permissionManager;
    this.bootstrapManager = bootstrapManager;
    this.i18n = i18n;
    this.isAllowedRefesh = isAllowedRefesh;
  }

  // ********************************* Methods ***********************************

  public boolean isRenderingBoxRequested(final Map<String, String> parameters,
      final ContentEntityObject transcludedPage, final User user,
      final ProjectdocMacroContext macroContext)
  {
    // The parameter defaults to "true", so the box is requested unless the macro sets it to false;
    // a false value skips the space directive and the permission check entirely.
    final boolean renderBox = MacroUtils.getParameterAsBoolean(parameters,
        PARAM_RENDER_REFERENCE_BOX, "true");
    if (renderBox)
    {
      // The space-level directive comes from the macro context's console, not from this instance's
      // console field. "never" and "always" decide at once; any other value, including null, falls
      // through to the edit-permission check.
      final String renderBoxDirective =
          getPropertyFrom(macroContext, "render-transclusion-box");
      // Runs only for debug output; reading pretend-being-a here has no effect on the result.
      if (LOG.isDebugEnabled())
      {
        LOG.debug("render-transclusion-box=" + renderBoxDirective);
        final Object pretendBeingA =
            getPropertyFrom(macroContext, "pretend-being-a");
        LOG.debug("pretend-being-a=" + pretendBeingA);
      }

      if ("never".equals(renderBoxDirective))
      {
        return false;
      }
      else if ("always".equals(renderBoxDirective))
      {
        return true;
      }

      // Permission is checked on the page the impersonator returns, which need not be
      // transcludedPage itself.
      final Impersonator impersonator = new Impersonator();
      final ContentEntityObject page =
          impersonator.calcPage(macroContext, transcludedPage);

      final boolean hasEditPerm =
          permissionManager.hasPermission(user, Permission.EDIT, page);
      return hasEditPerm;
    }
    // Reached only when the parameter was false, so this always returns false.
    return renderBox;
  }

  /**
   * Used by isRenderingBoxRequested for the per-context directives; calcTimestamp instead reads
   * the instance's console.
   */
  private static String getPropertyFrom(
      final ProjectdocMacroContext macroContext, final String propertyName)
  {
    return macroContext.getConsole().getPropertyAsString(propertyName);
  }

  /**
   * Returns true only after appending the opening fieldset and legend, which obliges the caller to
   * call renderBoxEnd once. When the impersonator yields no document, nothing is written and false
   * is returned.
   */
  public boolean renderBoxStart(final Content content,
      final TransclusionContext transclusionContext,
      final PropertiesDocument transcludedDocument)
  {
    final Impersonator impersonator = new Impersonator();
    final PropertiesDocument document =
        impersonator.calcDocument(transclusionContext, transcludedDocument);
    if (document != null)
    {
      final String dateString = calcTimestamp(content);
      final String title = calcTitle(dateString);
      final String impersonatorCss = impersonator.getCssClass(transclusionContext);
      // The class attribute gets a space only when the impersonator CSS is not blank. For example,
      // "foo" gives class="transclusion foo", while a blank value gives class="transclusion".
      content.append("<fieldset class=\"transclusion"
          + (StringUtils.isNotBlank(impersonatorCss) ? " " : "")
          + impersonatorCss + "\">\n  <legend title=\"").append(title)
          .append("\">");
      appendLink(content, transclusionContext, document);
      // A date appears only when calcTimestamp returned one, that is, when fragment caching is on
      // and the date is not suppressed.
      if (dateString != null)
      {
        content.append(" (").append(dateString).append(')');
      }
      // The legend holds, in order, the name link, the optional date, the edit link and the
      // optional refresh link.
      appendEditTransclusionLink(content, document);
      appendRefreshTransclusionLink(content, document);
      content.append("</legend>");
      return true;
    }

    return false;
  }

  private void appendEditTransclusionLink(final Content content,
      final PropertiesDocument document)
  {
    // The edit link has no href; it is marked by data-edit-transclusion and by data-pageId, which
    // holds the id of the document's Confluence page. It is emitted whenever a box is rendered.
    content.append("&nbsp;");
    final String title = calcTitleFor("projectdoc.macros.transclusion.edit.title");
    final String text = calcTitleFor("projectdoc.macros.transclusion.edit");
    content
        .append("<a title=\"" + title + "\" "
            + "data-edit-transclusion=\"true\" "
            + "data-pageId=\"" + document.getConfluenceDocument().getId() + "\" "
            + "style=\"cursor: pointer;\" >");
    content
        .append("<span class=\"aui-icon aui-icon-small aui-iconfont-edit\">"
            + text + "</span>");
    content.append("</a>");
  }

  private void appendRefreshTransclusionLink(final Content content,
      final PropertiesDocument document)
  {
    // Both conditions are needed: refreshing only has meaning with fragment caching, and the
    // constructor flag can veto it.
    if (fragmentContext.useFragmentCaching() && isAllowedRefesh)
    {
      content.append("&nbsp;");
      final String title =
          calcTitleFor("projectdoc.macros.transclusion.refresh.title");
      final String text = calcTitleFor("projectdoc.macros.transclusion.refresh");
      content.append("<a title=\"" + title + "\" "
          + "data-refresh-transclusion=\"true\" "
          + "data-pageId=\"" + document.getConfluenceDocument().getId() + "\" "
          + "style=\"cursor: pointer;\" >");
      content.append("<span class=\"aui-icon aui-icon-small aui-iconfont-build\">"
          + text + "</span>");
      content.append("</a>");
    }
  }

  /**
   * Plain i18n lookup, used for both the tooltip titles and the icon texts.
   */
  private String calcTitleFor(final String key)
  {
    return i18n.getText(key);
  }

  /**
   * With a date, the localized title receives the formatted date string as its only argument;
   * otherwise a date-less message key is used.
   */
  private String calcTitle(final String dateString)
  {
    if (dateString != null)
    {
      return i18n.getText("projectdoc.macros.transclusion.enabled.title.withDate",
          new Object[] {dateString});
    }
    return i18n.getText("projectdoc.macros.transclusion.enabled.title");
  }

  private void appendLink(final Content content,
      final TransclusionContext context, final PropertiesDocument document)
  {
    // The name property is looked up under its localized name, so which property is found depends
    // on the i18n bean's language.
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final DocumentProperty nameProperty = document.getProperty(nameName);
    final String name = calcName(document, nameProperty);

    // The tooltip is the encoded display title followed by the space key in parentheses, e.g. "
    // Specs (DOC)", with a leading space.
    content.append("<a title=\" ")
        .append(EncodingUtils.encodeHtmlAttributeValue(document.getDisplayTitle()))
        .append(" (").append(document.getSpaceKey()).append(")\" href=\"");
    content.append(bootstrapManager.getWebAppContextPath())
        .append(document.getUrlPath());
    // An anchor fragment is added only when the transclusion context carries a unique id.
    // HtmlIdContext writes straight into the content's underlying buffer, so it lands between the
    // URL path and the closing quote.
    if (context.isUniqueId())
    {
      HtmlIdContext.appendUrlFragment(context.getConversionContext(),
          content.getBuffer(), context.getUniqueId(),
          document.getDisplayTitle());
    }
    content.append("\">").append(EncodingUtils.htmlEncode(name))
        .append("</a>");
  }

  /**
   * Renders the name only when its original value contains a structured macro. renderAndSet stores
   * the rendered value on the property, and that value is then read back. In every other case,
   * including a missing property, the display title is used.
   */
  private String calcName(final PropertiesDocument document,
      final DocumentProperty nameProperty)
  {
    if (nameProperty != null)
    {
      final String originalName = nameProperty.getNormalizedOriginalValue();
      if (originalName != null
          && originalName.contains("<ac:structured-macro"))
      {
        final ConversionContext conversionContext =
            document.createContext();
        nameProperty.renderAndSet(conversionContext, renderer);
        final String renderedName = nameProperty.getNormalizedRenderedValue();
        return renderedName;
      }
    }
    return document.getDisplayTitle();
  }

  private String calcTimestamp(final Content content)
  {
    // No date is produced when fragment caching is off or transclusion-box.suppress-date is true;
    // the latter defaults to false when unset.
    final boolean renderDate = fragmentContext.useFragmentCaching()
        && !console.getPropertyAsBoolean("transclusion-box.suppress-date",
            false);
    if (renderDate)
    {
      final String format =
          console.getPropertyAsString("transclusion-box.date-format");
      final DateFormatter formatter = user.getDateFormatter();
      final String dateString;
      // Without a configured format, the user's default date-time format is used; otherwise the
      // configured pattern is applied to the content's creation date.
      if (format == null)
      {
        dateString = formatter.formatDateTime(content.getCreationDate());
      }
      else
      {
        dateString = formatter.formatGivenString(format, content.getCreationDate());
      }
      return dateString;
    }
    return null;
  }

  /**
   * Writes only the closing tag; call it once for each renderBoxStart that returned true.
   */
  public void renderBoxEnd(final StringBuilder buffer)
  {
    buffer.append("</fieldset>");
  }

  /**
   * Returns whether the caller must later call renderBoxEnd. The document goes through the
   * impersonator here and again inside renderBoxStart. Passing false writes nothing.
   */
  public boolean renderTransclusionBoxStart(final Content content,
      final boolean renderTransclusionBox,
      final TransclusionContext transclusionContext,
      final PropertiesDocument doc)
  {
    final boolean renderTransclusionBoxEnd;
    if (renderTransclusionBox)
    {
      final Impersonator impersonator = new Impersonator();
      final PropertiesDocument document =
          impersonator.calcDocument(transclusionContext, doc);
      renderTransclusionBoxEnd = renderBoxStart(content, transclusionContext,
          document);
    }
    else
    {
      renderTransclusionBoxEnd = false;
    }

    return renderTransclusionBoxEnd;
  }
}
