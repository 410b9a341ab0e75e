/* Stand-in for Confluence's ContentBlueprintService (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.services;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintContentGenerator;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.ResourceErrorType;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.services.model.BlueprintPage;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageEntity;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageRequest;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleCompleteKey;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Creates pages with blueprints: resolves space, blueprint, template and parent, generates the
 * page from the template and the context, saves it and publishes the blueprint page create event.
 */
public class ContentBlueprintService
{
  // ********************************* Fields *********************************

  private final ContentBlueprintManager contentBlueprintManager;

  private final BlueprintContentGenerator contentGenerator;

  private final PageManager pageManager;

  private final SpaceManager spaceManager;

  private final EventPublisher eventPublisher;

  // ****************************** Constructors ******************************

  public ContentBlueprintService(final ContentBlueprintManager contentBlueprintManager,
      final BlueprintContentGenerator contentGenerator, final PageManager pageManager,
      final SpaceManager spaceManager, final EventPublisher eventPublisher)
  {
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentGenerator = contentGenerator;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
    this.eventPublisher = eventPublisher;
  }

  // ********************************* Methods ********************************

  /**
   * @throws BlueprintIllegalArgumentException if the space or the blueprint is not found or the
   *           space has a page with the title already.
   */
  public BlueprintPage createPage(final CreateBlueprintPageEntity entity,
      final ConfluenceUser creator) throws BlueprintIllegalArgumentException
  {
    final String spaceKey = entity.getSpaceKey();
    final Space space = spaceManager.getSpace(spaceKey);
    if (space == null)
    {
      throw new BlueprintIllegalArgumentException("Invalid space key specified.",
          ResourceErrorType.INVALID_SPACE_KEY, spaceKey);
    }

    final ContentBlueprint blueprint = isBlank(entity.getContentBlueprintId())
        ? contentBlueprintManager.getPluginBackedContentBlueprint(
            new ModuleCompleteKey(entity.getModuleCompleteKey()), spaceKey)
        : contentBlueprintManager.getById(UUID.fromString(entity.getContentBlueprintId()));
    final ContentTemplateRef templateRef =
        blueprint != null ? findTemplate(blueprint, entity) : null;
    if (templateRef == null)
    {
      throw new BlueprintIllegalArgumentException("Invalid blueprint specified.",
          ResourceErrorType.INVALID_BLUEPRINT, entity.getModuleCompleteKey());
    }

    final Long parentPageId = entity.getParentPageId();
    final Page parentPage = parentPageId != null && parentPageId.longValue() != 0L
        ? pageManager.getPage(parentPageId.longValue()) : null;
    final Map<String, Object> context = entity.getContext() != null ? entity.getContext()
        : new HashMap<String, Object>();
    final CreateBlueprintPageRequest request = new CreateBlueprintPageRequest(space,
        entity.getTitle(), entity.getViewPermissionsUsers(), parentPage, context, templateRef,
        creator, blueprint);

    final Page page = contentGenerator.generateBlueprintPageObject(request);
    if (pageManager.getPage(spaceKey, page.getTitle()) != null)
    {
      throw new BlueprintIllegalArgumentException("A page with this title already exists.",
          ResourceErrorType.DUPLICATED_TITLE, page.getTitle());
    }
    if (parentPage != null)
    {
      page.setParentPage(parentPage);
      parentPage.addChild(page);
    }
    pageManager.saveContentEntity(page, DefaultSaveContext.DEFAULT);

    eventPublisher.publish(new BlueprintPageCreateEvent(this, page, blueprint, creator, context));
    // This stub never creates the blueprint's index page and always returns null for it, whereas
    // Confluence creates the index page when the blueprint needs one and returns it in the
    // BlueprintPage.
    return new BlueprintPage(page, null);
  }

  /**
   * The template with the entity's template id, else with its template key, else the first.
   */
  private static ContentTemplateRef findTemplate(final ContentBlueprint blueprint,
      final CreateBlueprintPageEntity entity)
  {
    final String templateId = entity.getContentTemplateId();
    final String templateKey = entity.getContentTemplateKey();
    if (isBlank(templateId) && isBlank(templateKey))
    {
      return blueprint.getFirstContentTemplateRef();
    }
    for (final ContentTemplateRef ref : blueprint.getContentTemplateRefs())
    {
      if (isBlank(templateId) ? ref.getModuleCompleteKey().equals(templateKey)
          : ref.getId().toString().equals(templateId))
      {
        return ref;
      }
    }
    return null;
  }

  private static boolean isBlank(final String value)
  {
    return value == null || value.trim().isEmpty();
  }
}
