/*
 * Keeps pending name-reference updates in a shared Atlassian cache, keyed by page id and version.
 * Each entry goes in as a plain map of strings, with the mode stored as its id, and is turned back
 * into a NameReferenceBundle whenever it is read. Callers build a key with createKey and store an
 * update with put. They later take it out with remove, or with invalidate, which also invalidates
 * the documents whose ids were stored. getAll lists the entries present at the time of the call.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache for pending name references updates.
 */
public class ProjectdocNameReferencesUpdateCache {
  // ********************************* Constants *********************************

  private static final String CACHE_NAME = ProjectdocNameReferencesUpdateCache.class
      .getName();
  private final static Logger LOG = LoggerFactory.getLogger(
      ProjectdocNameReferencesUpdateCache.class);

  /**
   * These are the map keys for each cached value; toMap writes them and create(Map) reads them
   * back, so both must keep using the same constants.
   */
  private static final String USER_NAME = "userName";
  private static final String MODE = "mode";
  private static final String DOCUMENT_NAME = "documentName";
  private static final String PAGE_IDS = "pageIds";


  // ***************************** Attribute Fields ******************************

  private final Cache<String, Map<String, Object>> cache;
  private final SpaceAdminCenter spaceAdminCenter;
  private final ProjectdocDocumentService documentService;
  private final ProjectdocDocumentManagementService documentManagementService;

  // ****************************** Inner Classes ********************************

  /**
   * Stores the data for a namereference update for the cache.
   */
  public static final class NameReferenceBundle {

    @Nullable
    private final String userName;
    @Nonnull
    private final NameReferenceUpdateMode mode;
    @Nonnull
    private final String documentName;
    @Nullable
    private final List<Long> pageIds;

    /**
     * Only mode and documentName are checked: Validate.notNull throws NullPointerException for
     * them. userName and pageIds may stay null, for example when a cached map lacks those keys.
     */
    private NameReferenceBundle(
        @Nullable final String userName,
        @Nonnull final NameReferenceUpdateMode mode,
        @Nonnull final String documentName,
        @Nullable final List<Long> pageIds) {
      this.userName = userName;
      this.mode = Validate.notNull(mode);
      this.documentName = Validate.notNull(documentName);
      this.pageIds = pageIds;
    }

    /**
     * The annotations ask for non-null arguments, but only mode and documentName are enforced by
     * the constructor.
     */
    public static NameReferenceBundle create(
        @Nonnull final String userName,
        @Nonnull final NameReferenceUpdateMode mode,
        @Nonnull final String documentName,
        @Nonnull final List<Long> pageIds) {
      return new NameReferenceBundle(userName, mode, documentName, pageIds);
    }

    /**
     * Rebuilds a bundle from a cached map using unchecked casts. The mode is restored from its
     * stored id through fromString. A map without a document name makes the constructor throw.
     */
    private static NameReferenceBundle create(
        final Map<String, Object> cacheEntry) {
      return new NameReferenceBundle((String) cacheEntry.get(USER_NAME),
          NameReferenceUpdateMode.fromString((String) cacheEntry.get(MODE)),
          (String) cacheEntry.get(DOCUMENT_NAME),
          (List<Long>) cacheEntry.get(PAGE_IDS));
    }

    @Nullable
    public String getUserName() {
      return userName;
    }

    @Nonnull
    public NameReferenceUpdateMode getMode() {
      return mode;
    }

    @Nonnull
    public String getDocumentName() {
      return documentName;
    }

    @Nullable
    public List<Long> getPageIds() {
      return pageIds;
    }

    /**
     * A null list and an empty list both count as empty, so either means there are no pages to
     * update.
     */
    public boolean checkEmpty() {
      return pageIds == null || pageIds.isEmpty();
    }

    /**
     * The mode is stored by id rather than as the enum, matching the fromString call in
     * create(Map). The page id list is put in the map as given.
     */
    private Map<String, Object> toMap() {
      final Map<String, Object> cacheEntry = new HashMap<String, Object>();
      cacheEntry.put(USER_NAME, userName);
      cacheEntry.put(MODE, mode.getId());
      cacheEntry.put(DOCUMENT_NAME, documentName);
      cacheEntry.put(PAGE_IDS, pageIds);

      return cacheEntry;
    }

