/*
 * Turns revision strings into MD5 hex tags and weak HTTP entity tags, and writes Last-Modified and
 * ETag onto page responses. A page's revision is read only if its class offers
 * getConfluenceRevision at runtime; otherwise no tag is produced and HttpHeaderHelper checks the
 * modification date alone.
 */
package de.cytetix.projectdoc.extension.webapi.rest.types;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.io.UnsupportedEncodingException;

import javax.annotation.CheckForNull;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Helper to evaluate revision tags to enable POST and PUT checks against server
 * state.
 */
public class RevisionTagUtils {
    private RevisionTagUtils() {
        // utility class
    }

    /**
     * Marked weak; a null revision gives null instead of a tag.
     */
    public static @CheckForNull EntityTag createWeakETag(
            final String revisionTag) {
        final String md5 = createTag(revisionTag);
        if (md5 != null) {
            return new EntityTag(md5, true);
        }

        return null;
    }

    /**
     * Yields 32 lowercase hex characters of the MD5 over the UTF-8 bytes, or null for a null
     * revision.
     */
    public static @CheckForNull String createTag(final String revisionTag) {
        try {
            final String md5;
            if (revisionTag != null) {
                md5 = DigestUtils.md5Hex(revisionTag.getBytes("UTF-8"));
            } else {
                md5 = null;
            }
            return md5;
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 must be supported by every Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(
                    "UTF-8 is not supported on this platform.");
        }
    }

    /**
     * Folds a revision into an earlier hash: a null revision keeps baseMd5, a null base hashes the
     * revision alone, else base "ab12" and revision "7" hash the text "ab127".
     */
    public static @CheckForNull String createTag(final String baseMd5,
            final String revisionTag) {
        if (revisionTag == null) {
            return baseMd5;
        }
        if (baseMd5 == null) {
            return createTag(revisionTag);
        }

        try {
            final String content = baseMd5 + revisionTag;
            final String md5 = DigestUtils.md5Hex(content.getBytes("UTF-8"));
            return md5;
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(
                    "UTF-8 is not supported on this platform.");
        }
    }

    public static @CheckForNull String createTag(
            final PropertiesDocument propertiesDocument) {
        final String tag = propertiesDocument.getConfluenceDocument()
                .getRevisionTag();
        return createTag(tag);
    }

    public static @CheckForNull EntityTag createTag(final Page page) {
        final String eTag = fetchRevision(page);
        if (eTag != null) {
            return createWeakETag(eTag);
        }
        return null;
    }

    /**
     * getMethod throws NoSuchMethodException when the running Page class lacks the method; that
     * and any other failure become null.
     */
    private static @CheckForNull String fetchRevision(final Page page) {
        try {
            Page.class.getMethod("getConfluenceRevision");
            return page.getConfluenceRevision();
        } catch (final Exception e) {
            return null;
        }
    }

    public static Response.ResponseBuilder addConditionals(
            final Response.ResponseBuilder builder, final Page page) {
        // Last-Modified is always set, while the ETag is added only when a revision exists; the
        // same builder is returned for chaining.
        builder.lastModified(page.getLastModificationDate());

        final EntityTag eTag = RevisionTagUtils.createTag(page);
        if (eTag != null) {
            builder.tag(eTag);
        }

        return builder;
    }
}
