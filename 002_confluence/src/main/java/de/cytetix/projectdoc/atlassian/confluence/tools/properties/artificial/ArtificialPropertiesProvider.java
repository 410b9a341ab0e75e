/*
 * Computes the artificial (derived) properties of a projectdoc document from its Confluence page,
 * its space settings and its already loaded properties. The public entry first resolves the
 * doctype and the name, and stops with false when no doctype is found. It then wraps the caller's
 * load context in a caching context and runs provide() with the request's document cache set to
 * local mode. provide() creates one conversion context and calls a fixed chain of providers. The
 * order matters: rendering passes, derived values and defaults run after the properties they read
 * have been set.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.google.common.base.Preconditions;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentCache;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.home.DoctypeHomepageService;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValueType;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.properties.VersionHistoryHelper;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class to create all default properties for a projectdoc document
 * property set.
 */
public class ArtificialPropertiesProvider
{
  private static final Logger LOG =
      LoggerFactory.getLogger(ArtificialPropertiesProvider.class);

  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final AttachmentManager attachmentManager;
  private final I18nService i18nService;

  /**
   * Required, non-null source page: its title, page object and identity feed the name, Confluence,
   * ancestor, history and body providers.
   */
  private final ConfluenceDocument confluenceDocument;

  private final ProjectdocDocumentService documentService;
  private final XhtmlContentHandler xhtmlContent;
  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDoctypeService projectdocDoctypeService;
  private final DoctypeHomepageService doctypeHomepageService;
  private final ProjectdocUser projectdocUser;

  /**
   * The homepage service, doctype service, attachment manager and user are taken from
   * documentService rather than passed in, so documentService must not be null or construction
   * fails.
   */
  public ArtificialPropertiesProvider(final SpaceManager spaceManager,
      final PageManager pageManager, final I18nService i18nService,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocumentService documentService,
      final XhtmlContentHandler xhtmlContent,
      final SpaceAdminCenter spaceAdminCenter)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.i18nService = i18nService;
    // Only this argument is checked, so a missing Confluence document fails here at construction
    // time rather than later during property loading.
    this.confluenceDocument = Preconditions.checkNotNull(confluenceDocument);
    this.documentService = documentService;
    this.xhtmlContent = xhtmlContent;
    this.spaceAdminCenter = spaceAdminCenter;

