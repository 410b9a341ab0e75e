/*
 * Supplies the table-specific pieces for AbstractDisplayTableMacro: the set of dynamically
 * controllable parameters, how the body is rewritten by the context and remote providers, and how
 * the query is built. The two hook methods override the base class and keep no state between calls
 * apart from the two providers created in the constructor. The body passes first through the
 * context-controlled provider, when a page helper exists, and then through the remote-controlled
 * one.
 */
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

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.ContextControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Renders a table of {@link Document} properties.
 */
public class DisplayTableMacro extends AbstractDisplayTableMacro
{
  private static final String MACRO_NAME = "projectdoc-display-table";

  /**
   * Table parameter names passed to both providers; compared with the list macro this set contains
   * select plus the table rendering options such as render-mode, table-caption and hide-empty-row.
   */
  private final String[] DYNAMIC_PARAMETERS = new String[] { "doctype",
      "select", "where", "sort-by", "max-hit-count",
      "restrict-to-immediate-children", "render-counter-column",
      "header-translations", "calc-columns", "exclude-self", "space-key",
      "space-keys", "render-no-hits-as-blank", "render-no-hits-as-blank-text",
      "render-mode", "render-heading-as-link", "render-link-label",
      "hide-empty-row", "remove-buttons", "render-reference-box",
      "table-caption", "suppress-table-heading", "extract-short-desc" };

  private final RemoteControlledPropertiesProvider remoteControl;
  private final ContextControlledPropertiesProvider contextControl;

  public DisplayTableMacro(final CoreMacroServices core,
      final ProjectdocUser user, final PermissionManager permissionManager,
      final GroupManager groupManager,
      final BootstrapManager bootstrapManager,
      final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    super(core, user, permissionManager, groupManager, bootstrapManager,
        labelManager, formatSettingsManager, searchManager,
        predefinedSearchBuilder, doctypeService);

    // Same render-id and render-classes parameter names as the list macro, combined with this
    // class's parameter array.
    this.remoteControl = new RemoteControlledPropertiesProvider("render-id",
        "render-classes", DYNAMIC_PARAMETERS);
    this.contextControl = new ContextControlledPropertiesProvider("render-id",
        "render-classes", DYNAMIC_PARAMETERS);
  }

  /**
   * Builds the query only from parameters, conversion context and space keys; body and console are
   * part of the hook signature but are not read here.
   */
  @Override
  protected Query createQuery(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final SpaceAdminConsole console, final I18NBean i18n,
      final SpaceKeysSpecification spaceKeysSpec)
  {
    final Query searchParamters = queryBuilder.createQuery(i18n,
        parameters, conversionContext, spaceKeysSpec);
    return searchParamters;
  }

  @Override
  protected String applyDynamicProperties(
      final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final PropertyFromContextHelper propertyFromContext)
  {
    // A null helper means no page context, so the body goes straight to remote control; otherwise
    // the context-controlled result is passed on, making remote values the last ones applied.
    final String contextControlledBody = (propertyFromContext != null)
        ? contextControl.applyDynamicProperties(parameters, body,
            propertyFromContext)
        : body;
    return remoteControl.applyDynamicProperties(parameters,
        contextControlledBody, conversionContext);
  }

	/**
	 * Supplies the macro name constant to the base class.
	 */
	@Override
	protected String getMacroName() {
		return MACRO_NAME;
	}
}
