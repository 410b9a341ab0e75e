/*
 * Builds the Confluence pages for a Maven project from a shared ProjectDocContext. It picks a
 * parent page and may create a version page under it, then creates a metadata page and a build
 * metadata page. For projects packaged as maven-plugin it also loads the plugin descriptor and
 * hands off to the plugin report builder. All inputs and hand-offs travel through the context map,
 * so the values put into it here (title prefix flag, root page, blueprint keys, descriptor) are
 * what later builders read. Each document step catches and logs its own failure, so one failed
 * page does not stop the others.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata;

import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import de.cytetix.maven.repo.artifact.ArchiveExtractor;
import de.cytetix.maven.repo.client.RepositoryException;
import de.cytetix.maven.repo.plugin.PluginDescriptorHelper;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.access.AccessControlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.ProjectBuilderPages;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.CreateDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;
import de.cytetix.projectdoc.extension.maven.projects.metadata.build.CreateBuildmetadataDocument;
import de.cytetix.projectdoc.extension.maven.projects.metadata.plugin.MavenPluginReportBuilderPages;
import de.cytetix.projectdoc.extension.maven.projects.task.Progressor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation to create the pages for a project.
 */
public class ProjectBuilderPagesSupport implements ProjectBuilderPages
{
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectBuilderPagesSupport.class);

  /**
   * Blueprint keys for the property and component pages of a plugin report; they are put into the
   * context as property-template and component-template just before the plugin page builder runs.
   */
  private static final String PROPERTY_BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-swdev:projectdoc-blueprint-doctype-property-auto";
  private static final String COMPONENT_BLUEPRINT_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-swdev:projectdoc-blueprint-doctype-component-auto";

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final ContentBlueprintManager contentBlueprintManager;

  private final ProjectdocBlueprintService contentBlueprintService;

  private final LocaleManager localeManager;

  private final I18NBeanFactory i18nBeanFactory;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  private final AttachmentManager attachmentManager;

  private final MavenPluginReportBuilderPages mavenPluginPagesBuilder;

  private final ArtifactRepositoryService artifactRepositoryService;

  private final ProjectdocDocumentCreationEventService documentCreationEventService;

  private final AccessControlService accessControlService;

  /**
   * The services are stored as given, not copied; the annotation silences the SpotBugs warning
   * about keeping references to externally supplied objects.
   */
  @SuppressFBWarnings("EI_EXPOSE_REP")
  public ProjectBuilderPagesSupport(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final LocaleManager localeManager, final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final AttachmentManager attachmentManager,
      final MavenPluginReportBuilderPages mavenPluginPagesBuilder,
      final ArtifactRepositoryService artifactRepositoryService,
      final ProjectdocDocumentCreationEventService documentCreationEventService,
      final AccessControlService accessControlService)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.contentMarkerSupport = contentMarkerSupport;
    this.attachmentManager = attachmentManager;
    this.mavenPluginPagesBuilder = mavenPluginPagesBuilder;
    this.artifactRepositoryService = artifactRepositoryService;
    this.documentCreationEventService = documentCreationEventService;
    this.accessControlService = accessControlService;
  }

  @Override
  public Page createPages(final ProjectDocContext context)
      throws ReadOnlyException
  {
    // Runs before the context is inspected, so the access check applies even to calls that end up
    // creating nothing.
    accessControlService.checkAccess();

    final String metadataTemplate =
        Objects.toString(context.get("metadata-template"), null);
    // Work goes on when a metadata template is set or when the context marks a projectdoc page
    // event; in the second case metadataTemplate may be null or blank and is passed on as is.
    if (!StringUtils.isNotBlank(metadataTemplate))
    {
      if (!isProjectdocPageEvent(context))
      {
        // Neither a metadata template nor a projectdoc page event.
        return null;
      }
    }

    // Page names and descriptions are resolved with the site default locale, not with a per-user
    // locale.
    final Locale locale = localeManager.getSiteDefaultLocale();
    final I18NBean i18n = i18nBeanFactory.getI18NBean(locale);

    return createPages(i18n, context, metadataTemplate);
  }

  private boolean isProjectdocPageEvent(final ProjectDocContext context)
  {
    // Only the String "true" matches; a Boolean.TRUE stored under "projectdoc" would not, because
    // String.equals needs another String.
    return "true".equals(context.get("projectdoc"));
  }

  private Page createPages(final I18NBean i18n, final ProjectDocContext context,
      final String metadataTemplate)
  {
    // Without a parent page (no Page in the context and no space for its key), nothing is created
    // and null is returned.
    final Page homepage = calculateHomePage(context);
    if (homepage == null)
    {
      return null;
    }

    // Wraps the progressor a caller stored under this key, so the steps reported below reach that
    // caller's progress tracking.
    final Progressor progressor =
        Progressor.delegate((Progressor) context.get(
            "de.cytetix.projectdoc.extension.maven.projects.task.progressor"));
    progressor.setContext("Create Version Document: ");

    Page root = null;
    final String versionTemplateKey =
        Objects.toString(context.get("version-template"), null);
    if (StringUtils.isNotBlank(versionTemplateKey))
    {
      progressor.nextItem("Create Version Document ...");

      // The version page is created only when a version-template key is given; on success it
      // becomes the root under which every later page goes.
      final CreateDocument support = new CreateVersionDocument(i18n,
          contentBlueprintManager, contentBlueprintService, spaceManager,
          pageManager, contentMarkerSupport, documentCreationEventService);
      try
      {
        root = support.create(context, versionTemplateKey, homepage);
      }
      catch (final BlueprintException e)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Cannot create pages for template '{}'.", metadataTemplate);
        }
      }
    }

    // Falls back to the homepage when no version template was given, or when creating the version
    // page failed or returned null.
    if (root == null)
    {
      root = homepage;
    }

    progressor.nextItem("Create Metadata Documents ...");

    // Set in the shared context after the version page is created, so it applies to the metadata
    // and build metadata pages and overwrites any value the caller put there.
    context.put(BlueprintContextKeys.NO_PAGE_TITLE_PREFIX.key(), "false");

    final CreateDocument pomSupport = new CreateMetadataDocument(i18n,
        contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentMarkerSupport, attachmentManager,
        documentCreationEventService);
    try
    {
      pomSupport.create(context, metadataTemplate, root);
    }
    catch (final BlueprintException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot create pages for template '{}'.", metadataTemplate);
      }
    }

    progressor.nextItem("Create Buildmetadata Document ...");

    final CreateDocument buildMetadataSupport =
        new CreateBuildmetadataDocument(i18n, contentBlueprintManager,
            contentBlueprintService, spaceManager, pageManager,
            contentMarkerSupport, documentCreationEventService);
    try
    {
      // Uses the same metadata template key as the metadata page; this page is skipped (null) when
      // the context holds no POM.
      buildMetadataSupport.create(context, metadataTemplate, root);
    }
    catch (final BlueprintException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot create pages for template '{}'.", metadataTemplate);
      }
    }

    final MavenProject project =
        (MavenProject) context.get("de.cytetix.projectdoc.projects.pom");
    // Plugin pages are built only when a POM is present and its packaging is exactly maven-plugin;
    // other packagings such as jar skip this block.
    if (null != project && "maven-plugin".equals(project.getPackaging()))
    {
      progressor.nextItem("Create Plugin Descriptor Documents ...");

      // The plugin page builder receives only the context, so its parent page and blueprint keys
      // are passed through these entries.
      context.put("de.cytetix.projectdoc.homepage.pluginDocumentation", root);
      context.put("component-template", COMPONENT_BLUEPRINT_KEY);
      context.put("property-template", PROPERTY_BLUEPRINT_KEY);

      // MavenProject.getId() yields groupId:artifactId:packaging:version, for example
      // com.example:demo-plugin:maven-plugin:1.0, which is the form handed to resolveFromGav.
      final String gavString = project.getId();
      try
      {
        final ArchiveExtractor extractor =
            artifactRepositoryService.resolveFromGav(gavString);
        final PluginDescriptorHelper loader =
            new PluginDescriptorHelper(extractor);
        final PluginDescriptor descriptor = loader.loadDescriptor();
        context.put("de.cytetix.projectdoc.projects.maven.plugin.descriptor",
            descriptor);
        mavenPluginPagesBuilder.createPages(context);
      }
      catch (final RepositoryException e)
      {
        if (LOG.isErrorEnabled())
        {
          LOG.error("Cannot generate Maven plugin descriptor report: "
              + e.getMessage(), e);
        }
      }
      catch (final RuntimeException e)
      {
        if (LOG.isErrorEnabled())
        {
          LOG.error("Cannot generate Maven plugin descriptor report: "
              + e.getMessage(), e);
        }
      }
    }

    // Returns the version page when one was created, otherwise the homepage, whatever happened to
    // the later pages.
    return root;
  }

  /**
   * An explicit Page under de.cytetix.projectdoc.homepage wins; a value of any other type is
   * ignored and the home page of the context's space is used, or null if the space key resolves to
   * no space.
   */
  private Page calculateHomePage(final ProjectDocContext context)
  {
    final Object homepage = context.get("de.cytetix.projectdoc.homepage");
    if (homepage instanceof Page)
    {
      return (Page) homepage;
    }

    final Space space = spaceManager.getSpace(context.getSpaceKey());
    if (space == null)
    {
      return null;
    }

    return space.getHomePage();
  }
}
