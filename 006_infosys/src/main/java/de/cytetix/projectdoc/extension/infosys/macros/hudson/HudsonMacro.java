/*
 * Renders an inline Confluence macro that links to a job on a configured Hudson information
 * system. execute builds the macro context and resolves the system through
 * InformationSystemFactory, with id and type both defaulting to "hudson". It then hands a Hudson
 * helper to renderLink, which derives the job name, creates the URI and appends an encoded anchor.
 * The helper's buffer is returned as the macro output. Any exception on the way, including a
 * missing job name, becomes a localized block error instead of propagating.
 */
package de.cytetix.projectdoc.extension.infosys.macros.hudson;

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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The hudson macro simply links to the configured hudson.
 */
public class HudsonMacro extends AbstractInformationSystemMacro
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final String PARAM_JOB = "job";

  private static final String PARAM_LABEL = "label";

  private static final String PARAM_SUBSERVICE = "subservice";

  // ****************************** Constructors ******************************

  public HudsonMacro(final ProjectdocUser user,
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

  // ****************************** Inherited Methods *************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // No body is read; all input comes from the job, label, subservice, system-id and system-type
    // parameters.
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext context) throws MacroExecutionException
  {
    try
    {
      final ProjectdocMacroContext macroContext =
          createMacroContext(parameters, body, context);
      final InformationSystemFactory factory =
          new InformationSystemFactory(customAppService, shortcutLinksManager,
              macroContext);
      final String systemId = getParameter(parameters, "system-id", "hudson");
      final String systemType = getParameter(parameters, "system-type", "hudson");
      final InformationSystem system = factory.create(systemId, systemType);
      // The null default means the URI ends at the job segment when no subservice parameter is
      // given.
      final String subservice = getParameter(parameters, PARAM_SUBSERVICE, null);
      final Hudson hudson = new Hudson(macroContext, system, subservice);

      renderLink(parameters, hudson);

      final String content = hudson.createContent();

      return content;
    }
    catch (final Exception e)
    {
      // Every failure ends here and is shown as an error block, for instance the
      // IllegalArgumentException thrown by calcJob. The exception message is HTML-encoded before
      // it is inserted into the localized text.
      final I18NBean i18n = user.createI18n();
      final String message = e.getMessage();
      final String errorMessage = RenderUtils.blockError(
          i18n.getText("projectdoc.macros.infosys.hudson.error.cannotRenderMacro",
              new String[]
              { EncodingUtils.htmlEncode(message) }), "");
      return errorMessage;
    }
  }

  private void renderLink(final Map<String, String> parameters,
      final Hudson hudson) throws IllegalArgumentException
  {
    final String job = calcJob(parameters, hudson);
    // The label falls back to the job name, so a link without a label parameter shows the job
    // itself.
    final String label = getParameter(parameters, PARAM_LABEL, job);

    final URI uri = hudson.createUri(job);

    // The URI is attribute-encoded and the label HTML-encoded before insertion; the fixed class
    // list marks the link as external and Hudson-specific.
    hudson.append("<a href=\"").append(EncodingUtils.encodeHtmlAttributeValue(uri.toString()))
        .append("\" class=\"external-link information-system hudson\">").append(
            EncodingUtils.htmlEncode(label)).append("</a>");
  }

  private String calcJob(final Map<String, String> parameters,
      final Hudson hudson) throws IllegalArgumentException
  {
    // The space property project-artifact-id serves as the default job, so a macro without a job
    // parameter still resolves when that property is set.
    final String artifactId =
        hudson.getMacroContext().getPropertyAsString("project-artifact-id");
    final String job = getParameter(parameters, PARAM_JOB, artifactId);
    // Blank covers null, empty and whitespace-only names; the thrown exception is caught in
    // execute and rendered as an error.
    if (StringUtils.isBlank(job))
    {
      throw new IllegalArgumentException("No job name given, but cannot derive "
          + "one from the space property 'project-artifact-id");
    }
    return job;
  }
}
