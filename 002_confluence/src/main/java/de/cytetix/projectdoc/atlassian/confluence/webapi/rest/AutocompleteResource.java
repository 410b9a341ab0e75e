/*
 * Answers GET requests for names that match a term and returns them as Select2-shaped JSON.
 * getNames checks that the caller is authenticated, builds a TermQuery from the query parameters,
 * installs a request cache, and runs executeQuery inside that cache. executeQuery sends the query
 * to the AutocompleteRequestService, passes the hits through filter, and maps either the hits or a
 * too-many-hits notice to JSON. An IllegalArgumentException thrown anywhere in building or running
 * the query becomes a bad-request response, and a JSON mapping failure becomes an internal-error
 * response.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RequestCacheProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete.AutocompleteRequestService;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete.NameElement;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete.QueryType;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete.TermQuery;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.select2.Select2Result;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Autocompletion for names matching a term query.
 */
@Path("/autocomplete")
public class AutocompleteResource
{
  // ********************************* Constants *********************************

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(AutocompleteResource.class);

  /**
   * The encoding format of the JSON response. Select2 expects a specific format.
   */
  public static final String FORMAT_SELECT2 = "select2";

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

  /**
   * Handles the request.
   */
  private final AutocompleteRequestService requestHandler;

  /**
   * Creates and initializes the request cache.
   */
  private final RequestCacheProvider requestCacheService;

  // ******************************* Constructors ********************************

