/*
 * Builds and serves a cache of projectdoc doctypes by scanning Confluence content blueprints. It
 * picks the page templates whose module keys end in "-template" and turns each one into a
 * ProjectdocDoctype. Properties and sections come from the owning plugin's DoctypeMetadataSupplier
 * when it can provide them; otherwise the template's XHTML is parsed for macros through a
 * MacroHandler. Lookups read the shared cache first and rescan blueprints only inside blocks
 * synchronized on that cache. A doctype that cannot be found is cached as an on-demand placeholder
 * so later lookups skip the scan. Page names get a wizard's "titleEncoding" prefix added or
 * stripped.
 */
package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.extensions.BlueprintModuleDescriptor;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.template.DefaultPluginPageTemplateHelper;
import com.atlassian.confluence.plugins.createcontent.template.PluginPageTemplateHelper;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.renderer.RenderContext;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation based on direct access to Confluence blueprints and templates.
 *
 */
public class ProjectdocDoctypeServiceDirectAccess
    implements ProjectdocDoctypeService
{
  // ********************************* Fields *********************************

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocDoctypeServiceDirectAccess.class);

  /**
   * Passed as the requested doctype to mean "no filter": handleContentBlueprint then accepts every
   * projectdoc template and never stops after the first stored doctype.
   */
  private static final String ANY_DOCTYPE = null;

  // --- components ----------------------------------------------------------

  /**
   * Used to provide the known blueprints.
   */
  private final ContentBlueprintManager contentBlueprintManager;

  private final PageTemplateManager pageTemplateManager;

  private final ProjectdocUser user;

  private final PluginAccessor pluginManager;

  /**
   * Used to parse template XHTML for macros, but only when the plugin's metadata supplier cannot
   * provide properties and sections itself.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  /**
   * Shared between all callers and also used as the monitor for every rescan, so invalidation and
   * rebuilds in this class never interleave.
   */
  private final ProjectdocDoctypeConfluenceCache doctypeCache;

  private final LocaleManager localeManager;

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   *
   * @param contentBlueprintManager
   *          provides the known content blueprints.
   * @param pageTemplateManager
   *          provides access to page templates.
   * @param user
   *          the current user.
   * @param pluginManager
   *          provides access to the plugins.
   * @param xhtmlContentNoMetrics
   *          parses the macros of template content.
   * @param doctypeCache
   *          the cache of known doctypes.
   * @param localeManager
   *          provides the site default locale.
   */
  public ProjectdocDoctypeServiceDirectAccess(
      final ContentBlueprintManager contentBlueprintManager,
      PageTemplateManager pageTemplateManager, final ProjectdocUser user,
      PluginAccessor pluginManager,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final ProjectdocDoctypeConfluenceCache doctypeCache,
      final LocaleManager localeManager)
  {
    this.contentBlueprintManager = contentBlueprintManager;
    this.pageTemplateManager = pageTemplateManager;
    this.user = user;
    this.pluginManager = pluginManager;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.doctypeCache = doctypeCache;
    this.localeManager = localeManager;
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public void refreshCache()
  {
    // Created before taking the lock so the lock is held only for the cache work.
    final I18NBean i18n = user.createI18n();

    synchronized (doctypeCache)
    {
      if (LOG.isDebugEnabled())
      {
        Locale locale = user.fetchLocale();
        LOG.debug("Using locale for user for Doctype Cache: " + locale);
        LOG.debug("Site Default locale: " + localeManager.getSiteDefaultLocale());
      }

      // The cache is cleared before the rescan, so doctypes whose blueprints are gone and any
      // cached placeholders from getDoctype do not survive a refresh.
      doctypeCache.invalidate();
      handleDoctypes(i18n, ANY_DOCTYPE);
    }

  }

  /**
   * Checks emptiness again under the lock, so two callers that both saw an empty cache do not both
   * rebuild it; the nested synchronized in refreshCache re-enters the same monitor, which Java
   * allows.
   */
  private void refreshCacheIfEmpty()
  {
    synchronized (doctypeCache)
    {
      if (doctypeCache.isEmpty())
      {
        refreshCache();
      }
    }
  }

  /**
   * Uses the blueprint manager's blueprints when it returns any; otherwise falls back to the
   * enabled BlueprintModuleDescriptors and looks up each one's plugin blueprint by key. Blueprints
   * whose plugin is not enabled are skipped in both branches.
   */
  private void handleDoctypes(final I18NBean i18n,
      final String requestedDoctype)
  {
    final boolean iterateOverAllPlugins = false;

    final List<ContentBlueprint> contentBlueprints =
        contentBlueprintManager.getAll();

    if (!contentBlueprints.isEmpty())
    {
      for (final ContentBlueprint contentBlueprint : contentBlueprints)
      {
        // Returns null when the blueprint's plugin is missing or not enabled; such blueprints
        // contribute no doctypes.
        final Plugin plugin = derivePlugin(contentBlueprint);
        if (plugin == null)
        {
          continue;
        }

        // A new supplier is created per blueprint from its owning plugin, so metadata always comes
        // from the plugin that ships the template.
        final DoctypeMetadataSupplier doctypeMetadata =
            DoctypeMetadataSupplier.create(plugin, i18n);

        handleContentBlueprint(i18n, requestedDoctype, doctypeMetadata,
            contentBlueprint);
      }
    }
    else
    {
      final Collection<BlueprintModuleDescriptor> moduleDescriptors =
          pluginManager
              .getEnabledModuleDescriptorsByClass(BlueprintModuleDescriptor.class);
      for (final BlueprintModuleDescriptor moduleDescriptor : moduleDescriptors)
      {
        final Plugin plugin = derivePlugin(moduleDescriptor.getBlueprintKey());
        if (plugin == null)
        {
          continue;
        }

        DoctypeMetadataSupplier doctypeMetadata =
            DoctypeMetadataSupplier.create(plugin, i18n);

        ContentBlueprint contentBlueprint = contentBlueprintManager
            .getPluginBlueprint(moduleDescriptor.getBlueprintKey());

        handleContentBlueprint(i18n, requestedDoctype, doctypeMetadata,
            contentBlueprint);
      }
    }
  }

  /**
   * Scans a single plugin and shares one metadata supplier across all its blueprints. Descriptors
   * are filtered by type because the lookup by module class Void can return descriptors that are
   * not blueprints.
   */
  private void handlePlugin(final I18NBean i18n, final String requestedDoctype,
      final Plugin plugin)
  {
    final DoctypeMetadataSupplier doctypeMetadata =
        DoctypeMetadataSupplier.create(plugin, i18n);

    final List<ModuleDescriptor<Void>> moduleDescriptors =
        plugin.getModuleDescriptorsByModuleClass(Void.class);
    for (final ModuleDescriptor<Void> moduleDescriptor : moduleDescriptors)
    {
      if (moduleDescriptor instanceof BlueprintModuleDescriptor)
      {
        final BlueprintModuleDescriptor blueprintModuleDescriptor =
            (BlueprintModuleDescriptor) moduleDescriptor;
        final ContentBlueprint contentBlueprint =
            contentBlueprintManager.getPluginBlueprint(
                blueprintModuleDescriptor.getBlueprintKey());

        handleContentBlueprint(i18n, requestedDoctype, doctypeMetadata,
            contentBlueprint);
      }
    }
  }

  private boolean isEnabled(PluginState state)
  {
    return PluginState.ENABLED == state;
  }

  @Nullable
  private Plugin derivePlugin(final ContentBlueprint contentBlueprint)
  {
    // ModuleCompleteKey splits the "pluginKey:moduleKey" string so the plugin key can be
    // extracted.
    final ModuleCompleteKey moduleCompleteKey =
        new ModuleCompleteKey(contentBlueprint.getModuleCompleteKey());
    return derivePlugin(moduleCompleteKey);
  }

  @Nullable
  private Plugin derivePlugin(final ModuleCompleteKey moduleCompleteKey)
  {
    final String pluginKey = moduleCompleteKey.getPluginKey();
    // The plugin's state is checked again below; a plugin returned here that does not report
    // ENABLED is treated as absent.
    final Plugin plugin = pluginManager.getEnabledPlugin(pluginKey);
    if (plugin != null)
    {
      final PluginState state = plugin.getPluginState();
      if (!isEnabled(state))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Skipping plugin '{}' since it is not enabled.",
              plugin.getKey());
        }
        return null;
      }

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Plugin '{}' is in state {}.", plugin.getKey(), state);
      }
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug("No plugin found for module '{}'.",
          moduleCompleteKey.getCompleteKey());
    }
    return plugin;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addDoctypesFromPlugin(final String pluginKey)
  {
    // An unknown or disabled plugin key does nothing. The cache is not invalidated, so doctypes
    // found here are added to the existing entries.
    final Plugin plugin = pluginManager.getEnabledPlugin(pluginKey);
    if (plugin == null)
    {
      return;
    }

    final I18NBean i18n = user.createI18n();
    handlePlugin(i18n, ANY_DOCTYPE, plugin);
  }

  /**
   * Maps each template ref's module key to a doctype id and skips refs that are not projectdoc
   * templates. With a requested doctype, other ids are skipped and the method returns after the
   * first stored match. A RuntimeException on one ref is logged and the loop moves on, so one
   * broken template does not block the rest.
   */
  private void handleContentBlueprint(final I18NBean i18n,
      final String requestedDoctype,
      final DoctypeMetadataSupplier doctypeMetadata,
      final ContentBlueprint contentBlueprint)
  {
    if (LOG.isDebugEnabled())
    {
      final String indexKey = contentBlueprint.getIndexKey();
      final String message =
          i18n.getText("projectdoc.service.doctype.refreshTemplate",
              new Object[] {indexKey});
      LOG.debug(message);
    }
    DefaultPluginPageTemplateHelper helper =
        new DefaultPluginPageTemplateHelper(pageTemplateManager, pluginManager);
    final List<ContentTemplateRef> refs =
        contentBlueprint.getContentTemplateRefs();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Found {} content templates.", refs.size());
    }

    for (final ContentTemplateRef contentTemplateRef : refs)
    {
      final String contentTemplateModuleCompleteKey =
          contentTemplateRef.getModuleCompleteKey();

      LOG.debug("Checking content template ref {}.",
          contentTemplateModuleCompleteKey);

      final String moduleKey =
          new ModuleCompleteKey(contentTemplateModuleCompleteKey)
              .getModuleKey();
      // For example, module key "story-template" yields the id "story"; "storyboard" yields null
      // and is skipped.
      final String doctypeId = calcDoctypeId(moduleKey);
      if (doctypeId == null)
      {
        LOG.debug("{} is not a projectdoc template.", moduleKey);
        continue;
      }

      if (requestedDoctype != null && !requestedDoctype.equals(doctypeId))
      {
        LOG.debug("{} is not the template for requested doctype {}.", moduleKey,
            requestedDoctype);
        continue;
      }

      try
      {
        PageTemplate pageTemplate = fetchTemplate(helper, contentTemplateRef);
        if (pageTemplate == null)
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Cannot find template for key {} --> skipping.",
                contentTemplateRef.getModuleCompleteKey());
          }
          continue;
        }

        // Only the current version of a template is used, so older stored copies never become
        // doctypes.
        if (!pageTemplate.isLatestVersion())
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn(
                "Skipping page template for key {} since it is a historical version.",
                contentTemplateRef.getModuleCompleteKey());
          }
          continue;
        }

        final boolean doctypeStored = expressTemplateAndCache(doctypeMetadata,
            contentBlueprint.getModuleCompleteKey(), pageTemplate, doctypeId);

        // When all doctypes are requested, the loop goes on through every ref; a template judged
        // not to be a doctype returns false and the search continues with the next ref.
        if (doctypeStored && requestedDoctype != null)
        {
          LOG.debug("Found doctype '{}' in module {}. Finished search.",
              requestedDoctype, contentTemplateModuleCompleteKey);
          return;
        }
      }
      catch (final RuntimeException e)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn("Cannot express template for key {}: {}: {} --> skipping.",
              contentTemplateRef.getModuleCompleteKey(), e.getClass().getName(),
              e.getMessage());
        }
      }
    }
  }

  /**
   * Prefers a global page template stored under the ref's i18n name key over the plugin-provided
   * one. Any RuntimeException becomes null, which the caller logs as a missing template.
   */
  @Nullable
  private PageTemplate fetchTemplate(
      PluginPageTemplateHelper pluginPageTemplateHelper,
      ContentTemplateRef contentTemplateRef)
  {
    try
    {
      PageTemplate userModifiedTemplate =
          pageTemplateManager.getGlobalPageTemplate(contentTemplateRef.getI18nNameKey());
      if (userModifiedTemplate != null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Found a user modified template for key {}.",
              contentTemplateRef.getModuleCompleteKey());
        }
        return userModifiedTemplate;
      }

      PageTemplate pageTemplate =
          pluginPageTemplateHelper.getPageTemplate(contentTemplateRef);
      return pageTemplate;
    }
    catch (RuntimeException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot fetch template for key {}: {}: {} --> skipping.",
            contentTemplateRef.getModuleCompleteKey(), e.getClass().getName(),
            e.getMessage());
      }
      return null;
    }
  }

  /**
   * Returns true only when a doctype was put into the cache. Parse failures (XhtmlException) are
   * caught here; runtime exceptions reach the catch in handleContentBlueprint.
   */
  private boolean expressTemplateAndCache(
      final DoctypeMetadataSupplier doctypeMetadata,
      final String blueprintModuleCompleteKey, final PageTemplate pageTemplate,
      final String doctypeId)
  {
    // Variables are filled in with an empty list of values before the content is parsed.
    final String localizedTemplateContent = pageTemplateManager
        .insertVariables(pageTemplate, new ArrayList<>());
    try
    {
      ProjectdocDoctype doctype =
          new ProjectdocDoctype(doctypeId, blueprintModuleCompleteKey);
      // When the supplier fills in properties and sections, the XHTML parse is skipped entirely.
      final boolean metadataSupport =
          doctypeMetadata.providePropertiesAndSectionTo(doctype);
      if (!metadataSupport)
      {
        // The handler builds its own doctype from the parsed macros, which replaces the one
        // created above.
        final MacroHandler handler =
            new MacroHandler(doctypeId, blueprintModuleCompleteKey);

        final ConversionContext context = createConversionContext();

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Parsing doctype for properties: {}",
              localizedTemplateContent);
        }
        xhtmlContentNoMetrics.handleMacroDefinitions(localizedTemplateContent,
            context, handler, MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
        doctype = handler.getDoctype();
      }

      // Such results are not cached, so a later lookup by this id triggers another scan (and then
      // a placeholder) instead of returning it.
      if (doctype.isProbablyNotADoctype())
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Blueprint '{}' is probably not a doctype. Skipping ...",
              doctype.getName());
        }
        return false;
      }

      doctypeCache.put(doctype);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Added '{}' to projectdoc doctype cache: {}", doctype.getName(),
            doctype);
      }

      return true;
    }
    catch (final XhtmlException e)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot parse {} ({}/{}): {}",
            pageTemplate.getModuleCompleteKey(), pageTemplate.getName(),
            pageTemplate.getId(), e.getMessage());

        if (LOG.isDebugEnabled())
        {
          LOG.debug("===>>> Handling page template for doctype '{}': {}",
              doctypeId, pageTemplate.getContent());
        }
      }

      return false;
    }
  }

  /**
   * Strips everything from the last '-' of a key ending in "-template". For example,
   * "my-doc-template" yields "my-doc" because the last dash is the one before "template". Keys
   * without that suffix, and null, yield null.
   */
  private String calcDoctypeId(final String moduleKey)
  {
    // check for pattern "-template"
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Check if module key ends with '-template': {}", moduleKey);
    }
    if (null != moduleKey && moduleKey.endsWith("-template"))
    {
      final int lastIndex = moduleKey.lastIndexOf('-');
      final String doctypeId = moduleKey.substring(0, lastIndex);
      return doctypeId;
    }

    return null;
  }

  /**
   * A fresh RenderContext is used per parse, so no rendering state is carried between templates.
   */
  private static ConversionContext createConversionContext()
  {
    final RenderContext renderContext = new RenderContext();
    final ConversionContext context =
        new DefaultConversionContext(renderContext);
    return context;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public ProjectdocDoctype getDoctype(final String doctypeName)
  {
    // Fast path without the lock; the lookup is repeated under the lock before any scan, so only
    // one thread scans for a missing name.
    ProjectdocDoctype doctype = doctypeCache.get(doctypeName);
    if (doctype == null)
    {
      final I18NBean i18n = user.createI18n();

      synchronized (doctypeCache)
      {
        doctype = doctypeCache.get(doctypeName);
        if (doctype == null)
        {
          // Scans for this name only. The early return in handleContentBlueprint ends just the
          // current blueprint, so the remaining blueprints are still visited.
          handleDoctypes(i18n, doctypeName);

          doctype = doctypeCache.get(doctypeName);
          if (doctype == null)
          {
            // this prevents from re-scan in case of cached dummy entry
            final ProjectdocDoctype dummy =
                ProjectdocDoctype.createOnDemandDoctype(doctypeName);
            doctypeCache.put(dummy);
            return null;
          }
        }

        return doctype;
      }
    }
    else if (!doctype.isBackedByBlueprint())
    {
      // dummy doctype
      doctype = null;
    }

    return doctype;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProjectdocDoctype> getDoctypes()
  {
    // The rebuild runs only when both the returned list and the cache's own isEmpty report nothing
    // cached.
    List<ProjectdocDoctype> doctypes = doctypeCache.getAll();
    final boolean cacheIsEmpty = doctypeCache.isEmpty();
    if (doctypes.isEmpty() && cacheIsEmpty)
    {
      // might be empty because it was not put into the cache
      refreshCacheIfEmpty();
      doctypes = doctypeCache.getAll();

      if (LOG.isDebugEnabled())
      {
        final StringBuilder buffer = listDoctypesToString(doctypes);
        LOG.debug("After refreshing doctype cache the following doctypes " +
            "have been loaded into the cache:" + buffer);
      }
    }

    return doctypes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<DoctypeProperty> getDoctypeProperties(final String doctypeName)
  {
    // A property is included when its hasDoctype accepts the name, whichever cached doctype it is
    // attached to; the initial capacity of 32 only sizes the list.
    final List<DoctypeProperty> properties = new ArrayList<DoctypeProperty>(32);
    for (final ProjectdocDoctype doctype : getDoctypes())
    {
      for (final DoctypeProperty property : doctype.getProperties().values())
      {
        if (property.hasDoctype(doctypeName))
        {
          properties.add(property);
        }
      }
    }
    return properties;
  }

  @Override
  public List<ProjectdocDoctype> getDoctypesNoHomepages()
  {
    // Same lazy-rebuild rule as getDoctypes, using the list that excludes homepages.
    List<ProjectdocDoctype> doctypes = doctypeCache.getAllButHomepages();
    final boolean cacheIsEmpty = doctypeCache.isEmpty();
    if (doctypes.isEmpty() && cacheIsEmpty)
    {
      // might be empty because it was not put into the cache
      refreshCacheIfEmpty();
      doctypes = doctypeCache.getAllButHomepages();

      if (LOG.isDebugEnabled())
      {
        final StringBuilder buffer = listDoctypesToString(doctypes);
        LOG.debug("After refreshing doctype cache the following doctypes " +
            "(no homepages) have been loaded into the cache:" + buffer);
      }
    }

    return doctypes;
  }

  private StringBuilder listDoctypesToString(
      final List<ProjectdocDoctype> doctypes)
  {
    // The capacity only presizes the buffer for the debug listing; larger output still grows it.
    final StringBuilder buffer = new StringBuilder(4096);
    for (final ProjectdocDoctype doctype : doctypes)
    {
      buffer.append("\n    ").append(doctype);
    }
    return buffer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void refresh(final ModuleCompleteKey moduleKey, final Space space)
  {
    // A null key does nothing. Only the blueprint resolved for the space is rescanned, without
    // invalidating the cache. The plugin is fetched with getPlugin, so no enabled-state check is
    // made here, unlike in the full scan.
    if (null != moduleKey)
    {
      final ContentBlueprint contentBlueprint =
          fetchContentBlueprint(moduleKey, space);
      if (contentBlueprint != null)
      {
        final I18NBean i18n = user.createI18n();

        synchronized (doctypeCache)
        {
          final String pluginKey = moduleKey.getPluginKey();
          final Plugin plugin = pluginManager.getPlugin(pluginKey);
          if (plugin != null)
          {
            final DoctypeMetadataSupplier doctypeMetadata =
                DoctypeMetadataSupplier.create(plugin, i18n);

            handleContentBlueprint(i18n, ANY_DOCTYPE, doctypeMetadata,
                contentBlueprint);
          }
          else if (LOG.isWarnEnabled())
          {
            LOG.warn("Cannot refresh content {} for plugin '{}'.",
                contentBlueprint.getModuleCompleteKey(), pluginKey);
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ContentBlueprint fetchContentBlueprint(final ModuleCompleteKey moduleKey,
      final Space space)
  {
    // Matches blueprints by the key of their first template ref. A blueprint in the same space
    // returns at once; a global one (null space key) is kept as a fallback, and the last such
    // match wins. With a null space, the first matching global blueprint already satisfies
    // Objects.equals and is returned immediately.
    if (null == moduleKey)
    {
      return null;
    }

    final String spaceKey = space != null ? space.getKey() : null;

    ContentBlueprint bestMatch = null;
    final List<ContentBlueprint> contentBlueprints =
        contentBlueprintManager.getAll();
    for (final ContentBlueprint contentBlueprint : contentBlueprints)
    {
      // Blueprints without refs are skipped because only the first ref's key is compared.
      if (!contentBlueprint.getContentTemplateRefs().isEmpty())
      {
        if (moduleKey.getCompleteKey()
            .equals(contentBlueprint.getFirstContentTemplateRef()
                .getModuleCompleteKey()))
        {
          final String contentBlueprintSpaceKey =
              contentBlueprint.getSpaceKey();
          if (Objects.equals(spaceKey, contentBlueprintSpaceKey))
          {
            return contentBlueprint;
          }

          if (contentBlueprintSpaceKey == null)
          {
            bestMatch = contentBlueprint;
          }
        }
      }
    }

    return bestMatch;
  }

  @Override
  public String cleanName(final String doctypeName, final String name)
  {
    // May trigger a blueprint scan through getDoctype when the doctype is not cached yet.
    final ProjectdocDoctype doctype = getDoctype(doctypeName);
    if (doctype != null)
    {
      final DoctypeWizard wizard = doctype.getWizard();
      if (wizard != null)
      {
        final String value = wizard.getParameterValue("titleEncoding");
        if (StringUtils.isNotBlank(value))
        {
          final String textValue = EncodingUtils.htmlDecode(value);
          // For example, with a decoded prefix "ADR " the name "ADR Logging" becomes "Logging";
          // names without the prefix are returned unchanged.
          if (name.startsWith(textValue))
          {
            return name.substring(textValue.length());
          }
        }
      }
    }

    return name;
  }

  @Override
  public String adjustName(final String doctypeName, final String name)
  {
    // May trigger a blueprint scan through getDoctype when the doctype is not cached yet.
    final ProjectdocDoctype doctype = getDoctype(doctypeName);
    if (doctype != null)
    {
      final DoctypeWizard wizard = doctype.getWizard();
      if (wizard != null)
      {
        final String value = wizard.getParameterValue("titleEncoding");
        if (StringUtils.isNotBlank(value))
        {
          final String textValue = EncodingUtils.htmlDecode(value);
          // The prefix is prepended even if the name already starts with it. Because both methods
          // decode the same parameter, cleanName of the result returns the original name.
          return textValue + name;
        }
      }
    }

    return name;
  }
}
