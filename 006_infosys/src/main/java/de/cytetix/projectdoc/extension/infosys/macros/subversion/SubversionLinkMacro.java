/*
 * Renders a single HTML anchor to a Subversion location. execute builds a macro context and passes
 * it to renderLink. renderLink creates a Subversion helper, works out the project, file and label,
 * builds the URI, and appends an encoded anchor to the helper's buffer, whose text it then
 * returns. Any exception on this path becomes a localized block error that carries the
 * HTML-encoded exception message, so the macro yields markup instead of failing the page.
 */
package de.cytetix.projectdoc.extension.infosys.macros.subversion;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFromUrlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.macros.generic.AbstractGenericSystemLinkMacro;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Renders a link to a Subversion repository.
 */
public class SubversionLinkMacro
    extends AbstractSubversionMacro
{
  // ********************************* Fields *********************************

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  /**
   * Default constructur allowing to inject components and make the code
   * testable.
   */
  public SubversionLinkMacro(ProjectdocUser user, //NOSONAR
      CustomAppService customAppService,
      ShortcutLinksManager shortcutLinksManager,
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      PlaceholderReplacerService replacerService,
      XhtmlContentHandler xhtmlContentNoMetrics,
      DocumentCreatorService creator, DocumentFromUrlService urlService,
      OutboundWhitelist outboundWhitelist)
  {
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        urlService, outboundWhitelist);
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- Macro --------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public String execute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    final ProjectdocMacroContext macroContext =
        createMacroContext(parameters, body, context);
    return renderLink(macroContext, context);
  }

  /**
   * Catches every Exception, including URISyntaxException and the IllegalArgumentException from
   * calcProject, and returns error markup instead.
   */
  private String renderLink(final ProjectdocMacroContext macroContext,
      final ConversionContext context)
  {
    try
    {
      final Subversion subversion = createSubversion(macroContext, context);

      renderLink(macroContext, subversion);

      final String content = subversion.createContent();
      return content;
    }
    catch (final Exception e)
    {
      // The error text is localized with the current user's I18N bean and gets the encoded
      // exception message as its single argument.
      final I18NBean i18n = user.createI18n();
      final String message = e.getMessage();
      final String errorMessage =
          RenderUtils.blockError(
              i18n.getText(
                  "projectdoc.macros.infosys.subversion.error.cannotRenderMacro",
                  new String[] { EncodingUtils.htmlEncode(message) }), "");
      return errorMessage;
    }
  }

  private void renderLink(final ProjectdocMacroContext macroContext,
      final Subversion subversion) throws URISyntaxException, IllegalArgumentException
  {
    final String project = calcProject(macroContext, subversion);
    final String file = macroContext.getParameter("file", null);
    // The label parameter wins. Otherwise the file is used if given, or else the project: with no
    // label, file "pom.xml" and project "core-1.2", the link text is "pom.xml".
    final String label =
        macroContext.getParameter(PARAM_LABEL, file != null ? file : project);

    final URI uri = subversion.createUri(project, file);

    // The existence CSS lookup runs only for allowed URIs; for others the class suffix is empty,
    // but the anchor is still rendered.
    final String cssExistence =
        isAllowed(uri) ? AbstractGenericSystemLinkMacro.calcExistenceCss(macroContext, uri) : "";
    // Both the URI and the CSS suffix are attribute-encoded and the label is HTML-encoded.
    // cssExistence is joined directly onto the class name "subversion", so any separating space
    // must come from its value.
    subversion.append("<a href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(uri.toString()))
        .append(
            "\" class=\"external-link information-system subversion"
                + EncodingUtils.encodeHtmlAttributeValue(cssExistence) + "\">")
        .append(EncodingUtils.htmlEncode(label)).append("</a>");
  }

  // --- javascript info ----------------------------------------------------

  // --- object basics ------------------------------------------------------

  // ******************************** Factories *******************************

}