    this.doctypeHomepageService = documentService.getDoctypeHomepageService();
    this.projectdocDoctypeService =
        documentService.getProjectdocDoctypeService();
    this.attachmentManager = documentService.getAttachmentManager();
    this.projectdocUser = documentService.getUser();
  }

  /**
   * Adds default artificial properties of a document.
   *
   * @param document
   *          the document to fill with artificial properties.
   * @param loadContext
   *          some global elements needed to load the properties.
   * @return {@code true} if the provides were successful; {@code false} in case
   *         of an error.
   */
  public boolean addArtificialProperties(final ProjectdocDocument document,
      final PropertiesLoadContext loadContext)
  {
    // The locale provider is built from the document, and its I18NBean resolves every localized
    // property name used by the providers below.
    final PropertyProviderLocale localeProvider =
        PropertyProviderLocale.create(i18nService, document);
    final I18NBean i18n = localeProvider.getI18n();

    // The rendering context and the caller's load context are combined into one caching context,
    // which supplies the renderer, date parser, doctype metadata and space console to all later
    // steps.
    final CachedPropertiesLoadContext.RenderCachingContext renderCachingContext =
        new CachedPropertiesLoadContext.RenderCachingContext(spaceAdminCenter,
            spaceManager, pageManager, xhtmlContent, i18n, document);
    final CachedPropertiesLoadContext cachedLoadContext =
        new CachedPropertiesLoadContext(renderCachingContext, loadContext,
            i18nService, projectdocDoctypeService);

    // The console may be null; in that case the name adjustment receives null, and the homepage
    // and auto-increment steps are skipped.
    final SpaceAdminConsole console = cachedLoadContext.getSpaceAdminConsole();
    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "Rendering with space console (providing more artificial properties when true): {}",
          Boolean.valueOf(console != null));
    }

    // The doctype is resolved before anything else. A blank result aborts with false and adds no
    // further properties.
    final String doctype =
        provideDocumentIdentifyingProperties(document, i18n, console);
    if (StringUtils.isBlank(doctype))
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error(
            "Cannot calculate artificial properties for '{}' due to missing doctype value.",
            confluenceDocument);
      }
      return false;
    }
    // The locale property is only provided once a doctype is known.
    localeProvider.provideLocale(document);

    // dispose() in the finally block runs only when ensureCache returned a non-null handle. The
    // cache itself is then fetched from the thread-local.
    final RequestThreadLocal requestThreadLocal =
        RequestThreadLocal.ensureCache(loadContext.getBaseContext());
    final ProjectdocDocumentCache cache = RequestThreadLocal.getCache();
    // The previous local flag is saved so the finally block can restore it, whether provide()
    // succeeds or throws.
    final boolean oldLocalValue = cache.isLocal();
    try
    {
      cache.setLocal(true);
      // The document is added to the cache both before and after providing, so the cache holds it
      // while its properties are being computed and again once they are complete.
      cache.add(document);
      provide(document, doctype, cachedLoadContext);
      cache.add(document);
      return true;
    }
    catch (final Exception e)
    {
      if (LOG.isErrorEnabled())
      {
        final StringBuilder trace = LoggingUtils.getCytetixStackTrace(e);
        LOG.error("Cannot calculate artificial properties for '{}': {}\n{}",
            confluenceDocument, e.getMessage(), trace);
      }
      return false;
    }
    finally
    {
      cache.setLocal(oldLocalValue);
      // When the cache was not in local mode before, the document is added once more after the
      // flag is restored, so it is also stored under the caller's mode.
      if (!oldLocalValue)
      {
        cache.add(document);
      }
      if (requestThreadLocal != null)
      {
        requestThreadLocal.dispose();
      }
    }
  }

  /**
   * Returns null when no doctype can be calculated, and the default name is only set when a
   * doctype was found.
   */
  @Nullable
  private String provideDocumentIdentifyingProperties(
      final ProjectdocDocument document, final I18NBean i18n,
      final SpaceAdminConsole console)
  {
    final String doctype = PropertyProviderDoctype.calcDoctype(i18n, document);
    if (doctype != null)
    {
      PropertyProviderDocumentName.adjustNameWithDefault(i18n, console,
          confluenceDocument, document);
    }
    return doctype;
  }

  /**
   * Runs every provider in dependency order against a single conversion context. If that context
   * cannot be created, the method only logs and returns, so the caller still reports true with
   * just the identifying properties set.
   */
  private void provide(final ProjectdocDocument document,
      final String doctype, final CachedPropertiesLoadContext cachedLoadContext)
  {
    final ConversionContext conversionContext =
        cachedLoadContext.createContextFor(false);
    if (conversionContext == null)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(
            "Conversion context cannot be created for {}. Skipping artificial properties providing ...\n{}",
            Long.valueOf(document.getConfluenceDocumentId()),
            LoggingUtils.getCytetixStackTrace());
      }
      return;
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Conversion context created for {}.",
          Long.valueOf(document.getConfluenceDocumentId()));
    }

    final SettingsManager settingsManager = i18nService.getSettingsManager();
    // Delegate properties are computed first. The resulting document is kept for the body-derived
    // step near the end.
    final PropertiesDocument delegatePropertiesDocument =
        new PropertyProviderDelegate(settingsManager, pageManager)
            .provideDelegateProperties(cachedLoadContext, document,
                conversionContext);
    final AbstractPage page = confluenceDocument.getAbstractPage();

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loading artificial properties for {} ...",
          Long.valueOf(document.getConfluenceDocumentId()));
    }
    provideArtificialProperties(document, doctype, cachedLoadContext,
        conversionContext, settingsManager, page);

    // First rendering pass: rendered literals set by the providers above are rendered before the
    // derived, image and default-value providers run.
    for (final DocumentProperty property : document.getProperties())
    {
      if (property
          .getValueType() == DocumentPropertyValueType.RENDERED_LITERAL)
      {
        property.renderAndSet(conversionContext, cachedLoadContext.getRenderer());
      }
    }

    providePropertyDerivedProperties(document, doctype, cachedLoadContext,
        conversionContext, page);

    provideImageProperties(document, cachedLoadContext, conversionContext);
    provideDefaultPropertyValues(document, cachedLoadContext,
        conversionContext);
    PropertyProviderIndexKey.handleIndexKey(cachedLoadContext,
        conversionContext);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loading ancestor information for {} ...",
          Long.valueOf(document.getConfluenceDocumentId()));
    }
    PropertyProviderTypeAncestors.addPropertyAncestors(document,
        cachedLoadContext);

    providePageHistory(document, cachedLoadContext.getI18n());
    providePropertiesDerivedFromBody(document, cachedLoadContext,
        delegatePropertiesDocument, page);

    PropertyProviderPropertyNames.addPropertyNames(cachedLoadContext.getI18n(),
        document);

    // Second rendering pass, over non-artificial properties only: it renders each one whose value
    // type has a numeric value above RENDERED_LITERAL, after the body-derived properties and
    // property names have been added.
    for (final DocumentProperty property : document.getNonArtificialPropertiesSet())
    {
      if (property.getValueType()
          .getNumericValue() > DocumentPropertyValueType.RENDERED_LITERAL
              .getNumericValue())
      {
        property.renderAndSet(conversionContext, cachedLoadContext.getRenderer());
      }
    }

    // Identifiers are added last, after every property they could depend on exists.
    new PropertyProviderIdentifyingProperties(cachedLoadContext.getI18n())
        .addDocumentIdentifiers(document);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Adding artificial properties for {} ended.",
          Long.valueOf(document.getConfluenceDocumentId()));
    }
  }

  /**
   * The short name is adjusted before the sort key defaults are applied.
   */
  private void provideDefaultPropertyValues(final ProjectdocDocument document,
      final CachedPropertiesLoadContext cachedLoadContext,
      final ConversionContext conversionContext)
  {
    PropertyProviderShortName.adjustShortName(cachedLoadContext,
        conversionContext);
    final I18NBean i18n = cachedLoadContext.getI18n();
    PropertyProviderSortKey.adjustSortKeyWithDefaults(i18n, document);
  }

  /**
   * Adds page-level properties in this order: Confluence metadata, doctype metadata, the type,
   * ancestors and page URLs. Homepage and auto-increment follow only when a space admin console is
   * available.
   */
  private void provideArtificialProperties(final ProjectdocDocument document,
      final String doctype,
      final CachedPropertiesLoadContext cachedLoadContext,
      final ConversionContext conversionContext,
      final SettingsManager settingsManager, final AbstractPage page)
  {
    final I18NBean i18n = cachedLoadContext.getI18n();
    new PropertyProviderConfluence(settingsManager, spaceManager)
        .addConfluenceProperties(i18n, confluenceDocument, document,
            cachedLoadContext.getDateParser());
    PropertyProviderDoctypeMetadata.addDoctypeMetadata(i18n,
        confluenceDocument, document, doctype,
        cachedLoadContext.getDoctypeMetadata(doctype));
    PropertyProviderIsA.addType(i18n, document, doctype);
    new PropertyProviderDocumentAncestors(spaceManager, pageManager,
        documentService, spaceAdminCenter).addAncestor(i18n,
            confluenceDocument, document, cachedLoadContext);

    PropertyProviderPageUrls.addPageUrls(settingsManager, i18n, page, document,
        conversionContext, cachedLoadContext.getRenderer());

    final SpaceAdminConsole console = cachedLoadContext.getSpaceAdminConsole();
    if (console != null)
    {
      PropertyProviderHomepage.addHomepage(doctypeHomepageService, i18n,
          console, doctype, document);
      PropertyProviderAutoIncrement.addAutoIncrement(i18n, console, doctype,
          document);
    }
    else
    {
      LOG.debug(
          "Space admin console is not present, skipped homepage and auto-increment feature.");
    }
  }

  /**
   * Adds text versions of images, rendered with the shared renderer and conversion context.
   */
  private void provideImageProperties(final ProjectdocDocument document,
      final CachedPropertiesLoadContext cachedLoadContext,
      final ConversionContext conversionContext)

  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loading also images as text for {} ...",
          Long.valueOf(document.getConfluenceDocumentId()));
    }
    PropertyProviderImagesAsText.addImagesAsText(document,
        cachedLoadContext.getRenderer(), conversionContext);
  }

  /**
   * Handles additional properties that are computed from other properties of the document, using
   * the current page and doctype.
   */
  private void providePropertyDerivedProperties(
      final ProjectdocDocument document, final String doctype,
      final CachedPropertiesLoadContext cachedLoadContext,
      final ConversionContext conversionContext, final AbstractPage page)
  {
    final PropertyProviderDerivedProperties provider =
        new PropertyProviderDerivedProperties(spaceManager, pageManager,
            documentService, xhtmlContent, spaceAdminCenter);
    provider.handleAdditionalProperties(document, doctype, cachedLoadContext,
        conversionContext, page);
  }

  /**
   * Adds version history information read through the page manager for the Confluence document.
   */
  private void providePageHistory(final ProjectdocDocument document,
      final I18NBean i18n)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loading version history for {} ...",
          Long.valueOf(document.getConfluenceDocumentId()));
    }
    final VersionHistoryHelper versionHistoryHelper =
        new VersionHistoryHelper(pageManager, confluenceDocument, i18n);
    versionHistoryHelper.addVersionHistory(document);
  }

  /**
   * Failures while parsing the page body are logged as a warning and swallowed, so a broken body
   * never makes the whole property load fail.
   */
  private void providePropertiesDerivedFromBody(
      final ProjectdocDocument document,
      final CachedPropertiesLoadContext cachedLoadContext,
      final PropertiesDocument delegatePropertiesDocument,
      final AbstractPage page)
  {
    try
    {
      final PropertyProviderPageBody provider =
          new PropertyProviderPageBody(spaceManager, pageManager,
              attachmentManager, documentService, xhtmlContent,
              spaceAdminCenter, projectdocUser);
      provider.renderArtificialPropertiesDerivedFromThePageBody(page,
          confluenceDocument, document, cachedLoadContext,
          delegatePropertiesDocument);
    }
    catch (final Exception e)
    {
      // Properties derived from the page body are skipped on failure.
      if (LOG.isWarnEnabled())
      {
        LOG.warn(
            "Cannot parse the body of page with ID '{}'. Skipping calculation of projectdoc properties derived from the body of this page. The root cause is: {}",
            Long.valueOf(document.getConfluenceDocumentId()), e.getMessage());
        if (LOG.isDebugEnabled())
        {
          final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
          LOG.debug("'\t trace:{}", trace);
        }
      }
    }
  }
}
