/*
 * Runs document queries for the REST API and either collects the results into a DocumentsModel or
 * feeds them to a handler that the caller supplies. Both public entry points first turn their raw
 * arguments into a RefQueryParameter and a parameter map. If document ids were given, each listed
 * id is fetched directly. Otherwise space keys are required, and either an unlimited query streams
 * every hit to the handler (no paging arguments) or a paged query passes all hits along with
 * sublist parameters. Bad arguments surface as 400 responses and any other failure as 500.
 */
package de.cytetix.projectdoc.extension.webapi.rest.docs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameFilter;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.DocumentContent;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.DocumentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryExecuter;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentsModel;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseException;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandType;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandTypes;
import de.cytetix.projectdoc.extension.webapi.rest.types.ResourceMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DocumentProcessor
{
  private static final Logger LOG =
      LoggerFactory.getLogger(DocumentProcessor.class);

  private final CoreMacroServices core;
  private final ProjectdocUser user;
  private final PageManager pageManager;
  private final XhtmlContentHandler xhtmlContent;
  private final SpaceAdminCenter spaceAdminCenter;
  private final SpaceManager spaceManager;
  /**
   * Built from the same core services, and used to load single documents by id and to render their
   * properties.
   */
  private final DocumentHelper documentHelper;
  /**
   * Supplies the query executors for both the unlimited and the paged query paths.
   */
  private final QueryHelper queryHelper;

  /**
   * Every collaborator except the query helper is taken from the core services, so all of them
   * share one user context.
   */
  private DocumentProcessor(final CoreMacroServices core,
      final QueryHelper queryHelper)
  {
    this.core = core;
    this.user = core.getUser();

    this.pageManager = core.getPageManager();
    this.xhtmlContent = core.getXhtmlContentService();
    this.spaceAdminCenter = core.getSpaceAdminCenter();
    this.spaceManager = core.getSpaceManager();
    this.documentHelper = DocumentHelper.create(core);
    this.queryHelper = queryHelper;
  }

  // --- members --------------------------------------------------------------

  public static final class RefQueryParameter
  {
    /**
     * Null means no start was requested; getStartIndex then reports 0.
     */
    private final Integer startIndex;

    /**
     * Null means no page size was requested; getMaxResults then reports 10, unless the constructor
     * derived a size from the id list.
     */
    private final Integer maxResult;

    /**
     * Parsed from the comma-separated id string. If construction completes this list is non-null,
     * though it may be empty.
     */
    private final List<Long> ids;

    public final String idsAsString;

    public final ExpandTypes expandTypes;

    public final ResourceMode mode;

    private RefQueryParameter(final Integer startIndex, final Integer maxResult,
        final String idsAsString, final String expandString,
        final ResourceMode mode) throws IllegalArgumentException
    {
      this.startIndex = startIndex;
      this.idsAsString = idsAsString;
      this.ids = createIdList(idsAsString);
      // If no page size is given but ids are, the size becomes the id count, so every listed id is
      // returned rather than only the first 10. For example, ids "5,7,9" give maxResult 3. This
      // also makes hasConstraints return true.
      if (maxResult == null && !ids.isEmpty())
      {
        this.maxResult = Integer.valueOf(ids.size());
      }
      else
      {
        this.maxResult = maxResult;
      }
      this.expandTypes = ExpandType.createSet(expandString);
      this.mode = mode;
    }

    public RefQueryParameter(final ResourceMode mode)
    {
      this(null, null, null, null, mode);
    }

    /**
     * Decides whether a space query takes the paged runQuery path (true) or the unlimited
     * runAllQuery path (false).
     */
    public boolean hasConstraints()
    {
      return startIndex != null || maxResult != null;
    }

    public boolean expand(final ExpandType type)
    {
      return expandTypes.expand(type);
    }

    public boolean expandsAny(final ExpandType... types)
    {
      return expandTypes.expandsAny(types);
    }

    /**
     * Each comma-separated piece must parse as a long. The first piece that fails aborts
     * construction with an IllegalArgumentException, which the public methods turn into a 400
     * response.
     */
    private List<Long> createIdList(final String idsAsString)
        throws IllegalArgumentException
    {
      final String[] strings = Utils.splitByComma(idsAsString);
      final List<Long> ids = new ArrayList<Long>(strings.length);

      for (final String idString : strings)
      {
        try
        {
          final long id = Long.parseLong(idString);
          ids.add(Long.valueOf(id));
        }
        catch (final NumberFormatException e)
        {
          throw new IllegalArgumentException(
              "Cannot parse " + idString + " as document reference.");
        }
      }

      return ids;
    }

    public boolean hasIds()
    {
      return ids != null && !ids.isEmpty();
    }

    public int getStartIndex()
    {
      return startIndex != null ? startIndex.intValue() : 0;
    }

    public int getMaxResults()
    {
      return maxResult != null ? maxResult.intValue() : 10;
    }

    public int getIdCount()
    {
      return ids.size();
    }

    public Long getId(final int index)
    {
      return ids.get(index);
    }
  }

  /**
   * Collects one content-enriched document per query hit, in arrival order, so that
   * createDocumentsModel can build the response from them afterwards.
   */
  private final class Handler extends AbstractWebApiDocumentHandler
  {
    private final I18NBean i18n;

    private final List<ContentAttachedPropertiesDocument> documents =
        new ArrayList<ContentAttachedPropertiesDocument>();

    private Handler(final I18NBean i18n, final List<String> selectedProperties,
        final PropertyNameFilter propertyNameFilter,
        final RefQueryParameter refQueryParameters)
    {
      super(xhtmlContent, selectedProperties, propertyNameFilter,
          refQueryParameters);
      this.i18n = i18n;
    }

    @Override
    public void handle(final PropertiesDocument document)
    {
      // A new fetcher is created for each document, so no fetcher state carries over from one
      // document to the next.
      final StatefulDocumentPropertyFetcher fetcher =
          new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
              pageManager, xhtmlContent, i18n);
      final ContentAttachedPropertiesDocument attachedDocument =
          createDocumentWithContent(selectedProperties, propertyNameFilter,
              refQueryParameters, i18n, fetcher, document);

      documents.add(attachedDocument);
    }

    @Override
    protected List<ContentAttachedPropertiesDocument> getDocuments()
    {
      return documents;
    }
  }

  // --- construction ---------------------------------------------------------

  public static DocumentProcessor create(final CoreMacroServices core,
      final QueryHelper queryHelper)
  {
    return new DocumentProcessor(core, queryHelper);
  }

  // --- business -------------------------------------------------------------

  private DocumentsModel runAllQuery(final I18NBean i18n,
      final Map<String, String> parameters,
      final PropertyNameFilter propertyNameFilter,
      final RefQueryParameter refQueryParameters)
      throws MacroExecutionException
  {
    final List<String> selectedProperties = fetchSelectedProperties(parameters);

    final Handler handler = new Handler(i18n, selectedProperties,
        propertyNameFilter, refQueryParameters);

    // A numeric max-hit-count sets a sublist that starts at 0 and whose total and page size both
    // equal that count. For example, "20" gives (20, 0, 20). A value that does not parse is
    // ignored, and the query runs without a sublist.
    final String entitiesCountString = parameters.get("max-hit-count");
    if (entitiesCountString != null)
    {
      try
      {
        final int entitiesCount = Integer.parseInt(entitiesCountString);
        handler.setSublistParameters(new WebApiDocumentHandler.SublistParameters(
            entitiesCount, 0, entitiesCount));
      }
      catch (final NumberFormatException e)
      {
        // it's ok, we'll do a normal query
      }
    }

    // Delegates to the overload that takes a handler; the results are read back from this handler
    // only after the query has finished.
    runAllQuery(i18n, parameters, propertyNameFilter, refQueryParameters,
        handler);
    final DocumentsModel documentsModel =
        handler.createDocumentsModel(selectedProperties);

    return documentsModel;
  }

  private DocumentsModel runQuery(final I18NBean i18n,
      final Map<String, String> parameters,
      final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter,
      final RefQueryParameter refQueryParameters)
      throws MacroExecutionException
  {
    // Paged variant: runQuery sets the handler's sublist itself before handing documents over.
    final Handler handler = new Handler(i18n, selectedProperties,
        propertyNameFilter, refQueryParameters);

    runQuery(parameters, propertyNameFilter, refQueryParameters, handler);
    final DocumentsModel documentsModel =
        handler.createDocumentsModel(selectedProperties);

    return documentsModel;
  }

  public DocumentsModel fetchDocumentsModel(
      final ResponseCreator responseCreator, final String select,
      final String from, final String where, final String sortBy,
      final String expandString,
      final PropertyNameFilter propertyNameFilter, final Integer maxHitCount,
      final Integer startIndex, final Integer maxResult,
      final String idsAsString, final String resourceMode)
      throws ResponseException
  {
    try
    {
      final ResourceMode mode = ResourceMode.fromString(resourceMode);
      // Invalid ids or an unknown mode throw an IllegalArgumentException here, which the catch
      // block below maps to 400.
      final RefQueryParameter refQueryParameters =
          new RefQueryParameter(startIndex, maxResult, idsAsString,
              expandString, mode);
      final Map<String, String> parameters =
          createParameters(select, from, where, sortBy);
      final List<String> selectedProperties =
          fetchSelectedProperties(parameters);
      // Without ids the request must name spaces. With ids, the space, where and sort arguments
      // play no part in choosing documents.
      if (StringUtils.isBlank(idsAsString))
      {
        final String spaceKeys = parameters.get("space-keys");
        if (spaceKeys != null)
        {
          // An explicit maxHitCount takes precedence; otherwise the page size doubles as the hit
          // limit handed to the query.
          if (maxHitCount != null)
          {
            parameters.put("max-hit-count", String.valueOf(maxHitCount));
          }
          else if (maxResult != null)
          {
            parameters.put("max-hit-count", String.valueOf(maxResult));
          }

          final I18NBean i18n = user.createI18n();
          // With no start and no size, every hit is streamed through runAllQuery; any start or
          // size switches to the paged runQuery.
          if (!refQueryParameters.hasConstraints())
          {
            final DocumentsModel documentsModel =
                runAllQuery(i18n, parameters, propertyNameFilter,
                    refQueryParameters);
            return documentsModel;
          }
          final DocumentsModel documentsModel =
              runQuery(i18n, parameters, selectedProperties, propertyNameFilter,
                  refQueryParameters);
          return documentsModel;
        }

        throw new ResponseException(Response.Status.BAD_REQUEST,
            "Please specify the keys of spaces to select from."
                + " Set 'from' to '@all' if you need to fetch from all spaces.");
      }

      final I18NBean i18n = user.createI18n();
      final DocumentsModel documentsModel =
          runQuery(i18n, parameters, selectedProperties, propertyNameFilter,
              refQueryParameters);
      return documentsModel;
    }
    catch (final IllegalArgumentException e)
    {
      throw new ResponseException(Response.Status.BAD_REQUEST, e.getMessage());
    }
    catch (final ResponseException e)
    {
      throw e;
    }

    catch (final Exception e)
    {
      e.printStackTrace();
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot fetch documents: " + e.getMessage(), e);
      }
      // The 500 response carries no message; the cause appears only on stderr and in the log.
      throw new ResponseException(Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  public void processDocumentsModel(final ResponseCreator responseCreator,
      final String select, final String from, final String where,
      final String sortBy, final String expandString,
      final PropertyNameFilter propertyNameFilter, final Integer maxHitCount,
      final Integer startIndex, final Integer maxResult,
      final String idsAsString, final String resourceMode,
      final WebApiDocumentHandler handler) throws ResponseException
  {
    try
    {
      final ResourceMode mode = ResourceMode.fromString(resourceMode);
      final RefQueryParameter refQueryParameters =
          new RefQueryParameter(startIndex, maxResult, idsAsString,
              expandString, mode);
      final Map<String, String> parameters =
          createParameters(select, from, where, sortBy);
      if (StringUtils.isBlank(idsAsString))
      {
        final String spaceKeys = parameters.get("space-keys");
        if (spaceKeys != null)
        {
          if (maxHitCount != null)
          {
            parameters.put("max-hit-count", String.valueOf(maxHitCount));
            // Unlike fetchDocumentsModel, only maxHitCount (not maxResult) sets max-hit-count
            // here. It also sets the sublist on the caller's handler, which the paged runQuery
            // replaces with its own.
            handler.setSublistParameters(
                new WebApiDocumentHandler.SublistParameters(
                    maxHitCount.intValue(), 0, maxHitCount.intValue()));
          }

          if (!refQueryParameters.hasConstraints())
          {
            // An i18n bean is created only for this path, because runQuery creates its own.
            final I18NBean i18n = user.createI18n();
            runAllQuery(i18n, parameters, propertyNameFilter, refQueryParameters,
                handler);
            return;
          }
          runQuery(parameters, propertyNameFilter, refQueryParameters, handler);
          return;
        }

        throw new ResponseException(Response.Status.BAD_REQUEST,
            "Please specify the keys of spaces to select from."
                + " Set 'from' to '@all' if you need to fetch from all spaces.");
      }

      // An id request ignores the space arguments and goes straight to the id branch of runQuery.
      runQuery(parameters, propertyNameFilter, refQueryParameters, handler);
      return;
    }
    catch (final IllegalArgumentException e)
    {
      throw new ResponseException(Response.Status.BAD_REQUEST, e.getMessage());
    }
    catch (final ResponseException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot fetch documents: " + e.getMessage(), e);
      }
      throw new ResponseException(Response.Status.INTERNAL_SERVER_ERROR);
    }

  }

  /**
   * Pages through ids or through query hits over the half-open window [startIndex, startIndex +
   * maxResult).
   */
  private void runQuery(final Map<String, String> parameters,
      final PropertyNameFilter propertyNameFilter,
      final RefQueryParameter refQueryParameters,
      final WebApiDocumentHandler handler) throws MacroExecutionException
  {
    final int startIndex = refQueryParameters.getStartIndex();
    final int maxResult = refQueryParameters.getMaxResults();
    final int endIndex = startIndex + maxResult;
    I18NBean i18n = user.createI18n();

    // For example, with 5 ids, start 2 and max 10, the end of 10 is past the count, so ids at
    // positions 2 to 4 are used. A start of 5 or more returns with nothing handled.
    if (refQueryParameters.hasIds())
    {
      final int entitiesCount = refQueryParameters.ids.size();
      if (startIndex >= entitiesCount)
      {
        return;
      }

      final List<Long> requestedIds;
      if (endIndex >= entitiesCount)
      {
        requestedIds = refQueryParameters.ids.subList(startIndex, entitiesCount);
      }
      else
      {
        requestedIds = refQueryParameters.ids.subList(startIndex, endIndex);
      }

      for (final Long id : requestedIds)
      {
        final PropertiesDocument propertiesDocument =
            documentHelper.fetchDocument(id);
        // Ids that resolve to no document, or to a page the user may not view, are skipped
        // silently, so a page can hold fewer documents than requested.
        if (propertiesDocument != null
            && user.hasPermissionsToView(propertiesDocument.getPage()))
        {
          handler.handle(propertiesDocument);
        }
      }
    }
    else
    {
      // The query runs without a limit so that the total hit count is known before the page size
      // is computed.
      final QueryExecuter executor =
          queryHelper.createUnlimitedQueryExecutor(i18n, parameters);
      final List<PropertiesDocument> entities = executor.execute();
      final int entitiesCount = entities.size();

      if (startIndex >= entitiesCount)
      {
        return;
      }

      final int pageSize;
      if (endIndex >= entitiesCount)
      {
        // For example, 25 hits with start 20 and max 10 give a page size of 5; with start 10 the
        // page size stays 10.
        pageSize = entitiesCount - startIndex;
      }
      else
      {
        pageSize = maxResult;
      }
      handler.setSublistParameters(new WebApiDocumentHandler.SublistParameters(
          entitiesCount, startIndex, pageSize));

      // Every hit is passed on; this loop does not slice the list, and paging rests entirely on
      // the sublist parameters given to the handler above.
      for (final PropertiesDocument document : entities)
      {
        handler.handle(document);
      }
    }
  }

  /**
   * Wraps a query hit with optional rendered properties and section content, depending on which
   * expand types were requested.
   */
  ContentAttachedPropertiesDocument createDocumentWithContent(
      final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter,
      final RefQueryParameter refQueryParameters, final I18NBean i18n,
      final StatefulDocumentPropertyFetcher fetcher,
      final PropertiesDocument entity)
  {
    ConversionContext conversionContext = null;
    // Only a PROPERTY expand renders all document properties, and it creates the conversion
    // context that a SECTION expand can then reuse.
    if (refQueryParameters.expand(ExpandType.PROPERTY))
    {
      conversionContext = entity.createContext();
      documentHelper.renderAllProperties(conversionContext,
          entity.getProjectdocDocument());
    }

    final DocumentContent documentContent;
    if (refQueryParameters.expand(ExpandType.SECTION))
    {
      // A SECTION expand without a PROPERTY expand still needs a context, so one is created here.
      if (conversionContext == null)
      {
        conversionContext = entity.createContext();
      }
      final String confluencePageFragment =
          entity.getConfluenceDocument().getContent();
      // Section content is taken from the page's stored body and then filtered and rendered
      // according to the resource mode.
      documentContent = transform(xhtmlContent, selectedProperties,
          propertyNameFilter, refQueryParameters.mode,
          fetcher.getIdentifiedContent(conversionContext,
              confluencePageFragment),
          conversionContext);
    }
    else
    {
      // Without a SECTION expand the document carries empty content.
      documentContent = new DocumentContent();
    }

    final ContentAttachedPropertiesDocument document =
        new ContentAttachedPropertiesDocument(i18n, entity, documentContent);
    return document;
  }

  /**
   * Only the RENDERED and NORMALIZED_RENDERED modes filter and convert sections; every other mode
   * returns the identified content unchanged and unfiltered.
   */
  public static DocumentContent transform(final XhtmlContentHandler xhtmlContent,
      final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter, final ResourceMode mode,
      final DocumentContent identifiedContent,
      final ConversionContext conversionContext)
  {
    switch (mode)
    {
      case RENDERED:
      case NORMALIZED_RENDERED:
      {
        final java.util.List<IdentifiedContent> identifiedContents =
            new ArrayList<IdentifiedContent>(identifiedContent.getSize());

        for (final IdentifiedContent content : identifiedContent)
        {
          final String title = content.getMarker();
          // An explicitly selected section is always kept. When nothing is selected, the property
          // name filter decides instead.
          if (selectedProperties.contains(title)
              || (selectedProperties.isEmpty()
                  && propertyNameFilter.acceptName(title)))
          {
            try
            {
              final String html = xhtmlContent.convertStorageToView(
                  content.getContent(), conversionContext);
              final IdentifiedContent newContent =
                  IdentifiedContent.copy(content, html);
              identifiedContents.add(newContent);
            }
            catch (final Exception e)
            {
              // A section that fails to convert is logged and left out, so one bad section does
              // not fail the whole document.
              if (LOG.isErrorEnabled())
              {
                LOG.error("Cannot convert content to HTML: "
                    + content.getContent() + " - " + e.getMessage());
              }
            }
          }
        }

        return new DocumentContent(identifiedContents);
      }

      default:
        return identifiedContent;
    }
  }

  /**
   * Returns the comma-split values of the select parameter, or a new empty list when the map is
   * null or empty or the select value is blank.
   */
  private static List<String> fetchSelectedProperties(
      final Map<String, String> parameters)
  {
    if (parameters != null && !parameters.isEmpty())
    {
      final String selectString = parameters.get("select");
      if (StringUtils.isNotBlank(selectString))
      {
        final String[] selectArray = Utils.splitByComma(selectString);
        // The list that Arrays.asList returns is fixed-size, so callers cannot add to or remove
        // from it.
        final List<String> select = Arrays.asList(selectArray);
        return select;
      }
    }

    return new ArrayList<String>(0);
  }

  private void runAllQuery(final I18NBean i18n,
      final Map<String, String> parameters,
      final PropertyNameFilter propertyNameFilter,
      final RefQueryParameter refQueryParameters,
      final DocumentHandler handler) throws MacroExecutionException
  {
    final QueryExecuter executor =
        queryHelper.createUnlimitedQueryExecutor(i18n, parameters);
    // The executor hands each hit to the handler in turn, instead of returning a list.
    executor.execute(handler);
  }

  /**
   * Blank arguments are left out of the map, so a blank from leaves no space-keys entry, which the
   * public methods reject with 400.
   */
  private Map<String, String> createParameters(final String select,
      final String from, final String where, final String sortBy)
  {
    final Map<String, String> parameters = new HashMap<String, String>();
    if (StringUtils.isNotBlank(select))
    {
      parameters.put("select", select);
    }
    if (StringUtils.isNotBlank(from))
    {
      // The REST argument from is stored under the query parameter name space-keys.
      parameters.put("space-keys", from);
    }
    if (StringUtils.isNotBlank(where))
    {
      parameters.put("where", where);
    }
    if (StringUtils.isNotBlank(sortBy))
    {
      parameters.put("sort-by", sortBy);
    }

    return parameters;
  }

}
