/*
 * Propagates a document change to the pages that reference it and then onward through their
 * recalculated values. visit(Diff) builds exact-match queries over the property-reference index
 * and, when the name or doctype changed, over the name-reference index. update runs each query.
 * For every live page hit that the reindex tracker does not stop, it compares the page's loaded
 * document with one recalculated under the future request cache. A non-empty difference
 * invalidates that page's document, records the page with the tracker, drops changes already seen
 * in the visited set and recurses with what is left.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff.Change;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.ProjectdocDocumentDiffer;
import de.cytetix.projectdoc.atlassian.confluence.persistence.events.HierarchyTracker;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.SearchUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Propagates an update to the Projectdoc documents that use a modified document.
 */
class DocumentUpdatePropagator
{
  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(DocumentUpdatePropagator.class);

  /**
   * The services injected as dependencies.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Passed together with the space admin center when a page's recalculated document is
   * invalidated.
   */
  private final ProjectdocDocumentService documentService;

  /**
   * Supplies the localized property names the queries are built from: space key, page id, name,
   * doctype and the name-reference metadata. It is also handed to the differ.
   */
  private final I18NBean i18n;

  /**
   * Provides page lookup by id, loading of loaded and recalculated documents, site search and
   * services for the differ.
   */
  private final DocumentUpdater services;

  private final ProjectdocDocumentManagementService documentManagementService;

  /**
   * Tracks changes to avoid double work or infinite recursion.
   */
  private final Set<VisitReason> visited = new HashSet<DocumentUpdatePropagator.VisitReason>();

  /**
   * Tracks changed to avoid inconsistencies from a recalculated document.
   */
  private final ReindexTracker reindexTracker;

  // --- construction ---------------------------------------------------------

