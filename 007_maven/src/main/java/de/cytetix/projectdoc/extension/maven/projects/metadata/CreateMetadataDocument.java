/*
 * Turns the Maven project held in the context into the central metadata page. `create` does
 * nothing and returns null unless a `MavenProject` is stored under the POM key; otherwise it hands
 * over to the inherited `createOrUpdate`. `manipulate` flattens the POM into a `Properties` map
 * with dotted `project.*` keys and lets `ArtificialPropertiesHelper` derive `url-*` and id entries
 * from that map. It then writes each key as a page property and copies into the context the keys
 * not yet present there. Whatever happens, it finally attaches the project JSON found in the
 * context as `pom.json`.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.CreateDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.CheckForNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.CiManagement;
import org.apache.maven.model.Contributor;
import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.Developer;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.model.IssueManagement;
import org.apache.maven.model.License;
import org.apache.maven.model.MailingList;
import org.apache.maven.model.Organization;
import org.apache.maven.model.Prerequisites;
import org.apache.maven.model.Relocation;
import org.apache.maven.model.Scm;
import org.apache.maven.model.Site;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create the central project metadata page.
 */
class CreateMetadataDocument extends CreateDocument
{
  /**
   * Used only to report an attachment that could not be saved.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(CreateMetadataDocument.class);

  /**
   * Stores the `pom.json` attachment in `attachFiles`; the other services go to the base class.
   */
  private final AttachmentManager attachmentManager;

  /**
   * Passes the shared Confluence and projectdoc services up to `CreateDocument` and keeps only the
   * attachment manager for itself.
   */
  CreateMetadataDocument(final I18NBean i18n,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final SpaceManager spaceManager, final PageManager pageManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final AttachmentManager attachmentManager,
      ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    super(i18n, contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentMarkerSupport, documentCreationEventService);
    this.attachmentManager = attachmentManager;
  }

  /**
   * The name ignores the context, so every project gets the same localized document name.
   */
  @Override
  protected String calcDocumentName(final ProjectDocContext context)
  {
    return i18n.getText("projectdoc.doctype.metadata.pom.name");
  }

  /**
   * Like the name, the short description is a fixed localized text that does not depend on the
   * project.
   */
  @Override
  protected String calcDocumentShortDescription(ProjectDocContext context)
  {
    return i18n.getText("projectdoc.doctype.metadata.pom.shortDescription");
  }

  /**
   * Returns null without creating or updating anything when the context holds no POM; the given
   * parent page is passed on unchanged.
   */
  @Override
  public Page create(final ProjectDocContext context,
      final String metadataTemplate, final Page parentPage)
      throws BlueprintException
  {
    final MavenProject project =
        (MavenProject) context.get("de.cytetix.projectdoc.projects.pom");
    if (project == null)
    {
      return null;
    }

    return createOrUpdate(context, metadataTemplate, parentPage);
  }

  /**
   * Delegates to the inherited blueprint-based creation and does no POM check of its own.
   */
  @Override
  public Page create(final ProjectDocContext context,
      final String blueprintKey, final String templateKey,
      final Page parentPage) throws BlueprintException
  {
    return internalCreatePage(context, blueprintKey, templateKey, parentPage);
  }

