/*
 * Serves authenticated users a JSON list of doctypes, or a single doctype by name, both read from
 * the injected doctype service. The list endpoint narrows the service's result in steps. The mode
 * decides whether homepage doctypes are included, an optional name filter drops entries, and
 * tagging may add an on-demand doctype for the typed text. The mode and format then decide whether
 * plain names or full doctypes are sent, optionally wrapped in the select2 item shape.
 * Unauthenticated callers get the add-on's not-found response from both endpoints.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.FilterSupport;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.NameFilter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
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
 * Rest interface to provide doctype information.
 */
@Path("/doctypes")
public class DoctypeResource
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory.getLogger(DoctypeResource.class);

  // --- members --------------------------------------------------------------

  @Context
  private UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;
  private final ProjectdocUser user;
  private final ProjectdocDoctypeService doctypeService;

  // ****************************** Inner Classes *****************************

  public final static class Select2Result
  {
    /**
     * Entries in the select2 shape; each one carries a single doctype name.
     */
    private List<Select2Name> items;

    /**
     * Both factory calls in getDoctypes pass false, so no response from this resource reports
     * further results.
     */
    private boolean more;

    private Select2Result(final List<Select2Name> items, final boolean more)
    {
      this.items = items;
      this.more = more;
    }

    private static Select2Result createFromDoctypes(
        final List<ProjectdocDoctype> items, final boolean more)
    {
      return new Select2Result(convertDoctypes(items), more);
    }

    /**
     * Keeps only each doctype's name, in the order of the given list, and allocates the result at
     * the input's size.
     */
    private static List<Select2Name> convertDoctypes(
        final List<ProjectdocDoctype> elements)
    {
      final List<Select2Name> list = new ArrayList<Select2Name>(
          elements.size());
      for (final ProjectdocDoctype element : elements)
      {
        list.add(new Select2Name(element.getName()));
      }
      return list;
    }

    private static Select2Result createFromStrings(final List<String> items,
        final boolean more)
    {
      return new Select2Result(convertStrings(items), more);
    }

    /**
     * Wraps each string one to one, in list order; an empty input gives an empty item list.
     */
    private static List<Select2Name> convertStrings(
        final List<String> elements)
    {
      final List<Select2Name> list = new ArrayList<Select2Name>(
          elements.size());
      for (final String element : elements)
      {
        list.add(new Select2Name(element));
      }
      return list;
    }

    public boolean isMore()
    {
      return more;
    }

    public void setMore(final boolean more)
    {
      this.more = more;
    }

    public List<Select2Name> getItems()
    {
      return items;
    }

    public void setItems(final List<Select2Name> items)
    {
      this.items = items;
    }
  }

  public final static class Select2Name
  {
    private String id;

    private String text;

    /**
     * The term is used as both the select2 id and the display text, so a picked item's value is
     * the name itself.
     */
    private Select2Name(final String term)
    {
      this.id = term;
      this.text = term;
    }

    public String getId()
    {
      return id;
    }

    public void setId(final String id)
    {
      this.id = id;
    }

    public String getText()
    {
      return text;
    }

    public void setText(final String text)
    {
      this.text = text;
    }
  }

  // ***************************** Initialization *****************************

  public DoctypeResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final ProjectdocDoctypeService doctypeService)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.doctypeService = doctypeService;
  }

  // ******************************** Methods *********************************

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response getDoctypes(@QueryParam("mode") final String mode,
      @QueryParam("filter") final String filter,
      @QueryParam("filter-type") final String filterType,
      @QueryParam("format") final String format,
      @QueryParam("support-tagging") final boolean supportTagging)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Start fetching doctype information in mode={} and filter={}",
          LoggingUtils.sanitize(mode), LoggingUtils.sanitize(filter));
    }

    // The check runs after the debug log, so rejected calls are still logged with their sanitized
    // mode and filter.
    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    final List<ProjectdocDoctype> doctypes;
    // Because the test uses endsWith, any mode with that suffix, such as "ids-with-homepages",
    // includes homepage doctypes; a null or other mode uses the list without them.
    if (mode != null && mode.endsWith("with-homepages"))
    {
      doctypes = doctypeService.getDoctypes();
    }
    else
    {
      doctypes = doctypeService.getDoctypesNoHomepages();
    }

    final List<ProjectdocDoctype> filteredDoctypes;
    // A null, empty or whitespace-only filter keeps every doctype. Otherwise FilterSupport builds
    // a name filter from the filter type and text, and a doctype is kept only when its name is
    // accepted.
    if (StringUtils.isNotBlank(filter))
    {
      final NameFilter nameFilter = FilterSupport.DEFAULT.create(filterType,
          filter);
      filteredDoctypes = new ArrayList<ProjectdocDoctype>(doctypes.size());

      for (final ProjectdocDoctype doctype : doctypes)
      {
        final String name = doctype.getName();
        if (nameFilter.accept(name))
        {
          filteredDoctypes.add(doctype);
        }
      }
    }
    else
    {
      filteredDoctypes = doctypes;
    }

    // With tagging on, the typed filter text is offered as an extra entry unless a doctype already
    // has exactly that name. When the filter is null, no extra entry is added.
    if (supportTagging && filter != null && !containsId(filteredDoctypes, filter))
    {
      filteredDoctypes.add(ProjectdocDoctype.createOnDemandDoctype(filter));
    }

    final Object entityObjectInResultFormat;

    // A mode starting with "ids-" sends only the sorted names. For example, mode
    // "ids-with-homepages" with format "select2" yields {items:[{id,text},...], more:false};
    // without that format it yields a plain JSON array of strings.
    if (mode != null && mode.startsWith("ids-"))
    {
      final List<String> ids = toIds(filteredDoctypes);
      Collections.sort(ids);

      if ("select2".equals(format))
      {
        entityObjectInResultFormat = Select2Result.createFromStrings(ids,
            false);
      }
      else
      {
        entityObjectInResultFormat = ids;
      }
    }
    else
    {
      // Full doctypes are sorted by their own natural ordering, not by name strings as in the ids
      // branch.
      Collections.sort(filteredDoctypes);

      if ("select2".equals(format))
      {
        entityObjectInResultFormat = Select2Result
            .createFromDoctypes(filteredDoctypes, false);
      }
      else
      {
        entityObjectInResultFormat = filteredDoctypes;
      }
    }

    // If serialization fails, the error is logged and the add-on's internal-error response is
    // returned instead of partial JSON.
    final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
    try
    {
      final String result = mapper.writeValueAsString(entityObjectInResultFormat);
      return Response.ok(result).build();
    }
    catch (final IOException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot fetch doctype information.", e);
      }

      return addonDescriptor
          .respondWithInternalError("Internal error: Cannot fetch doctype information.");
    }
  }

  /**
   * Exact, case-sensitive match on the doctype name; it returns on the first hit and gives false
   * for an empty list.
   */
  private static boolean containsId(
      final List<ProjectdocDoctype> filteredDoctypes, final String filter)
  {
    for (final ProjectdocDoctype doctype : filteredDoctypes)
    {
      if (doctype.getName().equals(filter))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Produces names in the list's order; the caller sorts them afterwards.
   */
  private List<String> toIds(final List<ProjectdocDoctype> doctypes)
  {
    final List<String> ids = new ArrayList<String>(doctypes.size());
    for (final ProjectdocDoctype doctype : doctypes)
    {
      final String id = doctype.getName();
      ids.add(id);
    }
    return ids;
  }

  @GET
  @Path("/{doctype}")
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response getDoctype(@PathParam("doctype") final String doctype)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start fetching information for doctype '{}' ...",
          LoggingUtils.sanitize(doctype));
    }

    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // When the service finds no doctype for the path value, the caller gets the same not-found
    // response as an unauthenticated one.
    final ProjectdocDoctype doctypeInstance = doctypeService
        .getDoctype(doctype);
    if (doctypeInstance == null)
    {
      return addonDescriptor.respondWithNotFound();
    }
    final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
    try
    {
      // The whole doctype object is serialized, not just its name as in the list endpoint.
      final String result = mapper.writeValueAsString(doctypeInstance);
      return Response.ok(result).build();
    }
    catch (final IOException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot fetch information for doctype '" + doctype + "'.", e);
      }

      return addonDescriptor
          .respondWithInternalError("Internal error: Cannot fetch information for doctype '"
              + doctype + "'.");
    }
  }
}
