/*
 * Collects the identifiers or tags found in transcluded documents and returns them as Select2
 * JSON. getNames either reads one draft, when no document IDs or references are given but a draft
 * ID is, or fetches pages from the IDs and references through FetchPagesFromIdsAndReferences.
 * IdentifierAndTagsFetcher extracts identifiers and tags from each source the user may view, and
 * the results are merged into one TransclusionInfo. The mode parameter then decides whether the
 * identifiers or the tags are handed to Select2Result together with the term. Malformed numbers
 * and other illegal arguments become bad-request responses, and all other failures become internal
 * errors.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive.IdentifierAndTagsFetcher;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.FetchPagesFromIdsAndReferences;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.select2.Select2Result;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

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
 * Autocompletion for transclusions of selected pages.
 */
@Path("/autocomplete-transclusion")
public class AutocompleteTransclusionResource
{
  // ********************************* Constants *********************************

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(AutocompleteTransclusionResource.class);

  /**
   * The encoding format of the JSON response. Select2 expects a specific format.
   */
  public static final String FORMAT_SELECT2 = "select2";

  // ****************************** Inner Classes ********************************
  private enum Mode
  {
    /**
     * The mode chooses which collection of the TransclusionInfo the response is built from, and
     * its id is the text compared with the mode parameter.
     */
    IDS("ids"),
    TAGS("tags");

    private final String id;

    private Mode(final String id)
    {
      this.id = id;
    }

    /**
     * A blank or null value maps to IDS. Otherwise the value must equal an id exactly, with case
     * counting, so "Tags" fails. An unknown value throws IllegalArgumentException, which getNames
     * reports as a bad request.
     */
    public static Mode fromString(final String value)
    {
      if (StringUtils.isBlank(value))
      {
        return IDS;
      }

      for (final Mode mode : values())
      {
        if (mode.id.equals(value))
        {
          return mode;
        }
      }

      throw new IllegalArgumentException("Unknown mode '" + value + "'.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      // Returns the id, so a mode prints as its parameter value.
      return id;
    }
  }

  // ***************************** Inject Parameters *****************************

  /**
   * The context info of the current request.
   */
  @Context
  private UriInfo uriInfo;

  // ********************************* Fields ************************************

  /**
   * Provides descriptor related information.
   */
  private final AddonDescriptor addonDescriptor;

  /**
   * User related information.
   */
  private final ProjectdocUser user;

  /** Extracts identifiers and tags from the page content. */
  private final IdentifierAndTagsFetcher fetcher;

  /**
   * Generic access to space information and properties.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Used to fetch a page.
   */
  private final PageManager pageManager;

  /**
   * Used to fetch a draft.
   */
  private final DraftManager draftManager;

  // ******************************* Constructors ********************************

