/*
 * Renders an image instead of a link. It resolves the file parameter into a URI on the system and
 * hands that URI to ConfluenceImageRenderer, which builds the image markup. Unlike the link macro,
 * it uses no label, tooltip or existence check.
 */
package de.cytetix.projectdoc.extension.infosys.macros.generic;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.images.ConfluenceImageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.ReplacerContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.net.URI;

/**
 * Renders an image that is loaded from a generic information system.
 */
public class GenericSystemImageMacro
    extends AbstractGenericSystemLinkMacro {
  // ********************************* Fields *********************************

  public static final String MACRO_NAME =
      "projectdoc-information-system-generic-image-macro";

  // ****************************** Initialization ****************************

  public GenericSystemImageMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final OutboundWhitelist outboundWhitelist) {
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        outboundWhitelist);
  }

  @Override
  protected void renderLink(final ReplacerContext replacerContext,
      final GenericSystem system) throws IllegalArgumentException {
    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();
    // The file value may hold placeholders, which are resolved against the current document before
    // the URI is built.
    final String originalFile = macroContext.getParameter(PARAM_FILE, null);
    final String file = replacerService.runReplacements(replacerContext,
        originalFile);

    final URI uri = system.createUri(file != null ? file : "");
    final String uriString = uri.toString();

    final ConfluenceImageRenderer confluenceImageRenderer =
        new ConfluenceImageRenderer(xhtmlContentNoMetrics);

    final ConversionContext conversionContext =
        replacerContext.getConversionContext();

    // The full macro parameter map goes to the renderer along with the URI string, not only the
    // file.
    final String content = confluenceImageRenderer.renderConfluenceImageLink(
        macroContext.getParameters(), conversionContext, uriString);

    // The markup only reaches the page through the buffer, which execute reads after this method
    // returns.
    system.append(content);
  }
}
