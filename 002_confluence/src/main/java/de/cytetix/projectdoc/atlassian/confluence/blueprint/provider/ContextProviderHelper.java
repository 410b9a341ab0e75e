/*
 * Works out the values a blueprint needs in its creation context before the page is written, all
 * read from and written back into one shared ProjectDocContext. It resolves title placeholders,
 * the parent page title and the creation date, makes the title unique in the space, sets the sort
 * key, and computes an auto-increment identifier from a space property and the parent document.
 * applyIncrementSpecification stores the increment specification and identifier in the context,
 * and adjustTitleAndRelated reads them back to re-add the identifier when a later title step has
 * dropped it. The property getters each build a fresh lookup helper rooted at the parent page
 * named in the context.
 */
package de.cytetix.projectdoc.atlassian.confluence.blueprint.provider;

import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AutoIncrementSupport;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.SortKeyAdjuster;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.DefaultProjectdocAccessContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.ProjectdocAccessContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.PageTitleReplacements;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Date;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps to calculate values for entries in the cotnext used to run the macros.
 */
public class ContextProviderHelper
{
  // ********************************* Fields *********************************

  /**
   * Implementation of the logging support to generate useful information.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ContextProviderHelper.class);

  /**
   * Context key for the single Date cached by fetchCreationDate, so every date token and creation
   * date/time string in one context comes from the same instant.
   */
  public static final String CREATION_DATE_INSTANCE =
      "de.cytetix.projectdoc.creationDateInstance";

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceAdminConsole console;

  private final SpaceManager spaceManager;

  private final ProjectdocUser user;

  private final ProjectDocContext context;

  private final ContentPropertyService contentPropertyService;

  private final PageManager pageManager;

  private final TemplatePlaceholderReplacer replacer;

  private final ProjectdocDocumentService storeService;

  private final FragmentRenderer fragmentRenderer;

  private final I18NBean i18n;

  // ****************************** Initializer *******************************

