/*
 * Creates a blueprint page in steps that must run in order. First the request entity is resolved
 * into space, parent page, blueprint and template ref, with validation and permission checks. Then
 * the page object is generated, its title is taken from the context and moved to the first free "
 * #n" suffix if it is already taken in the space, and it is checked against the index page title.
 * Labels are added, the page is attached to its parent or the blueprint's index page, saved, given
 * view permissions and announced with a BlueprintPageCreateEvent. Failed checks raise
 * BlueprintIllegalArgumentException with a ResourceErrorType; unresolvable template refs raise
 * IllegalStateException.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.PagePermissionsActionHelper;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintContentGenerator;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.ResourceErrorType;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.impl.ModuleCompleteKeyUtils;
import com.atlassian.confluence.plugins.createcontent.services.model.BlueprintPage;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageEntity;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageRequest;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleCompleteKey;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A service to create pages.
 */
public class WorkaroundBlueprintService implements ProjectdocBlueprintService
{
  private final BlueprintManager legacyManager;
  private final PageManager pageManager;
  private final BlueprintContentGenerator contentGenerator;
  private final LabelManager labelManager;
  private final EventPublisher eventPublisher;
  private final ContentPermissionManager contentPermissionManager;
  private final UserAccessor userAccessor;
  private final SpaceManager spaceManager;
  private final PermissionManager permissionManager;
  private final ContentBlueprintManager contentBlueprintManager;

  public WorkaroundBlueprintService(final BlueprintManager legacyManager,
      final PageManager pageManager,
      final BlueprintContentGenerator contentGenerator,
      final LabelManager labelManager,
      final EventPublisher eventPublisher,
      final ContentPermissionManager contentPermissionManager,
      final UserAccessor userAccessor, final SpaceManager spaceManager,
      final PermissionManager permissionManager,
      final ContentBlueprintManager contentBlueprintManager)
  {
    this.legacyManager = legacyManager;
    this.pageManager = pageManager;
    this.contentGenerator = contentGenerator;
    this.labelManager = labelManager;
    this.eventPublisher = eventPublisher;
    this.contentPermissionManager = contentPermissionManager;
    this.userAccessor = userAccessor;
    this.spaceManager = spaceManager;
    this.permissionManager = permissionManager;
    this.contentBlueprintManager = contentBlueprintManager;
  }

  @Override
  public BlueprintPage createPage(final CreateBlueprintPageEntity entity,
      final ConfluenceUser creator) throws BlueprintIllegalArgumentException
  {
    // Throws before any page object exists if the space, blueprint or permissions are invalid.
    final CreateBlueprintPageRequest createRequest = resolve(entity, creator);

    final ContentBlueprint blueprint = createRequest.getContentBlueprint();
    final Page blueprintPage =
        contentGenerator.generateBlueprintPageObject(createRequest);

    // The generated page's title is replaced by the context title, so that context entry decides
    // the final name and not the entity title.
    final String updatedTitle =
        (String) createRequest.getContext().get("projectdoc.doctype.common.title");
    blueprintPage.setTitle(updatedTitle);

    // May change the page's title to a suffixed one, but updatedTitle still holds the unsuffixed
    // value used in the index check below.
    adjustPageTitleIsUnique(blueprintPage, createRequest, updatedTitle);

    // Blueprints with the index disabled get no index page, so there is no index title to collide
    // with.
    if (!blueprint.isIndexDisabled())
    {
      validatePageTitleDifferentToItsIndexPage(createRequest, updatedTitle);
    }

    addLabels(createRequest, blueprintPage);

    // Must run before saving so the parent link is stored with the page.
    final Page indexPage =
        linkWithParentOrIndexPage(createRequest, blueprint, blueprintPage);

    pageManager.saveContentEntity(blueprintPage, DefaultSaveContext.DEFAULT);
    // Permissions are applied after the save so they attach to the persisted page.
    addPermissions(createRequest, blueprintPage);

    eventPublisher.publish(new BlueprintPageCreateEvent(this, blueprintPage,
        blueprint, creator, createRequest.getContext()));

    return new BlueprintPage(blueprintPage, indexPage);
  }

