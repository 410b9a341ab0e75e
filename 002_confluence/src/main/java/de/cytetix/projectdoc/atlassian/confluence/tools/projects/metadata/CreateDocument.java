package de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.services.model.BlueprintPage;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugin.ModuleCompleteKey;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.subordinate.SubdocumentsSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create pages in Confluence with a blueprint.
 */
public abstract class CreateDocument
{
  private static final Logger LOG = LoggerFactory
      .getLogger(CreateDocument.class);

  /**
   * A context parameter to prevent handling of blueprint related events vetoed
   * by the projectdoc events.
   */
  public static final String BPC_PREVENT_EVENT_HANDLING = "de.projectdoc.events.blueprint.preventHandling";

  // --- members --------------------------------------------------------------

  protected final I18NBean i18n;

  /**
   * Looks up the plugin blueprint by key, scoped to a space where one is known.
   */
  private final ContentBlueprintManager contentBlueprintManager;

  private final ProjectdocBlueprintService contentBlueprintService;

  protected final PageManager pageManager;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  /**
   * Null only when the deprecated constructor was used, so every use must allow for null.
   */
  @Nullable
  protected final SpaceManager spaceManager;

  private final ProjectdocDocumentCreationEventService documentCreationEventService;

  // --- constructor ----------------------------------------------------------

  /**
   * Default constructor for subclasses.
   * 
   * <p>
   * We use a constructor instead of dependency injection for the subclasses to
   * make the dependencies explicit and show what is actually used in the
   * constructor.
   * </p>
   * 
   * @param i18n the bean to get translations from.
   * @param contentBlueprintService used to create the page.
   * @param spaceManager to access spaces to check existence of keys
   * @param pageManager to access existing pages.
   * @param contentCompatibilitySupport to manage markers in the formatted
   *          content of pages.
   * @param contentBlueprintManager used to create pages.
   */
  protected CreateDocument(final I18NBean i18n,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final SpaceManager spaceManager, final PageManager pageManager,
      final ProjectdocMarkerSupport contentCompatibilitySupport,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    this.i18n = i18n;

    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.contentMarkerSupport = contentCompatibilitySupport;
    this.documentCreationEventService = documentCreationEventService;
  }

  /**
   * For compatibility without space manager.
   */
  @Deprecated
  protected CreateDocument(final I18NBean i18n,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final PageManager pageManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    this.i18n = i18n;

    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.spaceManager = null;
    this.pageManager = pageManager;
    this.contentMarkerSupport = contentMarkerSupport;
    this.documentCreationEventService = documentCreationEventService;
  }

  // --- business -------------------------------------------------------------

  private Map<String, Object> createContext(final ProjectDocContext context,
      final Page parentPage, final String documentName,
      final String pageTitle)
  {
    final String spaceKey = context.getSpaceKey();
    // Zero stands for "no parent", but only when a parent page exists is the id put into the
    // context.
    final long parentPageId = parentPage != null ? parentPage.getId() : 0L;

    // A copy, so the removals and additions below never touch the caller's context map.
    final Map<String, Object> newContext = new HashMap<String, Object>(context
        .getMap());
    // Subdocument specifications are removed so the blueprint page created here does not create
    // subdocuments again.
    newContext.remove(SubdocumentsSpecification.KEY);
    newContext.put("projectdoc.doctype.common.spaceKey", spaceKey);
    newContext.put("projectdoc.doctype.common.title", pageTitle);
    newContext.put("projectdoc.doctype.common.name", documentName);
    // Blocks projectdoc's own blueprint event handling while the page is created;
    // internalCreatePage removes it again before firing the adjust event.
    newContext.put(BPC_PREVENT_EVENT_HANDLING, Boolean.TRUE);
    newContext.put("projectdoc.doctype.common.shortDescription",
        calcDocumentShortDescription(context));
    newContext.put(BlueprintContextKeys.SPACE_KEY.key(), spaceKey);
    if (parentPage != null)
    {
      newContext.put("parentPageId", String.valueOf(parentPageId));
    }
    newContext.put("projectdoc", "true");

    return newContext;
  }

  /**
   * Creates the name of the document (with and without page title depending on
   * the implementation.
   * 
   * @param context the context for generation.
   * @return the name of the document.
   */
  protected abstract String calcDocumentName(ProjectDocContext context);

  /**
   * Builds the page title and writes it back to the context, both as title and under the blueprint
   * page title key; this changes the caller's context.
   */
  protected String createTitle(final ProjectDocContext context,
      final Page parentPage, final String documentName)
  {
    final String documentTitle = createDocumentTitle(context, documentName);

    final String title;
    if (parentPage != null)
    {
      final Object noPageTitlePrefix = context
          .get(BlueprintContextKeys.NO_PAGE_TITLE_PREFIX.key());

      // The prefix flag is compared as the string "true", so a Boolean TRUE in the context is
      // treated as false and the parent title is still appended.
      if (!"true".equals(noPageTitlePrefix))
      {
        final StringBuilder buffer = new StringBuilder(64);

        buffer.append(documentTitle);
        // For example a document "Version 1.0" under parent "Project X" gets the title "Version
        // 1.0 (Project X)".
        buffer.append(" (").append(parentPage.getTitle()).append(')');

        title = buffer.toString();
      }
      else
      {
        title = documentTitle;
      }
    }
    else
    {
      title = documentTitle;
    }

    context.setTitle(title);

    // Also store the title under the blueprint's page title key.
    context.put(BlueprintContextKeys.CONTENT_PAGE_TITLE.key(), title);

    return title;
  }

