/*
 * A Subversion transclusion macro that adds no logic of its own. Its URL and snippet handling are
 * the createUrl and createSnippetExtractor overrides that AbstractSubversionMacro gives to the
 * transclusion base. Parameters such as url, project, file and use-extra-snippet-marker therefore
 * behave as they are resolved there.
 */
package de.cytetix.projectdoc.extension.infosys.macros.subversion;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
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

/**
 * Transcludes content from a Subversion repository.
 */
public class SubversionTranscludeMacro
    extends AbstractSubversionMacro
{
  // ********************************* Fields *********************************

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  /**
   * Default constructur allowing to inject components and make the code
   * testable.
   */
  public SubversionTranscludeMacro(ProjectdocUser user, //NOSONAR
      CustomAppService customAppService,
      ShortcutLinksManager shortcutLinksManager,
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      PlaceholderReplacerService replacerService,
      XhtmlContentHandler xhtmlContentNoMetrics,
      DocumentCreatorService creator, DocumentFromUrlService urlService,
      OutboundWhitelist outboundWhitelist)
  {
    // Passes the same set of injected services as SubversionLinkMacro, all forwarded unchanged to
    // AbstractSubversionMacro.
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
    // Pure delegation to the inherited execute. Parameters, body and context are passed through
    // untouched, and any MacroExecutionException propagates to the caller.
    return super.execute(parameters, body, context);
  }

  // --- javascript info ----------------------------------------------------

  // --- object basics ------------------------------------------------------

  // ******************************** Factories *******************************

}
