/*
 * Prepares the blueprint context for creating a page from a URL. After the base provider updates
 * the context, it builds a Dictionary from the context's mapping and stores it there. It then
 * loads HTML metadata, either already present in the context or fetched from the URL for the
 * dictionary's keys. With metadata found, it flags page creation, stores the metadata and runs
 * CreateFromUrl, which reads both back through the same context. Fetch errors and
 * BlueprintException are logged instead of thrown.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page.fromurl;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocBlueprintContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ProjectDocContextProvider;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.parser.HtmlMetadata;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.parser.HtmlMetadataParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFetchException;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.RestrictedUriException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A context provider for the creation of pages from URLs.
 */
public class FromUrlProvider extends ProjectDocContextProvider
{
  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(FromUrlProvider.class);

  // --- members --------------------------------------------------------------

  private final LocaleManager localeManager;

  /**
   * Used with localeManager to obtain texts in the site default locale for the dictionary and the
   * creator.
   */
  private final I18NBeanFactory i18nBeanFactory;

  /**
   * These services, together with documentCreationEventService, are only handed on to the
   * CreateFromUrl built on each call.
   */
  private final ContentBlueprintManager contentBlueprintManager;

  private final ProjectdocBlueprintService contentBlueprintService;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  /**
   * Performs the network fetch of page metadata; getHtmlMetadataService exposes this same
   * instance.
   */
  private final HtmlMetadataParser htmlMetadataService;

  private final ProjectdocDocumentCreationEventService documentCreationEventService;

  // --- construction ---------------------------------------------------------

  /**
   * Creates a provider for the creation of pages from URLs.
   *
   * @param contextProviderSupportService
   *          reference to a service with necessary environment references.
   * @deprecated use the constructor with {@link TemplateRendererHelper}
   *             instead.
   */
  @Deprecated
  public FromUrlProvider(
      final ContextProviderSupportService contextProviderSupportService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final HtmlMetadataParser htmlMetadataService,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    super(contextProviderSupportService);
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.contentMarkerSupport = contentMarkerSupport;
    this.htmlMetadataService = htmlMetadataService;
    this.documentCreationEventService = documentCreationEventService;
  }

  /**
   * Creates a provider for the creation of pages from URLs.
   *
   * @param templateRendererHelper
   *          renderer for any templates.
   * @param contextProviderSupportService
   *          reference to a service with necessary environment references.
   */
  public FromUrlProvider(final TemplateRendererHelper templateRendererHelper,
      final ContextProviderSupportService contextProviderSupportService,
      final LocaleManager localeManager,
      final I18NBeanFactory i18nBeanFactory,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final HtmlMetadataParser htmlMetadataService,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    // Both constructors set the same fields and differ only in what the base provider receives.
    super(templateRendererHelper, contextProviderSupportService);
    this.localeManager = localeManager;
    this.i18nBeanFactory = i18nBeanFactory;
    this.contentBlueprintManager = contentBlueprintManager;
    this.contentBlueprintService = contentBlueprintService;
    this.contentMarkerSupport = contentMarkerSupport;
    this.htmlMetadataService = htmlMetadataService;
    this.documentCreationEventService = documentCreationEventService;
  }

  // --- business -------------------------------------------------------------

  public HtmlMetadataParser getHtmlMetadataService()
  {
    return htmlMetadataService;
  }

  /**
   * Returns the updated context. It returns null when metadata was found but there is neither a
   * metadata-template value nor the projectdoc flag.
   */
  @Override
  protected BlueprintContext updateBlueprintContext(
      final BlueprintContext originalBlueprintContext)
  {
    // The base update runs first, so every value read below comes from the context it returns.
    final BlueprintContext blueprintContext = super.updateBlueprintContext(
            originalBlueprintContext);

    // Loading reads the dictionary from the context, so it is built first.
    final Locale locale = localeManager.getSiteDefaultLocale();
    final I18NBean i18n = i18nBeanFactory.getI18NBean(locale);
    final Dictionary dictionary = Dictionary
        .create(blueprintContext, i18n);
    blueprintContext.put(Dictionary.KEY, dictionary);
    final HtmlMetadata metadata = loadMetadata(blueprintContext);

    if (metadata != null)
    {
      // The string "true" marks that pages are to be created. It is set only when metadata was
      // found.
      blueprintContext.put("de.cytetix.projectdoc.create-pages", "true");
      blueprintContext.put(HtmlMetadata.KEY, metadata);

      // A new creator is built per call; spaceManager and pageManager are not declared in this
      // class and come from the base provider.
      final CreateFromUrl creator = new CreateFromUrl(i18n,
          contentBlueprintManager, contentBlueprintService, spaceManager,
          pageManager, contentMarkerSupport, documentCreationEventService);

      // Wraps blueprintContext for the creator, which reads the Dictionary and HtmlMetadata
      // entries stored above from it.
      final ProjectDocContext context = new ProjectDocBlueprintContextAdapter(
          blueprintContext);
      // A missing template value becomes null instead of the text "null"; any other object is
      // turned into its string form.
      final String metadataTemplate = Objects.toString(blueprintContext
          .get("metadata-template"), null);
      // Creation needs either a non-blank template key or "projectdoc" set to "true". With
      // neither, null is returned instead of the context.
      if (!StringUtils.isNotBlank(metadataTemplate)
          && !isProjectdocPageEvent(context))
      {
        return null;
      }

      final Page parentPage = null;
      try
      {
        // When only the projectdoc flag allowed creation, the null or blank template is passed on
        // as the blueprint key.
        creator.create(context, metadataTemplate, parentPage);
      }
      catch (final BlueprintException e)
      {
        // A failed creation is only logged. The context, already holding the metadata and flag, is
        // still returned.
        if (LOG.isErrorEnabled())
        {
          LOG.error("Cannot update blueprint context.", e);
        }
      }
    }

    // When metadata could not be loaded the context is returned without the metadata or the
    // create-pages flag.
    return blueprintContext;
  }

  private boolean isProjectdocPageEvent(final ProjectDocContext context)
  {
    // Only the exact string "true" counts; any other value or absence means false.
    return "true".equals(context.get("projectdoc"));
  }

  /**
   * Returns metadata already cached in the context when present; otherwise fetches it from the
   * URL. Returns null when the fetch fails.
   */
  private HtmlMetadata loadMetadata(final BlueprintContext blueprintContext)
  {
    final Object object = blueprintContext.get(HtmlMetadata.KEY);
    // instanceof is also false for null, so a missing entry leads on to the fetch.
    if (object instanceof HtmlMetadata)
    {
      return (HtmlMetadata) object;
    }

    final String url =
        (String) blueprintContext.get("projectdoc.createFromUrl.url");
    final Dictionary dictionary = (Dictionary) blueprintContext
        .get(Dictionary.KEY);
    // Only the dictionary's keys are requested from the page.
    final Set<String> metadataKeys = dictionary.createKeys();
    try
    {
      final HtmlMetadata metadata = htmlMetadataService.fetchMetadata(url,
          metadataKeys);
      return metadata;
    }
    catch (final DocumentFetchException | RestrictedUriException e)
    {
      // Restricted URIs and fetch failures are handled alike: logged and turned into null, so the
      // caller skips creation and returns the context without metadata.
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot create document from URL.", e);
      }
      return null;
    }
  }
}