  public CreateBlueprintPageRequest resolve(
      final CreateBlueprintPageEntity entity, final ConfluenceUser creator)
      throws BlueprintIllegalArgumentException
  {
    final String spaceKey = entity.getSpaceKey();
    final Long parentPageId = entity.getParentPageId();

    final Space space = spaceManager.getSpace(spaceKey);

    // A null or 0 parent id both mean "no parent"; 0 is what Retry sends when it has no parent
    // page.
    final Page parentPage =
        parentPageId != null && parentPageId.longValue() != 0l
            ? pageManager.getPage(parentPageId.longValue()) : null;

    final ContentBlueprint blueprint;

    // An explicit blueprint UUID takes priority; otherwise the blueprint is looked up by module
    // key for this space. A malformed UUID string makes UUID.fromString throw
    // IllegalArgumentException.
    if (StringUtils.isNotBlank(entity.getContentBlueprintId()))
    {
      blueprint = contentBlueprintManager
          .getById(UUID.fromString(entity.getContentBlueprintId()));
    }
    else
    {
      final ModuleCompleteKey moduleCompleteKey =
          new ModuleCompleteKey(entity.getModuleCompleteKey());
      blueprint = contentBlueprintManager
          .getPluginBackedContentBlueprint(moduleCompleteKey, spaceKey);
    }

    // Resolved before validation; returns null when the blueprint is null, so the
    // INVALID_BLUEPRINT check below reports that case instead of a failure here.
    final ContentTemplateRef contentTemplateRef =
        getContentTemplateRef(blueprint, entity);

    validateBlueprintPageEntity(blueprint, creator, space, spaceKey,
        parentPage);

    return new CreateBlueprintPageRequest(space, entity.getTitle(),
        entity.getViewPermissionsUsers(), parentPage, entity.getContext(),
        contentTemplateRef, creator, blueprint);
  }

  /**
   * Checks run in a fixed order, and the first failure wins: blank key, then unknown space,
   * missing blueprint, create permission in the space, and view permission on the parent page.
   */
  private void validateBlueprintPageEntity(final ContentBlueprint blueprint,
      final ConfluenceUser creator, final Space space, final String spaceKey,
      final Page parentPage) throws BlueprintIllegalArgumentException
  {
    if (StringUtils.isBlank(spaceKey))
    {
      throw new BlueprintIllegalArgumentException("No space key specified.",
          ResourceErrorType.PARAMETER_MISSING, "spaceKey");
    }

    if (space == null)
    {
      throw new BlueprintIllegalArgumentException(
          "Invalid space key specified.", ResourceErrorType.INVALID_SPACE_KEY,
          spaceKey);
    }

    if (blueprint == null)
    {
      throw new BlueprintIllegalArgumentException(
          "Invalid blueprint module key specified.",
          ResourceErrorType.INVALID_BLUEPRINT);
    }

    if (!permissionManager.hasCreatePermission(creator, space, Page.class))
    {
      throw new BlueprintIllegalArgumentException(
          "No permission to create pages in space " + spaceKey + ".",
          ResourceErrorType.PERMISSION_USER_CREATE_PAGE, spaceKey);
    }

    // Creating a child only needs VIEW permission on the parent, checked only when a parent
    // exists.
    if (parentPage != null && !permissionManager.hasPermission(creator,
        Permission.VIEW, parentPage))
    {
      throw new BlueprintIllegalArgumentException(
          "No permission to create child pages of "
              + parentPage.getDisplayTitle() + ".",
          ResourceErrorType.PERMISSION_USER_VIEW_PAGE,
          Long.valueOf(parentPage.getId()));
    }
  }

