/*
 * Renders an index table of the sections found in the macro's own rich-text body, followed by the
 * body itself. Instead of running a search, fetchDocuments hands the body to
 * DocumentsFromSectionsBuilder, which makes one document for each top-level section, so the table
 * rows are the sections of this page. overrideParameters adjusts the selected columns so that the
 * name column shows the section link. applyDynamicProperties lets a context provider and a remote
 * provider set the parameters listed in DYNAMIC_PARAMETERS.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.section;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.AbstractDisplayTableMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.ContextControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteControlledPropertiesProvider;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A macro showing an index of sections embedded in the body of this macro. The
 * body allows for content.
 */
public class SectionIndexMacro
    extends AbstractDisplayTableMacro
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The unique identifier in the dispatcher.
   */
  private static final String MACRO_NAME = "projectdoc-section-index-macro";

  /**
   * Parameter names the two providers below may set; both share this one array.
   */
  private final String[] DYNAMIC_PARAMETERS =
      new String[] { "select", "render-counter-column",
          "header-translations", "calc-columns", "render-mode",
          "table-caption", "suppress-table-heading",
          "extract-short-desc" };
  /**
   * Applied last in applyDynamicProperties, whether or not a context helper is present.
   */
  private final RemoteControlledPropertiesProvider remoteControl =
      new RemoteControlledPropertiesProvider("render-id", "render-classes",
          DYNAMIC_PARAMETERS);
  /**
   * Used only when applyDynamicProperties receives a non-null context helper.
   */
  private final ContextControlledPropertiesProvider contextControl =
      new ContextControlledPropertiesProvider("render-id", "render-classes",
          DYNAMIC_PARAMETERS);

  // ****************************** Constructors ******************************

  public SectionIndexMacro(final CoreMacroServices core,
      final ProjectdocUser user, final PermissionManager permissionManager,
      final GroupManager groupManager,
      final BootstrapManager bootstrapManager, final LabelManager labelManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    super(core, user, permissionManager, groupManager, bootstrapManager, labelManager,
        formatSettingsManager, searchManager, predefinedSearchBuilder,
        doctypeService);
  }

  // ********************************* Methods ********************************

  // --- business -------------------------------------------------------------

  @Override
  public Macro.BodyType getBodyType()
  {
    // we take and push through the body
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // we calculate the value here
    final String renderedContent =
        super.licensedExecute(parameters, body, conversionContext);

    // the index is rendered in front of the body
    if (StringUtils.isNotBlank(renderedContent))
    {
      // Example: an index "<table>…</table>" and a body "<div>…</div>" give the table followed by
      // the div.
      return renderedContent + body;
    }

    return body;
  }

  @Override
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      ConversionContext conversionContext)
  {
    // With no sections the table renders blank, and licensedExecute then returns the bare body.
    parameters.put("render-no-hits-as-blank", "true");

    final String select =
        MacroUtils.getParameter(parameters, "select", null);
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    if (StringUtils.isNotBlank(select))
    {
      // since we show the property name as link to the identified section ->
      // undo bake in
      final StringBuilder buffer = new StringBuilder(select.length() + 1);
      // Only an entry exactly equal to the localized name gets a "-" suffix; for example, with the
      // name "Name", the select "Name,Priority" becomes "Name-,Priority".
      for (final String propertyName : Utils.splitByComma(select))
      {
        if (buffer.length() > 0)
        {
          buffer.append(',');
        }

        buffer.append(propertyName);

        if (nameName.equals(propertyName))
        {
          buffer.append('-');
        }
      }
      parameters.put("select", buffer.toString());
    }
    else
    {
      final String shortDescriptionName =
          i18n.getText("projectdoc.doctype.common.shortDescription");
      // Without a select parameter the index shows the suffixed name and the short description,
      // for example "Name-, Short Description".
      parameters.put("select", nameName + "-, " + shortDescriptionName);
    }
  }

  @Override
  protected String preventExtensiveSearch(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final I18NBean i18n, final String doctypeString)
  {
    // no check for extensive searches
    return null;
  }

  @Override
  protected Query createQuery(final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext, final SpaceAdminConsole console,
      final I18NBean i18n, final SpaceKeysSpecification spaceKeysSpec)
  {
    return queryBuilder.createQuery(i18n, parameters, conversionContext, spaceKeysSpec);
  }

  @Override
  protected String applyDynamicProperties(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext,
      final PropertyFromContextHelper propertyFromContext)
  {
    // Context values are applied to the body first, and remote control then works on that result.
    final String controlledBody = propertyFromContext != null
        ? contextControl.applyDynamicProperties(parameters, body, propertyFromContext)
        : body;

    return remoteControl.applyDynamicProperties(parameters,
        controlledBody, conversionContext);
  }

  @Override
  protected AbstractDisplayTableMacro.FetchDocumentsResult fetchDocuments(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext, final SpaceAdminConsole console,
      final Query query, final I18NBean i18n)
  {
    final ConfluenceDocument confluenceDocument =
        ConfluenceDocumentCreator.createFrom(conversionContext);

    // The context path is the prefix for links to hidden sections located on other pages.
    final String baseUrl = bootstrapManager.getWebAppContextPath();

    final DocumentsFromSectionsBuilder builder =
        new DocumentsFromSectionsBuilder(i18n, confluenceDocument, baseUrl);
    // The macro body itself is the document source; the query passed in is not used here.
    final List<PropertiesDocument> documents = builder.createFakeDocuments(body);
    return new AbstractDisplayTableMacro.FetchDocumentsResult(documents);
  }

  @Override
  protected String getMacroName()
  {
    return MACRO_NAME;
  }
}
