/*
 * Base for macros that point at a Subversion repository: it builds a per-call Subversion helper
 * from macro parameters and a space property, works out the project path segment, and turns both
 * into a repository URI. createSubversion resolves the information system through an
 * InformationSystemFactory. calcProject takes the project from an explicit parameter or from space
 * properties. createUrl chains the two, returning an explicit url parameter first if given, and
 * checks derived URIs with isAllowed. createSnippetExtractor supplies a plain-text extractor to
 * the transclusion base class. Macros built on it take no body and render inline.
 */
package de.cytetix.projectdoc.extension.infosys.macros.subversion;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFromUrlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.RestrictedUriException;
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

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base implementation for macros accessing a Subversion repository.
 */
public abstract class AbstractSubversionMacro
    extends AbstractTransclusionInformationSystemMacro
{
  // ********************************* Fields *********************************

  // --- constants ----------------------------------------------------------

  /**
   * The name of the parameter with the name of the project and version.
   */
  protected static final String PARAM_PROJECT = "project";

  /**
   * Name of the parameter to specify a label that is represents the link.
   */
  protected static final String PARAM_LABEL = "label";

  /**
   * Name of the space property for the default subfolder in the subversion
   * repository.
   */
  protected static final String SPACE_PROPERTY_SUBFOLDER =
      "subversion-subfolder";

  // ****************************** Initializer *******************************

  // ****************************** Constructor *******************************

  /**
   * Default constructur allowing to inject components and make the code
   * testable.
   */
  protected AbstractSubversionMacro(ProjectdocUser user, //NOSONAR
      CustomAppService customAppService,
      ShortcutLinksManager shortcutLinksManager,
      SpaceAdminCenter spaceAdminCenter,
      ProjectdocDocumentService documentService,
      PlaceholderReplacerService replacerService,
      XhtmlContentHandler xhtmlContentNoMetrics,
      DocumentCreatorService creator, DocumentFromUrlService urlService,
      OutboundWhitelist outboundWhitelist)
  {
    // All injected services go unchanged to the transclusion base. Fields such as customAppService
    // and shortcutLinksManager, which createSubversion reads, are not declared here and come from
    // that superclass.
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
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("deprecation")
  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  // --- business -----------------------------------------------------------

  protected Subversion createSubversion(
      final ProjectdocMacroContext macroContext, final ConversionContext context)
      throws URISyntaxException
  {
    // A new factory is built on each call from the current macro context, so no information system
    // is cached between renders.
    final InformationSystemFactory factory = new InformationSystemFactory(
        customAppService, shortcutLinksManager, macroContext);
    // When the macro has no system-id or system-type parameter, the defaults "subversion" and
    // "scm" select the system.
    final String systemId = macroContext.getParameter("system-id", "subversion");
    final String systemType = macroContext.getParameter("system-type", "scm");

    final InformationSystem system = factory.create(systemId, systemType);

    // This is null when the space property is unset, and Subversion.createUri then leaves the
    // subfolder segment out.
    final String subfolder = macroContext.getPropertyAsString(SPACE_PROPERTY_SUBFOLDER);

    final Subversion subversion =
        new Subversion(macroContext, system, subfolder);
    return subversion;
  }

  /**
   * Returns the explicit project parameter if it is not blank. Otherwise it joins the space
   * properties project-artifact-id and project-version with a hyphen: "core" and "1.2" give
   * "core-1.2". The fallback properties are read through the subversion's own macro context, which
   * createSubversion set from the same context that is passed here.
   */
  protected String calcProject(final ProjectdocMacroContext macroContext,
      final Subversion subversion) throws IllegalArgumentException
  {
    String project = macroContext.getParameter(PARAM_PROJECT, null);

    if (StringUtils.isBlank(project))
    {
      final String artifactId =
          subversion.getMacroContext().getPropertyAsString("project-artifact-id");
      final String version =
          subversion.getMacroContext().getPropertyAsString("project-version");

      // Both properties must be non-blank; if only one is set, project stays blank and the
      // exception below is thrown.
      if (StringUtils.isNotBlank(artifactId) && StringUtils.isNotBlank(version))
      {
        project = artifactId + '-' + version;
      }
    }

    if (StringUtils.isBlank(project))
    {
      // Callers in this document do not catch this: createUrl lets it propagate, and
      // SubversionLinkMacro's catch-all turns it into an error block.
      throw new IllegalArgumentException(
          "No project specified, and cannot derive one from the space property 'project-artifact-id:project-version");
    }
    return project;
  }

  @Override
  protected String createUrl(final I18NBean i18n,
      final ReplacerContext replacerContext, final String body)
      throws RestrictedUriException
  {
    final ProjectdocMacroContext macroContext =
        replacerContext.getMacroContext();

    // An explicit url parameter is returned as given. The Subversion URI building and the
    // isAllowed check below run only when it is absent.
    String url = macroContext.getParameter("url", null);
    if (url == null)
    {
      try
      {
        final ConversionContext conversionContext = replacerContext.getConversionContext();
        final Subversion subversion =
            createSubversion(macroContext, conversionContext);

        final String project = calcProject(macroContext, subversion);

        final String file = macroContext.getParameter("file", null);
        // A null file makes the URI end at the project segment.
        final URI uri = subversion.createUri(project, file);

        // A derived URI that is not allowed is rejected with an exception rather than returned.
        if (!isAllowed(uri))
        {
          throw new RestrictedUriException(uri,
              RestrictedUriException.RestrictionCauseCode.NOT_ON_WHITELIST);
        }

        return uri.toString();
      }
      catch (final URISyntaxException e)
      {
        // A URI that cannot be parsed yields null instead of an exception.
        return null;
      }
    }
    return url;
  }

  @Override
  protected SnippetExtractor createSnippetExtractor(I18NBean i18n, Map<String, String> parameters, String url)
  {
    // use-extra-snippet-marker defaults to "false" when the parameter is absent.
    final boolean useExtraSnippetMarker =
        getParameterAsBoolean(parameters, "use-extra-snippet-marker", "false");
    return new TextSnippetExtractor(i18n, url, useExtraSnippetMarker);
  }

  // --- object basics ------------------------------------------------------

  // ******************************** Factories *******************************

}