  /**
   * Template choice, in precedence order: explicit template id, then template key, then the
   * blueprint's first template. The chosen ref is then resolved.
   */
  private ContentTemplateRef getContentTemplateRef(
      final ContentBlueprint blueprint, final CreateBlueprintPageEntity entity)
  {
    // A null blueprint gives a null ref so that resolve can still reach validation.
    if (blueprint == null)
    {
      return null;
    }

    final ContentTemplateRef ref;

    final String overrideTemplateId = entity.getContentTemplateId();
    if (StringUtils.isNotBlank(overrideTemplateId))
    {
      final UUID contentTemplateRefId = UUID.fromString(overrideTemplateId);
      ref = findContentTemplateRefInBlueprint(blueprint, contentTemplateRefId);
    }
    else
    {
      final String overrideTemplateKey = entity.getContentTemplateKey();

      if (StringUtils.isNotBlank(overrideTemplateKey))
      {
        ref =
            findContentTemplateRefInBlueprint(blueprint, overrideTemplateKey);
      }
      else
      {
        ref = blueprint.getFirstContentTemplateRef();
      }
    }

    return resolveTemplateRef(ref);
  }

  public ContentTemplateRef resolveTemplateRef(
      final ContentTemplateRef templateRef)
  {
    // A ref with a positive template id already points at a stored template and is used as is.
    if (templateRef.getTemplateId() > 0)
    {
      return templateRef;
    }

    final ContentBlueprint parentBlueprint = templateRef.getParent();

    // A space-bound blueprint is swapped for the plugin-backed blueprint fetched with a null space
    // key; one with a blank space key is used directly.
    final ContentBlueprint globalBlueprint;
    if (StringUtils.isNotBlank(parentBlueprint.getSpaceKey()))
    {
      final ModuleCompleteKey moduleCompleteKey =
          new ModuleCompleteKey(parentBlueprint.getModuleCompleteKey());

      // a space-bound blueprint: look up the global one without space key
      globalBlueprint = contentBlueprintManager
          .getPluginBackedContentBlueprint(moduleCompleteKey, (String) null);
    }
    else
    {
      globalBlueprint = parentBlueprint;
    }

    // The candidates are the blueprint's content template refs followed by its index page template
    // ref, so a match on the index template key is found too.
    final List<ContentTemplateRef> contentTemplateRefs = Lists.newArrayList();
    if (globalBlueprint.getContentTemplateRefs() != null)
    {
      contentTemplateRefs.addAll(globalBlueprint.getContentTemplateRefs());
    }
    if (globalBlueprint.getIndexPageTemplateRef() != null)
    {
      contentTemplateRefs.add(globalBlueprint.getIndexPageTemplateRef());
    }

    // Matching is by module complete key only; the ref's own id plays no part here.
    return findTemplateWithKey(templateRef.getModuleCompleteKey(),
        contentTemplateRefs);
  }

  private ContentTemplateRef findTemplateWithKey(
      final String moduleCompleteKey,
      final List<ContentTemplateRef> contentTemplateRefs)
  {
    for (final ContentTemplateRef contentTemplateRef : contentTemplateRefs)
    {
      // Exact, case-sensitive comparison; no match after the loop ends in IllegalStateException.
      if (contentTemplateRef.getModuleCompleteKey().equals(moduleCompleteKey))
      {
        return contentTemplateRef;
      }
    }

    throw new IllegalStateException(
        "No content template ref found with module key: " + moduleCompleteKey);
  }

  private ContentTemplateRef findContentTemplateRefInBlueprint(
      final ContentBlueprint contentBlueprint, final UUID refId)
  {
    for (final ContentTemplateRef contentTemplateRef : contentBlueprint
        .getContentTemplateRefs())
    {
      // Looks only at the blueprint's content template refs, not its index page template.
      if (contentTemplateRef.getId().equals(refId))
      {
        return contentTemplateRef;
      }
    }

    throw new IllegalStateException(
        "Content blueprint has no ContentTemplateRef with id: " + refId);
  }

  private ContentTemplateRef findContentTemplateRefInBlueprint(
      final ContentBlueprint contentBlueprint, final String key)
  {
    final ModuleCompleteKey blueprintKey =
        new ModuleCompleteKey(contentBlueprint.getModuleCompleteKey());
    // The given key is combined with the blueprint's plugin key into a complete key, which is then
    // compared exactly against each ref's module complete key.
    final ModuleCompleteKey templateKey =
        ModuleCompleteKeyUtils.getModuleCompleteKeyFromRelative(
            blueprintKey.getPluginKey(), key);
    final String overrideTemplateKey = templateKey.getCompleteKey();

    for (final ContentTemplateRef contentTemplateRef : contentBlueprint
        .getContentTemplateRefs())
    {
      final String blueprintTemplateKey =
          contentTemplateRef.getModuleCompleteKey();
      if (blueprintTemplateKey.equals(overrideTemplateKey))
      {
        return contentTemplateRef;
      }
    }

    throw new IllegalStateException(
        "Content blueprint has no ContentTemplateRef with key: " + key);
  }