  private String createDocumentTitle(final ProjectDocContext context,
      final String documentName)
  {
    // The title property is looked up by its translated name, so a user-given title only matches
    // in the current locale.
    final String titleName = i18n.getText("projectdoc.doctype.common.title");
    final String title = CreateProjectdocDocument.getPropertyAsString(context,
        titleName);
    // A blank title property falls back to the document name.
    if (StringUtils.isNotBlank(title))
    {
      return title;
    }

    return documentName;
  }

  /**
   * Creates the short description of the document.
   * 
   * @param context the context for generation.
   * @return the short description of the document.
   */
  protected abstract String calcDocumentShortDescription(
      ProjectDocContext context);

  /**
   * Creates a page of a specific type (determined by {@code blueprintKey})s.
   * 
   * @param context context.
   * @param blueprintKey blueprint key.
   * @param parentPage parent page
   * @return the page.
   * @throws BlueprintException If there is a problem with the creation.
   */
  public abstract Page create(ProjectDocContext context, String blueprintKey,
      final Page parentPage) throws BlueprintException;

  /**
   * Creates a page of a specific type (determined by {@code blueprintKey})s.
   * 
   * @param context context.
   * @param blueprintKey blueprint key.
   * @param templateKey the key of the content template to use.
   * 
   * @param parentPage parent page
   * @return the page.
   * @throws BlueprintException If there is a problem with the creation.
   */
  public abstract Page create(ProjectDocContext context, String blueprintKey,
      String templateKey, final Page parentPage) throws BlueprintException;

  @CheckForNull
  protected Page internalCreatePage(final ProjectDocContext context,
      final String blueprintKey, final String templateKey,
      final Page parentPage) throws BlueprintException
  {
    final String documentName = calcDocumentName(context);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Creating page with document name '{}' ...", documentName);
    }