  /**
   * Default constructor for the injection framework.
   *
   * @param addonDescriptor
   *          provides descriptor related information.
   * @param user
   *          user related information.
   * @param requestHandler
   *          the request handler.
   * @param requestCacheService
   *          the service to create and cleanup a new request cache.
   */
  public AutocompleteResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user,
      final AutocompleteRequestService requestHandler,
      final RequestCacheProvider requestCacheService)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.requestHandler = requestHandler;
    this.requestCacheService = requestCacheService;
  }

  // ********************************** Methods **********************************

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response getNames(
      @QueryParam("page-id") final Long pageId,
      @QueryParam("parent-page-id") final Long parentPageId,
      @QueryParam("new-page-space-key") final String newPageSpaceKey,
      @QueryParam("term") final String term,
      @QueryParam("doctype") final String doctype,
      @QueryParam("where") final String where,
      @QueryParam("sort-by") final String sortBy,
      @QueryParam("space-closure") final String spaceClosure,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("space-keys") final String spaceKeys,
      @QueryParam("property-name") final String propertyName,
      @QueryParam("render-id") final String renderId,
      @QueryParam("render-classes") final String renderClasses,
      @QueryParam("query-type") final String queryType,
      @QueryParam("support-tagging") final boolean supportTagging,
      @QueryParam("max-hits") final int maxHitsAllowed,
      @QueryParam("unqualified-mode") final boolean unqualifiedMode)
  {
    // The guard means the sanitize calls only run when debug logging is on. The string parameters
    // go through LoggingUtils.sanitize before they are logged, while pageId and supportTagging are
    // logged as they are.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start fetching autocomplete for page ID {} information with term={}",
          pageId, LoggingUtils.sanitize(term));
      LOG.debug("Doctype={}, where={}, space-key={}, space-keys={}, support-tagging={}",
          LoggingUtils.sanitize(doctype), LoggingUtils.sanitize(where),
          LoggingUtils.sanitize(spaceKey), LoggingUtils.sanitize(spaceKeys),
          supportTagging);
    }

    // An unauthenticated caller gets a not-found response, not an authorization error, and no
    // query is built.
    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // This one I18NBean is used to build the query, to run it in the request service, and to word
    // the too-many-hits message.
    final I18NBean i18n = user.createI18n();
    try
    {
      // If this conversion, TermQuery.create, or any step inside executeQuery throws
      // IllegalArgumentException, the catch below logs a warning and answers with a bad-request
      // response that carries the exception message.
      final QueryType queryTypeInstance = QueryType.fromString(queryType);

      // One more hit than allowed is requested to detect too many hits.
      final TermQuery termQuery =
          TermQuery.create(i18n, queryTypeInstance, supportTagging, pageId,
              parentPageId, newPageSpaceKey, term, doctype, where, sortBy,
              spaceClosure, spaceKey, spaceKeys, propertyName, renderId,
              renderClasses, maxHitsAllowed <= 0 ? 0 : maxHitsAllowed + 1,
              true);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Start fetching autocomplete for page ID {} information with: {}",
            pageId, termQuery);
      }

      // The handle from installRequestCache is passed back to cleanupRequestCache in the finally
      // block, so the cache is released whether executeQuery returns or throws.
      final RequestThreadLocal threadLocal =
          requestCacheService.installRequestCache();
      try
      {
        return executeQuery(i18n, termQuery, maxHitsAllowed, unqualifiedMode);
      }
      finally
      {
        requestCacheService.cleanupRequestCache(threadLocal);
      }
    }
    catch (final IllegalArgumentException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Bad request for page {}: {}", pageId, e.getMessage());
      }
      return addonDescriptor.respondWithBadRequest(e.getMessage());
    }
  }

  private Response executeQuery(final I18NBean i18n, final TermQuery termQuery,
      final int maxHitsAllowed, final boolean unqualifiedMode)
  {
    // The stop watch logger tags its output with "autocomplete" and "ACREST", and each logDebug
    // call below marks the end of one stage: fetching, mapping to Select2, and mapping to JSON.
    final CrudeStopWatchLogger stopLogger =
        new CrudeStopWatchLogger("autocomplete", "ACREST",
            "Start with term request: " + termQuery + " ...");
    // The hits are filtered before they are counted. In unqualified mode, titles that repeat
    // across spaces count once, so collapsing can bring the count back under the limit even when
    // more raw hits came back.
    final List<NameElement> valueRange =
        filter(requestHandler.execute(i18n, termQuery), unqualifiedMode);
    final int hitCount = valueRange.size();

    stopLogger.logDebug("Fetched " + hitCount + " hits ...");
    if (LOG.isDebugEnabled())
    {
      LOG.debug("{} hits: {}", hitCount, valueRange);
    }

    final Select2Result entity;
    // The query asked for one more hit than allowed, so only an overflow triggers this branch. For
    // example, with max-hits=20 the query requests 21 hits, and 21 hits means the limit was
    // passed. A max-hits of 0 or less sends 0 to the query, and then this branch never runs.
    if (maxHitsAllowed > 0 && hitCount > maxHitsAllowed)
    {
      entity = Select2Result.tooManyHits(i18n, hitCount);
    }
    else
    {
      entity = new Select2Result(termQuery, valueRange, false);
    }
    stopLogger.logDebug("Mapped to Select2 entity ...");

    // A new mapper is created on each call. An IOException from writeValueAsString is the only
    // failure handled here; other exceptions propagate to getNames.
    final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
    try
    {
      final String result = mapper.writeValueAsString(entity);
      stopLogger.logDebug("Mapped to JSON entity and now sending response.");

      return Response.ok(result).build();
    }
    catch (final IOException e)
    {
      if (LOG.isErrorEnabled())
      {
        // The full exception goes only to the log. The client gets a fixed message without any
        // details.
        LOG.error("Cannot fetch autocomplete information.", e);
      }
      return addonDescriptor
          .respondWithInternalError("Internal error: Cannot fetch autocomplete information.");
    }
  }

  /**
   * When unqualifiedMode is false, the input list is returned as the same instance. Otherwise the
   * first element for each title is kept, in the original order, and its space key is removed. For
   * example, "Intro" from space A followed by "Intro" from space B gives a single "Intro" with no
   * space key.
   */
  private List<NameElement> filter(final List<NameElement> names,
      final boolean unqualifiedMode)
  {
    if (!unqualifiedMode)
    {
      return names;
    }

    final List<NameElement> unqualifiedNames = new ArrayList<NameElement>(names
        .size());
    final Set<String> uniqueTitles = new HashSet<String>();
    for (final NameElement name : names)
    {
      // HashSet.add returns false for a title already seen, so later duplicates are skipped.
      if (uniqueTitles.add(name.getTitle()))
      {
        final NameElement unqualifiedName = name.removeSpaceKey();
        unqualifiedNames.add(unqualifiedName);
      }
    }

    return unqualifiedNames;
  }
}
