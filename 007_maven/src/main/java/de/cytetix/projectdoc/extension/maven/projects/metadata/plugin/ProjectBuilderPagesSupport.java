/*
 * Generates a tree of report pages for a Maven plugin: a plugin page under a home page, a page for
 * each mojo under it, and a page for each editable mojo parameter under its mojo page. The public
 * createPages checks that there is work to do, picks the i18n bean of the site default locale and
 * calls the private createPages. That method resolves the home page, reads the plugin descriptor
 * from the context and drives three CreateDocument implementations. The current mojo and parameter
 * are passed to those documents through the shared context. The no-title-prefix flag is forced to
 * "false" for the whole run and restored in a finally block.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.plugin;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.CreateDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;
import de.cytetix.projectdoc.extension.maven.projects.task.Progressor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds pages for Maven plugins.
 */
public class ProjectBuilderPagesSupport implements MavenPluginReportBuilderPages
{
  // ********************************* Constants *********************************

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectBuilderPagesSupport.class);

  // ***************************** Instance Variables ****************************

  /**
   * Provides access to spaces.
   */
  private final SpaceManager spaceManager;

  /**
   * Provides access to pages.
   */
  private final PageManager pageManager;

  /**
   * Provides access to blueprint content templates.
   */
  private final ContentBlueprintManager contentBlueprintManager;

  /**
   * Provides access to blueprint content generation.
   */
  private final ProjectdocBlueprintService contentBlueprintService;

  /**
   * Provides access to localized content.
   */
  private final LocaleManager localeManager;

  /**
   * Provides access to localized content.
   */
  private final I18NBeanFactory i18nBeanFactory;

  /**
   * Provides access to content markers.
   */
  private final ProjectdocMarkerSupport contentMarkerSupport;

  /**
   * Provides support for event supply.
   */
  private final ProjectdocDocumentCreationEventService documentCreationEventService;

  // ******************************* Constructors ********************************

  /**
   * Creates an instance with the given services.
   * 
   * @param spaceManager
   *          Provides access to spaces.
   * @param pageManager
   *          Provides access to pages.
   * @param contentBlueprintManager
   *          Provides access to blueprint content templates.
   * @param contentBlueprintService
   *          Provides access to blueprint content generation.
   * @param localeManager
   *          Provides access to localized content.
   * @param i18nBeanFactory
   *          Provides access to localized content.
   * @param contentMarkerSupport
   *          Provides access to content markers.
   * @param documentCreationEventService
   *          Provides support for event supply.
   */
  @SuppressFBWarnings("EI_EXPOSE_REP")
  public ProjectBuilderPagesSupport(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final LocaleManager localeManager, final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.contentMarkerSupport = contentMarkerSupport;
    this.documentCreationEventService = documentCreationEventService;
  }

  // ********************************* Methods ***********************************

  @Override
  public void createPages(final ProjectDocContext context)
  {
    // Objects.toString with a null default turns a missing key into null rather than the text
    // "null", so the blank checks below treat it as absent.
    final String componentTemplate =
        Objects.toString(context.get(COMPONENT_TEMPLATE_KEY), null);
    final String propertyTemplate =
        Objects.toString(context.get(PROPERTY_TEMPLATE_KEY), null);

    // Generation is skipped only when both templates are blank and the context is not flagged as a
    // projectdoc page event; meeting any one of these conditions lets generation proceed.
    if (!StringUtils.isNotBlank(componentTemplate)
        && !StringUtils.isNotBlank(propertyTemplate)
        && !isProjectdocPageEvent(context))
    {
      return;
    }

    final Locale locale = localeManager.getSiteDefaultLocale();
    final I18NBean i18n = i18nBeanFactory.getI18NBean(locale);

    createPages(i18n, context, componentTemplate, propertyTemplate);
  }

  private boolean isProjectdocPageEvent(final ProjectDocContext context)
  {
    // Only the exact String "true" counts; a Boolean or any other object stored under the key
    // yields false.
    return "true".equals(context.get("projectdoc"));
  }

  private void createPages(final I18NBean i18n,
      final ProjectDocContext context, final String componentTemplate,
      final String propertyTemplate)
  {
    // Nothing is created without a home page; calculateHomePage returns null when the context's
    // space cannot be found.
    final Page homepage = calculateHomePage(i18n, context);
    if (homepage == null)
    {
      return;
    }

    final PluginDescriptor descriptor =
        (PluginDescriptor) context.get(CreatePluginReportDocument.PLUGIN_DESCRIPTOR_KEY);
    if (descriptor == null)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("No plugin descriptor found in context. Skipping plugin report generation.");
      }
      return;
    }

    // Each page kind gets its own CreateDocument, bound to the same i18n bean and services.
    final CreateDocument pluginSupport =
        new CreatePluginReportDocument(i18n, contentBlueprintManager,
            contentBlueprintService, spaceManager, pageManager,
            contentMarkerSupport, documentCreationEventService);
    final CreateDocument mojoSupport =
        new CreateMojoReportDocument(i18n, contentBlueprintManager,
            contentBlueprintService, spaceManager, pageManager,
            contentMarkerSupport, documentCreationEventService);
    final CreateDocument parameterSupport =
        new CreateMojoParameterReportDocument(i18n, contentBlueprintManager,
            contentBlueprintService, spaceManager, pageManager,
            contentMarkerSupport, documentCreationEventService);

    // The flag is changed before the try block, so the finally block always has the previous value
    // to restore, even when page creation throws.
    final Object oldRequirePageSuffix = requirePageSuffix(context);

    try
    {
      final Progressor progressor =
          Progressor.delegate((Progressor) context.get(
              "de.cytetix.projectdoc.extension.maven.projects.task.progressor"));

      // createPage yields null instead of throwing when the blueprint fails, and the loops below
      // continue regardless.
      final Page pluginPage =
          createPage(context, componentTemplate, homepage, pluginSupport);

      progressor.setSubcontext("Traverse Mojos: ");
      // Each mojo counts as one progress item and each of its parameters, editable or not, as
      // another. For example, two mojos with three parameters each give 2 + 6 = 8 items, matching
      // the step count PluginDescriptorProgressSupply computes.
      for (final MojoDescriptor mojo : MavenUtils.getMojos(descriptor))
      {
        final String mojoId = mojo.getId();
        progressor.nextItem(mojoId);
        // The current mojo is stored in the context before its page is created; after the loop the
        // key still holds the last mojo.
        context.put("de.cytetix.projectdoc.projects.maven.plugin.descriptor.mojo",
            mojo);
        final Page mojoPage =
            createPage(context, componentTemplate, pluginPage, mojoSupport);

        for (final Parameter parameter : MavenUtils.getParameters(mojo))
        {
          progressor.nextItem(mojoId + ": " + parameter.getName());
          // Non-editable parameters advance the progressor but get no page.
          if (parameter.isEditable())
          {
            context.put(
                "de.cytetix.projectdoc.projects.maven.plugin.descriptor.mojo.parameter",
                parameter);
            createPage(context, propertyTemplate, mojoPage, parameterSupport);
          }
        }
      }
    }
    finally
    {
      // Puts back the caller's value, possibly null, however generation ended.
      context.put(BlueprintContextKeys.NO_PAGE_TITLE_PREFIX.key(),
          oldRequirePageSuffix);
    }
  }

  /**
   * Returns the previous value so the caller can restore it. Unlike CreatePluginReportDocument,
   * which changes the flag for one page only, the change here stays in force for all mojo and
   * parameter pages as well.
   */
  private Object requirePageSuffix(final ProjectDocContext context)
  {
    final String key = BlueprintContextKeys.NO_PAGE_TITLE_PREFIX.key();
    final Object oldValue = context.get(key);
    context.put(key, "false");
    return oldValue;
  }

  /**
   * Blueprint failures are logged at warn level and swallowed, so a single failing page does not
   * stop the loop over the remaining mojos and parameters.
   */
  @CheckForNull
  private Page createPage(final ProjectDocContext context,
      final String componentTemplate, final Page page,
      final CreateDocument support)
  {
    try
    {
      return support.create(context, componentTemplate, page);
    }
    catch (final BlueprintException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot create Plugin page on page '{}'/'{}': {}", page,
            componentTemplate, e.getMessage());
      }

      return null;
    }
  }

  private Page calculateHomePage(final I18NBean i18n,
      final ProjectDocContext context)
  {
    final Object homepage = context.get(PLUGIN_DOC_HOMEPAGE_KEY);
    if (homepage instanceof Page)
    {
      return (Page) homepage;
    }

    final Space space = spaceManager.getSpace(context.getSpaceKey());
    if (space == null)
    {
      return null;
    }

    if (homepage instanceof String)
    {
      if ("@versionHome".equals(homepage))
      {
        final Page parent = (Page) context.get("projectdoc.pages.version");
        if (parent != null)
        {
          return parent;
        }
      }
      else
      {
        final String pageTitle = i18n.getText((String) homepage);
        final String spaceKey = space.getKey();
        final Page page = pageManager.getPage(spaceKey, pageTitle);
        if (page != null)
        {
          return page;
        }

        // These keys record the wanted title and space in the context, while the plugin pages are
        // placed under the space home page.
        context.put(PLUGIN_DOC_HOMEPAGE_TITLE_KEY, pageTitle);
        context.put(PLUGIN_DOC_HOMEPAGE_SPACE_KEY, spaceKey);
      }
    }

    return space.getHomePage();
  }
}