    final String title = createTitle(context, parentPage, documentName);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Creating page with title '{}' ...", title);
    }
    final Page page = internalCreatePage(context, blueprintKey, parentPage,
        documentName, title, templateKey);

    if (LOG.isDebugEnabled())
    {
      if (page != null)
      {
        LOG.debug("Created page with title '{}'/{} successfully.",
            page.getTitle(), page.getId());
      }
      else
      {
        LOG.debug("Did not create page with title '{}'!", title);
      }
    }

    return page;
  }

  @CheckForNull
  protected Page internalCreatePage(final ProjectDocContext context,
      final String templateKey, final Page parentPage,
      final String documentName, final String pageTitle)
      throws BlueprintException
  {
    return internalCreatePage(context, templateKey, parentPage, documentName,
        pageTitle, null);
  }

  @CheckForNull
  protected Page internalCreatePage(final ProjectDocContext context,
      final String blueprintKey, final Page parentPage,
      final String documentName, final String pageTitle,
      final String templateKey) throws BlueprintException
  {
    // Throws if blueprintKey is not a full module key; there is no fallback.
    final ModuleCompleteKey templateCompleteKey = new ModuleCompleteKey(
        blueprintKey);

    // The space of the parent wins over the space in the context.
    final String spaceKey = parentPage != null
        ? parentPage.getSpaceKey()
        : context.getSpaceKey();
    final ContentBlueprint blueprint = spaceKey != null
        ? contentBlueprintManager.getPluginBackedContentBlueprint(
            templateCompleteKey, spaceKey)
        : contentBlueprintManager.getPluginBlueprint(templateCompleteKey);
    if (blueprint == null)
    {
      throw new BlueprintException("Cannot find blueprint for key '"
          + templateCompleteKey + "'.");
    }
    // Sets the blueprint's create result to "view".
    blueprint.setCreateResult("view");

    final String contentBlueprintId = blueprint.getId().toString();

    // select the requested template or fall back to the first one.
    final ContentTemplateRef contentTemplateRef = getTemplate(blueprint,
        templateKey);

    final ConfluenceUser creator = MacroUtils.getAuthenticatedUser();
    try
    {
      final Map<String, Object> newContext = createContext(context, parentPage,
          documentName, pageTitle);
      // The page creation is retried up to 5 times.
      final Retry retry = new Retry(spaceManager, contentBlueprintService,
          blueprint, contentTemplateRef, contentBlueprintId, 5);

      final BlueprintPage blueprintPage = retry.createPage(newContext, creator,
          parentPage);

      if (blueprintPage != null)
      {
        final Page newPage = blueprintPage.getPage();
        contentMarkerSupport.ensureProjectdocDocumentMarkerOn(newPage);

        // The blueprint service may place the page somewhere other than under the parent; it is
        // moved only when it is not already one of the parent's children.
        if (parentPage != null
            && newPage.getParent().getId() != parentPage.getId())
        {
          if (!containsPage(parentPage, newPage))
          {
            // A failed move is logged and ignored, so the page stays where it was created and is
            // still returned.
            try
            {
              pageManager.movePageAsChild(newPage, parentPage);
            }
            catch (final Throwable e)
            {
              if (LOG.isErrorEnabled())
              {
                LOG.error("Cannot move page '" + newPage.getDisplayTitle()
                    + "' (" + newPage.getId() + ") as child to '"
                    + parentPage.getDisplayTitle() + "' (" + parentPage.getId()
                    + "): " + e.getMessage(), e);
              }
            }
          }
        }

        // Applies the initial properties and sections after the page exists; the returned page may
        // be reloaded from the page manager.
        final Page page = updatePage(context, newPage);

        // Removed so the creation event service treats the context as a normal document creation.
        newContext.remove(BPC_PREVENT_EVENT_HANDLING);

        documentCreationEventService.adjustCreatedDocument(newContext, page);

        return page;
      }
    }
    catch (final BlueprintIllegalArgumentException e)
    {
      if (LOG.isTraceEnabled())
      {
        LOG.trace("Cannot create document: "
            + contentTemplateRef.getModuleCompleteKey(), e);
      }
      else if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot create document: "
            + contentTemplateRef.getModuleCompleteKey() + " - "
            + e.getMessage());
      }

      throw new BlueprintException("Cannot create page with blueprint ('"
          + templateCompleteKey + "'): " + e.getMessage(), e);
    }

    // Reached when no page is returned by the retry; a null result is never passed to the caller
    // here, even though the method is marked CheckForNull.
    throw new BlueprintException("Cannot create page with blueprint ('"
        + templateCompleteKey + "').");
  }

  /**
   * Matches by module complete key; with no key or no match the blueprint's first template is
   * used.
   */
  private ContentTemplateRef getTemplate(final ContentBlueprint blueprint,
      final String contentTemplateRefId)
  {
    if (contentTemplateRefId != null)
    {
      final List<ContentTemplateRef> contentTemplateRefs = blueprint
          .getContentTemplateRefs();
      for (final ContentTemplateRef contentTemplateRef : contentTemplateRefs)
      {
        if (contentTemplateRefId.equals(contentTemplateRef
            .getModuleCompleteKey()))
        {
          return contentTemplateRef;
        }
      }
    }

    return blueprint.getFirstContentTemplateRef();
  }

  private boolean containsPage(final Page parentPage, final Page newPage)
  {
    final long pageId = newPage.getId();

    for (final Page sibling : parentPage.getChildren())
    {
      if (pageId == sibling.getId())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Stores the manipulated page and reloads it by id, so callers get the stored state; with
   * nothing to change the page is returned unchanged.
   */
  protected Page updatePage(final ProjectDocContext context,
      final Page newPage)
  {
    final PageManipulator pageManipulator = manipulate(context, newPage);
    if (pageManipulator != null)
    {
      pageManipulator.storePageTo(pageManager);

      final Page updatedPage = pageManager.getPage(newPage.getId());
      return updatedPage;
    }

    return newPage;
  }

  /**
   * Looks for an existing page by space and title; only when there is none is one created,
   * otherwise the existing page is updated.
   */
  protected Page createOrUpdate(final ProjectDocContext context,
      final String metadataTemplate, final Page parentPage)
      throws BlueprintException
  {
    final String documentName = calcDocumentName(context);
    final String spaceKey = context.getSpaceKey();

    final String title = createTitle(context, parentPage, documentName);
    // The title is escaped as XML, so a title such as A&B gives a valid page link.
    context.put("projectdoc.doctype.version.versionInformation",
        "<ac:link><ri:page ri:content-title=\""
            + StringEscapeUtils.escapeXml10(title) + "\" /></ac:link>");

    final Page page = pageManager.getPage(spaceKey, title);
    if (page == null)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Page {}:{} does not exist. Creating ...", spaceKey, title);
      }

      // Passes metadataTemplate as the blueprint key and parentPage as the document name, with no
      // parent page, because this overload takes (context, key, parent, name).
      return internalCreatePage(context, metadataTemplate, null, parentPage);
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Page {}:{} already exists. Updating ...", spaceKey, title);
      }

      return updatePage(context, page);
    }
  }

  /**
   * Manipulates the contents of the newly create page.
   * 
   * @param context the context for manipulation.
   * @param page the page to be manipulated.
   * @return the manipulator to store the changes or {@code null} if there is
   *         nothing to change.
   */
  @CheckForNull
  protected abstract PageManipulator manipulate(ProjectDocContext context,
      Page page);
}
