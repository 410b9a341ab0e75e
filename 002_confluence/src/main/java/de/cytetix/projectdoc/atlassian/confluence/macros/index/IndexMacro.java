/*
 * Renders the index as transcluded documents: the body names the entries, and the query selects
 * documents of the doctype (glossary item by default) whose name matches one of them. createQuery
 * lets an IndexHelper rewrite the parameter map in place before the query builder reads it. Unlike
 * the table macro, it does not keep the helper on the conversion context, so no missing-name
 * report follows.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.index;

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
import de.cytetix.projectdoc.atlassian.confluence.macros.display.AbstractTranscludeDocumentsMacro;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

public class IndexMacro extends AbstractTranscludeDocumentsMacro {

  // ********************************* Constants *********************************

  public static final String MACRO_NAME = "projectdoc-index-card-macro";

  /**
   * Parameter name that IndexHelper reads for the separator between names on one body line; it
   * defaults to a comma.
   */
  public static final String PARAM_SEPARATOR = "separator";

  // ****************************** Initialization *******************************

  public IndexMacro(CoreMacroServices core, ProjectdocUser user,
      PermissionManager permissionManager, GroupManager groupManager,
      BootstrapManager bootstrapManager, LabelManager labelManager,
      FormatSettingsManager formatSettingsManager,
      SearchManager searchManager, PredefinedSearchBuilder predefinedSearchBuilder,
      ProjectdocDoctypeService doctypeService) {
    super(core, user, permissionManager, groupManager, bootstrapManager,
        labelManager, formatSettingsManager, searchManager, predefinedSearchBuilder, doctypeService);
  }

  // ********************************* Methods ***********************************

  @Override
  protected Query createQuery(Map<String, String> parameters, String body,
      ConversionContext conversionContext, I18NBean i18n,
      SpaceKeysSpecification spaceKeysSpec,
      TransclusionSuppressionArbiter suppressionArbiter) {
    final IndexHelper helper = new IndexHelper(parameters, body, i18n);
    // Must run before either query is built, since both read doctype, sort-by and where from the
    // changed map.
    helper.runAdjustments();

    // A full query is built only when a properties table is requested; otherwise the builder's
    // variant without the default select is used.
    return suppressionArbiter.isPropertiesTableRequested()
        ? queryBuilder.createQuery(i18n, parameters, conversionContext,
            spaceKeysSpec)
        : queryBuilder.createNoDefaultSelectQuery(i18n, parameters,
            conversionContext, spaceKeysSpec);
  }

  @Override
  protected String getDoctypeParameter(Map<String, String> parameters) {
    // Reads only the doctype parameter, turning a blank value into the glossary item id, and
    // leaves the map unchanged.
    final IndexHelper helper = new IndexHelper(parameters, null, null);
    return helper.getDoctype();
  }

  @Override
  protected String getMacroName() {
    return MACRO_NAME;
  }
}
