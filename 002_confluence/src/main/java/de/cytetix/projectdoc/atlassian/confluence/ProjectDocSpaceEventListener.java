package de.cytetix.projectdoc.atlassian.confluence;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.TemplatePageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.api.EventListener;

import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to events during the creation of a ProjectDoc space.
 *
 */
public class ProjectDocSpaceEventListener {
  /**
   * The module key in the plugin context.
   */
  private static final String MODULE_KEY = "de.cytetix.atlassian.confluence."
      + "cytetix-projectdoc-confluence:projectdoc-space-blueprint";

  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(ProjectDocSpaceEventListener.class);

  private final ProjectdocUser user;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  public ProjectDocSpaceEventListener(final ProjectdocUser user,
      final ProjectdocMarkerSupport contentMarkerSupport) {
    this.user = user;
    this.contentMarkerSupport = contentMarkerSupport;
  }

  /**
   * Adds ProjectDoc properties to the context when a ProjectDoc space is
   * created from a blueprint.
   *
   * @param event
   *          space blueprint event which is called when the space is created
   */
  @EventListener
  public void onSpaceBlueprintCreate(final SpaceBlueprintCreateEvent event) {
    final SpaceBlueprint spaceBlueprint = event.getSpaceBlueprint();
    final String moduleKey = spaceBlueprint.getModuleCompleteKey();
    final String i18NameKey = spaceBlueprint.getI18nNameKey();

    final Map<String, Object> context = event.getContext();

    // A space counts as projectdoc if its name key mentions projectdoc, if it is the known space
    // blueprint module, or if the context already carries the projectdoc flag. getI18nNameKey must
    // not return null here.
    if (spaceBlueprint.getI18nNameKey().contains("projectdoc")
        || moduleKey.equals(MODULE_KEY)
        || isProjectdocPageEvent(context, moduleKey, i18NameKey)) {

      // Properties go in first, so the space key and flag are already in the context when the
      // space description is set.
      addPropertiesToContext(event, context);
      addLinksToContext(context);

      setSpaceDescription(event, context);
    }
  }

  /**
   * Sets the space description from the corresponding blueprint parameter.
   * 
   * @param event
   *          the event that provide access to the space.
   * @param context
   *          the context with the parameter.
   */
  private void setSpaceDescription(final SpaceBlueprintCreateEvent event,
      final Map<String, Object> context) {
    final Space space = event.getSpace();
    // Only a non-blank form value replaces the description; a missing or blank entry leaves the
    // existing description unchanged.
    final String motto =
        (String) context.get("projectdoc.blueprint.form.spaceDescription");
    if (StringUtils.isNotBlank(motto)) {
      final SpaceDescription description = space.getDescription();
      description.setBodyAsString(motto);
    }
  }

  /**
   * Only the context flag is checked; the module key and name key parameters are not used.
   */
  private boolean isProjectdocPageEvent(final Map<String, Object> context,
      final String moduleKey, final String i18NameKey) {
    return "true".equals(context.get("projectdoc"));
  }

  private Map<String, Object> addPropertiesToContext(
      final SpaceBlueprintCreateEvent event, final Map<String, Object> context) {
    final Space space = event.getSpace();
    final String spaceKey = space.getKey();
    // The space key is inserted unescaped into the space link markup below, so the markup is only
    // valid for keys without quotes.
    context.put(BlueprintContextKeys.SPACE_KEY.key(), spaceKey);
    context.put("spaceKeyElement",
        "<ri:space ri:space-key=\"" + spaceKey + "\" />");
    // Stored as the string "true", because isProjectdocPageEvent compares the value with that
    // exact string.
    context.put("projectdoc", "true");

    return context;
  }

  private void addLinksToContext(final Map<String, Object> context) {
    // The link text and URL come from the current user's locale.
    final I18NBean i18n = user.createI18n();
    final String projectDocUrl = i18n.getText("projectdoc.url");
    final String label = i18n.getText("projectdoc.url.label");
    context.put("projectdocUrl",
        "<a href=\"" + projectDocUrl + "\">" + label + "</a>");
  }

  /**
   * Ensures that the ProjectDoc document marker is set on a page created from
   * a ProjectDoc template.
   * 
   * @param event
   *          the event that is called whenever a template page was created.
   */
  @EventListener
  public void pageCreated(final TemplatePageCreateEvent event) {
    final Map<String, Object> context = event.getContext();
    final ContentTemplateRef ref = event.getTemplateRef();
    final String moduleKey = ref.getModuleCompleteKey();
    final String i18NameKey = ref.getI18nNameKey();

    final Page page = event.getPage();

    // A page counts as projectdoc only when its creation context has the flag set, for example by
    // the space blueprint handler above.
    if (!isProjectdocPageEvent(context, moduleKey, i18NameKey)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Not a projectdoc page: " + page.getTitle() + " ("
            + page.getIdAsString() + ").");
      }
      return;
    }

    contentMarkerSupport.ensureProjectdocDocumentMarkerOn(page);
  }
}
