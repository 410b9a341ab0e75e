/*
 * Answers autocompletion requests with the names of attachments on one page, optionally narrowed
 * by a search term and a list of filename endings. The page is found by ID or by reference and
 * space key. The caller must be logged in and able to view the page and each listed attachment.
 * The result is a Select2 tag list written as JSON, with the term itself offered when it passes
 * the same filters as a file name.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.FetchPagesFromIdsAndReferences;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.select2.Select2Result;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RESTful access to attachment names of a page for autocompletion.
 */
@Path("/autocomplete-attachments")
public class AutocompleteAttachmentsResource {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------

  /**
   * The Logger to print messages to.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AutocompleteAttachmentsResource.class);

  // --- members --------------------------------------------------------

  @Context
  private UriInfo uriInfo;

  /**
   * Builds the error responses, which carry the add-on key and version.
   */
  private final AddonDescriptor addonDescriptor;

  /**
   * The calling user, used for the authentication and view permission checks.
   */
  private final ProjectdocUser user;

  private final AttachmentManager attachmentManager;

  private final PageManager pageManager;

  // ****************************** Initializer *******************************

  public AutocompleteAttachmentsResource(
      final AddonDescriptor addonDescriptor, final ProjectdocUser user,
      final AttachmentManager attachmentManager, final PageManager pageManager) {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.attachmentManager = attachmentManager;
    this.pageManager = pageManager;
  }

  /**
   * Returns 400 without a page ID or reference, 404 for anonymous callers, missing pages or pages
   * the user may not view, 200 with the JSON result, and 500 if listing or serialization fails.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response getNames(@QueryParam("term") final String term,
      @QueryParam("page-id") final Long pageId,
      @QueryParam("page-ref") final String pageRef,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("allowed-filename-extensions") final String allowedFileNameExtensions) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Start fetching attachment names for page with ID '{}'.",
          pageId);
    }
    // Either a page ID or a non-blank page reference is enough; a space key is not required at
    // this point.
    if (pageId == null && StringUtils.isBlank(pageRef)) {
      return addonDescriptor
          .respondWithBadRequest("Page ID for fetching attachment names required.");
    }
    // Anonymous callers get 404 rather than 401, the same answer as for a page that does not
    // exist.
    if (!user.isAuthenticated()) {
      return addonDescriptor.respondWithNotFound();
    }

    // Resolving the page from the ID, or from the reference and space key, is left to
    // FetchPagesFromIdsAndReferences.
    final Page page = FetchPagesFromIdsAndReferences.create(pageManager)
        .fetchPage(pageId, pageRef, spaceKey);
    // View permission on the page is checked here; permission on each attachment is checked again
    // in the loop below.
    if (page == null || !user.hasPermissionsToView(page)) {
      return addonDescriptor.respondWithNotFound();
    }

    try {
      final boolean hasAllowedExtensions =
          StringUtils.isNotBlank(allowedFileNameExtensions);
      final boolean hasTerm = StringUtils.isNotBlank(term);
      // With neither term nor extensions, every viewable attachment matches.
      final boolean allowAll = !hasTerm && !hasAllowedExtensions;
      // Stays null when no extensions are given, which matchesAnyExtension treats as accepting
      // every name.
      final String[] extensions = hasAllowedExtensions
          ? Utils.splitByComma(allowedFileNameExtensions) : null;

      final List<String> names = new ArrayList<String>();
      // Only the latest version of each attachment is listed.
      final List<Attachment> attachments =
          attachmentManager.getLatestVersionsOfAttachments(page);
      for (final Attachment attachment : attachments) {
        if (user.hasPermissionsToView(attachment)) {
          final String fileName = attachment.getFileName();
          if (matchesConstraints(term, hasTerm, allowAll, extensions,
              fileName)) {
            names.add(fileName);
          }
        }
      }

      // The term is passed as a candidate tag only if it passes the same filters as a file name;
      // with term "rep" and extensions "pdf", "rep" has no pdf ending, so null is passed instead.
      final Select2Result result =
          Select2Result.forTags(matchesConstraints(term, hasTerm, allowAll,
              extensions, term) ? term : null, names);
      // The result is serialized here and returned as a JSON string entity.
      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      final String json = mapper.writeValueAsString(result);

      return Response.ok(json).build();
    } catch (final Exception e) {
      // Any failure is logged with its stack trace and reported as 500 without the exception
      // details.
      LOG.error("Cannot fetch attachment names for page with ID " + pageId
          + ": " + e.getMessage(), e);
      return addonDescriptor.respondWithInternalError(
          "Failed fetching attachment names for page with ID " + pageId + ".");
    }
  }

  /**
   * Evaluates allowAll || ((no term or name contains the term ignoring case) && extension match),
   * since && binds tighter than ||. With term "log" and extensions "png", "Logo.png" matches and
   * "log.txt" does not.
   */
  private boolean matchesConstraints(final String term, final boolean hasTerm,
      final boolean allowAll, @Nullable final String[] extensions,
      final String fileName) {
    return allowAll || (!hasTerm || StringUtils.containsIgnoreCase(fileName,
        term)) && matchesAnyExtension(extensions, fileName);
  }

  /**
   * Case-sensitive suffix test, so "photo.PNG" does not match the extension "png". A null list
   * accepts every name, while a null name fails any list.
   */
  private static boolean matchesAnyExtension(
      @Nullable final String[] allowedExtensions, final String fileName) {
    if (allowedExtensions == null) {
      return true;
    }
    if (fileName == null) {
      return false;
    }

    for (String extension : allowedExtensions) {
      if (fileName.endsWith(extension)) {
        return true;
      }
    }

    return false;
  }
}