  /**
   * Returns null when the context has no POM, otherwise a manipulator filled with every non-blank
   * POM value; the finally block runs on both paths.
   */
  @Override
  @CheckForNull
  protected PageManipulator manipulate(final ProjectDocContext context,
      final Page page)
  {
    try
    {
      // A value of another type under this key makes the cast throw, and the finally block still
      // attaches the JSON.
      final MavenProject project = (MavenProject) context.get("de.cytetix.projectdoc.projects.pom");
      if (project == null) { return null; }
  
      final PageManipulator manipulator = PageManipulator.from(page);
  
      // A new map receives the POM's own properties, so the `set` calls below never write into the
      // project's properties object.
      final Properties properties = new Properties();
      // The POM's own properties go in first, so the explicit `project.*` values set below replace
      // any entry of the same name. Because `set` skips blank values, a blank getter leaves a
      // copied entry in place.
      properties.putAll(project.getProperties());
  
      set(properties, "project.groupId", project.getGroupId());
      set(properties, "project.artifactId", project.getArtifactId());
      set(properties, "project.version", project.getVersion());
      set(properties, "project.packaging", project.getPackaging());
      set(properties, "project.id", project.getId());
  
      set(properties, "project.name", project.getName());
      set(properties, "project.description", project.getDescription());
      set(properties, "project.url", project.getUrl());
  
      set(properties, "project.inceptionYear", project.getInceptionYear());
      set(properties, "project.modelVersion", project.getModelVersion());
      set(properties, "project.defaultGoal", project.getDefaultGoal());
  
      // Each helper adds one POM section, and each skips its section when the model returns null
      // for it.
      addTeam(project, properties);
      addCiManagement(project, properties);
      addDistributionManagement(project, properties);
      addIssueManagement(project, properties);
      addIssueLicenses(project, properties);
      addIssueMailingLists(project, properties);
      addOrganization(project, properties);
      addPrerequisites(project, properties);
      addScm(project, properties);
  
      // Must run after every `add*` call, because the helper reads `project.url`, the issue and CI
      // management keys, the SCM keys, the download URL and the organization name from this map.
      final ArtificialPropertiesHelper helper =
          new ArtificialPropertiesHelper(project, properties);
      helper.adjust();
  
      // The `TreeSet` sorts the keys, so page properties are added in a stable alphabetical order,
      // for example `project.artifactId` before `project.version`.
      final Set<String> keys = new TreeSet<>(properties.stringPropertyNames());
  
      for (final String key : keys)
      {
        if (StringUtils.isNotBlank(key))
        {
          final String value = properties.getProperty(key, "");
          // Every value is written with the same `automation-value` marker, whether it came from
          // the model, the POM properties or the helper.
          manipulator.addProperty(key, value, "automation-value");
  
          // Values already in the context win. If the context already holds `project.version`, the
          // page gets the POM value while the context keeps its own.
          if (context.get(key) == null)
          {
            context.put(key, value);
          }
        }
      }
      return manipulator;
    } finally {
      // Runs on every exit, including the null return and exceptions. It also runs after the loop,
      // so `calcComment` can read `project.name` and `project.version` just placed in the context.
      attachFiles(context, page);
    }
  }

  /**
   * Does nothing when the context holds no JSON text, or only blank text, under the project JSON
   * key.
   */
  private void attachFiles(final ProjectDocContext context, Page page)
  {
    final String json = Objects.toString(context.get("projectdoc.context.projectAsJSON"), null);
    if (StringUtils.isNotBlank(json))
    {
      final String comment = calcComment(context);
      
      InputStream input = null;
      try
      {
        // The attachment size is the UTF-8 byte count, not the character count; "ä" counts as 2.
        final byte[] data = json.getBytes(Charset.forName("UTF-8"));
        final Attachment attachment = new Attachment("pom.json", "application/json", data.length, comment);
        attachment.setContainer(page);
        // The attachment is credited to the page's creator, not to the current user.
        attachment.setCreator(page.getCreator());
        attachment.setCreationDate(new Date());
        input = new BufferedInputStream(new ByteArrayInputStream(data));
        attachmentManager.saveAttachment(attachment, null, input);
      }
      catch (final Exception e)
      {
        if (LOG.isErrorEnabled())
        {
          LOG.error("Cannot attach JSON file to page '{}': {}",
              page.getDisplayTitle(), e.getMessage());
        }
      }
      finally
      {
        // Closes the stream on both the success and the failure path.
        IOUtils.closeQuietly(input);
      }
    }
  }

  /**
   * Builds the attachment comment from the name, or the artifactId when the name is blank, and the
   * version. Name "Demo" with version "1.0" gives "Demo (1.0)"; a blank name with version "1.0"
   * gives "1.0"; with neither, the comment is empty.
   */
  private String calcComment(ProjectDocContext context)
  {
    String name = Objects.toString(context.get("project.name"), null);
    if (StringUtils.isBlank(name))
    {
      name = Objects.toString(context.get("project.artifactId"));
    }
    boolean hasName = StringUtils.isNotBlank(name);
    
    final String version = Objects.toString(context.get("project.version"));
    boolean hasVersion = StringUtils.isNotBlank(version);
    
    final StringBuilder buffer = new StringBuilder(32);
    if (hasName)
    {
      buffer.append(name);
      if (hasVersion)
      {
        buffer.append(" (").append(version).append(')');
      }
    }
    else if (hasVersion)
    {
      buffer.append(version);
    }
    
    return buffer.toString();
  }

