/*
 * Assembles a TransclusionSuppressionArbiter for one macro rendering. It first obtains the space
 * admin console for the conversion context. It then builds a ProjectdocMacroContext from the
 * injected services, the macro parameters and body, the conversion context and that console. A
 * fixed set of heading-numbering and print-quirk properties is requested from the finished macro
 * context before the arbiter is created. The same console also backs the FragmentCachingContext
 * handed to the arbiter.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.FragmentCachingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.Map;

/**
 * A factory to create a {@link TransclusionSuppressionArbiter} instance from
 * data in the current context.
 */
public class TransclusionSuppressionArbiterFactory
{
  private final ProjectdocDocumentService projectdocService;
  private final FeaturesService featuresService;
  private final SpaceAdminCenter spaceAdminCenter;

  public TransclusionSuppressionArbiterFactory(
      ProjectdocDocumentService projectdocService,
      FeaturesService featuresService, SpaceAdminCenter spaceAdminCenter)
  {
    this.projectdocService = projectdocService;
    this.featuresService = featuresService;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  /**
   * The console is fetched once and shared by the macro context and the fragment caching context,
   * so both work with the same space settings. initialize runs after build and before the arbiter
   * exists, so the properties are requested on the completed context.
   */
  public TransclusionSuppressionArbiter createTranclusionSuppressionArbiter(
      Map<String, String> parameters, String body,
      ConversionContext conversionContext)
  {
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    final ProjectdocMacroContext.Builder builder =
        new ProjectdocMacroContext.Builder();
    builder.with(projectdocService).with(featuresService)
        .withParameters(parameters).withBody(body).with(conversionContext)
        .with(spaceAdminCenter, console);
    final ProjectdocMacroContext macroContext = builder.build();
    initialize(macroContext);
    final TransclusionSuppressionArbiter suppressionArbiter =
        new TransclusionSuppressionArbiter(macroContext, new FragmentCachingContext(
            console));
    return suppressionArbiter;
  }

  /**
   * The return values are discarded, so each call counts only for what getProperty does inside the
   * macro context.
   */
  private void initialize(final ProjectdocMacroContext macroContext)
  {
    // fetch some "global" properties in advance
    macroContext.getProperty(Headings.SUPPRESS_HEADING_NUMBERS_ON_DOCTYPES);
    macroContext.getProperty(Headings.HEADING_MAX_NUMBERED);
    macroContext.getProperty(Headings.ENABLE_HEADING_NUMBERS);
    macroContext.getProperty(Headings.HEADING_NUMBER_START);
    macroContext.getProperty(PrintQuirkMode.PRINT_QUIRK_MODES);
  }
}
