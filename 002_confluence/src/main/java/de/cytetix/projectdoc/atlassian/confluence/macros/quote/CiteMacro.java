package de.cytetix.projectdoc.atlassian.confluence.macros.quote;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.DisplayDocumentPropertiesMacro;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a link to a resource document.
 * <p>
 * The name of the resource is a link targeting the page where the resource is
 * presented in more detail. The authors of the resource and the page location
 * are attached in parentheses, if available. If a template is given, the
 * template is rendered instead.
 * </p>
 */
public class CiteMacro extends DisplayDocumentPropertiesMacro
{
  // ********************************** Fields *********************************

  /**
   * If set, the page location will be derived from this parameter and attached
   * to the citation.
   */
  protected static final String PARAM_SOURCE_PAGE_LOCATION =
      "source-page-location";

  // ***************************** Initialization ******************************

  /**
   * Default constructor to define dependency injected services.
   *
   * @param core common services and utility functionality organized in a single
   *          value object.
   * @param user common methods and helper functions to deal with projectdoc
   *          artifacts.
   * @param bootstrapManager used to access the web application context path.
   */
  public CiteMacro(final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
  }

  // ****************************** DisplayMacro ******************************

  /** {@inheritDoc} */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // Every early exit returns this fallback instead of throwing.
    final String defaultNotSet = getDefaultNotSet(parameters);
    String template = getParameter(parameters, "template", null);
    final String document = getParameter(parameters, "document", null);
    // A null result means no document could be resolved for this location or parameter, so the
    // fallback is returned.
    final ConfluenceDocument confluenceDocument =
        creator.createConfluenceDocument(conversionContext, body, document);
    if (confluenceDocument == null)
    {
      return defaultNotSet;
    }

    final ConversionContext documentConversionContext =
        confluenceDocument.createContext(conversionContext);
    final I18NBean i18n = user.createI18n();
    final QuoteHelper helper =
        new QuoteHelper(documentConversionContext, creator);
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(documentConversionContext);

