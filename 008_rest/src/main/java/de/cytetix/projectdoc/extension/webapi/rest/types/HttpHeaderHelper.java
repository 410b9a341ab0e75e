/*
 * Wraps the current JAX-RS Request and headers to answer HTTP conditional requests for models,
 * pages and properties documents. Each evaluatePrecondition variant gathers a last-modified date
 * and, where one exists, an entity tag, then lets Request.evaluatePreconditions decide. A returned
 * Response, such as 304 or 412, is the finished answer, while null means the request may proceed.
 * isConditionalRequest tells whether any conditional header was sent at all.
 */
package de.cytetix.projectdoc.extension.webapi.rest.types;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.extension.webapi.rest.AddonDescriptor;
import de.cytetix.projectdoc.extension.webapi.rest.model.Model;

import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Helper methods around HTTP headers.
 */
public class HttpHeaderHelper {
    /**
     * The list of headers that make a conditional request out of the request.
     */
    private static final String[] CONDITIONAL_HEADERS = { "If-Match",
            "If-None-Match", "If-Modified-Since", "If-Unmodified-Since" };

    private final AddonDescriptor addonDescriptor;
    private final Request request;
    private final HttpHeaders headers;

    public HttpHeaderHelper(final AddonDescriptor addonDescriptor,
            final Request request, final HttpHeaders headers) {
        this.addonDescriptor = addonDescriptor;
        this.request = request;
        this.headers = headers;
    }

    /**
     * True as soon as any of If-Match, If-None-Match, If-Modified-Since or If-Unmodified-Since
     * carries at least one value.
     */
    public boolean isConditionalRequest() {
        for (final String header : CONDITIONAL_HEADERS) {
            if (hasHeader(headers.getRequestHeader(header))) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasHeader(final List<String> headerValue) {
        return headerValue != null && !headerValue.isEmpty();
    }

    /**
     * Static, so it uses only the passed headers; the first Content-Encoding value wins and UTF-8
     * is the default when none is sent.
     */
    public static String calcEncoding(final HttpHeaders headers) {
        final List<String> encodings = headers
                .getRequestHeader(HttpHeaders.CONTENT_ENCODING);
        final String encoding;
        if (encodings != null && !encodings.isEmpty()) {
            encoding = encodings.get(0);
        } else {
            encoding = "UTF-8"; // NOSONAR
        }

        return encoding;
    }

    /**
     * A null model yields the add-on's not-found response rather than null; without an ETag only
     * the date is checked.
     */
    public @CheckForNull Response evaluatePrecondition(final Model model) {
        if (model == null) {
            return addonDescriptor.respondWithNotFound(request);
        }

        final EntityTag eTag = model.getETag();
        final Date lastModified = model.getLastModified();

        final Response.ResponseBuilder eTagResponse;
        if (eTag != null) {
            eTagResponse = request.evaluatePreconditions(lastModified, eTag);
        } else {
            eTagResponse = request.evaluatePreconditions(lastModified);
        }
        if (eTagResponse != null) {
            return eTagResponse.build();
        }

        return null;
    }

    /**
     * With no tag there is nothing to compare, so null is returned and the request goes ahead.
     */
    public @CheckForNull Response evaluatePrecondition(final EntityTag eTag) {
        if (eTag != null) {
            final Response.ResponseBuilder eTagResponse = request
                    .evaluatePreconditions(eTag);
            if (eTagResponse != null) {
                return eTagResponse.build();
            }
        }

        return null;
    }

    public Response evaluatePrecondition(final Date lastModified) {
        final Response.ResponseBuilder eTagResponse = request
                .evaluatePreconditions(lastModified);
        if (eTagResponse != null) {
            return eTagResponse.build();
        }

        return null;
    }

    /**
     * Uses the page's modification date plus a weak ETag derived from its revision, the same pair
     * addConditionals writes to responses, so the client's validators match.
     */
    public Response evaluatePrecondition(final Page page) {
        final Date lastModified = page.getLastModificationDate();
        final EntityTag eTag = RevisionTagUtils.createTag(page);
        final Response.ResponseBuilder eTagResponse = eTag != null
                ? request.evaluatePreconditions(lastModified, eTag)
                : request.evaluatePreconditions(lastModified);
        if (eTagResponse != null) {
            return eTagResponse.build();
        }

        return null;
    }

    public Response evaluatePrecondition(
            final PropertiesDocument propertiesDocument) {
        final ConfluenceDocument document = propertiesDocument
                .getConfluenceDocument();
        final Page page = document.getPage();
        // Only documents backed by a page can be checked; others return null and are treated as
        // unconditional.
        if (page != null) {
            return evaluatePrecondition(page);
        }

        return null;
    }
}
