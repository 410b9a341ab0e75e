/*
 * Renders a table of index entries: the macro body lists names, and the query is narrowed to
 * documents of one doctype whose name property equals one of them. createQuery builds an
 * IndexHelper that rewrites the parameter map in place and stores it on the conversion context
 * under IndexHelper.KEY. adjustRenderedContent reads it back from that context to find listed
 * names that produced no row. Without the stored helper, the rendered table passes through
 * unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.index;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.DocumentationDebuggingMode;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.AbstractDisplayTableMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.ContextControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.health.UnknownNamesHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexEntriesTableMacro extends AbstractDisplayTableMacro {

  // ********************************* Constants *********************************

  private static final String MACRO_NAME = "projectdoc-index-entries-table-macro";

  // ********************************** Fields ***********************************

  private final String[] DYNAMIC_PARAMETERS =
      new String[] { "doctype", "select", "where", "header-translations",
          "render-counter-column", "space-key", "space-keys", "render-mode",
          "separator", "insert-short-names", "render-index",
          "render-index-access-panel", "table-caption",
          "suppress-table-heading", "restrict-to-immediate-children",
          "render-no-hits-as-blank", "render-no-hits-as-blank-text" };

  /**
   * Applies remote overrides to the parameters named in DYNAMIC_PARAMETERS; it runs second in
   * applyDynamicProperties, so it works on whatever body the context step returned.
   */
  private final RemoteControlledPropertiesProvider remoteControl =
      new RemoteControlledPropertiesProvider("render-id", "render-classes",
          DYNAMIC_PARAMETERS);

  /**
   * Applies overrides taken from the page context to the same parameter list, and is used only
   * when a PropertyFromContextHelper is supplied.
   */
  private final ContextControlledPropertiesProvider contextControl =
      new ContextControlledPropertiesProvider("render-id", "render-classes",
          DYNAMIC_PARAMETERS);

  // ****************************** Initialization *******************************

  public IndexEntriesTableMacro(CoreMacroServices core, ProjectdocUser user,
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
  public Macro.BodyType getBodyType() {
    // The body is read as plain text holding one or more names per line, which IndexHelper splits.
    return Macro.BodyType.PLAIN_TEXT;
  }

  @Override
  protected Query createQuery(Map<String, String> parameters, String body,
      ConversionContext conversionContext, SpaceAdminConsole console,
      I18NBean i18n, SpaceKeysSpecification spaceKeysSpec) {
    // Fills in doctype, sort-by and where before the query is built, so queryBuilder sees the
    // adjusted map rather than the raw macro parameters.
    final IndexHelper helper = new IndexHelper(parameters, body, i18n);
    helper.runAdjustments();
    // Keeps the helper, and with it the extracted names, for adjustRenderedContent, which only
    // receives the context and the result list.
    conversionContext.setProperty(IndexHelper.KEY, helper);

    return queryBuilder.createQuery(i18n, parameters, conversionContext,
        spaceKeysSpec);
  }

  @Override
  protected String getDoctypeParameter(Map<String, String> parameters) {
    // Only getDoctype is called, and it reads the parameter map alone, so no body or i18n bean is
    // needed and the map is left unchanged.
    final IndexHelper helper = new IndexHelper(parameters, null, null);
    return helper.getDoctype();
  }

  @Override
  protected String applyDynamicProperties(Map<String, String> parameters,
      String body, ConversionContext conversionContext,
      PropertyFromContextHelper propertyFromContext) {
    // Context overrides run first when a helper is available; otherwise the body goes straight to
    // the remote step.
    final String controlledBody = propertyFromContext != null
        ? contextControl.applyDynamicProperties(parameters, body,
            propertyFromContext)
        : body;

    return remoteControl.applyDynamicProperties(parameters, controlledBody,
        conversionContext);
  }

  @Override
  protected String adjustRenderedContent(SpaceAdminConsole console,
      I18NBean i18n, String body, Map<String, String> parameters,
      ConversionContext conversionContext, List<PropertiesDocument> result,
      String renderedContent) {
    // Missing names are reported only in documentation debugging mode for this user and entity;
    // otherwise the table is returned as rendered.
    final boolean debugMode = DocumentationDebuggingMode
        .isDebugModeActive(console, user, conversionContext.getEntity());
    if (debugMode) {
      final IndexHelper helper = (IndexHelper) conversionContext
          .getProperty(IndexHelper.KEY);
      if (helper != null) {
        // Example: body names A, B and C with result documents named A and C leave the set {B}.
        final Collection<String> names =
            filterKnownNames(i18n, helper.getNames(), result);
        if (!names.isEmpty()) {
          final UnknownNamesHelper namesHelper =
              UnknownNamesHelper.createNameList(i18n);
          final String unknownNamesContent =
              namesHelper.renderUnknownNames(names);
          // The list of unknown names is placed in front of the table, not in place of it.
          return unknownNamesContent + renderedContent;
        }
      }
    }

    return renderedContent;
  }

  private static Set<String> filterKnownNames(I18NBean i18n,
      List<String> names, List<PropertiesDocument> result) {
    // The set drops duplicate names and does not keep the body's order.
    final Set<String> nameSet = new HashSet<String>(names);

    // The name property is looked up by the same localized label IndexHelper used in the where
    // clause, so both sides use one key.
    final String nameName = i18n.getText("projectdoc.doctype.common.name");

    for (final PropertiesDocument document : result) {
      final String name =
          calcRendered(document.getProperty(nameName));
      // Documents without a name property yield null and remove nothing.
      if (name != null) {
        nameSet.remove(name);
      }
    }

    return nameSet;
  }

  /**
   * Returns the normalized rendered value, or null when the document lacks the property.
   */
  private static String calcRendered(DocumentProperty property) {
    if (property != null) {
      return property.getNormalizedRenderedValue();
    }
    return null;
  }

  @Override
  protected String getMacroName() {
    return MACRO_NAME;
  }
}
