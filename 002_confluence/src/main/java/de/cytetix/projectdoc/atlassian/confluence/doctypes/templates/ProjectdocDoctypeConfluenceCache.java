/*
 * Stores ProjectdocDoctype objects by name in an Atlassian cache obtained from the CacheManager
 * under a fixed name. Reads go through getDoctypeFromCache. If it finds an entry that is not a
 * doctype, it empties the whole cache, so the caller gets null or a shorter list.
 * getAllButHomepages leaves out homepage variants, which it recognises by comparing keys. Debug
 * logging in get prints every cached entry through toString.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectdocDoctypeConfluenceCache
{
    /**
     * The cache name is the class's fully qualified name, so every instance built on the same
     * CacheManager asks for the same named cache.
     */
    private static final String CACHE_NAME =
            ProjectdocDoctypeConfluenceCache.class.getName();
    private static final Logger LOG = LoggerFactory
            .getLogger(ProjectdocDoctypeConfluenceCache.class);

    private final Cache<Object, Object> cache;

    public ProjectdocDoctypeConfluenceCache(final CacheManager cacheManager)
    {
        cache = cacheManager.getCache(CACHE_NAME);
    }

    public Cache<?, ?> getCache()
    {
        return cache;
    }

    public void put(final ProjectdocDoctype doctype)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Adding doctype to cache:" + doctype);
        }

        // The key is the doctype's name, so putting a second doctype with an equal name replaces
        // the earlier one.
        cache.put(doctype.getName(), doctype);
    }

    @Nullable
    public ProjectdocDoctype get(final String doctypeName)
    {
        if (LOG.isDebugEnabled())
        {
            final StringBuilder buffer = new StringBuilder(1024);
            buffer.append("Fetching doctype '").append(doctypeName).append(
                    "' from cache.\n");
            // toString walks every entry, so each debug-logged lookup costs a full pass over the
            // cache.
            buffer.append(toString());
            LOG.debug(buffer.toString());
        }

        final ProjectdocDoctype doctype = getDoctypeFromCache(doctypeName);
        return doctype;
    }

    public List<ProjectdocDoctype> getAll()
    {
        final Collection<Object> keys = cache.getKeys();
        final List<ProjectdocDoctype> doctypes = new ArrayList<>(keys.size());
        // The keys are read before the loop. If a bad entry empties the cache partway through,
        // later lookups return null and are skipped by the null check.
        for (Object key : keys)
        {
            final ProjectdocDoctype doctype = getDoctypeFromCache(key);
            if (doctype != null)
            {
                doctypes.add(doctype);
            }
        }

        return doctypes;
    }

    private ProjectdocDoctype getDoctypeFromCache(final Object key)
    {
        final Object object = cache.get(key);

        // A null result is treated as an ordinary miss and returned as is. Only a non-doctype
        // object clears the cache.
        if (object != null && !(object instanceof ProjectdocDoctype))
        {
            // An entry of an unexpected type: drop the whole cache.
            invalidate();
            return null;
        }

        return (ProjectdocDoctype) object;
    }

    public List<ProjectdocDoctype> getAllButHomepages()
    {
        final Collection<Object> keys = cache.getKeys();
        final List<ProjectdocDoctype> doctypes = new ArrayList<>(keys.size());
        for (final Object key : keys)
        {
            // With keys "faq" and "faq-home", "faq-home" is skipped. With only "faq-home" present,
            // it is kept.
            if (isHomepageDoctype(keys, key))
            {
                continue;
            }

            final ProjectdocDoctype doctype = getDoctypeFromCache(key);
            if (doctype != null)
            {
                doctypes.add(doctype);
            }
        }

        return doctypes;
    }

    private static boolean isHomepageDoctype(final Collection<Object> keys,
        final Object k)
    {
        // This cast assumes every key is a String, as put stores names. Any other key type throws
        // ClassCastException.
        final String key = (String) k;
        if (key.endsWith("-home"))
        {
            final int index = key.length() - "-home".length();
            final String name = key.substring(0, index);

            if (keys.contains(name))
            {
                return true;
            }
        }

        return false;
    }

    public void invalidateCache(final String doctypeName)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Removing doctype from cache:" + doctypeName);
        }

        cache.remove(doctypeName);
    }

    public void invalidate()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Invalidating doctype cache.");
        }

        cache.removeAll();
    }

    public boolean isEmpty()
    {
        final Collection<?> keys = cache.getKeys();
        // A null key collection counts as empty.
        return keys == null || keys.isEmpty();
    }

    @Override
    public String toString()
    {
        final StringBuilder buffer = new StringBuilder();

        for (final Object key : cache.getKeys())
        {
            // Entries are read raw here, without the type check, so printing never clears the
            // cache.
            final Object doctype = cache.get(key);
            buffer.append(doctype).append("\n");
        }

        return buffer.toString();
    }
}
