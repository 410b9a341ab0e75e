/*
 * Reacts to a blueprint page creation event by creating, below the new subspace homepage, one
 * child page for each content template of a configured blueprint. onBlueprintCreateEvent hands the
 * event to internalOnBlueprintCreateEvent. That method filters on the module key, marks the
 * homepage and looks up the blueprint. For each template it builds a creation entity through
 * createEntity, creates the page as the homepage's creator, then positions, reparents and saves
 * it. Subclasses supply the three keys and may override createTitle and calcParentPage. The static
 * name and short description lookups are shared with AbstractProjectDocSectionContextProvider.
 */
package de.cytetix.projectdoc.atlassian.confluence.page.partition;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateBlueprintPageRestEntity;
import com.atlassian.confluence.plugins.createcontent.services.model.BlueprintPage;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageEntity;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.ModuleCompleteKey;

import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageConstants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listen to a page create event for home pages of subspaces and add a fixed
 * number of child pages according to the concrete document type.
 *
 */
public abstract class AbstractCreatePagesEventListener
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractCreatePagesEventListener.class);

  /**
   * Optional: null when the deprecated constructor is used or a null is passed, and then
   * getSpaceId yields 0 for every space key.
   */
  @Nullable
  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final ContentBlueprintManager contentBlueprintManager;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  private final ContentBlueprintService contentBlueprintService;

  private final LocaleManager localeManager;

  private final I18NBeanFactory i18nBeanFactory;

  // ****************************** Constructors ******************************

  /**
   * Default constructor for a stateless, plug-in component.
   *
   * @param pageManager
   *          provides basic page manipulation functionality.
   * @param contentBlueprintManager
   *          provides access to the loaded blueprint plug-ins within this
   *          Confluence instance.
   * @param contentBlueprintService
   *          allows to create new pages from a blueprint definition.
   * @param localeManager
   *          the manager to get the default locale to be used.
   * @param i18nBeanFactory
   *          the factory to the translation to retrieve localized properties in
   *          the configured page language.
   * @param contentMarkerSupport
   *          the support for document markers.
   */
  @Deprecated
  public AbstractCreatePagesEventListener(final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    // There is no space manager in this variant, so created entities always carry space id 0.
    this.spaceManager = null;
    this.pageManager = pageManager;
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.contentMarkerSupport = contentMarkerSupport;
  }

  /**
   * Default constructor for a stateless, plug-in component.
   *
   * @param spaceManager
   *          the optional manager for space operations. Can be {@code null}.
   * @param pageManager
   *          provides basic page manipulation functionality.
   * @param contentBlueprintManager
   *          provides access to the loaded blueprint plug-ins within this
   *          Confluence instance.
   * @param contentBlueprintService
   *          allows to create new pages from a blueprint definition.
   * @param localeManager
   *          the manager to get the default locale to be used.
   * @param i18nBeanFactory
   *          the factory to the translation to retrieve localized properties in
   *          the configured page language.
   * @param contentMarkerSupport
   *          the support for document markers.
   */
  public AbstractCreatePagesEventListener(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ContentBlueprintManager contentBlueprintManager,
      final ContentBlueprintService contentBlueprintService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.contentMarkerSupport = contentMarkerSupport;
  }

  // ********************************* Methods ********************************

  // --- get&set --------------------------------------------------------------

  protected PageManager getPageManager()
  {
    // Gives subclasses access to the same page manager that saves the created pages.
    return pageManager;
  }

  /**
   * Complete module key of the blueprint whose creation events this listener handles. It is
   * compared with the event's blueprint key and must not be null, since equals is called on it.
   */
  protected abstract String getModuleKey();

  /**
   * Blueprint key passed into each CreateBlueprintPageRestEntity built by createEntity.
   */
  protected abstract String getBlueprintKey();

  /**
   * Key used to fetch the ContentBlueprint whose content template references become the child
   * pages. It is looked up independently of getModuleKey, which selects the triggering event.
   */
  protected abstract ModuleCompleteKey getModuleCompleteKey();

  // ____ . ____ . ____ . ____ . ____ . ____ . ____ . ____ . ____ . ____ . ____

  public void onBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    // Delegates without further logic; all processing lives in internalOnBlueprintCreateEvent.
    internalOnBlueprintCreateEvent(event);
  }

  protected void internalOnBlueprintCreateEvent(final BlueprintPageCreateEvent event)
  {
    final String moduleKey = getModuleKey();
    // Events from any other blueprint are ignored, so the listener acts only on homepages created
    // from its own blueprint.
    if (!moduleKey.equals(event.getBlueprint().getModuleCompleteKey()))
    {
      return;
    }

    final Page subspaceHomepage = event.getPage();
    // The homepage creator becomes the creator of every child page created below.
    final ConfluenceUser creator = subspaceHomepage.getCreator();
    // The homepage is marked as a projectdoc document before any child page is created.
    contentMarkerSupport.ensureProjectdocDocumentMarkerOn(subspaceHomepage);

    // Child page names and descriptions are resolved in the site default locale, not in the
    // creator's locale.
    final Locale locale = localeManager.getSiteDefaultLocale();
    final I18NBean i18n = i18nBeanFactory.getI18NBean(locale);

    final ModuleCompleteKey moduleCompleteKey = getModuleCompleteKey();
    final ContentBlueprint blueprint = contentBlueprintManager
        .getPluginBlueprint(moduleCompleteKey);
    // Without the blueprint no child page can be created, so the homepage stays as it is and only
    // a warning is logged.
    if (blueprint == null)
    {
      LOG.warn("Cannot find blueprint for key '{}'.",
          moduleCompleteKey.getCompleteKey());
      return;
    }
    final String contentBlueprintId = blueprint.getId().toString();

    // Counts successfully created pages. It serves as the fallback position for templates without
    // a positive template id.
    int counter = 0;
    for (final ContentTemplateRef contentTemplateRef : blueprint
        .getContentTemplateRefs())
    {
      final String contentTemplateKey = contentTemplateRef
          .getModuleCompleteKey();
      // Strips the plugin part of the template key, e.g. "plugin.key:report-home-template" becomes
      // "report-home-template". The short key then drives the i18n lookups and calcParentPage.
      final String shortTemplateKey = calcShortKey(contentTemplateKey);
      final CreateBlueprintPageEntity createEntity = createEntity(event, i18n,
          contentTemplateRef, shortTemplateKey, contentBlueprintId);
      try
      {
        // Only BlueprintIllegalArgumentException is caught below, so a rejected template is
        // skipped and the loop goes on. Any other exception leaves this method and stops the
        // remaining templates.
        final BlueprintPage blueprintPage = contentBlueprintService
            .createPage(createEntity, creator);
        // A null result creates no page and does not advance the counter.
        if (blueprintPage != null)
        {
          final Page newPage = blueprintPage.getPage();

          // The long template id is narrowed to int before the comparison.
          final int templateId = (int) contentTemplateRef.getTemplateId();
          // A positive template id is used directly as the position; otherwise the running count
          // is used. For example, template ids 0, 7, 0 give positions 0, 7, 2, because the counter
          // also advances for the page placed at 7.
          final int position = templateId > 0 ? templateId : counter;
          counter++;
          newPage.setPosition(position);

          // The entity was created with the homepage as parent. The page is reparented here
          // because calcParentPage may return a different page for this template key.
          final Page parentPage =
              calcParentPage(i18n, subspaceHomepage, shortTemplateKey);

          // Both sides of the link are set, so the parent's child list and the page's parent agree
          // before the save.
          newPage.setParentPage(parentPage);
          parentPage.addChild(newPage);

          // Persists the new position and parent set above.
          pageManager.saveContentEntity(newPage,
              PageConstants.PROGRAMMATIC_SAVE);
        }
      }
      catch (final BlueprintIllegalArgumentException e)
      {
        // Failures are logged only at trace level (with stack trace) or debug level (with
        // message). At higher log levels a skipped template leaves no record.
        if (LOG.isTraceEnabled())
        {
          LOG.trace("Cannot create subspace document with title '"
              + createEntity.getTitle() + "': "
              + contentTemplateRef.getModuleCompleteKey(), e);
        }
        else if (LOG.isDebugEnabled())
        {
          LOG.debug("Cannot create subspace document with title '"
              + createEntity.getTitle() + "': "
              + contentTemplateRef.getModuleCompleteKey() + " - "
              + e.getMessage());
        }
      }
    }
  }

  /**
   * Default hook that returns the homepage for every template. Subclasses can place specific
   * templates under another page based on the short template key.
   */
  protected Page calcParentPage(final I18NBean i18n,
      final Page subspaceHomepage, final String shortTemplateKey)
  {
    return subspaceHomepage;
  }

  /**
   * Builds the request to create one page from a template, in the homepage's space with the
   * homepage as parent. The context map supplies the template with the resolved name, short
   * description, space key and parent id.
   */
  private CreateBlueprintPageEntity createEntity(
      final BlueprintPageCreateEvent event, final I18NBean i18n,
      final ContentTemplateRef contentTemplateRef, final String shortKey,
      final String contentBlueprintId)
  {
    final String contentTemplateId = contentTemplateRef.getId().toString();
    final String contentTemplateKey = contentTemplateRef.getModuleCompleteKey();

    final Page subspaceHomepage = event.getPage();

    final String documentName = calcDocumentName(i18n, shortKey);

    final String spaceKey = subspaceHomepage.getSpaceKey();
    // The title is derived from the localized document name, so an overriding createTitle receives
    // the translated text.
    final String title = createTitle(subspaceHomepage, documentName);
    final String viewPermissionsUsers = "";
    final long parentPageId = subspaceHomepage.getId();

    final Map<String, Object> context = new HashMap<>();
    context.put("projectdoc.doctype.common.name", documentName);

    final String shortDescription =
        calcDocumentShortDescription(i18n, shortKey);
    context.put("projectdoc.doctype.common.shortDescription", shortDescription);
    context.put(BlueprintContextKeys.SPACE_KEY.key(), spaceKey);
    // The parent id is stored as a string in the context, while the entity receives it as a long.
    context.put("parentPageId", String.valueOf(parentPageId));
    context.put("projectdoc", "true");

    // Resolves to 0 when no space manager is present or the space key is unknown.
    final long spaceId = getSpaceId(spaceKey);
    final CreateBlueprintPageEntity entity =
        new CreateBlueprintPageRestEntity(spaceKey, contentBlueprintId,
            contentTemplateId, contentTemplateKey, title, viewPermissionsUsers,
            parentPageId, getBlueprintKey(), context, spaceId);

    return entity;
  }

  private long getSpaceId(final String spaceKey)
  {
    if (spaceManager != null)
    {
      final Space space = spaceManager.getSpace(spaceKey);
      // An unknown space key yields 0 rather than an exception.
      final long spaceId = space != null ? space.getId() : 0;
      return spaceId;
    }

    return 0;
  }

  /**
   * Looks up "projectdoc.doctype.<shortKey>.name". Package-private and static so
   * AbstractProjectDocSectionContextProvider can reuse it with its own I18NBean.
   */
  static String calcDocumentName(final I18NBean i18n, final String shortKey)
  {
    final String standardKey = createNameKey(shortKey);
    String text = i18n.getText(standardKey);

    // A result equal to the key is treated as no translation found. Only home templates have a
    // fallback: "report-home-template" first tries "projectdoc.doctype.report-home-template.name",
    // then "projectdoc.doctype.report.home". The fallback result is returned as is, even if it is
    // untranslated too.
    if (standardKey.equals(text) && shortKey.endsWith("-home-template"))
    {
      final String fragment =
          shortKey.substring(0, shortKey.length() - "-home-template".length());
      final String defaultKey = "projectdoc.doctype." + fragment + ".home";

      text = i18n.getText(defaultKey);
    }

    return text;
  }

  /**
   * Same two-step lookup as calcDocumentName, with the fallback key
   * "projectdoc.doctype.<fragment>.home.short-description".
   */
  static String calcDocumentShortDescription(final I18NBean i18n,
      final String shortKey)
  {
    final String standardKey = createShortDescriptionKey(shortKey);
    String text = i18n.getText(standardKey);

    if (standardKey.equals(text) && shortKey.endsWith("-home-template"))
    {
      final String fragment =
          shortKey.substring(0, shortKey.length() - "-home-template".length());
      final String defaultKey =
          "projectdoc.doctype." + fragment + ".home.short-description";

      text = i18n.getText(defaultKey);
    }

    return text;
  }

  /**
   * The default title is the document name alone; AbstractCreateChildPagesEventListener overrides
   * this to append the homepage title.
   */
  protected String createTitle(final Page subspaceHomepage,
      final String documentName)
  {
    return documentName;
  }

  private static String calcShortKey(final String contentTemplateKey)
  {
    // keep only the part after the last colon of the complete module key
    final int index = contentTemplateKey.lastIndexOf(':');
    if (index != -1)
    {
      return contentTemplateKey.substring(index + 1);
    }
    // Keys without a colon are used whole.
    return contentTemplateKey;
  }

  private static String createNameKey(final String shortTemplateKey)
  {
    // Standard name key, e.g. "projectdoc.doctype.report.name" for short key "report".
    return "projectdoc.doctype." + shortTemplateKey + ".name";
  }

  private static String createShortDescriptionKey(
      final String shortTemplateKey)
  {
    // Standard short description key, e.g. "projectdoc.doctype.report.short-description" for short
    // key "report".
    return "projectdoc.doctype." + shortTemplateKey + ".short-description";
  }
}