  private void validatePageTitleDifferentToItsIndexPage(
      final CreateBlueprintPageRequest createRequest, final String title)
      throws BlueprintIllegalArgumentException
  {
    final String indexPageTitle =
        legacyManager.getIndexPageTitle(createRequest.getContentBlueprint());
    // Comparison ignores case, so "Meeting Notes" clashes with an index page titled "meeting
    // notes".
    if (indexPageTitle.equalsIgnoreCase(title))
    {
      throw new BlueprintIllegalArgumentException(
          "Attempted to create a page with the same title as this Blueprint's Index page.",
          ResourceErrorType.DUPLICATED_TITLE_INDEX, title);
    }
  }

  private void adjustPageTitleIsUnique(final Page blueprintPage,
      final CreateBlueprintPageRequest createRequest, final String title)
      throws BlueprintIllegalArgumentException
  {
    // Titles are checked within the request's space only.
    Page page =
        pageManager.getPage(createRequest.getSpace().getKey(), title);

    if (page != null)
    {
      // Tries " #1" to " #99" and takes the first title with no page. For example, with "Plan" and
      // "Plan #1" taken, it picks "Plan #2". If all 99 are taken, the title stays unchanged.
      for (int i = 1; i < 100; ++i)
      {
        final String newTitle = title + " #" + i;
        page = pageManager.getPage(createRequest.getSpace().getKey(), newTitle);

        if (page == null)
        {
          blueprintPage.setTitle(newTitle);
          break;
        }
      }
    }
  }

  private Page linkWithParentOrIndexPage(
      final CreateBlueprintPageRequest createRequest, final ContentBlueprint blueprint,
      final Page blueprintPage)
  {
    // Called on every creation; the returned index page is handed back to the caller even when an
    // explicit parent is used.
    final Page indexPage =
        legacyManager.createAndPinIndexPage(blueprint, createRequest.getSpace());

    // An explicit parent page wins; the index page is used only when there is none.
    Page parentPage = createRequest.getParentPage();
    if (parentPage == null)
    {
      parentPage = indexPage;
    }

    // With neither a parent nor an index page, the new page is left unattached.
    if (parentPage != null)
    {
      parentPage.addChild(blueprintPage);
    }

    return indexPage;
  }

  private void addLabels(final CreateBlueprintPageRequest createRequest,
      final Labelable labelable)
  {
    final String labelsString = (String) createRequest.getContext().get("labelsString");

    if (StringUtils.isNotBlank(labelsString))
    {
      final String[] labels = labelsString.split(" ");

      for (final String label : labels)
      {
        labelManager.addLabel(labelable, new Label(label));
      }
    }

    // Added in every case, so each page carries its blueprint's index key as a label.
    labelManager.addLabel(labelable,
        new Label(createRequest.getContentBlueprint().getIndexKey()));
  }

  private void addPermissions(final CreateBlueprintPageRequest createRequest,
      final ContentEntityObject ceo)
  {
    final String viewPermissionsUsers = createRequest.getViewPermissionsUsers();

    // With a blank user list, no content permissions are set and the page keeps its default
    // visibility.
    if (StringUtils.isNotBlank(viewPermissionsUsers))
    {
      final PagePermissionsActionHelper permissionHelper =
          new PagePermissionsActionHelper(createRequest.getCreator(),
              userAccessor);
      // The user list is turned into VIEW permissions for those users; existing VIEW permissions
      // on the page are then set through the content permission manager.
      final List<ContentPermission> viewPermissions =
          permissionHelper.createPermissions(ContentPermission.VIEW_PERMISSION,
              null, viewPermissionsUsers);
      contentPermissionManager.setContentPermissions(viewPermissions, ceo,
          ContentPermission.VIEW_PERMISSION);
    }
  }
}
