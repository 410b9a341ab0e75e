/*
 * Renders, instead of a whole page, the body of one transclusion marker macro picked at random
 * from the transcluded page. createContent reads the optional tags parameter, walks the page
 * body's macro definitions with a RandomSelectionHandler, and renders the body text of the chosen
 * macro with the current conversion context. When no marker qualifies, or parsing or rendering
 * fails, the result is empty content, so the including page still renders. The macro takes no body
 * and returns the rendered content without further encoding.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TranscludingContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomStaticTransclusionMacro
    extends AbstractTransclusionMacro
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(RandomStaticTransclusionMacro.class);

  /**
   * Name of the macro parameter listing the tags a marker must share to be eligible.
   */
  private static final String PARAM_TAGS = "tags";

  // ****************************** Constructors ******************************

  public RandomStaticTransclusionMacro(
      final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager,
      final GroupManager groupManager,
      final ProjectdocUser user,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final SearchManager searchManager,
      final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocPageFragmentsService fragmentService,
      final FunctionParserService functionParserService)
  {
    // The services go to the base class; createContent later uses its xhtmlContent to walk and
    // render the page.
    super(core, bootstrapManager, xhtmlContent,
        permissionManager, groupManager, user, predefinedSearchBuilder,
        doctypeService, searchManager, labelManager, contentMarkerSupport,
        fragmentService, functionParserService);
  }

  // ********************************* Methods ********************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // The macro has no body; the selection depends only on its parameters and the transcluded
    // page.
    return Macro.BodyType.NONE;
  }

  @Override
  protected String encodeContent(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final String contentString)
  {
    // The content comes from xhtmlContent.render, so it is passed through unchanged.
    return contentString;
  }

  @Override
  protected Content createContent(final Map<String, String> parameters,
      final ConversionContext conversionContext, final String dynamicBody,
      final ProjectdocMacroContext macroContext, final String documentTitle,
      final CrudeStopWatchLogger stopLogger, // NOPMD
      final Page transcludedPage,
      final I18NBean i18n, final SpaceAdminConsole spaceConsole,
      TranscludingContext trancludingContext,
      final TransclusionSuppressionArbiter suppressionArbiter,
      final Query query)
  {
    final String selectingTags = getParameter(parameters, PARAM_TAGS, null);
    // Blank or missing tags give an empty list, which the handler treats as accepting every
    // marker; otherwise the trimmed value is split with the shared pattern.
    final List<String> tags = StringUtils.isNotBlank(selectingTags)
        ? Arrays.asList(Utils.SPLIT_PATTERN.split(Utils.trim(selectingTags)))
        : Collections.<String> emptyList();

    final RandomSelectionHandler handler = new RandomSelectionHandler(tags);

    // Both settings only feed a transcluding context built here; a context passed in by the caller
    // is used as is.
    final boolean addAdditionalHeading = getParameterAsBoolean(parameters,
        "render-document-name-as-heading", "false");
    final boolean hasHeadingNumber = macroContext.getPropertyAsBoolean(
        Headings.ENABLE_HEADING_NUMBERS, Boolean.valueOf(false));

    Content content;

    // The parameter is reassigned so every Content below carries the same context, whether
    // supplied or built.
    if (trancludingContext == null)
    {
      final TranscludingContextHelper helper = new TranscludingContextHelper(
          spaceConsole, transcludedPage, addAdditionalHeading, hasHeadingNumber);
      trancludingContext = helper.createTranscludingContext();
    }

    try
    {
      // Walking the body fills the handler with candidates, so the selection must come after this
      // call.
      xhtmlContent.handleMacroDefinitions(transcludedPage.getBodyAsString(),
          conversionContext, handler,
          MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);

      // Null when no marker matched, for example when the tags name none of the markers' tags.
      final MacroDefinition macroDefinition = handler.getSelectedMacroDefinition();
      if (macroDefinition != null)
      {
        // Renders only the selected marker's body text, not the page around it.
        final String selectedContent =
            xhtmlContent.render(macroDefinition.getBodyText(), conversionContext);
        content = new Content(selectedContent, trancludingContext);
      }
      else
      {
        // An empty result still carries the transcluding context.
        content = new Content("", trancludingContext);
      }
    }
    catch (XhtmlException | XMLStreamException e)
    {
      // The failure is logged with the page title and id and swallowed, leaving empty content.
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot transclude content from page {} ({}) randomly: {}",
            transcludedPage.getDisplayTitle(),
            transcludedPage.getIdAsString(), e.getMessage());
      }
      content = new Content("", trancludingContext);
    }

    return content;
  }

}
