/*
 * Loads text from a resource on an information system and shows it inline through the inherited
 * transclusion flow. This class only overrides the hooks that choose the URL to load and the
 * snippet extractor to apply. The URL is either the explicit "url" parameter or the system's base
 * URL joined with the file parameter.
 */
package de.cytetix.projectdoc.extension.infosys.macros.generic;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFromUrlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.ReplacerContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystemFactory;
import de.cytetix.projectdoc.extension.infosys.macros.transclude.AbstractTransclusionInformationSystemMacro;
import de.cytetix.projectdoc.extension.infosys.macros.transclude.SnippetExtractor;
import de.cytetix.projectdoc.extension.infosys.macros.transclude.TextSnippetExtractor;

import java.net.URISyntaxException;
import java.util.Map;

/**
 * Transcludes textual content from a generic information system.
 */
public class GenericSystemTranscludeMacro
    extends AbstractTransclusionInformationSystemMacro {
  // ****************************** Initialization ****************************

  public GenericSystemTranscludeMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final DocumentFromUrlService urlService,
      final OutboundWhitelist outboundWhitelist) {
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        urlService, outboundWhitelist);
  }

  @Override
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  /**
   * Delegates unchanged to the superclass.
   */
  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
      throws MacroExecutionException {
    return super.execute(parameters, body, conversionContext);
  }

  /**
   * Resolves the system from the macro context, with the type defaulting to "generic"; a
   * URISyntaxException from the factory propagates to createUrl.
   */
  protected InformationSystem createSystem(final ProjectdocMacroContext macroContext,
      final ConversionContext context)
      throws URISyntaxException {
    final InformationSystemFactory factory = new InformationSystemFactory(
        customAppService, shortcutLinksManager, macroContext);

    final String systemType = macroContext.getParameter("system-type", "generic");

    // Same fallback as the link macros: without "system-id", the id equals the type.
    final String systemId =
        macroContext.getParameter("system-id", systemType);

    final InformationSystem system = factory.create(systemId, systemType);
    return system;
  }

  @Override
  protected String createUrl(final I18NBean i18n,
      final ReplacerContext replacerContext, final String body) {
    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();
    // An explicit "url" parameter skips the system lookup and the file entirely, and it is
    // returned without placeholder replacement.
    String url =
        macroContext.getParameter("url", null);
    if (url == null) {
      try {
        final ConversionContext conversionContext =
            replacerContext.getConversionContext();
        final InformationSystem system = createSystem(macroContext,
            conversionContext);

        final String originalFile =
            macroContext.getParameter(AbstractGenericSystemLinkMacro.PARAM_FILE, null);
        final String file = replacerService.runReplacements(replacerContext,
            originalFile);

        url = system.getUrl().toString()
            + (file != null ? (file.startsWith("/") ? file : ('/' + file)) :
                "/");
      } catch (URISyntaxException e) {
        // An unresolvable system yields null instead of an exception; what happens next is up to
        // the superclass.
        return null;
      }
    }

    return url;
  }

  @Override
  protected SnippetExtractor createSnippetExtractor(final I18NBean i18n,
      final Map<String, String> parameters, final String url) {
    // The "use-extra-snippet-marker" flag defaults to false and is passed with the URL to
    // TextSnippetExtractor.
    final boolean useExtraSnippetMarker =
        getParameterAsBoolean(parameters,
            "use-extra-snippet-marker",
            "false");
    return new TextSnippetExtractor(i18n, url, useExtraSnippetMarker);
  }
}
