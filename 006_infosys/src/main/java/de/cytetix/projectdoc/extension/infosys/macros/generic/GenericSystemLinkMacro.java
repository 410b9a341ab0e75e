/*
 * Writes an HTML anchor that points to a resource on an information system. The href comes from
 * the file parameter joined to the system URL. The class list carries the system type, the id and
 * an optional existence marker, while the text and title come from the inherited calcLabel and
 * calcTooltip.
 */
package de.cytetix.projectdoc.extension.infosys.macros.generic;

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

import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a link to a resource on a generic information system.
 */
public class GenericSystemLinkMacro
    extends AbstractGenericSystemLinkMacro {
  // ********************************* Fields *********************************

  public static final String MACRO_NAME =
      "projectdoc-information-system-generic-macro";

  // ****************************** Initialization ****************************

  public GenericSystemLinkMacro(final ProjectdocUser user,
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
    final String systemId = system.getId();

    final ProjectdocMacroContext macroContext = replacerContext.getMacroContext();
    final String originalFile =
        macroContext.getParameter(PARAM_FILE, null);
    final String file = replacerService.runReplacements(replacerContext,
        originalFile);

    // A missing file becomes "", which links to the system's base URL plus the delimiter.
    final URI uri = system.createUri(file != null ? file : "");

    // The raw file, which may be null, is passed so that calcLabel can fall back to the system id.
    final String label = calcLabel(replacerContext, systemId, uri, file);
    final String tooltip = calcTooltip(replacerContext);
    final String type = system.getType();

    // The HEAD request only runs when the inherited isAllowed accepts the URI; otherwise no
    // existence class is added.
    final String cssExistence = isAllowed(uri)
        ? calcExistenceCss(macroContext, uri)
        : "";

    // With type "git", id "my-git" and a check that returns 200, the class becomes "external-link
    // information-system git my-git projectdoc-resource-exists". When type and id are equal, as
    // with "generic", the type is written only once.
    system
        .append("<a href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(uri.toString()))
        .append(
            "\" class=\"external-link information-system "
                + (Objects.equals(type, systemId) ? "" :
                EncodingUtils.encodeHtmlAttributeValue(type) + ' ')
                + EncodingUtils.encodeHtmlAttributeValue(systemId)
                + EncodingUtils.encodeHtmlAttributeValue(cssExistence)
                + '"');
    // A title attribute is written only for a non-blank tooltip.
    if (StringUtils.isNotBlank(tooltip)) {
      system
          .append(" title=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(tooltip))
          .append('"');
    }
    // The label is HTML-encoded because it can come from a parameter, a file name or a URL.
    system
        .append('>')
        .append(EncodingUtils.htmlEncode(label))
        .append("</a>");
  }
}
