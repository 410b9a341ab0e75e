/*
 * Applies PATCH changes (property and section edits) to projectdoc documents stored as Confluence
 * pages, and builds read models of single documents. The bulk path runs a query through
 * DocumentProcessor, which passes each matched document to the inner Handler. The Handler edits
 * each document independently and records its outcomes in one PatchResponseBuilder that
 * patchDocuments shares with it. The single-document, property and section paths all follow the
 * same order: load the page, check write permission, evaluate conditional headers, edit through a
 * PageManipulator, then call storePageTo. Services such as the page manager and user are taken
 * from CoreMacroServices once, at construction.
 */
package de.cytetix.projectdoc.extension.webapi.rest;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControlChangeSpecification;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyNameFilter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.DocumentContent;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator.Metadata;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.Section;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.SectionLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.SectionLocator.Position;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.SectionLocator.SectionRef;
import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.PageStoreException;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.webapi.rest.docs.ContentAttachedPropertiesDocument;
import de.cytetix.projectdoc.extension.webapi.rest.docs.DocumentHelper;
import de.cytetix.projectdoc.extension.webapi.rest.docs.DocumentProcessor;
import de.cytetix.projectdoc.extension.webapi.rest.docs.QueryHelper;
import de.cytetix.projectdoc.extension.webapi.rest.docs.WebApiDocumentHandler;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.status.PatchResponseBuilder;
import de.cytetix.projectdoc.extension.webapi.rest.response.DefaultResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.PropertiesResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseConfig;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseCreator;
import de.cytetix.projectdoc.extension.webapi.rest.response.ResponseException;
import de.cytetix.projectdoc.extension.webapi.rest.types.AdditionalResponseStatusCodes;
import de.cytetix.projectdoc.extension.webapi.rest.types.ContentType;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandType;
import de.cytetix.projectdoc.extension.webapi.rest.types.ExpandTypes;
import de.cytetix.projectdoc.extension.webapi.rest.types.HttpHeaderHelper;
import de.cytetix.projectdoc.extension.webapi.rest.types.ResourceMode;
import de.cytetix.projectdoc.extension.webapi.rest.types.RevisionTagUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embodies the processing work done by
 * {@link ProjectdocDocumentResource}
 * service.
 */
