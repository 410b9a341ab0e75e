/*
 * Renders a site link as an HTML anchor and supplies the hooks the inherited generic-system macro
 * flow uses. createSystem provides Site instances, and getDefaultSystemId names the system used
 * when none is given. renderLink resolves the file parameter through placeholder replacement and
 * asks the Site for the URI. It then appends the anchor markup to the Site object itself rather
 * than returning it.
 */
package de.cytetix.projectdoc.extension.infosys.macros.site;

import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.ReplacerContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.generic.AbstractGenericSystemLinkMacro;
import de.cytetix.projectdoc.extension.infosys.macros.generic.GenericSystem;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a clickable link to a site.
 */
public class SiteLinkMacro extends AbstractGenericSystemLinkMacro
{
  // ********************************* Fields *********************************

  public static final String PARAM_WEBROOT_BASE = "server-root-based";

  // **************************** Initialization ******************************

  public SiteLinkMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final OutboundWhitelist outboundWhitelist)
  {
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        outboundWhitelist);
  }

  // ********************************* Methods ********************************

  @Override
  protected void renderLink(final ReplacerContext replacerContext,
      final GenericSystem site) throws IllegalArgumentException
  {
    final String systemId = site.getId();

    final String file = calcFile(replacerContext);
    // A null file is passed as "", which Site treats as blank, so no trailing file segment is
    // added.
    final URI uri = site.createUri(file != null ? file : "");

    // The label is derived after the URI exists, because calcLabel receives both the URI and the
    // file.
    final String label = calcLabel(replacerContext, systemId, uri, file);
    final String tooltip = calcTooltip(replacerContext);

    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();

    // The existence class is only computed for URIs that isAllowed accepts; otherwise nothing
    // extra is added to the class attribute.
    final String cssExistence =
        isAllowed(uri) ? calcExistenceCss(macroContext, uri) : "";

    // Every dynamic value is attribute-encoded here and the label is HTML-encoded below, so
    // parameter text cannot break out of the markup.
    site.append("<a href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(uri.toString()))
        .append("\" ").append("class=\"external-link information-system ")
        .append(EncodingUtils.encodeHtmlAttributeValue(systemId))
        .append(EncodingUtils.encodeHtmlAttributeValue(cssExistence))
        .append('"');

    // The title attribute is written only for a non-blank tooltip.
    if (StringUtils.isNotBlank(tooltip))
    {
      site.append(' ').append("title=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(tooltip)).append('"');
    }
    site.append('>').append(EncodingUtils.htmlEncode(label)).append("</a>");
  }

  /**
   * Reads the "file" macro parameter, defaulting to null, and runs the placeholder replacements on
   * it; renderLink handles a null result.
   */
  protected String calcFile(final ReplacerContext replacerContext)
  {
    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();
    final String originalFile =
        macroContext.getParameter("file", null);
    final String file = replacerService.runReplacements(replacerContext,
        originalFile);
    return file;
  }

  @Override
  protected Site createSystem(final ProjectdocMacroContext macroContext,
      final InformationSystem system)
  {
    return new Site(macroContext, system);
  }

  @Override
  protected String getDefaultSystemId()
  {
    // Used as the system id when the macro names none.
    return "site";
  }
}