    @Override
    public String toString() {
      return "userName='" + userName + '\'' + ", mode='" + mode
          + ", documentName='" + documentName + "', pageIds=" + pageIds;
    }
  }

  /**
   * A single entry of the cache represneted by its key and the bundle of data
   * stored for the rename.
   */
  public static final class CacheEntry {
    private final String key;
    private final NameReferenceBundle bundle;

    private CacheEntry(final String key, final NameReferenceBundle bundle) {
      this.key = key;
      this.bundle = bundle;
    }

    public NameReferenceBundle getBundle() {
      return bundle;
    }

    public String getKey() {
      return key;
    }

    @Override
    public String toString() {
      return key + ": " + bundle;
    }
  }

  // ********************************* Methods ***********************************

  // --- init ------------------------------------------------------------------

  public ProjectdocNameReferencesUpdateCache(
      final CacheManager cacheManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocumentManagementService documentManagementService) {
    // The cache is looked up by this class's fully qualified name, so instances created with the
    // same CacheManager share one cache.
    this.cache = cacheManager.getCache(CACHE_NAME);

    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.documentManagementService = documentManagementService;
  }

  // --- business --------------------------------------------------------------

  public Cache<?, ?> getCache() {
    return cache;
  }

  /**
   * An existing entry under the same key is replaced by the new bundle.
   */
  public void put(
      @Nonnull final String key,
      @Nonnull final String userName,
      @Nonnull final NameReferenceUpdateMode mode,
      @Nonnull final String documentName,
      @Nonnull final List<Long> pageIds) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Adding {} to cache: {}", key, pageIds);
    }
    cache.put(key, NameReferenceBundle
        .create(userName, mode, documentName, pageIds).toMap());
  }

  public boolean hasKey(@Nonnull final String key) {
    return cache.containsKey(key);
  }

  /**
   * Reads the entry before removing it, so its data can be returned. Returns null when the key has
   * no entry, and in that case the cache is left unchanged.
   */
  @Nullable
  public NameReferenceBundle remove(@Nonnull final String key) {
    final Map<String, Object> value = cache.get(key);
    if (value != null) {
      cache.remove(key);
      return NameReferenceBundle.create(value);
    }
    return null;
  }

  /**
   * Works like remove, but also hands the stored page ids to the document management service so
   * those documents are invalidated. The removed bundle is returned, or null on a miss.
   */
  @Nullable
  public NameReferenceBundle invalidate(@Nonnull final String key) {
    final Map<String, Object> value = cache.get(key);
    if (value != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Request for {} has hits in name reference cache: {}", key,
            value);
      }
      cache.remove(key);

      final NameReferenceBundle nameReferenceBundle
          = NameReferenceBundle.create(value);
      documentManagementService.invalidateDocuments(spaceAdminCenter,
          documentService, nameReferenceBundle.pageIds);
      return nameReferenceBundle;
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Request for {} has no hits in name reference cache.", key);
      }
      return null;
    }
  }

  /**
   * Iterates over the key collection returned by getCache. A key whose value is already gone by
   * the time get is called is skipped, so the result can be shorter than the key collection.
   */
  public List<CacheEntry> getAll() {
    final Collection<String> keys = cache.getKeys();
    final List<CacheEntry> entries = new ArrayList<CacheEntry>(keys.size());
    for (final String key : keys) {
      final Map<String, Object> value = cache.get(key);
      if (value != null) {
        final NameReferenceBundle bundle = NameReferenceBundle.create(value);
        final CacheEntry entry = new CacheEntry(key, bundle);
        entries.add(entry);
      }
    }
    return entries;
  }

  /**
   * Returns null when the document has no page, since there is then no id or version to build a
   * key from.
   */
  @Nullable
  public static String createKey(@Nonnull PropertiesDocument propertiesDocument) {
    final Page page = propertiesDocument.getPage();
    if (page != null) {
      return createKey(page);
    }
    return null;
  }

  /**
   * For example, page id 12345 at version 3 gives "12345/3", so each version of a page gets its
   * own entry.
   */
  public static String createKey(@Nonnull final Page page) {
    return page.getIdAsString() + "/" + page.getVersion();
  }

}
