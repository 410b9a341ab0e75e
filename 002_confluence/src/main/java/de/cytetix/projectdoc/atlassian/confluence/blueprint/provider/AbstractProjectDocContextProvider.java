/*
 * Base for blueprint context providers that fill a Confluence blueprint context with projectdoc
 * values. A subclass first builds a ContextProviderHelper from the context through createHandler.
 * It then calls addPropertiesToContext to add space, date, link and reference entries and adjust
 * variables, and finally uses the update and cleanup helpers. All steps read and write the same
 * context map, so later steps see values written by earlier ones. Every service is taken once from
 * the ContextProviderSupportService at construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.blueprint.provider;

import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.User;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocBlueprintContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.IncrementService;
import de.cytetix.projectdoc.atlassian.confluence.tools.blueprint.VariableValueAdjustor;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses combine the protected helpers. None of them is called from here except inside the
 * chains shown below.
 */
public abstract class AbstractProjectDocContextProvider
    extends AbstractBlueprintContextProvider
{
  // --- constants --------------------------------------------------------------------------------

  public static final String CREATION_TIME = "projectdoc.doctype.common.creationTime";

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractProjectDocContextProvider.class);

  // --- members ----------------------------------------------------------------------------------

  protected final ContextProviderSupportService support;

  protected final SpaceAdminCenter spaceAdminCenter;

  protected final SpaceManager spaceManager;

  protected final ContentPropertyService contentPropertyService;

  protected final PageManager pageManager;

  protected final AttachmentManager attachmentManager;

  protected final ProjectdocDocumentService storeService;

  protected final ProjectdocUser user;

  protected final I18nService i18nService;

  /**
   * Used only to build the TemplatePlaceholderReplacer in createHandler.
   */
  private final BootstrapManager bootstrapManager;

  /**
   * Passed to every PropertiesDocumentCreator built here.
   */
  protected final XhtmlContentHandler xhtmlContentNoMetrics;

  // --- construction -----------------------------------------------------------------------------

  /**
   * @deprecated use {@link #AbstractProjectDocContextProvider(
   *      TemplateRendererHelper, ContextProviderSupportService)} to enforce the called to
   *      provide a non-null {@link TemplateRendererHelper}.
   */
  @Deprecated
  protected AbstractProjectDocContextProvider(
      final ContextProviderSupportService support)
  {
    // Does not pass a TemplateRendererHelper to the superclass. A null support fails here with a
    // NullPointerException.
    this.support = support;
    this.spaceAdminCenter = support.getSpaceAdminCenter();
    this.spaceManager = support.getSpaceManager();
    this.contentPropertyService = support.getContentPropertyService();
    this.pageManager = support.getPageManager();
    this.attachmentManager = support.getAttachmentManager();
    this.storeService = support.getStoreService();
    this.user = support.getUser();
    this.i18nService = support.getI18nService();
    this.bootstrapManager = support.getBootstrapManager();
    this.xhtmlContentNoMetrics = support.getXhtmlContentHandler();
  }

  protected AbstractProjectDocContextProvider(
      final TemplateRendererHelper templateRenderer,
      final ContextProviderSupportService support)
  {
    super(templateRenderer);
    this.support = support;
    this.spaceAdminCenter = support.getSpaceAdminCenter();
    this.spaceManager = support.getSpaceManager();
    this.contentPropertyService = support.getContentPropertyService();
    this.pageManager = support.getPageManager();
    this.attachmentManager = support.getAttachmentManager();
    this.storeService = support.getStoreService();
    this.user = support.getUser();
    this.i18nService = support.getI18nService();
    this.bootstrapManager = support.getBootstrapManager();
    this.xhtmlContentNoMetrics = support.getXhtmlContentHandler();
  }

  /**
   * Wraps the Confluence context in an adapter, so writes through the helper land in the same
   * underlying blueprint context.
   */
  protected ContextProviderHelper createHandler(final BlueprintContext blueprintContext)
  {
    final ProjectDocContext projectDocContext =
        new ProjectDocBlueprintContextAdapter(blueprintContext);
    return createHandler(projectDocContext);
  }

  protected ContextProviderHelper createHandler(final ProjectDocContext projectDocContext)
  {
    // A new space console is created per call from the context's space key.
    final String spaceKey = projectDocContext.getSpaceKey();
    final SpaceAdminConsole console = spaceAdminCenter.createConsoleFor(spaceKey);

    final Object replaceFieldsRequest = projectDocContext.get("projectdoc-replace-fields-request");
    // The null default makes a missing request value null, which isNotBlank rejects along with
    // whitespace-only text.
    final String json = Objects.toString(replaceFieldsRequest, null);
    if (StringUtils.isNotBlank(json))
    {
      final ConversionContext conversionContext = createConversionContext(spaceKey, console);

      final PropertiesDocumentCreator creator = new PropertiesDocumentCreator(spaceAdminCenter,
          spaceManager, user, i18nService, pageManager, attachmentManager, xhtmlContentNoMetrics,
          storeService);

      final I18NBean i18n = i18nService.createI18n();
      final TemplatePlaceholderReplacer placeholderReplacer = new TemplatePlaceholderReplacer(
          bootstrapManager, i18n, conversionContext, creator, new TemplatePropertiesAdapter(console));

      // The replacer is in the context only while the ContextProviderHelper is constructed, so the
      // constructor can pick it up.
      projectDocContext.put(TemplatePlaceholderReplacer.KEY, placeholderReplacer);
    }
    
    try {
      final ContextProviderHelper handler = new ContextProviderHelper(spaceAdminCenter, console,
          spaceManager, user, projectDocContext, contentPropertyService, pageManager, storeService,
          support.getFragmentRenderer());
  
      return handler;
    } finally {
      // Runs even if construction throws. It sets the key to null whether or not a replacer was
      // put, so the replacer never stays in the context after this method.
      projectDocContext.put(TemplatePlaceholderReplacer.KEY, null);
    }
  }

  /**
   * Prefers the console's space and falls back to a lookup by key. With a space that has a home
   * page, the context is copied from that page; otherwise a default context is built.
   */
  private ConversionContext createConversionContext(final String spaceKey, final SpaceAdminConsole console)
  {
    Space space = console.getSpace();
    if (space == null)
    {
      space = spaceManager.getSpace(spaceKey);
    }
    if (space != null)
    {
      final Page home = space.getHomePage();
      if (home != null)
      {
        return CopyConversionContextHelper.createFrom(home);
      }
    }
    return CopyConversionContextHelper.createFrom();
  }
  
  /**
   * The order matters. Space key, the "projectdoc" marker, creation metadata and links come first.
   * Date keys follow only when a user is known. Then come the space element and references.
   * Variable adjustment runs last so it sees every value written before it.
   */
  protected void addPropertiesToContext(final ContextProviderHelper handler)
  {
    final ProjectDocContext blueprintContext = handler.getBlueprintContext();
    final String spaceKey = blueprintContext.getSpaceKey();
    blueprintContext.put(BlueprintContextKeys.SPACE_KEY.key(), spaceKey);

    blueprintContext.put("projectdoc", "true");

    handler.provideCreationMetadata();

    final I18NBean i18n = handler.getI18n();
    addLinksToContext(blueprintContext.getMap(), i18n);

    final User user = this.user.getUser();
    if (user != null)
    {
      // createDate also writes the day-date keys back, so without a user those keys stay as they
      // were.
      final Date date = createDate(blueprintContext);

      // Eight digits of year, month and day with no separators, which sort in date order as text.
      final DateFormat isoFormat = new SimpleDateFormat("yyyyMMdd");
      blueprintContext.put("projectdoc.doctype.common.creationDateNormalized",
          isoFormat.format(date));

      final DateFormatter formatter = this.user.getDateFormatter();

      final String dateString = formatter.format(date);
      blueprintContext.put("projectdoc.doctype.common.creationDate", dateString);

      final String timeString = formatter.formatTime(date);
      blueprintContext.put(CREATION_TIME, timeString);
    }

    // Template markup can embed this resource element to reference the current space.
    blueprintContext.put("spaceKeyElement", "<ri:space ri:space-key=\"" + spaceKey + "\" />");

    provideReferences(handler);
    
    final VariableValueAdjustor variableValues = VariableValueAdjustor.create(blueprintContext, i18n,
        i18nService.getDateFormatter());
    variableValues.adjustVariableValues();
  }
  
  /**
   * The delegate-document key is always set: to a parameter element when the request flag is
   * exactly the string "true" and a parent page exists, otherwise to an empty string. This lets
   * templates always reference it.
   */
  private void provideReferences(final ContextProviderHelper handler)
  {
    final ProjectDocContext blueprintContext = handler.getBlueprintContext();

    final Object param = blueprintContext.get("request-projectdoc.xml.delegate-document.parent");

    String delegateDocumentValue = "";
    if ("true".equals(param))
    {
      final Page parentPage = handler.fetchParentPage(blueprintContext);
      if (parentPage != null)
      {
        String parentPageTitle = parentPage.getDisplayTitle();
        
        // The parent title is attribute-encoded so quotes or angle brackets in it cannot break the
        // generated element.
        delegateDocumentValue = "        <ac:parameter ac:name=\"delegate-document\"><ac:link><ri:page ri:content-title=\""
            + EncodingUtils.encodeHtmlAttributeValue(parentPageTitle) + "\" /></ac:link></ac:parameter>";
      }
    }

    blueprintContext.put("projectdoc.xml.delegate-document.parent", delegateDocumentValue);
  }
  
  /**
   * Reads "day-date" in the dash-separated year-month-day pattern. An absent or unparsable value
   * falls back to the current time. A non-String value is parsed through its String.valueOf text.
   */
  private Date createDate(final ProjectDocContext blueprintContext)
  {
    final Object dateObject = blueprintContext.get("day-date");
    final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    Date date;
    if (dateObject != null)
    {
      try
      {
        // SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year rather
        // than failing.
        date = format.parse(String.valueOf(dateObject));
      }
      catch (ParseException e)
      {
        date = new Date();
      }
    }
    else
    {
      date = new Date();
    }
    // Writing the re-formatted value back normalizes day-date. The same date is also stored as a
    // Date instance and as a time element for the date picker.
    final String formattedDate = format.format(date);
    blueprintContext.put("day-date", formattedDate);
    blueprintContext.put("de.cytetix.projectdoc.creationDateInstance", date);
    blueprintContext.put("day-date-picker",
        "<time datetime=\"" + EncodingUtils.encodeHtmlAttributeValue(formattedDate) + "\"/>");
    return date;
  }

  /**
   * The link target and label both come from i18n texts. The URI from LinkValidator is
   * attribute-encoded and the label HTML-encoded before being put under "projectdocUrl".
   */
  private void addLinksToContext(final Map<String, Object> context, final I18NBean i18n)
  {
    final String projectDocUrl = i18n.getText("projectdoc.url");
    final String label = i18n.getText("projectdoc.url.label");

    final URI uri = LinkValidator.create(projectDocUrl);
    context.put("projectdocUrl", "<a href=\""
        + EncodingUtils.encodeHtmlAttributeValue(uri.toASCIIString()) + "\">"
        + EncodingUtils.htmlEncode(label) + "</a>");
  }

  protected void adjustShortDescription(final ContextProviderHelper handler)
  {
    final ProjectDocContext blueprintContext = handler.getBlueprintContext();

    final Object shortDescription =
        blueprintContext.get("projectdoc.doctype.common.shortDescription");

    String description = Objects.toString(shortDescription, null);
    // Only a description containing "@" may hold placeholders, so others skip the replacement
    // work.
    if (StringUtils.isBlank(description) || !description.contains("@"))
    {
      return;
    }

    description = handler.replaceAllPlaceholder(description);
    // Written through the helper rather than the context map directly, so it goes the same way as
    // the helper's other writes.
    handler.put("projectdoc.doctype.common.shortDescription", description);
  }

  // --- support ----------------------------------------------------------------------------------

  protected @CheckForNull Page fetchParentPage(final ProjectDocContext projectDocContext)
  {
    // Builds a fresh helper without the placeholder-replacer step of createHandler, only to reuse
    // its parent page lookup.
    final String spaceKey = projectDocContext.getSpaceKey();
    final SpaceAdminConsole console = spaceAdminCenter.createConsoleFor(spaceKey);
    final ContextProviderHelper handler = new ContextProviderHelper(spaceAdminCenter, console,
        spaceManager, user, projectDocContext, contentPropertyService, pageManager, storeService,
        support.getFragmentRenderer());
    return handler.fetchParentPage(projectDocContext);
  }

  protected @CheckForNull Page fetchParentPage(
      final BlueprintContext blueprintContext)
  {
    return fetchParentPage(new ProjectDocBlueprintContextAdapter(blueprintContext));
  }

  protected BlueprintContext updateBlueprintContextWithStandards(final ContextProviderHelper handler,
      final BlueprintContext blueprintContext)
  {
    handler.applyIncrementSpecification();

    handleNonIdempotentPlaceholders(blueprintContext);

    return blueprintContext;
  }

  /**
   * Replaces a name that still contains an {@code @inc:} placeholder with the title, if the
   * increment feature is on.
   */
  private void handleNonIdempotentPlaceholders(final BlueprintContext blueprintContext)
  {
    if (!IncrementService.isFeatureOn()) 
    {
      return;
    }
    
    // The Object cast selects String.valueOf(Object). A missing name becomes the text "null",
    // which never contains "@inc:".
    final String name =
        String.valueOf((Object) blueprintContext.get("projectdoc.doctype.common.name"));
    if (name.contains("@inc:"))
    {
      // A missing title is likewise written as the text "null".
      final String title =
          String.valueOf((Object) blueprintContext.get("title"));
      blueprintContext.put("projectdoc.doctype.common.name", title);
    }
  }

  /**
   * Removes the increment specification so it does not stay in the context once the provider has
   * finished.
   */
  protected void cleanupContextFinally(final BlueprintContext blueprintContext)
  {
    blueprintContext.getMap().remove("projectdoc.document.increment-specification");
  }
  
  protected void updateContextFinally(final BlueprintContext blueprintContext)
  {
    // A missing page title yields null, which is then stored under both keys.
    final String title =
        Objects.toString(blueprintContext.get(BlueprintContextKeys.CONTENT_PAGE_TITLE.key()), null);

    final Map<String, Object> map = blueprintContext.getMap();

    map.put("title", title);

    // Any value under the preserve key, even "false", keeps the existing common title.
    if (blueprintContext.get("projectdoc.patch.preserveTitle") == null)
    {
      map.put("projectdoc.doctype.common.title", title);
    }
  }

  /**
   * pageId must not be null, since unboxing it would throw. An unknown page leaves the context
   * unchanged.
   */
  protected void supplyTeamToContext(final Map<String, Object> context, final Long pageId)
  {
    final PageManager pageManager = storeService.getPageManager();
    final Page page = pageManager.getPage(pageId.longValue());
    if (page == null)
    {
      return;
    }

    supplyTeamToContext(context, page);
  }

  protected void supplyTeamToContext(final Map<String, Object> context,
      final Page startingPage)
  {
    final PropertyFromContextHelper delegate =
        createPropertyFromContextHelper(startingPage);

    // The team value is stored even when the lookup yields null, which clears any earlier team
    // entry.
    final String value = delegate.getRenderedNormalizedPropertyByKey(
        "projectdoc.doctype.common.team", null);

    context.put("projectdoc.doctype.common.team", value);
  }

  private PropertyFromContextHelper createPropertyFromContextHelper(
      final Page startingPage)
  {
    // The console is for the page's own space, and the i18n bean comes from the user rather than
    // from i18nService.
    final SpaceAdminConsole console =
        spaceAdminCenter.createConsoleFor(startingPage.getSpaceKey());
    final I18NBean i18n = user.createI18n();
    final PropertiesDocumentCreator creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager,
            xhtmlContentNoMetrics, storeService);
    final PropertyFromContextHelper delegate =
        new PropertyFromContextHelper(spaceAdminCenter, console, storeService,
            creator, i18n, startingPage);
    return delegate;
  }

  /**
   * A Long is returned as is and a String is parsed. For example, "42" gives 42, while " 42" or
   * "4.2" logs a warning and gives null. Any other type, such as Integer, also gives null.
   */
  protected @Nullable Long getAsLong(final BlueprintContext blueprintContext, final String key)
  {
    final Object value = blueprintContext.get(key);
    if (value instanceof Long)
    {
      return (Long) value;
    }
    if (value instanceof String)
    {
      try
      {
        return Long.parseLong((String) value);
      }
      catch (final NumberFormatException e)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(
              "Cannot parse value '{}' as long for value in blueprint context identified by '{}'. Returning null ...",
              value, key);
        }
        return null;
      }
    }
    return null;
  }
}
