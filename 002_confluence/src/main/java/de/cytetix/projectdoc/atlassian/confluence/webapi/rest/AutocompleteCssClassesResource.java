package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.select2.Select2Result;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
 * Autocompletion for CSS classes for a fixed set of class names.
 */
@Path("/autocomplete-css")
public class AutocompleteCssClassesResource
{
  // ********************************* Constants *********************************

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(AutocompleteCssClassesResource.class);

  /**
   * The encoding format of the JSON response. Select2 expects a specific format.
   */
  public static final String FORMAT_SELECT2 = "select2";

  /**
   * The list of CSS classes that produce a specific formatting.
   * <p>
   * The list is sorted.
   * </p>
   */
  private static final List<String> NAMES;

  /**
   * The list is built once per class load and shared by every request. Sorting happens before
   * wrapping it as unmodifiable, so a new name can be added anywhere above and the field still
   * holds a sorted list that no caller can change.
   */
  static
  {
    final List<String> names = new ArrayList<String>();
    names.add("projectdoc-hide");
    names.add("projectdoc-selected-document-properties");
    names.add("projectdoc-short-description");
    names.add("projectdoc-alternating");
    names.add("projectdoc-fullwidth");
    names.add("projectdoc-halfwidth");
    names.add("projectdoc-thirdwidth");
    names.add("projectdoc-quarterwidth");
    names.add("projectdoc-collapse-on-startup");
    names.add("projectdoc-table-merger-root");
    Collections.sort(names);
    NAMES = Collections.unmodifiableList(names);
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

  // ******************************* Constructors ********************************

  /**
   * Default constructor for the injection framework.
   *
   * @param addonDescriptor
   *          provides descriptor related information.
   * @param user
   *          user related information.
   */
  public AutocompleteCssClassesResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
  }

  // ********************************** Methods **********************************

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response getNames(@QueryParam("term") final String term)
  {
    // The guard skips the sanitizing work when debug logging is off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start fetching CSS classes for term '{}'.",
          LoggingUtils.sanitize(term));
    }

    // Unauthenticated callers get the same not-found response as for an unknown path, not a
    // forbidden status.
    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    try
    {
      // NAMES is unmodifiable, so handing it to the result cannot alter the shared list for later
      // requests.
      final Select2Result result = Select2Result.forTags(term, NAMES);

      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      final String json = mapper.writeValueAsString(result);
      return Response.ok(json).build();
    }
    catch (final Exception e)
    {
      // The sanitizer returns an array, and only its first element is used. The messages below are
      // built by concatenation rather than with logger placeholders.
      final Object[] sanitizedTerm = LoggingUtils.sanitize(term);
      LOG.error(
          "Cannot fetch CSS classes for term " + sanitizedTerm[0] + ": "
              + e.getMessage(), e);
      return addonDescriptor.respondWithInternalError(
          "Failed fetching CSS classes for term " + sanitizedTerm[0] + ".");
    }
  }
}