class ProjectdocDocumentResourceProcessor {
  // ********************************* Fields *********************************

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocDocumentResourceProcessor.class);

  /**
   * Information about the current URI information.
   */
  private final UriInfo uriInfo;

  /**
   * The addonDescriptor which can be used to create responses.
   */
  private final AddonDescriptor addonDescriptor;

  /**
   * The services provided by the macro.
   */
  private final CoreMacroServices core;

  /**
   * Access to the current user.
   */
  private final ProjectdocUser user;

  /**
   * The page manager to load (and store) pages.
   */
  private final PageManager pageManager;

  /**
   * Helps rendering content.
   */
  private final XhtmlContentHandler xhtmlContent;

  /**
   * Manages spaces.
   */
  private final SpaceManager spaceManager;

  /**
   * Manages the space admin center.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Deals with HTTP headers.
   */
  private final HttpHeaderHelper headersHelper;

  /**
   * Helps with processsing the query.
   */
  private final QueryHelper queryHelper;

  // ****************************** Inner Classes *****************************

  /**
   * Special handling of the applying patch to document models.
   */
  private final class Handler implements WebApiDocumentHandler {
    /**
     * One Handler serves a whole bulk request: the same metadata and patch input are applied to
     * every matched document, and every outcome goes into the builder that patchDocuments later
     * turns into the response.
     */
    private final Metadata metadata;
    private final DocumentInputModel document;
    private final PatchResponseBuilder patchResponseBuilder;

    /**
     * Only patchDocuments creates a Handler, passing the builder it will read after the query
     * finishes.
     */
    private Handler(final Metadata metadata, final DocumentInputModel document,
        final PatchResponseBuilder patchResponseBuilder) {
      this.metadata = metadata;
      this.document = document;
      this.patchResponseBuilder = patchResponseBuilder;
    }

    /**
     * Receives one matched document at a time. A page that no longer exists or that the user may
     * not write is skipped without adding any entry to the builder, so it does not appear in the
     * response at all.
     */
    @Override
    public void handle(final PropertiesDocument resultDocument) {
      final long documentId = resultDocument.getDocumentId();
      final Page page = pageManager.getPage(documentId);
      if (page == null) {
        return;
      }

      if (!user.hasPermissionsToWrite(page)) {
        return;
      }

      // The precondition is checked against the last modification date of the matched page. A
      // failed check records the status the helper returned and leaves this document unchanged.
      if (headersHelper.isConditionalRequest()) {
        final Date documentLastModified = page.getLastModificationDate();
        final Response response =
            headersHelper.evaluatePrecondition(documentLastModified);
        if (response != null) {
          final int status = response.getStatus();
          patchResponseBuilder.failure(documentId, Integer.valueOf(status),
              "Update check failed for document.");
          return;
        }
      }

      // The manipulator gathers edits in memory; the page is not persisted until storePageTo runs
      // at the end, and only if at least one edit applied.
      final PageManipulator manipulator = PageManipulator.from(page, metadata);
      // Set by the first property or section that applies. It keeps the per-item success entry to
      // one per document and decides whether the page is stored at all.
      boolean atLeastOnApplied = false;

      final List<PropertyInputModel> properties = document.getProperties();
      for (final PropertyInputModel property : properties) {
        final String name = property.getName();
        // An adding position fails with 400 when the name already exists in the document as it was
        // fetched for the query. The item is then skipped and the loop goes on with the next
        // property.
        if (property.getPosition().isAdding()) {
          final DocumentProperty existingProperty =
              resultDocument.getProperty(name);
          if (null != existingProperty) {
            final PropertyInputModel datum = property;
            patchResponseBuilder.failure(Long.valueOf(documentId),
                Integer.valueOf(Status.BAD_REQUEST.getStatusCode()),
                "Failed to apply property: Property cannot be added since"
                    + " a property with the name '" + name + "' already exists.",
                datum);
            continue;
          }
        }
        final String value = property.getValue();
        final String controls = property.getControls();
        // The locator is built from the property's own name, so the name in the body selects the
        // property that gets changed.
        final PropertyLocator locator = property.getLocator(name);

        // A false result means the locator did not match anything on the page. It is recorded as
        // 404 for this item only.
        final boolean applied =
            manipulator.setPropertyVerbatim(locator, name, value, controls);

        if (!applied) {
          final PropertyInputModel datum = property;
          patchResponseBuilder.failure(Long.valueOf(documentId),
              Integer.valueOf(Status.NOT_FOUND.getStatusCode()),
              "Failed to apply property.", datum);
          continue;
        }

        // Only the first applied item gets a success entry. Items applied after it are stored with
        // the page but are not listed one by one.
        if (!atLeastOnApplied) {
          final PropertyInputModel datum = property;
          patchResponseBuilder.success(Long.valueOf(documentId),
              Integer.valueOf(Status.OK.getStatusCode()),
              "Applied property successfully.", datum);
          atLeastOnApplied = true;
        }
      }

      // Sections are applied after properties, on the same manipulator, so they act on the page as
      // already changed by the property edits.
      final List<SectionInputModel> sections = document.getSections();
      for (final SectionInputModel sectionModel : sections) {
        final Section section = SectionInputModel.toSection(sectionModel);
        final boolean applied = manipulator.applySection(section);

        if (!applied) {
          final SectionInputModel datum = sectionModel;
          patchResponseBuilder.failure(Long.valueOf(documentId),
              Integer.valueOf(Status.NOT_FOUND.getStatusCode()),
              "Cannot apply section.", datum);
          continue;
        }

        if (!atLeastOnApplied) {
          final SectionInputModel datum = sectionModel;
          patchResponseBuilder.success(Long.valueOf(documentId),
              Integer.valueOf(Status.OK.getStatusCode()),
              "Applied section successfully.", datum);
          atLeastOnApplied = true;
        }
      }

      // A document is stored whenever at least one item applied, even if other items failed. Bulk
      // patching is partial per document, unlike patch, which stores nothing once any item fails.
      if (atLeastOnApplied) {
        try {
          manipulator.storePageTo(pageManager);
          patchResponseBuilder.success(documentId);
        } catch (final PageStoreException e) {
          // A failed store is recorded as 500 for this document with the exception message. Other
          // documents in the same request are not affected.
          patchResponseBuilder.failure(
              documentId, Integer.valueOf(
                  javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR
                      .getStatusCode()),
              e.getMessage());
        }
      }

    }

    /**
     * The bulk patch works on whole documents, so sublist parameters from the query are ignored.
     */
    @Override
    public void setSublistParameters(
        final WebApiDocumentHandler.SublistParameters sublistParameters) {
      // nothing todo
    }
  }

  // ****************************** Initialization ****************************

  private ProjectdocDocumentResourceProcessor(final UriInfo uriInfo,
      final AddonDescriptor addonDescriptor, final CoreMacroServices core,
      final HttpHeaderHelper headersHelper, final QueryHelper queryHelper) {
    this.uriInfo = uriInfo;
    this.addonDescriptor = addonDescriptor;
    this.core = core;
    // All Confluence services are read from core once, here, and reused for every call on this
    // instance.
    this.user = core.getUser();
    this.pageManager = core.getPageManager();
    this.xhtmlContent = core.getXhtmlContentService();
    this.spaceManager = core.getSpaceManager();
    this.spaceAdminCenter = core.getSpaceAdminCenter();
    this.headersHelper = headersHelper;
    this.queryHelper = queryHelper;
  }

  /**
   * Static factory; callers never use the constructor directly.
   */
  public static ProjectdocDocumentResourceProcessor create(
      final UriInfo uriInfo, final AddonDescriptor addonDescriptor,
      final CoreMacroServices core, final HttpHeaderHelper headersHelper,
      final QueryHelper queryHelper) {
    return new ProjectdocDocumentResourceProcessor(uriInfo, addonDescriptor,
        core, headersHelper, queryHelper);
  }

  // ****************************** Business Methods **************************

  Response patchDocuments(final Request request, final HttpHeaders headers,
      final String from, final String where, final String idList,
      final ResponseConfig responseConfig, final Metadata metadata,
      final DocumentInputModel document) {
    // The patch query only selects documents by from, where and the ID list. Selection, sorting,
    // expansion, paging and resource mode stay null, so every matched document is handed to the
    // handler.
    final String select = null;
    final String sortBy = null;
    final String expand = null;

    final Integer maxHitCount = null;
    final Integer startIndex = null;
    final Integer maxResult = null;
    final String resourceMode = null;

    // The null query values are skipped by logQueryRequest, so the log shows only from, where and
    // id-list.
    if (LOG.isDebugEnabled()) {
      logQueryRequest(select, from, where, sortBy, maxHitCount, expand,
          startIndex, maxResult, idList);
    }

    // The builder is shared with the handler, which fills it during processing; it is read only
    // after processDocumentsModel returns.
    final PatchResponseBuilder patchResponseBuilder =
        new PatchResponseBuilder(addonDescriptor);
    final Handler handler =
        new Handler(metadata, document, patchResponseBuilder);

    final ResponseCreator responseCreator =
        new DefaultResponseCreator(uriInfo, request, responseConfig);
    // A filter built without a pattern is passed to the query.
    final PropertyNameFilter propertyNameFilter = new PropertyNameFilter();
    final DocumentProcessor processor =
        DocumentProcessor.create(core, queryHelper);
    // Drives the query and calls handler.handle for each matched document. The ResponseCreator is
    // only needed to satisfy this call, because the response actually returned comes from the
    // patch builder.
    processor.processDocumentsModel(responseCreator, select, from, where,
        sortBy, expand, propertyNameFilter, maxHitCount, startIndex, maxResult,
        idList, resourceMode, handler);

    // The response combines the entries of all documents handled, so it can mix successes and
    // failures.
    return patchResponseBuilder.createResponse();
  }

  /**
   * The ID from the path overwrites any ID in the body before the shared patch logic runs.
   */
  Response patchDocument(final Request request, final HttpHeaders headers,
      final Long id, final String expand, final String resourceMode,
      final ResponseConfig responseConfig, final Metadata metadata,
      final DocumentInputModel document) {
    document.setId(id);
    return patch(request, headers, expand, resourceMode, responseConfig,
        metadata, document);
  }

  /**
   * Applies every property and section change to one page as a single unit: if any change fails,
   * nothing is stored. On success it returns the updated document as read back from storage.
   */
  Response patch(final Request request, final HttpHeaders headers,
      final String expandString, final String resourceMode,
      final ResponseConfig responseConfig, final Metadata metadata,
      final DocumentInputModel document) {
    try {
      final Long pageId = document.getId();

      // An unknown resource mode, like any other IllegalArgumentException raised inside this try
      // block, is answered with 400 by the catch at its end.
      final ResourceMode mode = ResourceMode.fromString(resourceMode);

      final Page page = pageManager.getPage(pageId.longValue());
      // A missing page and a page without write permission both get 404, so the response does not
      // tell the caller which case occurred.
      if (page == null || !user.hasPermissionsToWrite(page)) {
        return addonDescriptor.respondWithNotFound(request);
      }

      // The localisation bean is created before any changes are made and is used later to render
      // the response document.
      final I18NBean i18n = user.createI18n();
      

      // Evaluated against the loaded page before any change. A non-null response from the helper
      // is returned unchanged and the page is left as it was.
      if (headersHelper.isConditionalRequest()) {
        final Response response = headersHelper.evaluatePrecondition(page);
        if (response != null) {
          return response;
        }
      }

      final PageManipulator manipulator = PageManipulator.from(page, metadata);

      final PatchResponseBuilder patchResponseBuilder =
          new PatchResponseBuilder(addonDescriptor);

      // Both steps record an entry for every failing item. Properties run first, so section edits
      // see the page as changed by them.
      applyProperties(document, pageId, manipulator, patchResponseBuilder);
      applySections(document, pageId, manipulator, patchResponseBuilder);

      // Any failure adds a summary entry with the multi-status code and returns a conflict
      // response. The manipulator is never stored, so all the edits already made in memory are
      // dropped.
      if (patchResponseBuilder.hasFailures()) {
        patchResponseBuilder.failure(pageId.longValue(),
            Integer.valueOf(AdditionalResponseStatusCodes.MULTI_STATUS
                .getStatusCode()),
            "Some changes failed! Everything is rolledback.");
        return patchResponseBuilder.createConflictResponse();
      }

      try {
        // Only reached when every item applied.
        manipulator.storePageTo(pageManager);
      } catch (final PageStoreException e) {
        patchResponseBuilder.failure(pageId.longValue(),
            Integer.valueOf(
                javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR
                    .getStatusCode()),
            "Failed to update document: " + e.getMessage());
        return patchResponseBuilder.createResponse();
      }

      // The document is fetched again after storing, so the response shows the stored state rather
      // than the patch input.
      final DocumentHelper documentHelper = DocumentHelper.create(core);
      final PropertiesDocument propertiesDocument =
          documentHelper.fetchDocument(pageId);
      if (propertiesDocument != null) {
        final PropertyNameFilter propertyNameFilter =
            new PropertyNameFilter();
        // The expand string decides whether sections are included in the returned model.
        final ExpandTypes expandTypes = ExpandType.createSet(expandString);
        final ContentAttachedPropertiesDocument documentWithContent =
            attachContentToDocument(i18n, new ArrayList<>(0),
                propertyNameFilter, expandTypes, mode, documentHelper,
                propertiesDocument);
        final ConversionContext conversionContext =
            propertiesDocument.createContext();
        final SectionModel.Renderer renderer = new SectionModel.Renderer(
            xhtmlContent, conversionContext, mode);
        final DocumentModel responseDocument =
            new DocumentModel(propertyNameFilter, expandTypes, renderer,
                documentWithContent);

        final ResponseCreator responseCreator =
            new DefaultResponseCreator(uriInfo, request, responseConfig);
        // When the client asks for properties format, the body is built from name/value pairs. Its
        // comment joins space key and title, so space key DOC and title Intro give the comment
        // DOC.Intro.
        if (ContentType.isPropertiesRequested(headers)) {
          final String comment =
              propertiesDocument.getSpaceKey()
                  + '.' + propertiesDocument.getDisplayTitle();
          final PropertiesResponseCreator creator =
              new PropertiesResponseCreator(comment);
          for (final PropertyModel model : responseDocument.getProperties()) {
            creator.put(model.getName(), model.getValue());
          }
          final Object output = creator.toString();
          return responseCreator.createResponse(responseDocument, output);
        } else {
          return responseCreator.createResponse(responseDocument);
        }
      }

      // Reached only when the stored document cannot be fetched again; the caller then gets 404
      // although the changes were already stored.
      return addonDescriptor.respondWithNotFound(request);
    } catch (final IllegalArgumentException e) {
      return addonDescriptor.respondWithBadRequest(request, e);
    } catch (final ResponseException e) {
      return e.createResponse(request, addonDescriptor);
    }
  }

  /**
   * Applies each property on its own and records one entry per property: 404 when it does not
   * apply, 200 when it does. Unlike the Handler, no check is made here for adding a name that
   * already exists.
   */
  private void applyProperties(final DocumentInputModel document,
      final Long pageId, final PageManipulator manipulator,
      final PatchResponseBuilder patchResponseBuilder) {
    final List<PropertyInputModel> properties = document.getProperties();
    for (final PropertyInputModel property : properties) {
      final String name = property.getName();
      final String value = property.getValue();
      final String controls = property.getControls();
      final PropertyLocator locator = property.getLocator(name);

      final boolean applied =
          manipulator.setPropertyVerbatim(locator, name, value, controls);

      if (!applied) {
        final PropertyInputModel datum = property;
        patchResponseBuilder.failure(pageId,
            Integer.valueOf(javax.ws.rs.core.Response.Status.NOT_FOUND
                .getStatusCode()),
            "Failed to apply property.", datum);
        continue;
      }

      final PropertyInputModel datum = property;
      patchResponseBuilder.success(pageId,
          Integer.valueOf(
              javax.ws.rs.core.Response.Status.OK.getStatusCode()),
          "Applied property successfully.", datum);
    }
  }

  /**
   * Applies each section, or renames it, in the order given, recording one entry for each applied
   * or failed section; renames add no entry.
   */
  private void applySections(final DocumentInputModel document,
      final Long pageId, final PageManipulator manipulator,
      final PatchResponseBuilder patchResponseBuilder) {
    final List<SectionInputModel> sections = document.getSections();
    for (final SectionInputModel sectionModel : sections) {
      final Section section = SectionInputModel.toSection(sectionModel);
      final String referenceSectionTitle = sectionModel.getReferenceSection();
      // A rename is chosen when no text is given and a non-blank reference differs from the title.
      // For example, title Summary with reference Abstract and no text renames the section instead
      // of replacing its content. Neither success nor failure is recorded for a rename.
      if (null == sectionModel.getText() && StringUtils.isNotBlank(referenceSectionTitle)
          && !sectionModel.getTitle().equals(referenceSectionTitle)) {
        // section with new name provided but no content should be renamed
        manipulator.renameSection(section);
      } else {
        // Any other combination, including a reference equal to the title, applies the section
        // through its locator.
        final boolean applied = manipulator.applySection(section);

        if (!applied) {
          final SectionInputModel datum = sectionModel;
          patchResponseBuilder.failure(pageId,
              Integer.valueOf(javax.ws.rs.core.Response.Status.NOT_FOUND
                  .getStatusCode()),
              "Failed to apply section.", datum);
          continue;
        }

        final SectionInputModel datum = sectionModel;
        patchResponseBuilder.success(pageId,
            Integer.valueOf(
                javax.ws.rs.core.Response.Status.OK.getStatusCode()),
            "Applied section successfully.", datum);
      }
    }
  }

  /**
   * Returns the document identified by the ID.
   *
   * @param id
   *          the unique ID of a confluence page.
   * @param expand
   *          a list of comma separated values with expansion information.
   * @param propertyFilter
   *          (RegEx) expression to filter properties.
   * @param resourceMode
   *          the mode the resource should be represented.
   * @return a resource model with relevant information of the projectdoc
   *         document.
   */
  @Nullable
  DocumentModel getDocument(final I18NBean i18n, final Long id,
      final String expand, final String propertyFilter,
      final String resourceMode) {
    // Returns null both when the document is missing and when the user may not view it, so the
    // caller cannot tell the two apart. The property filter comes from the request.
    final DocumentHelper documentHelper = DocumentHelper.create(core);

    final PropertiesDocument propertiesDocument =
        documentHelper.fetchDocument(id);
    if (propertiesDocument != null) {
      if (user.hasPermissionsToView(propertiesDocument.getPage())) {
        // Unlike the patch paths, which use an unfiltered filter, this one restricts properties by
        // the given expression.
        final PropertyNameFilter propertyNameFilter =
            new PropertyNameFilter(propertyFilter);
        final ExpandTypes expandTypes = ExpandType.createSet(expand);

        // An unknown mode raises IllegalArgumentException here, which this method does not catch.
        final ResourceMode mode = ResourceMode.fromString(resourceMode);
        final ContentAttachedPropertiesDocument documentWithContent =
            attachContentToDocument(i18n, new ArrayList<>(0),
                propertyNameFilter, expandTypes, mode, documentHelper,
                propertiesDocument);
        final ConversionContext conversionContext =
            propertiesDocument.createContext();
        final SectionModel.Renderer renderer = new SectionModel.Renderer(
            xhtmlContent, conversionContext, mode);

        final DocumentModel documentModel =
            new DocumentModel(propertyNameFilter, expandTypes, renderer,
                documentWithContent);
        return documentModel;
      }
    }

    return null;
  }

  /**
   * Renders the document's properties and, only when sections are expanded, turns the page content
   * into section content. In every other case the document gets an empty DocumentContent, so the
   * rendered properties are always present and sections only on request.
   */
  ContentAttachedPropertiesDocument attachContentToDocument(
      final I18NBean i18n,
      final List<String> selectedProperties,
      final PropertyNameFilter propertyNameFilter,
      final ExpandTypes expandTypes, final ResourceMode mode,
      final DocumentHelper documentHelper,
      final PropertiesDocument propertiesDocument) {
    // A new fetcher is created on every call; it resolves identified content in the page fragment
    // before it is transformed.
    final StatefulDocumentPropertyFetcher fetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContent, i18n);

    final ConversionContext conversionContext =
        propertiesDocument.createContext();
    // Renders all properties in place before any content is built, so both expanded and unexpanded
    // results carry rendered values.
    documentHelper.renderAllProperties(conversionContext,
        propertiesDocument.getProjectdocDocument());

    final DocumentContent documentContent;
    if (expandTypes.expand(ExpandType.SECTION)) {
      // The raw page storage content is the input for section extraction.
      final String confluencePageFragment =
          propertiesDocument.getConfluenceDocument().getContent();
      documentContent = DocumentProcessor.transform(xhtmlContent,
          selectedProperties, propertyNameFilter, mode,
          fetcher.getIdentifiedContent(conversionContext,
              confluencePageFragment),
          conversionContext);
    } else {
      documentContent = new DocumentContent();
    }

    return new ContentAttachedPropertiesDocument(i18n, propertiesDocument,
        documentContent);
  }

  /**
   * Checks the requested position before applying anything. Only replace, replace-or-add,
   * delete-values, merge and merge-values pass; any other text gets a 400 that lists these five.
   */
  Response patchProperty(final Request request, final Long id,
      final String propertyName, final ResponseConfig responseConfig,
      final Metadata metadata, final PropertyInputModel property) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Updating projectdoc property {} to"
          + " from document with ID {}.", propertyName, id);
    }

    final String position = property.getPositionString();
    // A missing position passes this check, and what happens then is left to applyProperty and the
    // input model. Positions are compared by their string form, so the text must match exactly.
    if (position != null
        && !PropertyLocator.Position.REPLACE.toString().equals(position)
        && !PropertyLocator.Position.REPLACE_OR_ADD.toString().equals(position)
        && !PropertyLocator.Position.DELETE_VALUES.toString().equals(position)
        && !PropertyLocator.Position.MERGE.toString().equals(position)
        && !PropertyLocator.Position.MERGE_VALUES.toString().equals(position)) {
      final String positionDescription = "Position must be" + " either '"
          + PropertyLocator.Position.REPLACE + "'," + " '"
          + PropertyLocator.Position.REPLACE_OR_ADD + "'," + " '"
          + PropertyLocator.Position.DELETE_VALUES + "'," + " '"
          + PropertyLocator.Position.MERGE + "', or" + " '"
          + PropertyLocator.Position.MERGE_VALUES + "'.";
      return addonDescriptor.respondWithBadRequest(request, positionDescription);
    }

    return applyProperty(request, id, propertyName, responseConfig, metadata,
        property);
  }

  /**
   * Either adds, replaces or changes a property in place, or renames it, then stores the page and
   * answers 204 with link headers. The path name is the reference and the body name is the
   * possible new name.
   */
  Response applyProperty(final Request request, final Long id,
      final String referenceOrNewPropertyName,
      final ResponseConfig responseConfig, final Metadata metadata,
      final PropertyInputModel newProperty) {
    final Page page = pageManager.getPage(id.longValue());
    if (page == null || !user.hasPermissionsToWrite(page)) {
      return addonDescriptor.respondWithNotFound(request);
    }

    if (headersHelper.isConditionalRequest()) {
      final Response response = headersHelper.evaluatePrecondition(page);
      if (response != null) {
        return response;
      }
    }

    // The parsed document is needed to look for an existing property before adding or renaming.
    final DocumentHelper documentHelper = DocumentHelper.create(core);
    final PropertiesDocument propertiesDocument =
        documentHelper.fetchDocument(id);
    if (propertiesDocument == null) {
      return addonDescriptor.respondWithNotFound(request);
    }

    final PageManipulator manipulator = PageManipulator.from(page, metadata);
    final String newPropertyName = newProperty.getName();
    final DefaultResponseCreator creator =
        new DefaultResponseCreator(uriInfo, null, responseConfig);
    try {
      final PropertyLocator.Position position = newProperty.getPosition();
      // A rename happens only when the body gives a non-blank name that differs from the path name
      // and the position is replace or replace-or-add. For example, path Owner, body Responsible
      // and position replace renames; body Owner or position merge takes this branch instead.
      if (StringUtils.isBlank(newPropertyName)
          || referenceOrNewPropertyName.equals(newPropertyName)
          || PropertyLocator.Position.REPLACE != position
              && PropertyLocator.Position.REPLACE_OR_ADD != position) {
        // just add the given property or replace an existing one with the new
        // one referenced by the given name
        final boolean isAdding = position.isAdding();
        // Adding checks the path name for uniqueness, because that is the name the added property
        // will have.
        if (isAdding) {
          final DocumentProperty existingProperty = propertiesDocument.getProperty(
              referenceOrNewPropertyName);
          if (existingProperty != null) {
            final String errorMessage = "Property with name '"
                + referenceOrNewPropertyName + "' already exists."
                + " The name of the property to add must be unique.";
            return addonDescriptor.respondWithBadRequest(request, errorMessage);
          }
        }

        final String value = newProperty.getValue();
        final String controls = newProperty.getControls();
        // The locator is built from the path name, so the existing property with that name is the
        // reference.
        final PropertyLocator locator = calcLocator(referenceOrNewPropertyName, newProperty);

        final boolean applied;
        // An add always uses the path name; other positions use the body name when it is not null
        // and the path name otherwise.
        if (isAdding) {
          applied = manipulator.setPropertyVerbatim(locator,
              referenceOrNewPropertyName, value, controls);
        } else {
          applied = manipulator.setPropertyVerbatim(locator,
              newPropertyName != null ? newPropertyName
                  : referenceOrNewPropertyName,
              value, controls);
        }
        // The locator did not match, so nothing was changed and nothing is stored.
        if (!applied) {
          return addonDescriptor.respondWithNotFound(request);
        }

        // The 204 builder from storing gets conditional headers taken from the loaded page and a
        // self-link header without a property target.
        final ResponseBuilder builder = RevisionTagUtils.addConditionals(
            storePageWithUpdatedProperty(request, manipulator, responseConfig),
            page);

        creator.addSelfLinkHeader(builder, null);
        return builder.build();
      }

      // rename property to the new name
      final DocumentProperty existingProperty = propertiesDocument.getProperty(
          newPropertyName);
      if (existingProperty != null) {
        final String errorMessage =
            "Property with name '" + newPropertyName + "' already exists."
                + " The name of the property to add must be unique.";
        return addonDescriptor.respondWithBadRequest(request, errorMessage);
      }
      final String value = newProperty.getValue();
      final String controls = newProperty.getControls();
      // The control string from the body is turned into a change specification before the rename
      // is applied.
      final String specification =
          PropertyControlChangeSpecification.createControls(controls);
      final boolean renamed = manipulator.renamePropertyVerbatim(
          referenceOrNewPropertyName, newPropertyName, value, specification);
      if (renamed) {
        final ResponseBuilder builder = RevisionTagUtils.addConditionals(
            storePageWithUpdatedProperty(request, manipulator, responseConfig),
            page);

        // After a rename the self link points to the property under its new name.
        creator.addSelfLinkHeader(builder, id, "property", newPropertyName);
        return builder.build();
      }

      // The rename did not find the reference property, so the page is left unstored.
      return addonDescriptor.respondWithNotFound(request);
    } catch (final IllegalArgumentException e) {
      final String errorMessage = "Position '"
          + newProperty.getPositionString() + "' is invalid.";
      return addonDescriptor.respondWithBadRequest(request, errorMessage);
    }
  }

  /**
   * Builds the locator from the given name rather than from the name in the model, which lets
   * callers choose the reference.
   */
  private static PropertyLocator calcLocator(
      final String propertyName,
      final PropertyInputModel property) {
    final PropertyLocator locator = property.getLocator(propertyName);
    return locator;
  }

  /**
   * Shared by the property and section paths. On success it returns a 204 builder carrying a link
   * to the containing document; on a store failure it returns the internal-error builder instead,
   * which callers still give conditional and link headers before building.
   */
  ResponseBuilder storePageWithUpdatedProperty(final Request request,
      final PageManipulator manipulator, final ResponseConfig responseConfig) {
    try {
      manipulator.storePageTo(pageManager);

      final ResponseBuilder builder =
          Response.status(Response.Status.NO_CONTENT);

      final DefaultResponseCreator creator =
          new DefaultResponseCreator(uriInfo, null, responseConfig);
      // The page ID comes from the manipulator's original page, which is the same page that was
      // just stored.
      creator.addContainingDocumentLinkHeader(builder,
          manipulator.getOriginalPage().getId());

      return builder;
    } catch (final PageStoreException e) {
      return addonDescriptor.respondWithInternalErrorBuilder(request, e);
    }
  }

  /**
   * Section patches only support replacing. A missing position defaults to replace, while an
   * unknown or different position gets the same 400 message.
   */
  Response patchSection(final Request request, final Long id,
      final String sectionName, final ResponseConfig responseConfig,
      final Metadata metadata, final SectionInputModel section) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Update projectdoc section {}"
          + " from document with title/ID {}.", sectionName, id);
    }

    final Position position;

    final String positionString = section.getPositionString();
    if (positionString != null) {
      try {
        // Throws IllegalArgumentException for text that is not a known position; this is caught
        // below.
        position = section.getPosition();
        if (position != Position.REPLACE) {
          return respondWithBadArgumentForPosition(request);
        }
      } catch (final IllegalArgumentException e) {
        return respondWithBadArgumentForPosition(request);
      }
    } else {
      position = Position.REPLACE;
    }

    // Position is always REPLACE by this point.
    return applySection(request, id, sectionName, position, responseConfig,
        metadata, section);
  }

  private Response respondWithBadArgumentForPosition(
      final Request request) {
    final String sectionPositions =
        "Position must be '" + Position.REPLACE + "'.";
    return addonDescriptor.respondWithBadRequest(request, sectionPositions);
  }

  /**
   * Replaces, or places, one section on the page, then stores the page and answers 204 with a self
   * link to the section's resulting title.
   */
  Response applySection(final Request request, final Long id,
      final String sectionName, final Position position,
      final ResponseConfig responseConfig, final Metadata metadata,
      final SectionInputModel section) {
    final Page page = pageManager.getPage(id.longValue());
    if (page == null || !user.hasPermissionsToWrite(page)) {
      return addonDescriptor.respondWithNotFound(request);
    }

    if (headersHelper.isConditionalRequest()) {
      final Response response = headersHelper.evaluatePrecondition(page);
      if (response != null) {
        return response;
      }
    }

    final String sectionTitle = section.getTitle();

    // A blank body title falls back to the section name from the path.
    if (StringUtils.isBlank(sectionTitle)) {
      section.setTitle(sectionName);
    }

    final PageManipulator manipulator =
        PageManipulator.from(page, metadata);

    try {
      final String referenceSection = section.getReferenceSection();
      // The title after the update is the reference when it is given, otherwise the body title.
      // For example, path Notes, title Notes and reference Remarks give Remarks.
      final String sectionTitleAfterUpdate =
          StringUtils.isBlank(referenceSection) ? section.getTitle()
              : referenceSection;

      final Section sectionEntity;
      if (Position.REPLACE == position) {
        // For replace, the section found under the path name is the target and the new section
        // takes the title after the update, so the same call can retitle the section.
        sectionEntity =
            createSection(sectionTitleAfterUpdate, sectionName, position);
      } else {
        // For other positions the path name becomes the title and the body reference is the
        // anchor.
        sectionEntity = createSection(sectionName, referenceSection, position);
      }

      final String contentString = section.getText();
      // Blank text adds no content, so the new section stays empty.
      if (StringUtils.isNotBlank(contentString)) {
        sectionEntity.append(contentString);
      }

      // False means the locator did not find the referenced section, so the page is not stored.
      final boolean applied = manipulator.applySection(sectionEntity);
      if (!applied) {
        return addonDescriptor.respondWithNotFound(request);
      }

      final DefaultResponseCreator creator =
          new DefaultResponseCreator(uriInfo, null, responseConfig);

      final ResponseBuilder builder = RevisionTagUtils.addConditionals(
          storePageWithUpdatedProperty(request, manipulator, responseConfig),
          page);
      // The self link uses the title after the update, so it points to the section under its new
      // name.
      creator.addSelfLinkHeader(builder, id, "section",
          sectionTitleAfterUpdate);

      return builder.build();
    } catch (final IllegalArgumentException e) {
      return addonDescriptor.respondWithBadRequest(request, e);
    } catch (final ResponseException e) {
      return e.createResponse(request, addonDescriptor);
    }
  }

  /**
   * Creates a section with the given name. This method is fully implemented in
   * a static way in order to allow calling it for unit tests without having a
   * wired type under test.
   *
   * @param sectionName
   *          the section name to search for and the new name when applying
   *          content.
   * @return the new section instance with name and no content.
   */
  static Section createSection(final String sectionName) {
    // Uses the name as both title and reference with replace, so the section found under that name
    // is replaced under the same title.
    return createSection(sectionName, sectionName, Position.REPLACE);
  }

  /**
   * Creates a section with the given name. This method is fully implemented in
   * a static way in order to allow calling it for unit tests without having a
   * wired type under test.
   *
   * @param sectionName
   *          the title of the section in the result document or the section to
   *          rename.
   * @param refSectionName
   *          the section reference to move or modify the related section.
   * @return the new section instance with name and no content.
   */
  static Section createSection(final String sectionName,
      final String refSectionName, final Position position) {
    // The reference names the section to look for; the locator pairs it with the position, and the
    // section starts empty under the given title.
    final SectionRef sectionRef = new SectionRef(refSectionName);
    final SectionLocator locator = new SectionLocator(position, sectionRef);
    final Section section = new Section(locator, sectionName);
    return section;
  }

  /**
   * Builds one debug message, adding a line only for values that are non-blank strings or non-null
   * numbers. For example, from=docs and id-list=1,2 give two lines after the heading.
   */
  private static void logQueryRequest(final String select, final String from,
      final String where, final String sortBy, final Integer maxHitCount,
      final String expand, final Integer startIndex, final Integer maxResult,
      final String idsAsString) {
    final StringBuilder buffer = new StringBuilder(128);
    buffer.append("Accessing projectdoc documents:");
    if (StringUtils.isNotBlank(select)) {
      buffer.append("\n  select=").append(select);
    }
    if (StringUtils.isNotBlank(from)) {
      buffer.append("\n  from=").append(from);
    }
    if (StringUtils.isNotBlank(where)) {
      buffer.append("\n  where=").append(where);
    }
    if (StringUtils.isNotBlank(sortBy)) {
      buffer.append("\n  sort-by=").append(sortBy);
    }
    if (StringUtils.isNotBlank(idsAsString)) {
      buffer.append("\n  id-list=").append(idsAsString);
    }
    if (maxHitCount != null) {
      buffer.append("\n  max-hit-count=").append(maxHitCount);
    }
    if (startIndex != null) {
      buffer.append("\n  start-index=").append(startIndex);
    }
    if (maxResult != null) {
      buffer.append("\n  max-result=").append(maxResult);
    }
    if (StringUtils.isNotBlank(expand)) {
      buffer.append("\n  expand=").append(expand);
    }
    // Called only when debug logging is enabled, so the buffer is not built otherwise.
    LOG.debug(buffer.toString());
  }
}