  /**
   * Numbers the lists from 1, so the second list's name goes to `project.mailingList.2.name`.
   */
  private void addIssueMailingLists(final MavenProject project,
      final Properties properties)
  {
    final List<MailingList> lists = project.getMailingLists();
    if (lists != null && !lists.isEmpty())
    {
      int i = 1;
      for (final MailingList list : lists)
      {
        set(properties, "project.mailingList." + i + ".archive", list.getArchive());
        set(properties, "project.mailingList." + i + ".name", list.getName());
        set(properties, "project.mailingList." + i + ".post", list.getPost());
        set(properties, "project.mailingList." + i + ".subscribe",
            list.getSubscribe());
        set(properties, "project.mailingList." + i + ".unsubscribe",
            list.getUnsubscribe());

        // Other archives are numbered from 1 within each list, for example
        // `project.mailingList.2.otherArchives.1.archive`.
        final List<String> others = list.getOtherArchives();
        if (others != null && !others.isEmpty())
        {
          int j = 1;
          for (final String other : others)
          {
            set(properties,
                "project.mailingList." + i + ".otherArchives." + j + ".archive",
                other);
            j++;
          }
        }

        i++;
      }
    }
  }

  /**
   * Numbers the licenses from 1, so the first license name goes to
   * `project.licenses.license.1.name`.
   */
  private void addIssueLicenses(final MavenProject project,
      final Properties properties)
  {
    final List<License> licenses = project.getLicenses();
    if (licenses != null && !licenses.isEmpty())
    {
      int i = 1;
      for (final License license : licenses)
      {
        set(properties, "project.licenses.license." + i + ".name", license.getName());
        set(properties, "project.licenses.license." + i + ".url", license.getUrl());
        set(properties, "project.licenses.license." + i + ".distribution",
            license.getDistribution());
        set(properties, "project.licenses.license." + i + ".comments",
            license.getComments());

        i++;
      }
    }
  }

  /**
   * Copies the issue system and URL. `ArtificialPropertiesHelper` later reads these keys to derive
   * the `url-<system>` and Jira type entries.
   */
  private void addIssueManagement(final MavenProject project,
      final Properties properties)
  {
    final IssueManagement mgmt = project.getIssueManagement();
    if (mgmt != null)
    {
      final String system = mgmt.getSystem();
      set(properties, "project.issueManagement.system", system);
      set(properties, "project.issueManagement.url", mgmt.getUrl());

      // The default version value is stored only when no non-blank value came in with the copied
      // POM properties, so a POM can set its own.
      if (ArtificialPropertiesHelper.isOfType("jira", system))
      {
        final String version = properties.getProperty("project.issueManagement.type.jira.version");
        if (StringUtils.isBlank(version))
        {
          set(properties, "project.issueManagement.type.jira.version", "versions/10000");
        }
      }
    }
  }

  /**
   * The organization name copied here is what the helper normalizes into `corporationId` when none
   * is set.
   */
  private void addOrganization(final MavenProject project,
      final Properties properties)
  {
    final Organization organization = project.getOrganization();
    if (organization != null)
    {
      set(properties, "project.organization.name", organization.getName());
      set(properties, "project.organization.url", organization.getUrl());
    }
  }

  /**
   * Only the required Maven version is taken from the prerequisites.
   */
  private void addPrerequisites(final MavenProject project,
      final Properties properties)
  {
    final Prerequisites prerequisites = project.getPrerequisites();
    if (prerequisites != null)
    {
      set(properties, "project.prerequisites.maven", prerequisites.getMaven());
    }
  }

  /**
   * The helper later derives `url-<scm>` from the connection (or developer connection) and the URL
   * copied here.
   */
  private void addScm(final MavenProject project, final Properties properties)
  {
    final Scm scm = project.getScm();
    if (scm != null)
    {
      set(properties, "project.scm.connection", scm.getConnection());
      set(properties, "project.scm.developerConnection",
          scm.getDeveloperConnection());
      set(properties, "project.scm.tag", scm.getTag());
      set(properties, "project.scm.url", scm.getUrl());
    }
  }

  /**
   * Writes contributors and developers under separate numbered prefixes, then flags
   * `project.team.documented` when at least one of the two lists has an entry.
   */
  private void addTeam(final MavenProject project, final Properties properties)
  {
    final List<Contributor> contributors = project.getContributors();
    if (!contributors.isEmpty())
    {
      int i = 1;
      final String prefix = "project.contributors.contributor.";
      for (final Contributor contributor : contributors)
      {
        // Example: the first contributor's fields go under `project.contributors.contributor.1.`,
        // such as `project.contributors.contributor.1.name`.
        final String iprefix = prefix + i + '.';

        addContributor(properties, iprefix, contributor);

        i++;
      }
    }

    final List<Developer> developers = project.getDevelopers();
    if (!developers.isEmpty())
    {
      int i = 1;
      // Developers use their own prefix and are numbered from 1, like contributors.
      final String prefix = "project.developers.developer.";
      for (final Developer developer : developers)
      {
        // Only developers carry an id, so it is written here before the fields shared with
        // contributors.
        final String iprefix = prefix + i + '.';

        set(properties, iprefix + "id", developer.getId());
        addContributor(properties, iprefix, developer);

        i++;
      }
    }

    final boolean hasTeam = !contributors.isEmpty() || !developers.isEmpty();
    if (hasTeam)
    {
      set(properties, "project.team.documented", "true");
    }
  }

