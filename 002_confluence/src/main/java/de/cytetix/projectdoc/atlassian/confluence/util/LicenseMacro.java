/*
 * Base for macros whose output depends on a license check. execute() asks LicenseManager for a
 * warning, except for three exempt macro classes. With no warning, executeMacro sets up a
 * per-request cache, stores the application version and delegates to the subclass's
 * licensedExecute, then disposes the cache. With a warning, the macro's logic never runs, and the
 * warning is shown with a table of the parameters and the body. The constructor copies every
 * service from CoreMacroServices into fields. The factory methods combine these fields with the
 * call's parameters into a ProjectdocMacroContext and a MacroParameterConfig.
 */
package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ContentMarkerMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.DocumentPropertiesMarkerMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.SectionMacro;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.ApplicationUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.license.LicenseManager;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class that takes care of checking for valid licenses.
 */
public abstract class LicenseMacro extends ProjectdocBaseMacro
{

  public static final String LICENSE_INVALID_EXPLANATION = //
  "projectdoc add-on has detected a license error! "
      + "The projectdoc properties are not stored and the search is disabled! "
      + "Please check the license of the projectdoc add-on!";

  /**
   * The product context.
   */
  protected final CoreMacroServices core;

  /**
   * Private and only read by execute() for the license check.
   */
  private final PluginLicenseManager licenseManager;

  protected final ApplicationProperties applicationProperties;

  protected final I18nService i18nService;
  protected final SpaceAdminCenter spaceAdminCenter;
  protected final SpaceManager spaceManager;
  protected final PageManager pageManager;
  protected final AttachmentManager attachmentManager;
  protected final ProjectdocDocumentService storeService;
  protected final ProjectdocMarkerSupport contentMarkerSupport;
  protected final ContentService contentService;
  protected final DraftManager draftManager;

  protected final XhtmlContentHandler xhtmlContentNoMetrics;

  /**
   * The only service field that is not final, so it can be reassigned after construction.
   */
  protected CreatorService creatorService;

  /**
   * Access to the global settings.
   */
  protected final SettingsManager settingsManager;

  protected final FeaturesService featuresService;

  /**
   * Each service is fetched from core once, here, so all of them must be available when the macro
   * is constructed; a null core throws a NullPointerException.
   */
  protected LicenseMacro(final CoreMacroServices core)
  {
    this.core = core;

    this.licenseManager = core.getLicenseManager();
    this.applicationProperties = core.getApplicationProperties();
    this.i18nService = core.getI18nService();
    this.spaceAdminCenter = core.getSpaceAdminCenter();
    this.spaceManager = core.getSpaceManager();
    this.pageManager = core.getPageManager();
    this.draftManager = core.getDraftManager();
    this.attachmentManager = core.getAttachmentManager();
    this.storeService = core.getStoreService();
    this.contentMarkerSupport = core.getContentMarkerSupport();
    this.contentService = core.getContentService();
    this.xhtmlContentNoMetrics = core.getXhtmlContentService();
    this.creatorService = core.getCreatorService();
    this.settingsManager = core.getSettingsManager();
    this.featuresService = core.getFeaturesService();
  }

