/*
 * Confluence macro with no body and inline output that renders a link to a project on a code
 * quality server. execute builds the macro context and resolves the system through
 * InformationSystemFactory, defaulting the id to "sonar" and the type to "code-quality-server". It
 * wraps the system with the service and options in a fresh Sonar holder and lets renderLink fill
 * it. The holder's content is then returned. Any exception along this path is turned into a
 * localized block error instead of propagating.
 */
package de.cytetix.projectdoc.extension.infosys.macros.sonar;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.macros.AbstractInformationSystemMacro;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystemFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a link to a project in a code quality server (Sonar).
 */
public class SonarMacro extends AbstractInformationSystemMacro
{
  // ********************************* Fields *********************************

  private static final String PARAM_PROJECT = "project";

  /**
   * Optional link text; when absent the project name is shown.
   */
  private static final String PARAM_LABEL = "label";

  /**
   * Optional service path that overrides the "sonar-service" property in Sonar.createUri.
   */
  private static final String PARAM_SERVICE = "service";

  /**
   * Optional query string appended after '?' in the link.
   */
  private static final String PARAM_OPTIONS = "options";

  // **************************** Initialization ******************************

  public SonarMacro(final ProjectdocUser user,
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
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    // Inline output lets the link sit inside running text.
    return Macro.OutputType.INLINE;
  }

  @Override
  public String execute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    try
    {
      // Context creation is inside the try, so its failures are also shown as error markup.
      final ProjectdocMacroContext macroContext =
          createMacroContext(parameters, body, context);

      final InformationSystemFactory factory =
          new InformationSystemFactory(customAppService, shortcutLinksManager,
              macroContext);

      final String systemId =
          getParameter(parameters, "system-id", "sonar");
      final String systemType =
          getParameter(parameters, "system-type", "code-quality-server");

      final InformationSystem system = factory.create(systemId, systemType);
      final String service = getParameter(parameters, PARAM_SERVICE, null);
      final String options = getParameter(parameters, PARAM_OPTIONS, null);

      // A new holder per call keeps each execution's buffer empty at the start.
      final Sonar sonar = new Sonar(macroContext, system, service, options);

      renderLink(parameters, sonar);

      final String content = sonar.createContent();
      return content;
    }
    catch (final Exception e)
    {
      final I18NBean i18n = user.createI18n();
      final String message = e.getMessage();
      final String errorMessage =
          RenderUtils.blockError(i18n.getText(
              "projectdoc.macros.infosys.sonar.error.cannotRenderMacro",
              new String[]{EncodingUtils.htmlEncode(message)}), "");
      return errorMessage;
    }
  }

  private void renderLink(final Map<String, String> parameters,
      final Sonar sonar) throws URISyntaxException, IllegalArgumentException
  {
    // The project is resolved first because it is also the default label.
    final String project = calcProject(parameters, sonar);
    final String label = getParameter(parameters, PARAM_LABEL, project);

    final URI uri = sonar.createUri(project);

    // The CSS class is always "sonar", whatever system id was used.
    sonar.append("<a href=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(uri.toString()))
        .append("\" class=\"external-link information-system sonar\">")
        .append(EncodingUtils.htmlEncode(label)).append("</a>");
  }

  private String calcProject(final Map<String, String> parameters,
      final Sonar sonar) throws IllegalArgumentException
  {
    // An explicit project parameter wins; otherwise the "project-group-id" and
    // "project-artifact-id" properties are joined, e.g. "org.x" and "lib" give "org.x:lib", but
    // only when both are non-blank.
    String project =
        getParameter(parameters, PARAM_PROJECT, null);
    if (StringUtils.isBlank(project))
    {
      final String groupId =
          sonar.getMacroContext().getPropertyAsString("project-group-id");
      final String artifactId =
          sonar.getMacroContext().getPropertyAsString("project-artifact-id");
      if (StringUtils.isNotBlank(groupId) && StringUtils.isNotBlank(artifactId))
      {
        project = groupId + ':' + artifactId;
      }
    }

    // Still blank after derivation means no link can be built; the exception surfaces as the error
    // message from execute.
    if (StringUtils.isBlank(project))
    {
      throw new IllegalArgumentException(
          "No project specified, and cannot derive one from the space property 'project-group-id:project-artifact-id");
    }

    return project;
  }
}