  /**
   * Serves both lists, since a Maven `Developer` is a `Contributor`, and writes all fields under
   * the given per-person prefix.
   */
  private void addContributor(final Properties properties, final String prefix,
      final Contributor contributor)
  {
    set(properties, prefix + "name", contributor.getName());
    set(properties, prefix + "url", contributor.getUrl());
    set(properties, prefix + "email", contributor.getEmail());
    set(properties, prefix + "organization", contributor.getOrganization());
    set(properties, prefix + "organizationUrl", contributor.getOrganizationUrl());
    set(properties, prefix + "timezone", contributor.getTimezone());

    // Custom properties are written after the standard fields, so a property named `email`
    // replaces the email value under the same prefix.
    final Properties p = contributor.getProperties();
    if (!p.isEmpty())
    {
      for (final String key : p.stringPropertyNames())
      {
        final String value = p.getProperty(key);
        if (StringUtils.isNotBlank(value))
        {
          set(properties, prefix + key, value);
        }
      }
    }

    // Roles are numbered from 1 under the person's prefix, as `<prefix>role.1`, `<prefix>role.2`.
    final List<String> roles = contributor.getRoles();
    if (!roles.isEmpty())
    {
      int r = 1;
      for (final String role : roles)
      {
        set(properties, prefix + "role." + r, role);
        r++;
      }
    }
  }

  /**
   * The helper later turns the CI system and URL into a `url-<system>` entry.
   */
  private void addCiManagement(final MavenProject project,
      final Properties properties)
  {
    final CiManagement ciManagement = project.getCiManagement();
    if (ciManagement != null)
    {
      set(properties, "project.ciManagement.system", ciManagement.getSystem());
      set(properties, "project.ciManagement.url", ciManagement.getUrl());
    }
  }

  /**
   * Copies the download URL, status and the optional relocation, repository, snapshot repository
   * and site subsections, each skipped when absent.
   */
  private void addDistributionManagement(final MavenProject project,
      final Properties properties)
  {
    final DistributionManagement mgmt = project.getDistributionManagement();
    if (mgmt != null)
    {
      set(properties, "project.distributionManagement.downloadUrl", mgmt.getDownloadUrl());
      set(properties, "project.distributionManagement.status", mgmt.getStatus());

      final Relocation relocation = mgmt.getRelocation();
      if (relocation != null)
      {
        set(properties, "project.distributionManagement.relocation.groupId",
            relocation.getGroupId());
        set(properties, "project.distributionManagement.relocation.artifactId",
            relocation.getArtifactId());
        set(properties, "project.distributionManagement.relocation.version",
            relocation.getVersion());
        set(properties, "project.distributionManagement.relocation.message",
            relocation.getMessage());
      }

      final DeploymentRepository repo = mgmt.getRepository();
      if (repo != null)
      {
        set(properties, "project.distributionManagement.repository.id", repo.getId());
        set(properties, "project.distributionManagement.repository.name", repo.getName());
        set(properties, "project.distributionManagement.repository.url", repo.getUrl());
        set(properties, "project.distributionManagement.repository.layout",
            repo.getLayout());
      }

      final DeploymentRepository snapshots = mgmt.getSnapshotRepository();
      if (snapshots != null)
      {
        set(properties, "project.distributionManagement.snapshotRepository.id",
            snapshots.getId());
        set(properties, "project.distributionManagement.snapshotRepository.name",
            snapshots.getName());
        set(properties, "project.distributionManagement.snapshotRepository.url",
            snapshots.getUrl());
        set(properties, "project.distributionManagement.snapshotRepository.layout",
            snapshots.getLayout());
      }

      final Site site = mgmt.getSite();
      if (site != null)
      {
        set(properties, "project.distributionManagement.site.id", site.getId());
        set(properties, "project.distributionManagement.site.name", site.getName());
        set(properties, "project.distributionManagement.site.url", site.getUrl());
      }
    }
  }

  /**
   * Stores only non-blank values, and stores them trimmed: "  Demo " becomes "Demo". A blank value
   * never overwrites or removes an existing entry.
   */
  private void set(final Properties properties, final String key,
      final String value)
  {
    if (StringUtils.isNotBlank(value))
    {
      properties.setProperty(key, value.trim());
    }
  }
}