  public ContextProviderHelper(final SpaceAdminCenter spaceAdminCenter,
      final SpaceAdminConsole console, final SpaceManager spaceManager,
      final ProjectdocUser user, final ProjectDocContext context,
      final ContentPropertyService contentPropertyService,
      final PageManager pageManager,
      final ProjectdocDocumentService storeService,
      final FragmentRenderer fragmentRenderer)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.console = console;
    this.spaceManager = spaceManager;
    this.user = user;
    this.context = context;
    this.contentPropertyService = contentPropertyService;
    this.pageManager = pageManager;
    // The replacer comes out of the context rather than the constructor and may be absent, so
    // every use below checks it for null first.
    this.replacer = (TemplatePlaceholderReplacer) context
        .get(TemplatePlaceholderReplacer.KEY);
    this.storeService = storeService;
    this.fragmentRenderer = fragmentRenderer;
    // Created once from the user and shared with the sort key adjuster, the increment access
    // context and every property lookup helper built here.
    i18n = user.createI18n();
  }

  // ********************************* Methods ********************************

  public ProjectDocContext getBlueprintContext()
  {
    return context;
  }

  public I18NBean getI18n()
  {
    return i18n;
  }

  public String replaceAndAdjustTitleAndRelated(final String parentPageTitle,
      final boolean adjustNameIfDiffersToTitle)
  {
    final PageTitleReplacements pageTitleReplacer =
        new PageTitleReplacements(spaceManager, null);
    String current = pageTitleReplacer.replaceAll(parentPageTitle,
        context.getMap(), new Date(), user);

    if (replacer != null)
    {
      current = replacer.executeToString(current, true);
    }

    current = replacePlaceholder(current);

    return adjustTitleAndRelated(current, adjustNameIfDiffersToTitle,
        !parentPageTitle.equals(current));
  }

  public String replacePlaceholder(final String name)
  {
    final Date date = fetchCreationDate();
    String current = PageTitleReplacements.replaceDateToken(name, date);
    current = replaceDate(current);
    current = replaceSpaceKey(current);
    current = replaceSpaceName(context, current);
    return current;
  }

  /**
   * Public entry that never forces the name; the name changes only when the flag is set and the
   * title ends up different from the input.
   */
  public String adjustTitleAndRelated(
      final String parentPageTitle, final boolean adjustNameIfDiffersToTitle)
  {
    return adjustTitleAndRelated(parentPageTitle, adjustNameIfDiffersToTitle,
        false);
  }

  /**
   * Steps run in this order: parent title handling and sort key, template replacer, unique title,
   * then re-adding the auto identifier. The uniqueness check sees the title before the identifier
   * is re-added. The result becomes the context title and is also returned.
   */
  private String adjustTitleAndRelated(
      final String parentPageTitle, final boolean adjustNameIfDiffersToTitle,
      final boolean adjustNameAlways)
  {
    String current = handleParentPageTitle(context, parentPageTitle);

    if (replacer != null)
    {
      current = replacer.executeToString(current, true);
    }

    current = calcUniqueTitle(current);
    current = workaroundAddIdentifierAgain(current);

    context.setTitle(current);

    // parentPageTitle here is the caller's input, so the comparison catches any change made by the
    // steps above.
    if (adjustNameAlways || (adjustNameIfDiffersToTitle && !parentPageTitle.equals(current)))
    {
      context.getMap().put("projectdoc.doctype.common.name", current);
    }

    return current;
  }

  /**
   * Probes the space for existing pages and always appends the suffix to the original title, never
   * to an already suffixed one. Example: if "Notes" and "Notes #1" exist, the loop tries "Notes
   * #1" and then "Notes #2", and returns "Notes #2".
   */
  private String calcUniqueTitle(final String originalTitle)
  {
    int counter = 1;
    String current = originalTitle;
    while (pageManager.getPage(context.getSpaceKey(), current) != null)
    {
      current = originalTitle + " #" + counter;
      counter++;
    }
    return current;
  }

  private String replaceSpaceKey(final String current)
  {
    final String spaceKey = context.getSpaceKey();
    if (spaceKey != null)
    {
      return current.replace("@spaceKey", spaceKey);
    }
    return current;
  }

  private String replaceSpaceName(
      final ProjectDocContext context, final String input)
  {
    if (input.contains("@spaceName"))
    {
      final Space space = spaceManager.getSpace(context.getSpaceKey());
      final String spaceName = space.getName();
      return input.replace("@spaceName", spaceName);
    }
    return input;
  }

  private String replaceDate(final String input)
  {
    if (input.contains("@currentDate"))
    {
      final String date = provideCreationMetadata();
      return input.replace("@currentDate", date);
    }
    return input;
  }

  /**
   * If either stored string is blank, both date and time are recomputed from the cached creation
   * date with the user's date formatter and written back, so the pair always describes one
   * instant. Otherwise the stored date is returned unchanged.
   */
  public String provideCreationMetadata()
  {
    String date = (String) context.get("projectdoc.doctype.common.creationDate");
    final String time =
        (String) context.get("projectdoc.doctype.common.creationTime");
    if (StringUtils.isBlank(date) || StringUtils.isBlank(time))
    {
      final DateFormatter formatter = user.getDateFormatter();
      final Date now = fetchCreationDate();

      date = formatter.format(now);
      context.put("projectdoc.doctype.common.creationDate", date);

      final String timeString = formatter.formatTime(now);
      context.put("projectdoc.doctype.common.creationTime", timeString);
    }
    return date;
  }

  /**
   * The first call stores "now" in the context, and later calls return that same instance. A
   * non-Date value under the key is ignored and overwritten.
   */
  private Date fetchCreationDate()
  {
    final Object dateInstance = context.get(CREATION_DATE_INSTANCE);
    if (dateInstance instanceof Date)
    {
      return (Date) dateInstance;
    }

    final Date now = new Date();
    context.put(CREATION_DATE_INSTANCE, now);
    return now;
  }

  public String handleParentPageTitle(final String input)
  {
    return handleParentPageTitle(context, input);
  }

  /**
   * Acts only when a parent page is found and the request is either a creation (no targetLocation)
   * or a move with the string "true" as its adjustment flag. In that case the sort key is set even
   * if the title has no placeholder. Otherwise the input is returned unchanged.
   */
  private String handleParentPageTitle(
      final ProjectDocContext context, final String parentPageTitle)
  {
    final Page parentPage = fetchParentPage(context);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Found parent page: " + (parentPage != null));
    }

    if (parentPage != null)
    {
      final Object titleAdjustRequestAfterPageMove =
          context.get("adjustTitleAfterMoveRequest");
      final Object targetLocation = context.get("targetLocation");
      if ("true".equals(titleAdjustRequestAfterPageMove)
          || targetLocation == null)
      {
        // set a new key if creation request or move request triggered
        // adjustment of the page title.

        setSortKey(context, parentPage);

        if (parentPageTitle.contains("@parentPageTitle"))
        {
          final String replaced =
              replaceParentPageTitle(context, parentPage, parentPageTitle);
          return replaced;
        }
      }
    }
    return parentPageTitle;
  }

  /**
   * Replaces every occurrence of the token with the parent page's current title.
   */
  private String replaceParentPageTitle(
      final ProjectDocContext context, final Page parentPage,
      final String input)
  {
    final String parentTitle = parentPage.getTitle();
    final String title = input.replace("@parentPageTitle", parentTitle);
    return title;
  }

  /**
   * Builds a new SortKeyAdjuster per call, which writes the sort key into the given context based
   * on the parent page.
   */
  public void setSortKey(
      final ProjectDocContext context, final Page parentPage)
  {
    final SortKeyAdjuster adjuster = new SortKeyAdjuster(spaceAdminCenter,
        storeService, i18n);
    adjuster.setSortKey(context, parentPage);
  }

  @CheckForNull
  public Page fetchParentPage(final ProjectDocContext context)
  {
    // parentPageId is expected as a String in the context; any other type yields null.
    final Object parentPageIdObject = context.get("parentPageId");
    return fetchParentPage(parentPageIdObject);
  }

  @CheckForNull
  public Page fetchParentPage(final BlueprintContext blueprintContext)
  {
    // Reads parentPageId from this helper's own context, just like the ProjectDocContext overload.
    final Object parentPageIdObject = context.get("parentPageId");
    return fetchParentPage(parentPageIdObject);
  }

  /**
   * Only String values are parsed. For example "12345" is passed to pageManager as 12345L, while
   * "abc" hits the NumberFormatException and yields null.
   */
  @CheckForNull
  public Page fetchParentPage(final Object parentPageIdObject)
  {
    if (parentPageIdObject != null && parentPageIdObject instanceof String)
    {
      try
      {
        final long pageId = Long.parseLong((String) parentPageIdObject);
        final Page page = pageManager.getPage(pageId);
        return page;
      }
      catch (final NumberFormatException e)
      {
        return null;
      }
    }
    return null;
  }

  /**
   * Unlike the title path, this resolves the parent title first, then the date and space
   * placeholders, and runs the template replacer last and only once. It also sets the sort key
   * when the parent conditions hold.
   */
  public String replaceAllPlaceholder(final String input)
  {
    String current = replacePlaceholder(handleParentPageTitle(input));
    if (replacer != null)
    {
      current = replacer.executeToString(current, true);
    }
    return current;
  }

  public void put(final String key, final String value)
  {
    context.put(key, value);
  }

  /**
   * Leaves the context untouched and returns early when there is no doctype label, no Auto-ID
   * pattern space property for that doctype, no parent page, no projectdoc document for the
   * parent, or a null increment. On success it stores the specification and identifier for
   * workaroundAddIdentifierAgain, publishes the autoIdentifier, and prefixes the title in the
   * context and in both title map entries.
   */
  public void applyIncrementSpecification()
  {
    final String doctypeId = context.getTemplateLabel();
    if (StringUtils.isBlank(doctypeId))
    {
      LOG.debug("No doctype identifier provided in blueprint context. "
          + "Skipping increment calculation ...");
      return;
    }

    final String spacePropertyName =
        AutoIncrementSupport.createSpacePropertyName(doctypeId);
    final String incrementSpecificationString =
        console.getPropertyAsString(spacePropertyName);
    if (StringUtils.isBlank(incrementSpecificationString))
    {
      LOG.debug("No increment Auto-ID-Pattern specified as space property with key "
          + spacePropertyName + ". Skipping increment calculation ...");
      return;
    }

    final Page parentPage = fetchParentPage(context);
    if (parentPage == null)
    {
      final Object parentPageId = context.get("parentPageId");
      LOG.debug("The increment Auto-ID-Pattern requires a parent page, "
          + "but none is found for " + parentPageId
          + ". Skipping increment calculation ...");
      return;
    }

    // One conversion context serves both the parent document lookup and the access context used by
    // the increment calculation.
    final ConversionContext conversionContext =
        CopyConversionContextHelper.createFrom();

    final ConfluenceDocument parentConfluenceDocument =
        new PageConfluenceDocument(parentPage);
    final ProjectdocDocument parentProjectdocDocument =
        storeService.getDocumentFor(spaceAdminCenter,
            parentConfluenceDocument, conversionContext);
    if (parentProjectdocDocument == null)
    {
      LOG.debug(
          "The increment Auto-ID-Pattern requires a parent page to be a projectdoc document, "
              + "but none is found for page " + parentPage.getTitle() + " ("
              + parentPage.getId() + "). Skipping increment calculation ...");
      return;
    }

    final PropertiesDocument parentPropertiesDocument =
        new PropertiesDocument(parentConfluenceDocument,
            parentProjectdocDocument);

    final ProjectdocAccessContext accessContext =
        new DefaultProjectdocAccessContext(spaceAdminCenter,
            contentPropertyService, storeService,
            conversionContext, fragmentRenderer, i18n);
    final AutoIncrementSupport support =
        AutoIncrementSupport.create(console, i18n, accessContext);

    final IncrementSpecification specification =
        support.fromString(incrementSpecificationString);
    // The increment is derived from the parent's properties and the doctype, so siblings under
    // different parents are numbered separately.
    final String increment =
        specification.increment(parentPropertiesDocument, doctypeId);

    if (increment == null)
    {
      return;
    }

    context.put("projectdoc.document.increment-specification", specification);
    context.put("projectdoc.document.auto-id", increment);

    context.getMap().put("projectdoc.doctype.common.autoIdentifier", increment);

    final String title = getCurrentTitle(context);
    final String titleWithIncrement = specification.prefix(increment, title);

    context.setTitle(titleWithIncrement);
    context.getMap().put("title", titleWithIncrement);
    context.getMap().put("projectdoc.doctype.common.title",
        titleWithIncrement);
  }

  /**
   * Re-applies the stored prefix when a nonblank auto-id exists and the title no longer starts
   * with it. Example: with auto-id "REQ-7" and title "Login", it returns
   * specification.prefix("REQ-7", "Login"). A title already starting with "REQ-7" is returned
   * unchanged.
   */
  private String workaroundAddIdentifierAgain(final String propertyValue)
  {
    final IncrementSpecification specification =
        (IncrementSpecification) context
            .get("projectdoc.document.increment-specification");
    if (specification == null)
    {
      return propertyValue;
    }

    final String identifier = (String) context.get("projectdoc.document.auto-id");
    if (StringUtils.isNotBlank(identifier) && !propertyValue.startsWith(identifier))
    {
      return specification.prefix(identifier, propertyValue);
    }

    return propertyValue;
  }

  /**
   * Falls back to the map's "title" entry; because String.valueOf is used, a missing entry yields
   * the text "null" rather than a null reference.
   */
  private String getCurrentTitle(final ProjectDocContext context)
  {
    String title = context.getTitle();
    if (title == null)
    {
      title = String.valueOf(context.getMap().get("title"));
    }
    return title;
  }

  /**
   * Each property getter below gets a new helper rooted at the parent page from the context, which
   * may be null when no parent is found.
   */
  private PropertyFromContextHelper createPropertyFromContextHelper()
  {
    final Page startingPage = fetchParentPage(context);
    final PropertyFromContextHelper propertyFromContext =
        new PropertyFromContextHelper(spaceAdminCenter, console, storeService,
            fragmentRenderer, i18n, startingPage);
    return propertyFromContext;
  }

  /**
   * Each property getter only delegates to a fresh PropertyFromContextHelper. The boolean variants
   * choose whether the document itself, its parents and the space are searched, and defaultValue
   * is passed through for the helper to use.
   */
  public String getRenderedPropertyByKey(
      final String propertyKey, final String defaultValue)
  {
    final PropertyFromContextHelper propertyFromContext =
        createPropertyFromContextHelper();
    return propertyFromContext.getRenderedPropertyByKey(propertyKey,
        defaultValue);
  }

  public String getRenderedPropertyByKey(final String propertyKey,
      final boolean useSelf, final boolean useParents, final boolean useSpace,
      final String defaultValue)
  {
    final PropertyFromContextHelper propertyFromContext =
        createPropertyFromContextHelper();
    return propertyFromContext.getRenderedPropertyByKey(propertyKey, useSelf,
        useParents, useSpace, defaultValue);
  }

  public String getRenderedProperty(final String propertyName,
      final boolean useSelf, final boolean useParents, final boolean useSpace,
      final String defaultValue)
  {
    final PropertyFromContextHelper propertyFromContext =
        createPropertyFromContextHelper();
    return propertyFromContext.getRenderedProperty(propertyName, useSelf,
        useParents, useSpace, defaultValue);
  }

  public String getRenderedNormalizedPropertyByKey(
      final String propertyKey, final String defaultValue)
  {
    final PropertyFromContextHelper propertyFromContext =
        createPropertyFromContextHelper();
    return propertyFromContext.getRenderedNormalizedPropertyByKey(propertyKey,
        defaultValue);
  }

  public String getRenderedNormalizedPropertyByKey(final String propertyKey,
      final boolean useSelf, final boolean useParents, final boolean useSpace,
      final String defaultValue)
  {
    final PropertyFromContextHelper propertyFromContext =
        createPropertyFromContextHelper();
    return propertyFromContext.getRenderedNormalizedPropertyByKey(propertyKey,
        useSelf, useParents, useSpace, defaultValue);
  }

  public String getRenderedNormalizedProperty(final String propertyName,
      final boolean useSelf, final boolean useParents, final boolean useSpace,
      final String defaultValue)
  {
    final PropertyFromContextHelper propertyFromContext =
        createPropertyFromContextHelper();
    return propertyFromContext.getRenderedNormalizedProperty(propertyName,
        useSelf, useParents, useSpace, defaultValue);
  }

  public DocumentProperty getProperty(final String propertyName,
      final boolean useSelf, final boolean useParents, final boolean useSpace)
  {
    final PropertyFromContextHelper propertyFromContext =
        createPropertyFromContextHelper();
    return propertyFromContext.getProperty(propertyName, useSelf, useParents,
        useSpace);
  }
}
