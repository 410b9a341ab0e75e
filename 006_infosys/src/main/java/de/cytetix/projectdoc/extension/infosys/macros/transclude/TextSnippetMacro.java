/*
 * Supplies the transclusion base class with a macro that accepts no body, renders as a block and
 * cuts snippets from plain text. All services go to the superclass unchanged, and this class keeps
 * no state of its own. Each call to createSnippetExtractor builds a new TextSnippetExtractor for
 * the given URL, configured only by the optional "use-extra-snippet-marker" parameter.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFromUrlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

public class TextSnippetMacro extends AbstractTransclusionInformationSystemMacro
{
  // ************************************* Constructors
  // ***********************************************

  public TextSnippetMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final DocumentFromUrlService urlService,
      final OutboundWhitelist outboundWhitelist)
  {
    // Every dependency is handed to the superclass; none is stored here, so subclasses and this
    // class reach them only through the superclass.
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        urlService, outboundWhitelist);
  }

  // ********************************* Methods *****************************************************

  /** {@inheritDoc} */
  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  /** {@inheritDoc} */
  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.BLOCK;
  }

  /** {@inheritDoc} */
  @Override
  protected SnippetExtractor createSnippetExtractor(final I18NBean i18n,
      final Map<String, String> parameters, final String url)
  {
    // The parameter defaults to false, in which case any line containing the reference id opens or
    // closes a snippet; with true, that line must also contain SNIPPET START or SNIPPET END and a
    // blank directly before the id.
    final boolean useExtraSnippetMarker = getParameterAsBoolean(parameters,
        "use-extra-snippet-marker", "false");
    // The URL is used by the extractor only to build the message of the IllegalArgumentException
    // raised when a snippet is never opened or never closed.
    return new TextSnippetExtractor(i18n, url, useExtraSnippetMarker);
  }
}