  /**
   * Initializes the visitor with services and options.
   *
   * @param spaceAdminCenter the access to the space parameter objects.
   * @param documentService the service to calculate Projectdoc document
   *          instances.
   * @param i18n services and utilities to access the defined projectdoc
   *          properties.
   * @param services references to other services.
   * @param documentManagementService the service to maintain the documents.
   * @param reindexTracker the tracker to determine new and already reindexed
   *          pages.
   */
  DocumentUpdatePropagator(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final I18NBean i18n,
      final DocumentUpdater services,
      final ProjectdocDocumentManagementService documentManagementService,
      final ReindexTracker reindexTracker)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.i18n = i18n;
    this.services = services;
    this.documentManagementService = documentManagementService;
    this.reindexTracker = reindexTracker;
  }

  // --- operations -----------------------------------------------------------

  private static final class VisitReason
  {
    /**
     * Identifies a change by page and property. Equal pairs collapse in the visited set, so each
     * property of each page propagates at most once for the lifetime of this propagator.
     */
    private final long pageId;

    /**
     * Must not be null, since hashCode and equals dereference it.
     */
    private final String propertyName;

    private VisitReason(final long pageId, final String propertyName)
    {
      this.pageId = pageId;
      this.propertyName = propertyName;
    }

    @Override
    public int hashCode()
    {
      // Uses the usual 17/37 combination over the same two fields that equals compares, so equal
      // reasons hash alike.
      int result = 17;

      // CHECKSTYLE:OFF
      result = 37 * result + Objects.hash(pageId);
      result = 37 * result + propertyName.hashCode();
      // CHECKSTYLE:ON

      return result;
    }

    @Override
    public boolean equals(final Object object)
    {
      if (this == object)
      {
        return true;
      }
      if (object == null || getClass() != object.getClass())
      {
        return false;
      }

      final VisitReason other = (VisitReason) object;

      // CHECKSTYLE:OFF
      return pageId == other.pageId
          && propertyName.equals(other.propertyName);
      // CHECKSTYLE:ON
    }

    @Override
    public String toString()
    {
      // Gives, for example, 4711:Name in the debug log of removed changes.
      return pageId + ":" + propertyName;
    }
  }

  /**
   * Updates the document with diffs.
   *
   * @param diff the diff describing the difference between an old/new version
   *          that might be related to other pages.
   */
  void visit(final Diff diff)
  {
    // Without differences nothing is searched, and this is where the recursion through update
    // ends.
    if (diff.hasDifferences())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Found diffs in " + diff);
      }

      // HierarchyTracker turns these localized names of the space-key and page-id properties into
      // a clause that is appended after each reference query.
      final String spaceKeyName =
          i18n.getText("projectdoc.doctype.common.spaceKey");
      final String pageIdName = i18n.getText("projectdoc.doctype.common.pageId");

      final String excludeSqlQueryString = HierarchyTracker
          .createExcludeSqlQueryString(spaceKeyName, pageIdName);

      // The property-reference query always runs. The name-reference query runs only when the name
      // or doctype changed, which a non-null string signals.
      final String documentRefsQueryString =
          createDocumentRefsQueryString(diff, excludeSqlQueryString);
      update(documentRefsQueryString);

      final String doctypeNameRefQueryString =
          createNameRefsQueryString(diff, excludeSqlQueryString);
      if (doctypeNameRefQueryString != null)
      {
        update(doctypeNameRefQueryString);
      }
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Found no diffs in " + diff);
      }
    }
  }

  private void update(final String queryString)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Updating with query string: {}", queryString);
    }

    // A failing search yields an empty list, so propagation for this query stops with only a
    // warning.
    final List<SearchResult> results = execute(queryString);

    for (final SearchResult result : results)
    {
      final long documentId = SearchUtils.calcId(result);
      final ContentEntityObject entity = services.getById(documentId);

      // Only pages that are not deleted take part. Other content types are ignored, and so is an
      // id the updater cannot resolve, because instanceof is false for null.
      if (entity instanceof Page && !entity.isDeleted())
      {
        // Pages the reindex tracker matches are not recalculated, and their references are not
        // followed.
        final boolean skip = reindexTracker.matches(documentId);
        if (!skip)
        {
          final Page page = (Page) entity;
          final Diff diff = calcDiff(page);
          if (diff != null)
          {
            // The new document is invalidated and the page recorded with the tracker before the
            // recursion, so the nested visit runs with both already done.
            documentManagementService.invalidateDocument(spaceAdminCenter,
                documentService, diff.getNewDocument());
            reindexTracker.track(entity);

            // resolve prunes the diff in place to page/property pairs this instance has not seen.
            // The recursion then searches for pages referencing what is left.
            final Diff resolvedDiff = resolve(diff);
            visit(resolvedDiff);
          }
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Skipping transitive propagation for {} "
                + "since it is in the stop list: {}", Long.valueOf(documentId),
                reindexTracker.getStopHandlingTransitivity());
          }
        }
      }
    }
  }

  /**
   * Returns null when the page has no projectdoc document, when the old document's id is 0, when
   * no request cache exists, or when the old and new versions do not differ. So only a diff that
   * has differences leaves this method.
   */
  @Nullable
  private Diff calcDiff(final Page page)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Handling transitivity for hit " + page.getId() + " / "
          + page.getDisplayTitle());
    }

    final long documentId = page.getId();
    final ConfluenceDocument confluenceDocument =
        new PageConfluenceDocument(page);
    final ConversionContext conversionContext =
        confluenceDocument.createContext();

    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);

    // old version of the document
    final ConfluenceDocument oldConfluenceDocument =
        new PageConfluenceDocument(page);

    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Cache before fetching new document {} ({}) from request cache:\n{}",
          page.getDisplayTitle(), Long.valueOf(documentId),
          RequestThreadLocal.getCache());
    }

    // Loaded before the future cache is switched on, so it serves as the old version in the
    // comparison.
    final ProjectdocDocument oldDocument =
        services.getDocumentFor(oldConfluenceDocument, loadContext);

    if (oldDocument == null)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot transitively update page {} ({}), "
            + "since there is no projectdoc Document associated to it.",
            page.getDisplayTitle(), Long.valueOf(documentId));
      }
      return null;
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Cache before fetching new document {} ({}) from future cache:\n{}",
          page.getDisplayTitle(), Long.valueOf(documentId),
          RequestThreadLocal.getCache());
    }

    // Null when no request cache is present, which skips the comparison below.
    final ProjectdocDocument newDocument =
        getDocumentUsingFutureCache(confluenceDocument, loadContext);

    if (oldDocument.getConfluenceDocumentId() != 0 && newDocument != null)
    {
      // Both conversion contexts come from the same page context, because both versions describe
      // the same page.
      final ProjectdocDocumentDiffer differ =
          new ProjectdocDocumentDiffer(i18n, services,
              new DefaultConversionContext(page.toPageContext()),
              new DefaultConversionContext(page.toPageContext()));

      // Both properties documents share the current Confluence document; only the projectdoc
      // document differs.
      final PropertiesDocument oldPropertiesDocument =
          new PropertiesDocument(confluenceDocument, oldDocument);
      final PropertiesDocument newPropertiesDocument =
          new PropertiesDocument(confluenceDocument, newDocument);
      final Diff diff =
          differ.diff(oldPropertiesDocument, newPropertiesDocument);
      if (diff.hasDifferences())
      {
        return diff;
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Found no diffs in " + diff);
        }
      }
    }

    return null;
  }

  /**
   * Recalculates the document with the request cache in future mode and adds the result to that
   * cache. The finally block resets the flag only if it was off before, so the prior state holds
   * afterwards even when recalculation throws. Without a request cache, an error is logged and
   * null is returned.
   */
  @CheckForNull
  private ProjectdocDocument getDocumentUsingFutureCache(
      final ConfluenceDocument oldConfluenceDocument,
      final PropertiesLoadContext loadContext)
  {
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    if (cache != null)
    {
      final boolean oldUseFutureRequestCache = cache.isFutureRequestCacheInUse();
      try
      {
        cache.useFutureRequestCache(true);
        final ProjectdocDocument newDocument =
            services.getRecalculatedDocumentFor(oldConfluenceDocument,
                loadContext);
        cache.add(newDocument);

        return newDocument;
      }
      finally
      {
        if (!oldUseFutureRequestCache)
        {
          cache.useFutureRequestCache(false);
        }
      }
    }

    LOG.error("No cache present for propagating document update!");
    return null;
  }

  /**
   * Records each change's page/property pair and removes through the iterator every change whose
   * pair was recorded before, so a property reached again through a reference cycle is not
   * propagated twice. For example, a change to 42:Name passes the first time, and a later change
   * to 42:Name is removed. The same diff instance is returned, possibly with no changes left.
   */
  private Diff resolve(final Diff diff)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Resolving diffs for " + diff);
    }

    for (final Iterator<Change> i = diff.getChanges().iterator(); i.hasNext();)
    {
      final Change change = i.next();
      final VisitReason visit =
          new VisitReason(change.getDocumentId(), change.getPropertyName());
      if (!visited.add(visit))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("  Removing  " + visit);
        }
        i.remove();
      }
    }

    return diff;
  }

  /**
   * Builds an exact-reference query that matches pages referencing any property of the given
   * document. Each ref comes from Diff.calcRef and goes through MacroUtils.antiTokenize before it
   * is quoted.
   */
  private String createQueryString(final PropertiesDocument propertiesDocument)
  {
    final StringBuilder queryBuffer = new StringBuilder(2048);

    queryBuffer.append("DocumentPropertyRefs").append("Exact");

    queryBuffer.append(": (");

    final ProjectdocDocument document =
        propertiesDocument.getProjectdocDocument();
    final String spaceKey = propertiesDocument.getSpaceKey();
    final String pageTitle = propertiesDocument.getDisplayTitle();

    for (final DocumentProperty property : document.getProperties())
    {
      final String changeRef =
          Diff.calcRef(spaceKey, pageTitle, property.getName());
      queryBuffer.append(" \"").append(MacroUtils.antiTokenize(changeRef))
          .append("\" OR");
    }

    // With at least one property, the two dropped characters are the final OR. For one property
    // this gives DocumentPropertyRefsExact: ( "ref" ).
    final int length = queryBuffer.length();
    if (length >= 3)
    {
      queryBuffer.setLength(length - 2);
    }

    queryBuffer.append(')');

    return queryBuffer.toString();
  }

  /**
   * Searches pages only, starting at offset 0 with Integer.MAX_VALUE as the limit. A blank query
   * string falls back to parameters without a query. Any exception from the search is logged as a
   * warning and turns into an empty list.
   */
  private List<SearchResult> execute(final String queryString)
  {
    final SearchQueryParameters searchQueryParams;
    if (StringUtils.isNotBlank(queryString))
    {
      searchQueryParams = new SearchQueryParameters(queryString);
    }
    else
    {
      searchQueryParams = new SearchQueryParameters();
    }
    searchQueryParams.setContentType(ContentTypeEnum.PAGE);

    final ISearch search =
        buildSiteSearch(searchQueryParams, Integer.MAX_VALUE);

    final SearchResults searchResults;
    try
    {
      searchResults = services.search(search);
    }
    catch (final Exception e) // NOSONAR
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot update referenced documents: " + e.getMessage());
      }
      return Collections.emptyList();
    }

    return searchResults.getAll();
  }

  /**
   * Delegates to the updater and always starts at the first result.
   */
  private ISearch buildSiteSearch(final SearchQueryParameters searchQueryParams,
      final Integer maxLimit)
  {
    return services.buildSiteSearch(searchQueryParams, 0, maxLimit);
  }

  // --- business methods -----------------------------------------------------

  private static String createDocumentRefsQueryString(final Diff diff,
      final @Nullable String excludeSql)
  {
    // The reference part holds the whole-document refs the diff appends itself, then the ref of
    // each change that has an old document. With a non-blank exclude clause, that part is wrapped
    // in parentheses and the clause is appended right after. Example: (DocumentPropertyRefsExact:
    // ( "a" OR "b" )) followed by the clause.
    final StringBuilder queryBuffer = new StringBuilder(2048);

    final boolean hasExclude = StringUtils.isNotBlank(excludeSql);
    if (hasExclude)
    {
      queryBuffer.append('(');
    }

    queryBuffer.append("DocumentPropertyRefs")
        .append("Exact");

    queryBuffer.append(": (");

    diff.appendWholeDocumentRefs(queryBuffer);

    for (final Change change : diff.getChanges())
    {
      // Changes without an old document add no ref to the query.
      if (change.hasOldDocument())
      {
        final String changeRef = change.getRef();
        queryBuffer.append(" \"").append(MacroUtils.antiTokenize(changeRef))
            .append("\" OR");

        // For a moved document, the old ref and any non-blank new ref are both searched.
        if (diff.isMoved())
        {
          final String newChangeRef = change.getNewRef();
          if (StringUtils.isNotBlank(newChangeRef))
          {
            queryBuffer.append(" \"").append(MacroUtils.antiTokenize(newChangeRef))
                .append("\" OR");
          }
        }
      }
    }

    // Drops the two characters of the last OR before the parenthesis is closed.
    final int length = queryBuffer.length();
    if (length >= 3)
    {
      queryBuffer.setLength(length - 2);
    }

    queryBuffer.append(')');

    if (hasExclude)
    {
      queryBuffer.append(')').append(excludeSql);
    }

    final String queryString = queryBuffer.toString();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Query string: {}", queryString);
    }

    return queryString;
  }

  /**
   * Gathers the old and new doctype and name from one diff's name and doctype changes. Any missing
   * old half is filled from the diff itself, so doctype:name references can be searched.
   */
  private static final class NameRefChange
  {
    private final Diff diff;

    private String oldDoctype;

    private String oldName;

    private String newDoctype;

    private String newName;

    private NameRefChange(final Diff diff)
    {
      this.diff = diff;
    }

    /**
     * Doctype topic and name Alpha give topic:Alpha.
     */
    private String oldNameRef()
    {
      return oldDoctype + ':' + oldName;
    }

    /**
     * Pairs the new value with the old other half. A name change Alpha to Beta under topic gives
     * topic:Beta. A doctype change topic to role gives role:Alpha. With neither new value set, the
     * result is null.
     */
    @Nullable
    private String newNameRef()
    {
      if (StringUtils.isNotBlank(newDoctype))
      {
        if (StringUtils.isNotBlank(newName))
        {
          return newDoctype + ':' + newName;
        }

        return newDoctype + ':' + oldName;
      }

      if (StringUtils.isNotBlank(newName))
      {
        return oldDoctype + ':' + newName;
      }

      return null;
    }

    /**
     * All four fields stay null unless setName or setDoctype ran, so this is false when the diff
     * changed neither property.
     */
    private boolean hasChanges()
    {
      return StringUtils.isNotBlank(oldDoctype)
          || StringUtils.isNotBlank(oldName)
          || StringUtils.isNotBlank(newDoctype)
          || StringUtils.isNotBlank(newName);
    }

    /**
     * Takes the old doctype from the diff only if a doctype change has not already set it.
     */
    public void setName(final Change change)
    {
      this.oldName = change.getOldPropertyValue();
      this.newName = change.getNewPropertyValue();
      if (StringUtils.isBlank(oldDoctype))
      {
        this.oldDoctype = diff.getOldDoctype();
      }
    }

    /**
     * Overwrites any old doctype taken from the diff with the change's own value. The old name is
     * filled from the diff only if blank, so with non-blank values both call orders end with the
     * same fields.
     */
    public void setDoctype(final Change change)
    {
      this.oldDoctype = change.getOldPropertyValue();
      this.newDoctype = change.getNewPropertyValue();
      if (StringUtils.isBlank(oldName))
      {
        this.oldName = diff.getOldName();
      }
    }
  }

  /**
   * Returns null when the diff changes neither the name nor the doctype property. Otherwise it
   * queries the name-reference field for the old doctype:name and, if one can be formed, the new
   * one. The exclude clause is wrapped on as in createDocumentRefsQueryString.
   */
  @Nullable
  private String createNameRefsQueryString(final Diff diff,
      final @Nullable String excludeSql)
  {
    final String nameName = i18n.getText("projectdoc.doctype.common.name");
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");

    final NameRefChange refChange = new NameRefChange(diff);

    for (final Change change : diff.getChanges())
    {
      if (nameName.equals(change.getPropertyName()))
      {
        refChange.setName(change);
      }
      else if (doctypeName.equals(change.getPropertyName()))
      {
        refChange.setDoctype(change);
      }
    }

    if (refChange.hasChanges())
    {
      final StringBuilder queryBuffer = new StringBuilder(256);

      final String nameRefsName =
          i18n.getText("projectdoc.doctype.common.metadata.documentDoctypeNameReferences");
      // The index field is the localized metadata name normalized by Utils.normalizePropertyName,
      // followed by the Exact suffix.
      final String luceneNameRefsName =
          Utils.normalizePropertyName(nameRefsName);
      final boolean hasExclude = StringUtils.isNotBlank(excludeSql);
      if (hasExclude)
      {
        queryBuffer.append('(');
      }

      queryBuffer.append(luceneNameRefsName).append("Exact");

      queryBuffer.append(": (");

      queryBuffer.append(" \"")
          .append(MacroUtils.antiTokenize(refChange.oldNameRef())).append('"');

      final String newChangeRef = refChange.newNameRef();
      if (StringUtils.isNotBlank(newChangeRef))
      {
        queryBuffer.append(" OR \"").append(MacroUtils.antiTokenize(newChangeRef))
            .append('"');
      }

      queryBuffer.append(')');

      if (hasExclude)
      {
        queryBuffer.append(')').append(excludeSql);
      }

      return queryBuffer.toString();
    }

    return null;
  }

  /**
   * Updates the pages referencing any property of the deleted document. This query carries no
   * exclude clause.
   */
  public void visit(final PropertiesDocument deletedDocument)
  {
    final String queryString = createQueryString(deletedDocument);
    update(queryString);
  }
}