    // A template parameter that is present but empty counts as not set, while an absent template
    // selects the default link rendering.
    if (template != null)
    {
      if (StringUtils.isEmpty(template))
      {
        return defaultNotSet;
      }

      // The ${page} placeholder is always resolved or removed before rendering, so it never shows
      // up in the output.
      template = handlePageLocation(parameters, template, console);

      final PropertiesDocument quotedDocument =
          calcQuotedDocument(parameters, documentConversionContext, i18n,
              helper);

      // On the template path the quoted document may be null and no view permission check is made
      // here; both are left to render.
      return render(parameters, documentConversionContext, console, i18n,
          template, defaultNotSet, quotedDocument);
    }
    else
    {
      final PropertiesDocument quotedDocument =
          calcQuotedDocument(parameters, documentConversionContext, i18n,
              helper);
      if (quotedDocument == null)
      {
        return defaultNotSet;
      }

      // The link exposes the document's name and URL, so this is checked before anything about the
      // document is written.
      if (!user.hasPermissionsToView(quotedDocument))
      {
        return MacroUtils.noPermissionHtmlFragment();
      }

      final StringBuilder buffer = new StringBuilder(1024);
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      renderLink(i18n, parameters, documentConversionContext, buffer, nameName,
          quotedDocument);

      final String authorsName =
          i18n.getText("projectdoc.doctype.resource.authors");
      final String authors =
          renderProperty(documentConversionContext, authorsName, quotedDocument);
      final String page = QuoteHelper.calcPageLocation(parameters, console,
          PARAM_SOURCE_PAGE_LOCATION);
      // The parentheses appear only when there are authors or a page location; for example "Title
      // (Smith, p.&#160;12)" or "Title (Smith)".
      final boolean hasContent = authors != null || page != null;
      if (hasContent)
      {
        buffer.append(" (");
      }
      if (authors != null)
      {
        buffer.append(authors);
      }
      if (page != null)
      {
        // The comma only separates two parts, so it is never printed first or last.
        if (authors != null)
        {
          buffer.append(", ");
        }
        buffer.append(page);
      }
      if (hasContent)
      {
        buffer.append(')');
      }
      return buffer.toString();
    }
  }

  /**
   * @param parameters the parameters provided by the macro.
   * @param template the template bound to this macro.
   * @param console the console used to retrieve the actual value of the
   *          property.
   * @return the template dealing with the page location, if available and
   *         stripped of the {@code ${page}} placeholder in any other case.
   */
  private String handlePageLocation(final Map<String, String> parameters,
      String template, final SpaceAdminConsole console)
  {
    // The page location comes back already HTML-encoded and possibly carrying a prefix.
    final String page = QuoteHelper.calcPageLocation(parameters, console,
        PARAM_SOURCE_PAGE_LOCATION);
    if (StringUtils.isNotBlank(page))
    {
      template = template.replace("${page}", page);
    }
    else
    {
      template = template.replace("${page}", "");
    }
    return template;
  }

  /**
   * @param parameters the parameters provided by the macro.
   * @param conversionContext the context that encodes the current location of
   *          the conversion.
   * @param i18n used to retrieve the language dependent text.
   * @param helper encapsulate calculations for quotes.
   * @return the properties document of the quoted resource.
   */
  private PropertiesDocument calcQuotedDocument(
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final QuoteHelper helper)
  {
    final String wikiPage = getParameter(parameters, "document", null);
    final PropertiesDocument quotedDocument =
        helper.calcQuotedDocument(wikiPage, conversionContext, i18n);
    return quotedDocument;
  }

  private void renderLink(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final StringBuilder buffer,
      final String nameName, final PropertiesDocument propertiesDocument)
  {
    // Without a name property no anchor is written at all, and the caller then adds only the
    // authors and page.
    final DocumentProperty property = propertiesDocument.getProperty(nameName);
    if (property != null)
    {
      final String url = bootstrapManager.getWebAppContextPath()
          + propertiesDocument.getUrlPath();
      // The property must be rendered first, since the normalized rendered value read next is
      // filled in by this call.
      property.renderAndSet(conversionContext, creator);
      final String replacement = property.getNormalizedRenderedValue();

      buffer.append("<a href=\"").append(EncodingUtils.encodeHtmlAttributeValue(url))
          .append('"');

      final String overridingTooltip =
          getParameter(parameters, "tooltip", null);
      // A non-blank tooltip parameter overrides the default tooltip, and its placeholders are
      // resolved against the quoted document.
      if (StringUtils.isNotBlank(overridingTooltip))
      {
        final TemplatePlaceholderReplacer replacer = new TemplatePlaceholderReplacer(
            bootstrapManager, i18n, conversionContext, creatorService,
            new TemplatePropertiesAdapter(conversionContext,
                propertiesDocument));
        final String replacedOverridingTooltip =
            replacer.executeToString(overridingTooltip);
        TooltipHelper.renderTooltip(TooltipHelper.Buffer.appender(buffer),
            replacedOverridingTooltip, conversionContext);
      }
      else if (StringUtils.isEmpty(overridingTooltip))
      {
        final TooltipHelper helper = new TooltipHelper(i18n, creator);
        helper.renderTooltip(TooltipHelper.Buffer.appender(buffer),
            propertiesDocument.getProjectdocDocument(), conversionContext);
      }

      // The display text is encoded here, so the normalized value is expected to be plain text.
      buffer.append('>').append(EncodingUtils.htmlEncode(replacement)).append("</a>");
    }
  }

  private String renderProperty(final ConversionContext conversionContext,
      final String propertyName, final PropertiesDocument propertiesDocument)
  {
    final DocumentProperty property = propertiesDocument.getProperty(propertyName);
    if (property != null)
    {
      property.renderAndSet(conversionContext, creator);
      final String replacement = property.getNormalizedRenderedValue();
      // Blank values are reported as null, so the caller treats them the same as a missing
      // property.
      if (StringUtils.isNotBlank(replacement))
      {
        return replacement;
      }
    }

    return null;
  }
}
