/*
 * Serves, over a JSON GET endpoint, the entries held in the name-references update cache. A
 * request passes through an authorization check against the SAL user manager, then the full entry
 * list is read from the injected cache, wrapped in a Report and serialized with a standard Jackson
 * mapper. Serialization failures are logged and turned into an error response built by the add-on
 * descriptor.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.cytetix.projectdoc.atlassian.confluence.document.nameref.ProjectdocNameReferencesUpdateCache;
import de.cytetix.projectdoc.atlassian.confluence.document.nameref.ProjectdocNameReferencesUpdateCache.CacheEntry;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST resource to fetch cached information about pages to update due to
 * name changes.
 */
@Path("/caches/namerefs")
public class NameReferencesUpdateCacheResource
{
    private static final Logger LOG =
            LoggerFactory.getLogger(NameReferencesUpdateCacheResource.class);

    @Context
    private UriInfo uriInfo;

    private final AddonDescriptor addonDescriptor;

    private final UserManager userManager;

    /**
     * Source of the reported entries; the resource only reads from it.
     */
    private final ProjectdocNameReferencesUpdateCache cache;

    public NameReferencesUpdateCacheResource(
            final AddonDescriptor addonDescriptor,
            final UserManager userManager,
            final ProjectdocNameReferencesUpdateCache cache)
    {
        this.addonDescriptor = addonDescriptor;
        this.userManager = userManager;
        this.cache = cache;
    }

    /**
     * Wrapper so the JSON body is an object whose entries property comes from getEntries, rather
     * than a bare array.
     */
    public static class Report
    {
        private List<CacheEntry> entries;

        public Report()
        {
            // for JSON marshalling
        }

        public Report(final List<CacheEntry> entries)
        {
            this.entries = entries;
        }

        public List<CacheEntry> getEntries()
        {
            return entries;
        }
    }

    @SuppressWarnings("boxing")
    @GET
    @Produces(
    { MediaType.APPLICATION_JSON })
    public Response getCachedPageData(@Context final HttpServletRequest request)
    {
        // An anonymous request yields a null key, so it is rejected here together with non-admins
        // before the cache is read.
        final UserKey userKey = userManager.getRemoteUserKey(request);
        if (userKey == null || !userManager.isSystemAdmin(userKey))
        {
            return Response.status(Status.FORBIDDEN).build();
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Start fetching cached name references.");
        }

        // Every call returns the whole cache content, with no paging or filtering.
        final List<CacheEntry> entries = cache.getAll();

        final Report report = new Report(entries);

        // A new mapper is created for each request.
        final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();

        try
        {
            // Serializing to a string inside the try lets an IOException become an error response
            // instead of escaping the method.
            final String result = mapper.writeValueAsString(report);
            return Response.ok(result).build();
        }
        catch (final IOException e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("Cannot fetch cached name references data.", e);
            }

            // The client gets a generic message while the cause stays in the log.
            return addonDescriptor
                    .respondWithInternalError("Internal error: Cannot fetch name references data.");
        }
    }
}
