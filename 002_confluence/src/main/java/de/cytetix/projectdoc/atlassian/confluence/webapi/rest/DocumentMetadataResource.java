/*
 * Serves authenticated users a JSON list of property names found in documents chosen by draft ID,
 * document IDs or document references. Published pages are resolved, checked for view permission
 * and loaded through the document service. A draft is instead parsed at request time, and only
 * when the current user created it. Every path appends to one shared list, which skips duplicates,
 * the optional default name and names the filter rejects, and the mode chooses all, defined or
 * artificial properties. Tagging and the select2 format then shape the response, and an unknown
 * mode, bad IDs or no source at all become bad-request responses.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DraftConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.FetchPagesFromIdsAndReferences;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.FilterSupport;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.tools.NameFilter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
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
 * Rest interface to provide property information of documents.
 */
@Path("/document-metadata")
public class DocumentMetadataResource
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory.getLogger(DocumentMetadataResource.class);

  // --- members --------------------------------------------------------------

  @Context
  private UriInfo uriInfo;

  private final AddonDescriptor addonDescriptor;
  private final ProjectdocUser user;
  private final SpaceAdminCenter spaceAdminCenter;
  private final DraftManager draftManager;
  private final PageManager pageManager;
  private final ProjectdocDocumentService documentService;
  private final XhtmlContentHandler xhtmlContent;
  private final FragmentRendererService renderer;
  private final I18nService i18nService;

  // ****************************** Inner Classes *****************************

  /**
   * The mode of the rest call.
   */
  private static enum PropertyNameMode
  {
    /**
     * All properties, defined and artificial ones.
     */
    ALL("all")
    {
      @Override
      protected Set<DocumentProperty> getProperties(
          final ProjectdocDocument projectdocDocument)
      {
        return projectdocDocument.getProperties();
      }
    },
    /**
     * Only the properties that are explicitely defined.
     */
    DEFINED("defined")
    {
      @Override
      protected Set<DocumentProperty> getProperties(
          final ProjectdocDocument projectdocDocument)
      {
        return projectdocDocument.getNonArtificialPropertiesSet();
      }
    },
    /**
     * Only artificial properties.
     */
    ARTIFICIAL("artificial")
    {
      @Override
      protected Set<DocumentProperty> getProperties(
          final ProjectdocDocument projectdocDocument)
      {
        return projectdocDocument.getArtificialPropertiesSet();
      }
    };

    // --- members ------------------------------------------------------------

    private String name;

    // --- construction ------------------------------------------------------

    PropertyNameMode(final String name)
    {
      // This is the query string the mode is selected by, separate from the constant's Java name
      // such as ALL.
      this.name = name;
    }

    // --- business methods ---------------------------------------------------

    protected abstract Set<DocumentProperty> getProperties(
        ProjectdocDocument projectdocDocument);

    /**
     * A null or blank value selects ALL; otherwise the match is exact and case-sensitive against
     * "all", "defined" and "artificial". So "Defined" throws IllegalArgumentException, and
     * getPropertyNames turns that into a bad-request response carrying this message.
     */
    private static PropertyNameMode fromString(final String value)
    {
      if (StringUtils.isBlank(value))
      {
        return ALL;
      }

      for (final PropertyNameMode mode : values())
      {
        if (mode.name.equals(value))
        {
          return mode;
        }
      }

      throw new IllegalArgumentException("Unknown property name mode '" + value
          + "'.");
    }
  }

  public final static class Select2Result
  {
    private List<Select2Name> items;

    private boolean more;

    /**
     * Converts right away, so every collected name becomes an id/text pair with identical values.
     */
    private Select2Result(final List<String> items, final boolean more)
    {
      this.items = convertStrings(items);
      this.more = more;
    }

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
     * Id and text are both the property name, so the selected value is the name itself.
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

  public DocumentMetadataResource(final AddonDescriptor addonDescriptor,
      final ProjectdocUser user, final SpaceAdminCenter spaceAdminCenter,
      final DraftManager draftManager, final PageManager pageManager,
      final ProjectdocDocumentService documentService,
      final XhtmlContentHandler xhtmlContent,
      final FragmentRendererService renderer, final I18nService i18nService)
  {
    this.addonDescriptor = addonDescriptor;
    this.user = user;
    this.spaceAdminCenter = spaceAdminCenter;
    this.draftManager = draftManager;
    this.pageManager = pageManager;
    this.documentService = documentService;
    this.xhtmlContent = xhtmlContent;
    this.renderer = renderer;
    this.i18nService = i18nService;
  }

  // ******************************** Methods *********************************

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressFBWarnings(value = "SECCRLFLOG", justification = "Sanitized!")
  public Response getPropertyNames(
      @QueryParam("draft-id") final Long draftId,
      @QueryParam("document-ids") final String documentIds,
      @QueryParam("document-refs") final String documentRefs,
      @QueryParam("space-key") final String spaceKey,
      @QueryParam("mode") final String mode,
      @QueryParam("filter") final String filter,
      @QueryParam("filter-type") final String filterType,
      @QueryParam("default-name-key") final String defaultNameKey,
      @QueryParam("format") final String format,
      @QueryParam("support-tagging") final boolean supportTagging)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Start fetching property information for document information for draft document with ID {} / document with ID {} / Refs {} in mode={} and filter={}",
          LoggingUtils.sanitize(Objects.toString(draftId), documentIds,
              documentRefs, mode, filter));
    }

    if (!user.isAuthenticated())
    {
      return addonDescriptor.respondWithNotFound();
    }

    // A draft ID of zero is treated as absent, just like a missing one.
    final boolean isDraftMode = draftId != null && draftId.intValue() != 0;
    final boolean hasDocumentIds = StringUtils.isNotBlank(documentIds);
    final boolean hasDocumentRefs = StringUtils.isNotBlank(documentRefs);

    // At least one of draft ID, document IDs or document references must be given; otherwise no
    // lookup is attempted.
    if (!isDraftMode && !hasDocumentIds && !hasDocumentRefs)
    {
      return addonDescriptor
          .respondWithBadRequest("Referenced documents are required.");
    }

    try
    {
      // Parsing happens inside the try block, so an unknown mode reaches the
      // IllegalArgumentException handler below.
      final PropertyNameMode selectedMode = PropertyNameMode.fromString(mode);

      final NameFilter nameFilter = FilterSupport.DEFAULT.create(filterType,
          filter);
      // One list gathers names from every document in turn; the 128 is only an initial capacity.
      final List<String> propertyNames = new ArrayList<String>(128);

      // Document references take precedence. When any are given, or there is no draft ID, only
      // pages are consulted; the draft is used only with a draft ID and no references.
      if (hasDocumentRefs || !isDraftMode)
      {
        handleDocumentsForMetadata(documentIds, documentRefs, spaceKey,
            defaultNameKey, selectedMode, nameFilter, propertyNames);
      }
      else
      {
        final I18NBean i18n = user.createI18n();
        final String defaultName = StringUtils.isNotBlank(defaultNameKey)
            ? i18n.getText(defaultNameKey) : null;

        // If the draft is missing or belongs to another user, the lookup falls back to pages, so
        // document IDs sent with a draft ID still supply names.
        final Draft draft = draftManager.getDraft(draftId);
        if (draft != null && isDraftOfCurrentUser(draft))
        {
          final ConfluenceDocument confluenceDocument = new DraftConfluenceDocument(
              "", draft, draft.getDraftSpaceKey());
          final ConversionContext conversionContext = confluenceDocument
              .createContext();
          final PropertiesLoadContext loadContext = PropertiesLoadContext
              .createWithContext(conversionContext);

          // The fetcher is built on each call from the resource's services and parses the draft's
          // current content rather than a stored document.
          final RequestTimeDocumentFetcher requestTimeDocumentFetcher = new RequestTimeDocumentFetcher(
              i18nService, spaceAdminCenter, documentService.getSpaceManager(),
              pageManager, documentService.getAttachmentManager(),
              documentService, renderer, documentService.getMarkerSupport(),
              xhtmlContent);
          final ProjectdocDocument projectdocDocument = requestTimeDocumentFetcher
              .parseAtRequestTime(confluenceDocument, loadContext);

          // In this branch the names keep their discovery order, and the default name is only
          // excluded, not prepended as in the page branch.
          handleProjectdocDocument(selectedMode, nameFilter, propertyNames,
              defaultName, projectdocDocument);
        }
        else
        {
          handleDocumentsForMetadata(documentIds, documentRefs, spaceKey,
              defaultNameKey, selectedMode, nameFilter, propertyNames);
        }
      }

      // With tagging, a non-blank filter text that is not already listed goes to index 0, ahead of
      // any default name. For example, [Name, Author] with filter text "Aut" becomes [Aut, Name,
      // Author].
      if (supportTagging && !StringUtils.isBlank(filter)
          && !propertyNames.contains(filter))
      {
        propertyNames.add(0, filter);
      }

      final Object namesResult;
      if ("select2".equals(format))
      {
        // Always marked as having no further results.
        namesResult = new Select2Result(propertyNames, false);
      }
      else
      {
        namesResult = propertyNames;
      }
      final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();
      try
      {
        final String result = mapper.writeValueAsString(namesResult);
        return Response.ok(result).build();
      }
      catch (final IOException e)
      {
        if (LOG.isErrorEnabled())
        {
          LOG.error("Cannot fetch document instance information.", e);
        }

        return addonDescriptor
            .respondWithInternalError("Internal error: Cannot fetch document instance information.");
      }
    }
    catch (final NumberFormatException e)
    {
      // NumberFormatException is a subclass of IllegalArgumentException, so this handler must come
      // before the general one; any such exception from the try block is reported as document IDs
      // that are not long values.
      return addonDescriptor
          .respondWithBadRequest("Document IDs are required to be long values, but was: "
              + documentIds);
    }
    catch (final IllegalArgumentException e)
    {
      // Other IllegalArgumentExceptions, such as an unknown mode, return their own message as the
      // bad-request text.
      return addonDescriptor.respondWithBadRequest(e.getMessage());
    }
  }

  /**
   * True only when both the thread's authenticated user and the draft's creator exist and have
   * equal user keys; anonymous requests and drafts without a creator never match.
   */
  private static boolean isDraftOfCurrentUser(final Draft draft)
  {
    final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
    final ConfluenceUser creator = draft.getCreator();
    return currentUser != null && creator != null
        && currentUser.getKey().equals(creator.getKey());
  }

  private void handleDocumentsForMetadata(final String documentIds,
      final String documentRefs, final String spaceKey,
      final String defaultNameKey, final PropertyNameMode selectedMode,
      final NameFilter nameFilter, final List<String> propertyNames)
  {
    // Pages come from the ID list and the reference list together, with the space key passed along
    // for the lookup.
    final List<Page> pages = FetchPagesFromIdsAndReferences
        .create(pageManager).fetchPages(documentIds, documentRefs, spaceKey);
    // When no pages are found, the shared list is left unchanged, so no default name is added
    // either.
    if (!pages.isEmpty())
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Found {} pages for {}.", Integer.valueOf(pages.size()),
            LoggingUtils.sanitize(documentIds, documentRefs));
      }

      // The default name is looked up through the user's I18N bean and is null when no key is
      // given.
      final I18NBean i18n = user.createI18n();
      final String defaultName = StringUtils.isNotBlank(defaultNameKey)
          ? i18n.getText(defaultNameKey) : null;

      for (final Page page : pages)
      {
        // Pages the user may not view are skipped without notice and add no names.
        if (user.hasPermissionsToView(page))
        {
          final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
              page);

          handleContentEntity(selectedMode, nameFilter, propertyNames,
              defaultName, confluenceDocument);
        }
      }

      // The list is sorted case-insensitively first and the default name is inserted afterwards,
      // so it stays at the front. For example, collected [b, A] with default "Name" becomes [A, b]
      // and then [Name, A, b].
      Collections.sort(propertyNames, String.CASE_INSENSITIVE_ORDER);

      // The default name is added only when the filter accepts it; it was excluded during
      // collection, so it appears once.
      if (defaultName != null && nameFilter.accept(defaultName))
      {
        propertyNames.add(0, defaultName);
      }
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Found no pages for {}.",
            LoggingUtils.sanitize(documentIds, documentRefs));
      }
    }
  }

  /**
   * Builds a conversion context for the page, wraps it as a properties load context and loads the
   * projectdoc document through the service before collecting names.
   */
  private void handleContentEntity(final PropertyNameMode selectedMode,
      final NameFilter nameFilter, final List<String> propertyNames,
      final String defaultName, final ConfluenceDocument confluenceDocument)
  {
    final ConversionContext conversionContext = confluenceDocument
        .createContext();
    final PropertiesLoadContext loadContext = PropertiesLoadContext
        .createWithContext(conversionContext);
    final ProjectdocDocument projectdocDocument = documentService
        .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);

    handleProjectdocDocument(selectedMode, nameFilter, propertyNames,
        defaultName, projectdocDocument);
  }

  private void handleProjectdocDocument(final PropertyNameMode selectedMode,
      final NameFilter nameFilter, final List<String> propertyNames,
      final String defaultName, final ProjectdocDocument projectdocDocument)
  {
    // A null document adds nothing.
    if (projectdocDocument != null)
    {
      final Set<DocumentProperty> properties = selectedMode
          .getProperties(projectdocDocument);

      for (final DocumentProperty property : properties)
      {
        final String propertyName = property.getName();
        // A name is added only if it is not the default name (the caller adds that separately),
        // the filter accepts it, and it is not already listed. The contains check scans the whole
        // list, so cost grows with the number of names.
        if ((defaultName == null || !defaultName.equals(propertyName))
            && nameFilter.accept(propertyName)
            && !propertyNames.contains(propertyName))
        {
          propertyNames.add(propertyName);
        }
      }
    }
  }
}