  /**
   * Default constructor for the injection framework.
   *
   * @param addonDescriptor
   *          provides descriptor related information.
   * @param user
   *          user related information.
   * @param fetcher
   *          extracts identifiers and tags from the page content.
   * @param spaceAdminCenter
   *          generic access to space information and properties.
   * @param pageManager
   *          used to fetch a page.
   * @param draftManager
   *          used to fetch a draft.
   */
  public AutocompleteTransclusionResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final IdentifierAndTagsFetcher fetcher,
      final SpaceAdminCenter spaceAdminCenter, final PageManager pageManager,
      final DraftManager draftManager)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.fetcher = fetcher;
    this.spaceAdminCenter = spaceAdminCenter;
    this.pageManager = pageManager;
    this.draftManager = draftManager;
  }

  // ********************************** Methods **********************************

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response getNames(@QueryParam("term") final String term,
      @QueryParam("draft-id") final Long draftId,
      @QueryParam("document-ids") final String documentIds,
      @QueryParam("document-refs") final String documentRefs,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("current-space-key") final String currentSpaceKey,
      @QueryParam("mode") final String mode)
  {
    if (LOG.isDebugEnabled())
    {
      // The mode value is sanitized before it is logged.
      LOG.debug("Start fetching transclusion ids and tags with mode '{}'.",
          LoggingUtils.sanitize(mode));
    }

    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // The current space key is required even in draft mode, although only the page-fetching branch
    // uses it.
    if (StringUtils.isBlank(currentSpaceKey))
    {
      return addonDescriptor.respondWithBadRequest("Space key is required.");
    }

    // A document-ids value of exactly "0" counts as no IDs, so "0" with no refs and a draft-id of
    // 42 selects draft mode.
    final boolean hasDocumentIds = StringUtils.isNotBlank(documentIds)
        && !"0".equals(documentIds);
    final boolean hasDocumentRefs = StringUtils.isNotBlank(documentRefs);
    final boolean isDraftMode;
    if (!hasDocumentIds && !hasDocumentRefs)
    {
      // Draft mode applies only when IDs and refs are both absent and draftId is non-null with a
      // nonzero intValue(). If none of this holds, the request is rejected.
      isDraftMode = draftId != null && draftId.intValue() != 0;
      if (!isDraftMode)
      {
        return addonDescriptor.respondWithBadRequest("Referenced documents are required.");
      }
    }
    else
    {
      isDraftMode = false;
    }

    try
    {
      final IdentifierAndTagsFetcher.TransclusionInfo info =
          IdentifierAndTagsFetcher.TransclusionInfo.create();
      final Mode selectedMode;
      // Any mode ending in "anchors", such as "dynamic-anchors", is forced to IDS without going
      // through fromString, so these values never cause an unknown-mode error. Other values are
      // checked by fromString.
      if (mode != null && mode.endsWith("anchors"))
      {
        selectedMode = Mode.IDS;
      }
      else
      {
        selectedMode = Mode.fromString(mode);
      }

      if (isDraftMode)
      {
        // A draft that is missing or not viewable leaves info empty, so the response is an empty
        // result, not a not-found.
        final Draft draft = draftManager.getDraft(draftId);
        if (draft != null && user.hasPermissionsToView(draft))
        {
          final IdentifierAndTagsFetcher.TransclusionInfo result =
              fetcher.extract(draft);
          info.addAll(result);
        }
      }
      else
      {
        final List<Page> pages;
        // Only the exact value "dynamic-anchors" takes this branch. If refs are given without a
        // space key, the refs are resolved through the console of the current space. Otherwise the
        // plain fetch uses the given space key, or falls back to the current space key.
        if ("dynamic-anchors".equals(mode))
        {
          final boolean hasSpaceKey = StringUtils.isNotBlank(spaceKey);
          if (hasDocumentRefs && !hasSpaceKey)
          {
            final SpaceAdminConsole console = spaceAdminCenter
                .createConsoleFor(currentSpaceKey);
            pages = FetchPagesFromIdsAndReferences.create(pageManager)
                .fetchPagesForDynamicReferences(console, documentIds,
                    documentRefs);
          }
          else
          {
            pages = FetchPagesFromIdsAndReferences.create(pageManager)
                .fetchPages(documentIds, documentRefs, hasSpaceKey ? spaceKey
                    : currentSpaceKey);
          }
        }
        else
        {
          // Every other mode uses the plain fetch, with the same fallback from space-key to
          // current-space-key.
          pages = FetchPagesFromIdsAndReferences.create(pageManager).fetchPages(
              documentIds, documentRefs,
              StringUtils.isNotBlank(spaceKey) ? spaceKey : currentSpaceKey);
        }

        // Pages the user may not view are skipped without any error. The extracted identifiers and
        // tags of all the remaining pages are added to the same info.
        for (final Page page : pages)
        {
          if (user.hasPermissionsToView(page))
          {
            final IdentifierAndTagsFetcher.TransclusionInfo result =
                fetcher.extract(page);
            info.addAll(result);
          }
        }
      }

      final Select2Result result;
      // IDS returns the collected identifiers, and TAGS returns the collected tags.
      if (selectedMode == Mode.IDS)
      {
        result = Select2Result.forIds(term, info.getIds());
      }
      else
      {
        result = Select2Result.forTags(term, info.getTags());
      }

      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      final String json = mapper.writeValueAsString(result);
      return Response.ok(json).build();
    }
    catch (final NumberFormatException e)
    {
      // NumberFormatException is a subclass of IllegalArgumentException, so it has to be caught
      // first. In that order an unparsable document ID gets this message rather than the generic
      // one below.
      return addonDescriptor
          .respondWithBadRequest("Document IDs are required to be long values, but was: "
              + documentIds);
    }
    catch (final IllegalArgumentException e)
    {
      // This catch covers other illegal arguments, such as an unknown mode from Mode.fromString.
      return addonDescriptor.respondWithBadRequest(e.getMessage());
    }
    catch (final Exception e)
    {
      // Any other failure is logged with its stack trace. The response repeats the raw document
      // IDs and references, with null shown as empty.
      LOG.error("Cannot fetch transclusion ids and tags: " + e.getMessage(), e);
      return addonDescriptor.respondWithInternalError("Failed for "
          + (documentIds != null ? documentIds : "") + " / "
          + (documentRefs != null ? documentRefs : ""));
    }
  }
}
