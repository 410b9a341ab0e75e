package de.cytetix.projectdoc.extension.infosys.macros.ea;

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
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.generic.AbstractGenericSystemLinkMacro;
import de.cytetix.projectdoc.extension.infosys.macros.generic.GenericSystem;

import java.net.URI;
import java.util.Map;

/**
 * Links to a diagram of an information system using an image.
 */
public class EaImageMacro extends AbstractGenericSystemLinkMacro
{
  // ********************************* Constants *******************************

  public static final String MACRO_NAME =
      "projectdoc-information-system-ea-image-macro";

  /**
   * Passed on to the image renderer together with all other macro parameters.
   */
  protected static final String PARAM_ALT = "alt";

  /**
   * The diagram element id; EaUrlMatcher fills it in braced form, for example "{AB-12}".
   */
  protected static final String PARAM_EAID = "eaid";

  // ********************************* Fields **********************************

  // ****************************** Initialization *****************************

  /**
   * Constructor with all service dependency injections.
   *
   * @param user
   *          manages the user in the context.
   * @param customAppService
   *          manages custom apps installed into confluence.
   * @param shortcutLinksManager
   *          manages short-cut links provided by Confluence.
   * @param spaceAdminCenter
   *          administers the projectdoc configuration for a space.
   * @param documentService
   *          manages the projectdoc documents.
   * @param replacerService
   *          replaces placeholders in the text.
   * @param xhtmlContentNoMetrics
   *          the content parser tuned for performance.
   * @param creator
   *          the service injector to retrieve instances being able to update
   *          properties.
   * @param outboundWhitelist
   *          the whitelist service for outbound URLs.
   */
  public EaImageMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final OutboundWhitelist outboundWhitelist)
  {
    // Arguments are forwarded in the exact order of the base constructor.
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        outboundWhitelist);
  }

  // ****************************** Inner Classes ******************************

  // ************************* Initialize/Destruct *****************************

  // ****************************** Inherited Methods **************************

  @Override
  protected void renderLink(final ReplacerContext replacerContext,
      final GenericSystem system) throws IllegalArgumentException
  {
    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();

    // A missing eaid becomes an empty string, which yields the system's base URL with no file name
    // appended.
    final String eaId = macroContext.getParameter(PARAM_EAID, null);
    final URI uri = system.createUri(eaId != null ? eaId : "");
    final String uriString = uri.toString();

    // A new renderer is made per call using the metrics-free content handler.
    final ConfluenceImageRenderer confluenceImageRenderer =
        new ConfluenceImageRenderer(xhtmlContentNoMetrics);
    final ConversionContext conversionContext =
        replacerContext.getConversionContext();
    // All macro parameters go to the renderer, so options such as alt reach the image markup.
    final String content =
        confluenceImageRenderer.renderConfluenceImageLink(
            macroContext.getParameters(), conversionContext, uriString);

    // The rendered image markup is appended to the system's output rather than returned.
    system.append(content);
  }

  @Override
  protected GenericSystem createSystem(final ProjectdocMacroContext macroContext,
      final InformationSystem system)
  {
    return new EaImageSystem(macroContext, system);
  }

  @Override
  protected String getSystemId(final Map<String, String> parameters)
  {
    // Without a system-id parameter the system id defaults to "ea", one of the keys EaUrlMatcher
    // registers under.
    return getParameter(parameters, PARAM_SYSTEM_ID, "ea");
  }

  // ******************************** Methods **********************************

  // *************************** Inner and Anonymous Classes *******************

  // *************************** Standard Methods ******************************

}
