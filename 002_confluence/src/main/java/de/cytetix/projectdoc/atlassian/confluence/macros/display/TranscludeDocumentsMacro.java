package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Transcludes the content of documents matching a query.
 */
public class TranscludeDocumentsMacro extends AbstractTranscludeDocumentsMacro
{
  // ********************************* Constants ******************************

  /** The name of the macro. */
  public static final String MACRO_NAME =
      "projectdoc-transclude-documents-macro";

  // ****************************** Initialization ******************************

  /**
   * Creates a new instance of the macro.
   *
   * @param core the core services required to render with this macro.
   * @param user the current user.
   * @param permissionManager used to check for user permissions.
   * @param groupManager used to check for user permissions.
   * @param bootstrapManager used to load documents.
   * @param labelManager used for autocompletion on labels.
   * @param formatSettingsManager used to get the date format.
   * @param searchManager used to find dashboards and lists.
   * @param predefinedSearchBuilder used to find dashboards and lists.
   * @param doctypeService the service to access doctypes.
   */
  public TranscludeDocumentsMacro(final CoreMacroServices core,
      final ProjectdocUser user, final PermissionManager permissionManager,
      final GroupManager groupManager,
      final BootstrapManager bootstrapManager, final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    super(core, user, permissionManager, groupManager, bootstrapManager,
        labelManager, formatSettingsManager, searchManager,
        predefinedSearchBuilder, doctypeService);
  }

  // ********************************* Methods ********************************

  @Override
  protected Query createQuery(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final I18NBean i18n, final SpaceKeysSpecification spaceKeysSpec,
      final TransclusionSuppressionArbiter suppressionArbiter)
  {
    // When the properties table is requested the default select is included; otherwise a query
    // without the default select is built, so only the content selected by the parameters is
    // fetched.
    return suppressionArbiter.isPropertiesTableRequested()
        ? queryBuilder.createQuery(i18n, parameters, conversionContext,
            spaceKeysSpec)
        : queryBuilder.createNoDefaultSelectQuery(i18n, parameters,
            conversionContext, spaceKeysSpec);
  }

  // ******************************* Abstract Methods ***************************

  @Override
  protected String getMacroName()
  {
    return MACRO_NAME;
  }
}
