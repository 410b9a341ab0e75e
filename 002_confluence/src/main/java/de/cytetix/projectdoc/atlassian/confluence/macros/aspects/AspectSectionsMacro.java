package de.cytetix.projectdoc.atlassian.confluence.macros.aspects;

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
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionRefMacro;
import de.cytetix.projectdoc.atlassian.confluence.persistence.DocumentUpdater;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.function.FunctionParserService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The implementation of the macro
 * <code>{aspect-sections-macro}...{aspect-sections-macro}</code> that supplies
 * content taken from sections of referenced documents.
 * <p>
 * This is basically a specialized form of the transclude reference macro
 * {@link TransclusionRefMacro}.
 * </p>
 *
 */
public class AspectSectionsMacro
    extends TransclusionRefMacro
{
  // ********************************* Constants *********************************

  /**
   * The name of this macro.
   */
  public static final String MACRO_NAME = "projectdoc-aspect-sections-macro";

  /**
   * The default tag of the sections to transclude.
   */
  public static final String ASPECT_SECTION_TAG = "supply";

  // ******************************** Constructors *******************************

  /**
   * Default constructor.
   *
   * @param coreServices
   *          the superordinate macro services.
   * @param bootstrapManager
   *          Support for the site's base URL.
   * @param xhtmlContent
   *          the persistence service to convert content.
   * @param permissionManager
   *          for analyzing permissions.
   * @param groupManager
   *          to retrieve groups for searching restrictions by user groups.
   * @param user
   *          the service for user related operations.
   * @param predefinedSearchBuilder
   *          the builder for canned searches.
   * @param doctypeService
   *          the access to document types in Projectdoc.
   * @param searchManager
   *          the issuer of search queries.
   * @param labelManager
   *          access to labels for Confluence.
   * @param contentMarkerSupport
   *          the support for content markers.
   * @param fragmentService
   *          to process excerpt fragments.
   * @param renderer
   *          updates rendered content in the document.
   * @param functionParserService
   *          the service to evaluate functions.
   */
  public AspectSectionsMacro(final CoreMacroServices coreServices,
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
    // Pure pass-through; all transclusion work stays in the parent, this class only changes
    // parameter defaults.
    super(coreServices, bootstrapManager, xhtmlContent, permissionManager,
        groupManager, user, predefinedSearchBuilder, doctypeService,
        searchManager, labelManager, contentMarkerSupport, fragmentService,
        functionParserService, renderer);
  }

  // ****************************** Inherited Methods ****************************

  @Override
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // The parent's overrides run first so the forced and default values below win over them.
    super.overrideParameters(i18n, body, parameters, conversionContext);

    // These three flags are always forced, whatever the caller passed: transitive transclusion on,
    // each document name rendered as a heading, and no error when nothing is found.
    parameters.put("allow-transitive-transclusion",
        "true");
    parameters.put(
        "render-document-name-as-heading", "true");
    parameters.put("render-error-on-no-content",
        "false");

    // A blank tag list falls back to the "supply" sections; a non-blank value is used unchanged.
    final String tagsValue = parameters.get("tags");
    if (StringUtils.isBlank(tagsValue))
    {
      parameters.put("tags", ASPECT_SECTION_TAG);
    }

    final String referenceProperties =
        parameters.get("ref");
    // Without a reference property the documents listed in the localized aspects property are
    // transcluded.
    if (StringUtils.isBlank(referenceProperties))
    {
      @SuppressWarnings("deprecation")
      final String newValue = i18n.getText("projectdoc.doctype.common.aspects");
      parameters.put("ref", newValue);
    }
  }

  @Override
  public String getMacroName()
  {
    return MACRO_NAME;
  }
}
