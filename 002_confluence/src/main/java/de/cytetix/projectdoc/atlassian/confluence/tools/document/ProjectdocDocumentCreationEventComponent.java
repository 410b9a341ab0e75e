/*
 * Post-processes pages just created from blueprints, steered by entries in the blueprint context
 * map. For pages marked as projectdoc, it may rewrite the sort key in the new page's body relative
 * to its parent. It may also invalidate documents referenced through properties that carry the
 * "delegate" control. Separately, if the context holds a subdocuments specification, it creates
 * one child page per entry through CreateProjectdocDocument, passing itself in as the
 * creation-event service. Nothing happens when the context's prevent-handling flag is
 * Boolean.TRUE. The boolean result covers only the save and invalidation steps; subdocument
 * creation never changes it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.MapContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.SortKeyAdjuster;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.subordinate.DocumentSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.subordinate.SubdocumentsSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageConstants;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceEntityParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.CreateProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spring component to adjust new documents: sets the sort key, invalidates
 * referenced delegate documents and creates subdocuments.
 */
public class ProjectdocDocumentCreationEventComponent implements
    ProjectdocDocumentCreationEventService {
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(ProjectdocDocumentCreationEventComponent.class);

  // ---bundled-atlassian-plugins----------------------------------------------

  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDocumentService documentService;

  /**
   * Supplied under the constructor name projectdocDocumentInvalidationService and used here only
   * to invalidate documents referenced by the new page.
   */
  private final ProjectdocDocumentManagementService documentManagementService;

  private final ProjectdocUser user;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  /**
   * Parses the new page into a PropertiesDocument so its property values can be read for
   * invalidation.
   */
  private final ConfluenceEntityParser confluenceEntityParser;

  /**
   * This and the next two collaborators are used only to build the CreateProjectdocDocument for
   * subdocuments.
   */
  private final ContentBlueprintManager contentBlueprintManager;

  private final ProjectdocBlueprintService contentBlueprintService;
  
  private final ProjectdocMarkerSupport contentMarkerSupport;

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   */
  public ProjectdocDocumentCreationEventComponent(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocDocumentManagementService projectdocDocumentInvalidationService,
      final ProjectdocUser user, final SpaceManager spaceManager,
      final PageManager pageManager,
      final ConfluenceEntityParser confluenceEntityParser,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final ProjectdocMarkerSupport contentMarkerSupport) {
    // Stores the collaborators without null checks; the object holds no per-event state, so one
    // instance can serve repeated calls.
    super();

    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.documentManagementService = projectdocDocumentInvalidationService;
    this.user = user;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.confluenceEntityParser = confluenceEntityParser;
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.contentMarkerSupport = contentMarkerSupport;
  }

  // ********************************* Methods ********************************

  @Override
  public boolean adjustCreatedDocument(final BlueprintPageCreateEvent event) {
    // The event variant only unpacks the context and page; all logic lives in the map-based
    // overload.
    final Map<String, Object> context = event.getContext();
    final Page page = event.getPage();
    return adjustCreatedDocument(context, page);
  }

  @Override
  public boolean adjustCreatedDocument(final Map<String, Object> context,
      final Page page) {
    boolean updateApplied = false;

    // Only a Boolean TRUE value blocks handling; the string "true" under this key does not.
    if (!Boolean.TRUE.equals(context
        .get("de.projectdoc.events.blueprint.preventHandling"))) {
      // Here the reverse holds: the entry must equal the string "true", so a Boolean TRUE leaves
      // the projectdoc steps skipped.
      if ("true".equals(context.get("projectdoc"))) {
        final Page parentPage = page.getParent();
        updateApplied = handleAdjustTitleRequest(context, page, parentPage);
        // The invalidation call sits before the "||" so it still runs when the title step already
        // returned true; with the operands reversed, short-circuiting would skip it.
        updateApplied = handleInvalidateReferencedDocumentsRequest(context,
            page) || updateApplied;
      }

      // Subdocument creation is checked for every handled page, not only those marked as
      // projectdoc; only the prevent-handling flag stops it.
      final SubdocumentsSpecification subdocumentsSpecification = getSubdocumentsSpecification(context);
      if (subdocumentsSpecification != null) {
        final I18NBean i18n = user.createI18n();

        // One creator is shared by all subdocuments of this page, using the same localization for
        // every entry.
        final CreateProjectdocDocument createDocument = new CreateProjectdocDocument(
            i18n, contentBlueprintManager, contentBlueprintService,
            spaceManager, pageManager, contentMarkerSupport, this);

        for (final DocumentSpecification documentSpecification : subdocumentsSpecification) {
          final ProjectDocContext documentContext = createSubDocumentContext(
              i18n, context, documentSpecification, page);

          final String blueprintKey = documentSpecification
              .getModuleCompleteKey();
          final String templateKey = documentSpecification.getTemplateKey();

          // A BlueprintException for one entry is logged and the loop moves on, so the remaining
          // subdocuments are still created and the return value is unaffected.
          try {
            createDocument.create(documentContext, blueprintKey, templateKey,
                page);
          } catch (final BlueprintException e) {
            if (LOG.isErrorEnabled()) {
              LOG.error("Cannot create page for key '{}': {}", blueprintKey,
                  e.getMessage());
            }
          }
        }

      }
    }

    return updateApplied;
  }

  /**
   * Builds the context for one subdocument from the parent context, then overwrites the title
   * keys, short description, parent page ID and template label with values from the specification.
   */
  private ProjectDocContext createSubDocumentContext(final I18NBean i18n,
      final Map<String, Object> context,
      final DocumentSpecification documentSpecification, final Page page) {
    final ProjectDocContext documentContext = MapContextAdapter
        .createCopy(context);

    // The same localized name serves as blueprint page title, plain title and name property, so
    // all three agree for the child page.
    final String name = i18n.getText(documentSpecification.getNameKey());
    documentContext.put(BlueprintContextKeys.NO_PAGE_TITLE_PREFIX.key(),
        documentSpecification.isNoPageTitlePrefix());
    documentContext.put(BlueprintContextKeys.CONTENT_PAGE_TITLE.key(), name);
    documentContext.put("title", name);
    documentContext.put("projectdoc.doctype.common.name", name);

    final String shortDescription = i18n
        .getText(documentSpecification.getShortDescriptionKey());
    documentContext.put("projectdoc.doctype.common.shortDescription",
        shortDescription);

    // The new page's ID, as a string, becomes the parent of each subdocument, so the subdocuments
    // are created beneath the page just made.
    documentContext.put("parentPageId", String.valueOf(page.getId()));
    documentContext.put("templateLabel", documentSpecification.getTemplateLabel());
    
    return documentContext;
  }

  /**
   * Accepts either a raw list of maps, converted with fromList, or a ready specification; a
   * missing key or any other type gives null, meaning no subdocuments are created.
   */
  private SubdocumentsSpecification getSubdocumentsSpecification(
      final Map<String, Object> context) {
    final Object specificationObject = context
        .get(SubdocumentsSpecification.KEY);
    final SubdocumentsSpecification subdocumentsSpecification;
    if (specificationObject instanceof List<?>) {
      subdocumentsSpecification = SubdocumentsSpecification
          .fromList((List<Map<String, Object>>) specificationObject);
    } else if (specificationObject instanceof SubdocumentsSpecification) {
      subdocumentsSpecification = (SubdocumentsSpecification) specificationObject;
    } else {
      subdocumentsSpecification = null;
    }
    return subdocumentsSpecification;
  }

  private boolean handleAdjustTitleRequest(final Map<String, Object> context,
      final Page page, final Page parentPage) {
    // The page is put into the shared context on every call, even when no sort-key adjustment
    // follows.
    context.put("de.projectdoc.page", page);
    if (parentPage != null) {
      // Any non-null value requests the adjustment; the value itself is never read.
      final Object titleAdjustRequest = context.get("adjustTitleAfterMoveRequest");
      if (titleAdjustRequest != null) {
        final ProjectDocContext contextAdapter = new MapContextAdapter(context);
        final I18NBean i18n = user.createI18n();
        final SortKeyAdjuster adjuster = new SortKeyAdjuster(spaceAdminCenter,
            documentService, i18n);
        // The sort key is computed against the parent page; null here, or a null result from the
        // body replacement below, means no save and false.
        final String sortKey = adjuster.setSortKey(contextAdapter, parentPage);
        if (sortKey != null) {
          final String bodyContent = page.getBodyAsString();
          final String sortKeyName = i18n
              .getText("projectdoc.doctype.common.sortKey");
          final String updatedContent = SortKeyAdjuster
              .replaceSortKeyValue(bodyContent, sortKeyName, sortKey);
          if (updatedContent != null) {
            page.setBodyAsString(updatedContent);
            // The page is saved only when its body was actually rewritten, and true is returned
            // only after that save.
            pageManager.saveContentEntity(page, PageConstants.PROGRAMMATIC_SAVE);
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean handleInvalidateReferencedDocumentsRequest(
      final Map<String, Object> context, final Page page) {
    boolean updateApplied = false;
    final Object requestObject = context
        .get("updatePagesReferencedByProperties");
    if (requestObject != null) {
      // The request value is turned into text with String.valueOf and read as comma-separated
      // property names; for example, "a,b" checks property a and then property b.
      final String requestString = String.valueOf(requestObject);
      if (StringUtils.isNotBlank(requestString)) {
        final PropertiesDocument document = confluenceEntityParser
            .parsePropertiesDocument(page);
        // A page that cannot be parsed into a properties document gets no invalidation at all.
        if (document == null) {
          return false;
        }

        final String[] propertyNames = Utils.splitByComma(requestString);
        for (final String propertyName : propertyNames) {
          final DocumentProperty property = document
              .getProperty(propertyName);
          if (!DocumentProperty.isBlankOriginal(property)) {
            final ProjectdocDocument projectdocDocument = document
                .getProjectdocDocument();
            // A property is skipped unless the new document itself has a delegate and the property
            // carries the "delegate" control.
            if (projectdocDocument.getDelegate() == null
                || !property.hasControl("delegate")) {
              continue;
            }
            // The property's original value is resolved to page references relative to the new
            // page; references that resolve to no page are silently ignored.
            final List<PageReferenceTitle> references = PageReferenceTitle
                .fromStringResults(page, property.getOriginalValue());
            for (final PageReference reference : references) {
              final Page referencedPage = reference.getPage(spaceManager,
                  pageManager);
              if (referencedPage != null) {
                final PageConfluenceDocument referencedConfluenceDocument = new PageConfluenceDocument(
                    referencedPage);
                documentManagementService.invalidateDocument(spaceAdminCenter,
                    documentService, referencedConfluenceDocument);
                // True as soon as any referenced page has been invalidated, even if other
                // references did not resolve.
                updateApplied = true;
              }
            }
          }
        }
      }

    }

    return updateApplied;
  }

}
