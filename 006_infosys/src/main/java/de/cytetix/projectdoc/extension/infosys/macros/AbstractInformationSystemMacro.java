/*
 * Abstract base for macros that link to an information system, holding the services that
 * subclasses need after construction. The constructor stores the injected services once and
 * derives a properties creator from the creator service. Each render calls createMacroContext to
 * get a fresh context bound to the space console. isAllowed hands outbound URI checks to the
 * whitelist.
 */
package de.cytetix.projectdoc.extension.infosys.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.util.UnifiedApiMacro;

import java.net.URI;
import java.util.Map;

/**
 * Basic methods for macros that reference an information system.
 */
public abstract class AbstractInformationSystemMacro extends UnifiedApiMacro
{
  // ********************************* Constants *******************************

  // ********************************* Fields **********************************

  // ****************************** Initialization *****************************

  protected static final String PARAM_GROUP_ID = "group-id";
  /**
   * Keys of macro parameters read by subclasses; EaImageMacro, for example, reads the system-id
   * key and falls back to "ea" when it is absent.
   */
  protected static final String PARAM_ARTIFACT_ID = "artifact-id";
  protected static final String PARAM_SYSTEM_ID = "system-id";
  protected static final String PARAM_SYSTEM_TYPE = "system-type";

  /**
   * The key of the parameter to apply space properties.
   */
  public static final String PARAM_APPLY_SPACE_PROPERTIES =
      "apply-space-properties";

  protected final ProjectdocUser user;
  protected final CustomAppService customAppService;
  protected final ShortcutLinksManager shortcutLinksManager;
  protected final SpaceAdminCenter spaceAdminCenter;
  protected final ProjectdocDocumentService documentService;
  protected final PlaceholderReplacerService replacerService;
  protected final XhtmlContentHandler xhtmlContentNoMetrics;
  /**
   * Holds the creator obtained from the injected DocumentCreatorService, not the service itself,
   * so its type differs from the constructor parameter.
   */
  protected final PropertiesDocumentService creator;
  protected final OutboundWhitelist outboundWhitelist;

  public AbstractInformationSystemMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final OutboundWhitelist outboundWhitelist)
  {
    this.user = user;
    this.customAppService = customAppService;
    this.shortcutLinksManager = shortcutLinksManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.replacerService = replacerService;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    // createCreator runs once per macro instance, so every render of this instance shares the same
    // creator, and the creator service must be non-null at construction.
    this.creator = creator.createCreator();
    this.outboundWhitelist = outboundWhitelist;
  }

  // ****************************** Inner Classes ******************************

  // ************************* Initialize/Destruct *****************************

  // ****************************** Inherited Methods **************************

  // ******************************** Methods **********************************

  protected ProjectdocMacroContext createMacroContext(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
  {
    // The console is fetched first because the builder takes the admin center and this console
    // together in one call.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);

    // A new builder per call keeps contexts from separate renders from sharing parameters or body.
    final ProjectdocMacroContext.Builder builder =
        new ProjectdocMacroContext.Builder();
    // Chains document service, raw parameters, body, conversion context and the center with its
    // console into the builder before build is called.
    builder.with(documentService).withParameters(parameters).withBody(body)
        .with(conversionContext).with(spaceAdminCenter, console);

    final ProjectdocMacroContext macroContext = builder.build();
    return macroContext;
  }

  /**
   * Gives subclasses one place to test a URI built from properties or shortcuts before it is
   * linked or fetched.
   */
  protected boolean isAllowed(final URI uri)
  {
    // Returns the whitelist's answer unchanged; no further check is made here.
    return outboundWhitelist.isAllowed(uri);
  }

  // *************************** Inner and Anonymous Classes *******************

  // *************************** Standard Methods ******************************

}
