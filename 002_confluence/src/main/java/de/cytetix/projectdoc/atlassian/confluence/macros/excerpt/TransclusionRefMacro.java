/*
 * Transclusion macro variant, named projectdoc-transclusion-ref-macro, that finds its source pages
 * through the "ref" parameter, which names a document property. It overrides the parent's fetch
 * step to build a TranscludedPagesFetcher from inherited services plus its DocumentUpdater. It
 * turns provideTransclusion into a no-op and never reports that an unconstrained transclusion must
 * be prevented. Rendered content is passed through unencoded, as in the plain transclusion macro.
 * Two static helpers expose the document and ref parameters to other code.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.DocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.PageFetcher;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Includes the content of one page into a container.
 */
public class TransclusionRefMacro extends AbstractTransclusionMacro
{
  // ********************************* Constants ********************************

  /**
   * The name of the macro.
   */
  public static final String MACRO_NAME = "projectdoc-transclusion-ref-macro";

  /**
   * The name of the property that identifies the document to transclude content
   * from.
   */
  public static final String PARAM_REF_PROPERTY_NAME = "ref";

  // ********************************* Fields ***********************************

  /**
   * Used to render confluence markup in the context of a page to update.
   */
  protected final DocumentUpdater renderer;

  // ****************************** Initialization ******************************

  /**
   * Constructs the macro.
   */
  public TransclusionRefMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager, final GroupManager groupManager,
      final ProjectdocUser user,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final SearchManager searchManager, final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocPageFragmentsService fragmentService,
      final FunctionParserService functionParserService,
      final DocumentUpdater renderer)
  {
    // The parent is initialized first; the DocumentUpdater is kept only to hand to each fetcher.
    super(core, bootstrapManager, xhtmlContent, permissionManager, groupManager,
        user, predefinedSearchBuilder, doctypeService, searchManager,
        labelManager, contentMarkerSupport, fragmentService,
        functionParserService);
    this.renderer = renderer;
  }

  // **************************** Abstract Methods ******************************

  @Override
  protected String encodeContent(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final String contentString)
  {
    // Identity encoding: the parent's rendered string is returned without escaping.
    return contentString;
  }

  /**
   * A new fetcher is built on every call from the inherited space, page and store services, the
   * DocumentUpdater and the i18n bean of this call. When "ref" is absent, refPropertyName is null
   * and is passed to the fetcher as null.
   */
  @Override
  protected TranscludedPages fetchTranscludedPages(final I18NBean i18n,
      final PageFetcher pageFetcher, final Map<String, String> parameters,
      final ConversionContext conversionContext, final String documentTitle)
  {
    final String refPropertyName =
        getParameter(parameters, PARAM_REF_PROPERTY_NAME, null);
    final TranscludedPagesFetcher fetcher =
        new TranscludedPagesFetcher(spaceAdminCenter, spaceManager, pageManager,
            storeService, renderer, i18n);
    return fetcher.fetchTranscludedPages(conversionContext, documentTitle,
        refPropertyName);
  }

  /**
   * Deliberately empty, so the parent's provideTransclusion step does nothing for this macro.
   */
  @Override
  protected void provideTransclusion(final ConversionContext conversionContext,
      final String documentTitle)
  {
    /*
     * Nothing to do.
     */
  }

  /**
   * Returns false for every parameter map, so this macro never asks the parent to block a
   * transclusion without markers.
   */
  @Override
  protected boolean preventUnconstrainedTransclusion(
      final Map<String, String> parameters)
  {
    return false;
  }

  /**
   * Static so other code can read the "document" parameter without a macro instance; returns null
   * when it is missing.
   */
  public static String getParameterDocument(
      final Map<String, String> parameters)
  {
    return getParameter(parameters, "document", null);
  }

  /**
   * Reads the same "ref" parameter that fetchTranscludedPages uses; returns null when it is
   * missing.
   */
  public static String getParameterPropertyRef(
      final Map<String, String> parameters)
  {
    return getParameter(parameters, PARAM_REF_PROPERTY_NAME, null);
  }

  /**
   * This constant is the name under which the macro is identified, distinct from
   * projectdoc-transclusion-macro.
   */
  public String getMacroName()
  {
    return MACRO_NAME;
  }
}