  @Override
  public String execute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters, context,
          "Executing Macro '" + getClass().getSimpleName() + "'.");
    }

    // For exempt macros the warning stays null, and isBlank(null) is true, so they always run; for
    // the others a null or blank result from LicenseManager.execute means the license is valid.
    final String licenseWarn = isExemptFromLicenseCheck() ? null
        : LicenseManager.execute(licenseManager);
    if (StringUtils.isBlank(licenseWarn))
    {
      final String content = executeMacro(parameters, body, context);

      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(parameters, context,
            "Done with executing Macro '" + getClass().getSimpleName() + "'.");
      }
      return content;
    }

    // A non-blank warning replaces the macro's output entirely; executeMacro and licensedExecute
    // are not called.
    return renderMacroParamsAndBody(parameters, body, context, licenseWarn);
  }

  private boolean isExemptFromLicenseCheck()
  {
    final Class<?> macroClass = getClass();
    // The test compares exact classes, so a subclass of an exempt macro is still checked.
    return macroClass == SectionMacro.class
        || macroClass == ContentMarkerMacro.class
        || macroClass == DocumentPropertiesMarkerMacro.class;
  }

  private String renderMacroParamsAndBody(
      final Map<String, String> parameters, final String body,
      final ConversionContext context, final String licenseWarn)
  {
    // The parameters map must be non-null; with no parameters and a blank body, the bare warning
    // text is returned instead of a table.
    final boolean hasParameters = !parameters.isEmpty();
    final boolean hasBody = StringUtils.isNotBlank(body);
    if (!hasParameters && !hasBody)
    {
      return licenseWarn;
    }

    final StringBuilder buffer = new StringBuilder(4096);
    if (hasParameters || hasBody)
    {
      buffer.append("\n<div class=\"projectdoc-unlicensed\">");
      buffer.append("<div class=\"projectdoc-warn\">").append(licenseWarn)
          .append("</div>");
      buffer.append("\n  <table style=\"clear:both;\">");
      // The macro name is read from the context property "macroName"; keys and values pass through
      // EncodingUtils.htmlEncode, so they show as text in the table.
      final String macroName = context.getPropertyAsString("macroName");
      buffer.append("\n    <tr><th>macro-name</th><td>").append(macroName)
          .append("</td></tr>");
      for (final Map.Entry<String, String> entry : parameters.entrySet())
      {
        final String key = entry.getKey();
        // ignore internal parameters
        if (": = | RAW | = :".equals(key))
        {
          continue;
        }
        buffer.append("\n    <tr><th>").append(EncodingUtils.htmlEncode(key))
            .append("</th><td>")
            .append(EncodingUtils.htmlEncode(entry.getValue()))
            .append("</td></tr>");
      }
      buffer.append("\n  </table>");

      if (hasBody)
      {
        // The body is inserted as markup, below the table, in its own cleared div.
        buffer.append("\n  <div style=\"clear:both;\">").append(body)
            .append("</div>");
      }
      buffer.append("</div>");
    }

    return buffer.toString();
  }

  protected static String getStorageBodyText(final ConversionContext context,
      final String defaultBody)
  {
    // When the context holds a MacroDefinition, its storage-format body is streamed into a string;
    // if the property is absent or of another type, defaultBody is returned.
    final Object macroDefinitionObject = context.getProperty("macroDefinition");
    if (macroDefinitionObject instanceof MacroDefinition)
    {
      final MacroDefinition macroDefinition = (MacroDefinition) macroDefinitionObject;
      final String storageFormatBody = Streamables
          .writeToString(macroDefinition.getStorageBodyStream());
      return storageFormatBody;
    }

    return defaultBody;
  }

  /**
   * Executes the macro execution if a valid license is found.
   *
   * @param parameters the parameters of the macro.
   * @param body the body of the macro.
   * @param context the macro conversion context.
   * @return the result of the execution of the macro.
   * @throws MacroExecutionException indicates a problem to render the macro.
   */
  protected String executeMacro(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    // The try/finally releases the cache even when licensedExecute throws; if ensureCache returns
    // null, nothing is disposed.
    final RequestThreadLocal threadLocal = RequestThreadLocal
        .ensureCache(context);
    try
    {
      // The application version is stored in the context before the subclass's code runs.
      ApplicationUtils.setAppVersion(applicationProperties, context);
      return licensedExecute(parameters, body, context);
    }
    finally
    {
      if (threadLocal != null)
      {
        threadLocal.dispose();
      }
    }
  }

  /**
   * The actual execution that is called if a license for this instance is
   * available.
   *
   * @param parameters the parameters of the macro.
   * @param body the body of the macro.
   * @param context the conversion context for this macro.
   * @return the body enriched by the information of this macro.
   * @throws MacroExecutionException indicates an error during execution.
   */
  public abstract String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException;

  protected MacroParameterConfig createMacroParameterConfig(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
  {
    // parameterOverrides defaults to false.
    return createMacroParameterConfig(parameters, body, conversionContext,
        false);
  }

  protected MacroParameterConfig createMacroParameterConfig(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext,
      final boolean parameterOverrides)
  {
    final ProjectdocMacroContext macroContext = createMacroContext(parameters,
        body, conversionContext);
    return createMacroParameterConfig(macroContext, parameterOverrides);
  }

  protected ProjectdocMacroContext createMacroContext(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
  {
    // ensureConsoleFor is called again each time a context is created, and the same console is
    // passed to the builder together with spaceAdminCenter.
    final SpaceAdminConsole console = this.spaceAdminCenter
        .ensureConsoleFor(conversionContext);

    final ProjectdocMacroContext.Builder builder = new ProjectdocMacroContext.Builder();
    builder.with(storeService).with(featuresService).withParameters(parameters)
        .withBody(body).with(conversionContext).with(spaceAdminCenter, console);

    return builder.build();
  }

  protected ProjectdocMacroContext createMacroContext(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext,
      final ProjectdocDocument projectdocDocument)
  {
    // Falls back to the plain context when no projectdoc document is given or when no Confluence
    // document can be created from the conversion context.
    if (projectdocDocument != null)
    {
      final ConfluenceDocumentService creator = new ConfluenceDocumentCreator(
          pageManager);
      final ConfluenceDocument confluenceDocument = creator
          .createConfluenceDocument(conversionContext);
      if (confluenceDocument != null)
      {
        final PropertiesDocument propertiesDocument = new PropertiesDocument(
            confluenceDocument, projectdocDocument);
        // propertiesDocument has the static type PropertiesDocument, so this call picks the
        // PropertiesDocument overload and does not call this method again.
        return createMacroContext(parameters, body, conversionContext,
            propertiesDocument);
      }
    }

    return createMacroContext(parameters, body, conversionContext);
  }

  protected ProjectdocMacroContext createMacroContext(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext,
      final PropertiesDocument document)
  {
    final SpaceAdminConsole console = this.spaceAdminCenter
        .ensureConsoleFor(conversionContext);

    final ProjectdocMacroContext.Builder builder = new ProjectdocMacroContext.Builder();
    // The same builder chain as the plain overload, with the document added.
    builder.with(storeService).with(featuresService).withParameters(parameters)
        .withBody(body).with(conversionContext).with(document)
        .with(spaceAdminCenter, console);

    return builder.build();
  }

  protected MacroParameterConfig createMacroParameterConfig(
      final ProjectdocMacroContext macroContext)
  {
    return new MacroParameterConfig(macroContext);
  }

  protected MacroParameterConfig createMacroParameterConfig(
      final ProjectdocMacroContext macroContext,
      final boolean parameterOverrides)
  {
    return new MacroParameterConfig(macroContext, parameterOverrides);
  }
}
