/*
 * Exposes a REST POST endpoint that starts a background import of Maven project documentation into
 * a Confluence space. importVersion validates the groupId:artifactId:version string and the target
 * space, then fills a ProjectDocContext with the template keys and flags the import expects. It
 * hands that context to one of two launchers: one that creates new pages in the space, or one that
 * imports into an existing version page. The response carries a receipt for the long-running task,
 * not the import result.
 */
package de.cytetix.projectdoc.extension.maven.webapi.resources;

import com.atlassian.annotations.PublicApi;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;

import de.cytetix.projectdoc.atlassian.confluence.MapContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.maven.projects.task.ProjectImportLauncher;
import de.cytetix.projectdoc.extension.maven.projects.task.ProjectToSpaceImportLauncher;
import de.cytetix.projectdoc.extension.maven.webapi.response.LongRunningTaskReceipt;
import de.cytetix.projectdoc.extension.maven.webapi.response.ResponseCreator;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API entry point.
 */
@Path("/import")
@PublicApi
public class ProjectdocMavenResource {
  private static final Logger LOG = LoggerFactory.getLogger(
      ProjectdocMavenResource.class);

  /**
   * Injected per request by JAX-RS and passed, together with the request, to ResponseCreator to
   * build the receipt response.
   */
  @Context
  private UriInfo uriInfo;

  private final ProjectdocUser user;
  private final PageManager pageManager;
  private final SpaceManager spaceManager;

  private final AddonDescriptor addonDescriptor;
  private final ProjectToSpaceImportLauncher toSpaceLauncher;
  private final ProjectImportLauncher launcher;

  public ProjectdocMavenResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final PageManager pageManager,
      final SpaceManager spaceManager,
      final ProjectToSpaceImportLauncher toSpaceLauncher,
      final ProjectImportLauncher launcher) {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
    this.toSpaceLauncher = toSpaceLauncher;
    this.launcher = launcher;
  }

  /**
   * Resource to import the Project ProjectDoc documentation for a new version.
   *
   * @param request
   *          the request object.
   * @param headers
   *          the HTTP headers.
   * @param spaceKey
   *          the key of the space where the version should be created.
   * @param gav
   *          the GroupID, ArtifactID and Version string.
   * @param versionedTitle
   *          {@code true} if the title of the version space should be used; if
   *          {@code false} the
   *          {@code projectdoc.extension.maven.doctype.version.label.version-neutral-title}
   *          message is used.
   * @return the response for the REST call.
   */
  @POST
  @Path("/{space-key}/version/{gav}")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response importVersion(@Context final Request request,
      @Context final HttpHeaders headers,
      @PathParam("space-key") final String spaceKey,
      @PathParam("gav") final String gav,
      @QueryParam("versioned-title") final boolean versionedTitle) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Starting importing {} for a new version ...", gav);
    }

    // A null or malformed GAV is rejected with 400 before the space is looked up or any context is
    // built.
    if (!isGavValid(gav)) {
      return addonDescriptor.respondWithBadRequest(
          "Cannot parse GAV string. Please specify groupId:artifactId:version!");
    }

    final Space space = spaceManager.getSpace(spaceKey);
    // A missing space and missing write permission both produce the same "Unknown space" bad
    // request.
    if (!user.hasPermissionsToWrite(space) || space == null) {
      return addonDescriptor.respondWithBadRequest(
          "Unknown space '" + spaceKey + "'.");
    }

    final ProjectDocContext context = new MapContextAdapter();
    context.put(BlueprintContextKeys.SPACE_KEY.key(), spaceKey);
    context.put("projectdoc.doctype.pom.reference", gav);
    context.put("metadata-template",
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-core:projectdoc-blueprint-doctype-metadata");
    context.put("component-template", "component-template");
    context.put("property-template", "property-template");
    // Stored inverted as a string: versioned-title=false yields "true".
    context.put("projectdoc-create-unversionedTitle",
        String.valueOf(!versionedTitle));
    context.put("de.cytetix.projectdoc.create-pages-veto", "true");

    try {
      final LongRunningTaskId taskId;

      // With a versioned title new pages are always created. Otherwise a page carrying the
      // localized version-neutral title is reused as the import target, and pages are created only
      // when no such page exists in the space.
      if (versionedTitle) {
        taskId = createPages(space, context);
      } else {
        final I18NBean i18n = user.createI18n();
        final String unversionedPageTitle =
            i18n.getText("projectdoc.extension.maven.doctype.version.label.version-neutral-title");
        final Page versionPage =
            pageManager.getPage(space.getKey(), unversionedPageTitle);
        if (versionPage != null) {
          taskId = launcher.doImportProjectTask(context, versionPage);
        } else {
          taskId = createPages(space, context);
        }
      }

      final LongRunningTaskReceipt entity = new LongRunningTaskReceipt(taskId);

      final ResponseCreator responseCreator =
          new ResponseCreator(uriInfo, request);
      final Response response = responseCreator.createResponse(entity);
      return response;
    } catch (final Exception e) {
      return addonDescriptor.respondWithInternalErrorBuilder(e).build();
    }
  }

  /**
   * String.split drops trailing empty strings, so "g:a:" gives two parts and is rejected, while
   * "g::v" gives three and passes; null is rejected.
   */
  private static boolean isGavValid(final String gavString) {
    if (gavString != null) {
      final String[] gav = gavString.split(":");
      return gav.length == 3;
    } else {
      return false;
    }
  }

  /**
   * Adds the keys for creating the version homepage to the caller's context, changing it in place,
   * then starts the import into the space as the current user.
   */
  private LongRunningTaskId createPages(final Space space,
      final ProjectDocContext context) {
    context.put("de.cytetix.projectdoc.homepage.pluginDocumentation",
        "@versionHome");
    context.put("version-template",
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-core:projectdoc-blueprint-doctype-version");
    context.put("de.cytetix.projectdoc.create-pages", "false");
    return toSpaceLauncher.doImportProjectTask(context, user.getUser(), space);
  }
}
