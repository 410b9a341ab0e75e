/*
 * Concrete transclusion macro registered under the name projectdoc-transclusion-macro. Fetching,
 * filtering and rendering are all inherited from AbstractTransclusionMacro. This class adds only
 * its macro name and an encodeContent hook that returns the already rendered content unchanged, so
 * no extra escaping or wrapping is applied to the transcluded text.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Includes the content of one page into a container.
 */
public class TransclusionMacro extends AbstractTransclusionMacro
{
  // ********************************* Constants ********************************

  /**
   * The name of the macro.
   */
  public static final String MACRO_NAME = "projectdoc-transclusion-macro";

  // ****************************** Initialization ******************************

  public TransclusionMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager, final GroupManager groupManager,
      final ProjectdocUser user,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final SearchManager searchManager, final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocPageFragmentsService fragmentService,
      final FunctionParserService functionParserService)
  {
    // Hands every service to the parent unchanged; this subclass keeps no state of its own.
    super(core, bootstrapManager, xhtmlContent, permissionManager, groupManager,
        user, predefinedSearchBuilder, doctypeService, searchManager,
        labelManager, contentMarkerSupport, fragmentService,
        functionParserService);
  }

  // **************************** Abstract Methods ******************************

  @Override
  protected String encodeContent(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final String contentString)
  {
    // Identity encoding: parameters, body and conversion context are ignored, and the parent's
    // rendered string is returned as is.
    return contentString;
  }

  /**
   * This constant is the name under which the macro is identified, and it is shared with any code
   * that refers to MACRO_NAME.
   */
  public String getMacroName()
  {
    return MACRO_NAME;
  }
}
