/*
 * Transcludes the sections of the pages named by a property of the hosting document and merges
 * them with sections written locally in the macro body. overrideParameters sets up a section
 * manager from the body, and the later hooks look it up by the same conversion context.
 * prepareTranscludedPagesProcessing hands the manager the referenced names and an optional filter.
 * fetchContentForPage lets it emit or replace content before each transcluded page, and
 * finishTranscludedPagesProcessing lets it write what remains. finish then calls
 * finishSectionManager. Rejected pages are wrapped in a projectdoc-hide div rather than dropped.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.section;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ProjectdocDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionRefMacro;
import de.cytetix.projectdoc.atlassian.confluence.persistence.DocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.FragmentCachingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TransclusionHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Referencing a property holding a value referencing sections that should be
 * compiled together.
 */
public class SectionCompilerByReferenceMacro
    extends TransclusionRefMacro
{

  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The unique identifier in the dispatcher.
   */
  public final static String MACRO_NAME =
      "projectdoc-section-compiler-by-reference-macro";

  /**
   * Comma-separated names passed to the section manager as filtered names.
   */
  private static final String PARAM_FILTER = "filter";

  /**
   * Parsed with FilterMode.fromString, so an absent or unknown value means REMOVE.
   */
  private static final String PARAM_FILTER_MODE = "filter-mode";

  // ****************************** Constructors ******************************

  public SectionCompilerByReferenceMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager,
      final GroupManager groupManager, final ProjectdocUser user,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final SearchManager searchManager, final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocPageFragmentsService fragmentService,
      final FunctionParserService functionParserService,
      final DocumentUpdater renderer)
  {
    super(core, bootstrapManager, xhtmlContent, permissionManager, groupManager,
        user, predefinedSearchBuilder, doctypeService, searchManager,
        labelManager, contentMarkerSupport, fragmentService,
        functionParserService, renderer);
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  @Override
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // These puts replace any value the user set, so heading level, error rendering and
    // name-as-heading are fixed for this macro.
    parameters.put("taget-heading-level", "*");
    parameters.put("render-error-on-no-content", "false");
    parameters.put("render-document-name-as-heading", "true");

    // The other overrides fetch this manager through getSectionManager with the same conversion
    // context, so it has to be created here first.
    SectionManager.initSectionManager(conversionContext, body, xhtmlContent);
  }

  @Override
  protected String fetchContentForPage(final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final ContentEntityObject transcludingPage, final String dynamicBody,
      final String documentTitle, final CrudeStopWatchLogger stopLogger,
      final I18NBean i18n, final SpaceAdminConsole console,
      final FragmentCachingContext fragmentCachingContext,
      final boolean useFragmentCaching,
      final ProjectdocDocumentFacade documentFacade,
      final Page transcludedPage,
      final TransclusionSuppressionArbiter suppressionArbiter, final Query query)
  {
    // Loads the transcluded page's properties; when there is no document, the page contributes
    // nothing and the method ends with the empty string.
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(transcludedPage);
    final ProjectdocDocument document = storeService
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

    final StringBuilder buffer = new StringBuilder(8192);
    final SectionManager sectionManager =
        SectionManager.getSectionManager(conversionContext);

    if (document != null)
    {
      final String sectionDocumentTitle;
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      final DocumentProperty nameProperty = document.getProperty(nameName);
      if (nameProperty != null)
      {
        // Rendering has to happen before the normalized rendered value is read on the next line.
        nameProperty.renderAndSet(conversionContext, renderer);
        sectionDocumentTitle = nameProperty.getNormalizedRenderedValue();
        if (StringUtils.isNotBlank(sectionDocumentTitle))
        {
          // Local sections that belong before this page are written into buffer; a true result
          // returns the buffer alone, and super.fetchContentForPage is never called for this page.
          final boolean locallyOverridden =
              sectionManager.handleSectionsUpTo(buffer, sectionDocumentTitle);
          if (locallyOverridden)
          {
            // the local section replaces the transcluded content
            return buffer.toString();
          }
        }
      }
      else
      {
        // Without a name property no section handling happens, and the page is transcluded
        // unconditionally.
        sectionDocumentTitle = null;
      }

      String content =
          super.fetchContentForPage(parameters, conversionContext,
              transcludingPage, dynamicBody, documentTitle, stopLogger, i18n,
              console, fragmentCachingContext, useFragmentCaching,
              documentFacade, transcludedPage, suppressionArbiter, query);

      // A blank title still reaches isRejected, because only null skips this check.
      if (sectionDocumentTitle != null)
      {
        if (sectionManager.isRejected(sectionDocumentTitle))
        {
          // Wrapping keeps the content in the output; DocumentsFromSectionsBuilder.isShown treats
          // anything under this class as hidden.
          content = "<div class=\"projectdoc-hide\">" + content + "</div>";
        }
      }

      // Content the section manager emitted for this page is placed before the transcluded page.
      if (buffer.length() > 0)
      {
        buffer.append(content);
        return buffer.toString();
      }

      return content;
    }

    return "";
  }

  @Override
  protected void finish(final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    SectionManager.finishSectionManager(conversionContext);
  }

  @Override
  protected void prepareTranscludedPagesProcessing(
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final ProjectdocDocumentFacade documentFacade)
  {
    // Both parts of the facade are needed to build the rendering document; when either is null, no
    // names are set and only the filter below applies.
    final ConfluenceDocument confluenceDocument =
        documentFacade.getConfluenceDocument();
    final ProjectdocDocument projectdocDocument =
        documentFacade.getProjectdocDocument();

    if (confluenceDocument != null && projectdocDocument != null)
    {
      final RenderingPropertiesDocument document =
          RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
              confluenceDocument, projectdocDocument, conversionContext,
              renderer, storeService);

      // The titles referenced through this macro's parameters on the hosting document become the
      // manager's names.
      final List<String> names = TransclusionHelper.getAllDocumentTitles(
          document, MACRO_NAME, parameters);
      final SectionManager sectionManager =
          SectionManager.getSectionManager(conversionContext);
      sectionManager.setNames(names);
    }

    // A blank or missing filter leaves the manager's filter unset; otherwise the comma list
    // becomes a set and is combined with the mode.
    final String filteredNamesString =
        MacroUtils.getParameter(parameters, PARAM_FILTER, null);
    if (StringUtils.isNotBlank(filteredNamesString))
    {
      final Set<String> filteredNames =
          Utils.splitByCommaToSet(filteredNamesString);
      final SectionManager sectionManager =
          SectionManager.getSectionManager(conversionContext);
      final FilterMode filterMode = FilterMode
          .fromString(MacroUtils.getParameter(parameters, PARAM_FILTER_MODE, null));
      sectionManager.setFilteredNames(filterMode, filteredNames);
    }
  }

  @Override
  protected void finishTranscludedPagesProcessing(
      final ConversionContext conversionContext, final StringBuilder buffer)
  {
    final SectionManager sectionManager =
        SectionManager.getSectionManager(conversionContext);
    // Runs after all transcluded pages, so the manager can append to buffer whatever it has not
    // yet written.
    sectionManager.handleAllSections(buffer);
  }

  @Override
  protected String adjustBody(final Map<String, String> parameters,
      final ConversionContext conversionContext, final String dynamicBody)
  {
    final SectionManager sectionManager =
        SectionManager.getSectionManager(conversionContext);
    // The incoming dynamic body is ignored; the body the manager took at initialisation is
    // returned instead.
    return sectionManager.getTrimmedBody();
  }

  @Override
  protected String continueWithoutReferencedProperty(
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final String body,
      final String documentTitle, final CrudeStopWatchLogger stopLogger,
      final I18NBean i18n)
  {
    // Without a reference property the body alone is rendered through SectionManager, with no
    // transclusion.
    return SectionManager.render(body);
  }

  @Override
  public String getMacroName()
  {
    return MACRO_NAME;
  }
}
