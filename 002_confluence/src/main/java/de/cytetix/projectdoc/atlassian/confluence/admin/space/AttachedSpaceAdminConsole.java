/*
 * Resolves the space properties of one Confluence space as seen by one user. It merges the user's
 * own space document, the space's home-page properties document and its extension sources, the
 * spaces reached through delegation, and a map of default properties. The constructor builds the
 * fetchers and the root ProjectdocSpace, then computes the delegate-space closure at once; search
 * and reference closures are computed on first request and cached in fields. Closures are built by
 * SpaceCalculationContext, which walks from space to space through handleSpace and the calcSpaces
 * overloads, following each reached space's own closure property. Lookups try the user space, then
 * the immediate space, then delegates, then defaults, and may pass through SpacePropertyResolver.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.ApplicationProperties;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve.PropertyResolveContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve.SpacePropertyResolver;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// CHECKSTYLE:OFF
class AttachedSpaceAdminConsole extends AbstractSpaceAdminConsole
{
  private static final Logger LOG = LoggerFactory.getLogger(
      AttachedSpaceAdminConsole.class);

  private final ConversionContext conversionContext;
  private final ApplicationProperties applicationProperties;
  private final BootstrapManager bootstrapManager;
  /**
   * When true, SpaceCalculationContext.addSpace skips the view-permission check on each reached
   * space's home page, so closures may include spaces the user cannot view.
   */
  private final boolean administrationConsoleRequested;

  private final SpaceAdminCenter spaceAdminCenter;
  private final SpaceManager spaceManager;
  private final LabelManager labelManager;
  private final PageManager pageManager;
  private final LocaleManager localeManager;

  private final ProjectdocDocumentService projectdocService;
  /**
   * Taken from the space-locale property of this space's document; null when that property is
   * blank, in which case calcLocale() falls back to the site default.
   */
  private final Locale locale;
  /**
   * Renders storage-format values to view format in resolveProperties, and is handed to the
   * fetchers and to every SpacePropertiesSourcesHelper.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  /**
   * Home-page properties document of this space; its properties are the immediate-space layer
   * between user-space and delegate values.
   */
  private final PropertiesDocument projectdocDocument;
  /**
   * Root of every lookup: the home-page document plus its extension sources. It must be set before
   * any closure is computed, because calcSpaces and useDefaultSpace read it.
   */
  private final ProjectdocSpace projectdocDocumentSpace;

  /**
   * Delegate-space closure, computed once at the end of the constructor and returned as is by
   * calcDelegateSpaces.
   */
  private final ProjectdocSpaces delegateSpaces;
  /**
   * Lazily init.
   */
  private ProjectdocSpaces searchSpaces;
  /**
   * Lazily init.
   */
  private ProjectdocSpaces localSearchSpaces;
  /**
   * Lazily init.
   */
  private ProjectdocSpaces referenceSpaces;

  private final DocumentFetcher fetcher;
  private final RequestTimeDocumentFetcher requestTimeFetcher;
  /**
   * Last-resort values keyed by property name, used by getSpaceProperty when no user, immediate or
   * delegate value is found.
   */
  private final Map<String, SpaceProperty> defaultSpaceProperties;

  AttachedSpaceAdminConsole(final ConversionContext conversionContext,
      final SpaceAdminCenter spaceAdminCenter,
      final ApplicationProperties applicationProperties,
      final Map<String, SpaceProperty> defaultSpaceProperties,
      final BootstrapManager bootstrapManager,
      final boolean administrationConsoleRequested, final ProjectdocUser user,
      final I18nService i18nService, final SpaceManager spaceManager,
      final PageManager pageManager, final AttachmentManager attachmentManager,
      final LocaleManager localeManager,  
      final ProjectdocDocumentService projectdocService, final Space space,
      final ProjectdocSpace userSpace, final PropertiesDocument propertiesDocument,
      final XhtmlContentHandler xhtmlContent, final LabelManager labelManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder)
  {
    // The space, userSpace and user referenced below are inherited through this call.
    super(space, userSpace, user);
    this.conversionContext = conversionContext;
    this.spaceAdminCenter = spaceAdminCenter;
    this.applicationProperties = applicationProperties;
    this.defaultSpaceProperties = defaultSpaceProperties;
    this.bootstrapManager = bootstrapManager;
    this.administrationConsoleRequested = administrationConsoleRequested;
    this.spaceManager = spaceManager;
    this.labelManager = labelManager;
    this.pageManager = pageManager;
    this.xhtmlContentNoMetrics = xhtmlContent;
    this.projectdocService = projectdocService;
    // Fails with the IllegalArgumentException of LocaleUtils.toLocale when space-locale holds text
    // that is not a locale string.
    this.locale = calcLocale(propertiesDocument);
    this.localeManager = localeManager;

    // One creator is shared by the document fetcher built next, so both resolve documents the same
    // way.
    final PropertiesDocumentCreator creator = new PropertiesDocumentCreator(
        spaceAdminCenter, spaceManager, user, i18nService, pageManager,
        attachmentManager, xhtmlContent, projectdocService);
    this.fetcher = new DocumentFetcher(xhtmlContent, spaceAdminCenter,
        spaceManager, contentMarkerSupport, user, searchManager,
        predefinedSearchBuilder, pageManager, projectdocService, creator);
    // Must follow the creation of fetcher, because it reuses that fetcher's renderer.
    this.requestTimeFetcher = new RequestTimeDocumentFetcher(i18nService,
        spaceAdminCenter, spaceManager, pageManager, attachmentManager,
        projectdocService, fetcher.getRenderer(), contentMarkerSupport,
        xhtmlContentNoMetrics);

    projectdocDocument = propertiesDocument;
    // The helper gathers two lists for this space: general extension sources and doctype extension
    // sources, the latter resolved in the given conversion context.
    final SpacePropertiesSourcesHelper helper = new SpacePropertiesSourcesHelper(
        applicationProperties, bootstrapManager, spaceAdminCenter, spaceManager,
        pageManager, xhtmlContent, projectdocService, requestTimeFetcher,
        propertiesDocument, fetcher);
    final List<SpacePropertiesSource> spacePropertiesExtensionSources = helper
        .collectSources(user);
    final List<SpacePropertiesSource> spacePropertiesDoctypeExtensionSources = helper
        .collectDoctypeExtensionSources(user, conversionContext);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("For space {} the following additional space properties "
          + "sources have been found:\n{} {}\n{}: {}",
          propertiesDocument.getSpaceKey(),
          "space-properties-extension-doctypes",
          spacePropertiesExtensionSources,
          "space-properties-extension-doctypes",
          spacePropertiesDoctypeExtensionSources);
    }

    // Wraps the home-page document with both source lists so that a property missing on the page
    // can still be found on an extension.
    projectdocDocumentSpace = new ProjectdocSpace(projectdocDocument,
        spacePropertiesExtensionSources, spacePropertiesDoctypeExtensionSources,
        fetcher);

    if (LOG.isDebugEnabled())
    {
      // A fresh search context is used so this diagnostic lookup leaves no state behind for the
      // closure calculation that follows.
      final ProjectdocSpaces.PropertySearchContext context =
          new ProjectdocSpaces.PropertySearchContext();
      LOG.debug("For space {} (before calculation of delegate space closure) "
          + "{}={}. Here we need to find the specified space property even if "
          + "it is found on an extension.", propertiesDocument.getSpaceKey(),
          "delegate-space",
          projectdocDocumentSpace.getSpaceProperty(context,
              "delegate-space"));
    }
    // Runs last because the walk reads projectdocDocumentSpace, delegateSpaces is still null until
    // it returns, and followLocalSpace false makes the closure ignore any local-only setting.
    delegateSpaces = calcSpaces(
        new SpaceCalculationContext(SpaceKeysSpecification.Mode.DELEGATE_SPACE),
        "delegate-space", false);
  }

  /**
   * Mutable state of one closure walk. The copy constructor shares the same ProjectdocSpaces
   * instance but copies the list of specifications, so nested walks add to one result while
   * exclusions found deeper do not leak back to sibling branches. The closed flag is not copied,
   * so every nested context starts open.
   */
  private final class SpaceCalculationContext
  {
    private final SpaceKeysSpecification.Mode mode;

    private final ProjectdocSpaces spaces;

    /**
     * Every specification parsed on the path to this context; a key excluded by any of them is
     * rejected by addSpace.
     */
    private final List<SpaceKeysSpecification> spaceKeysSpecifications =
        new ArrayList<SpaceKeysSpecification>();

    /**
     * Once set, addSpace accepts nothing further; handleSpace reports it to the parent so the
     * parent closes too.
     */
    private boolean closed;

    private SpaceCalculationContext(final SpaceKeysSpecification.Mode mode)
    {
      this(mode, new ProjectdocSpaces());
    }

    private SpaceCalculationContext(final SpaceCalculationContext context)
    {
      this(context.mode, context.spaces);
      spaceKeysSpecifications.addAll(context.spaceKeysSpecifications);
    }

    private SpaceCalculationContext(final SpaceKeysSpecification.Mode mode,
        final ProjectdocSpaces spaces)
    {
      this.mode = mode;
      this.spaces = spaces;
    }

    /**
     * Returns null when the service has no parsed document yet. Request-time parsing is then
     * started, but this call still returns null, so addSpace skips the space on this walk.
     */
    @Nullable
    private ProjectdocDocument fetchProjectdocDocument(
        final ConfluenceDocument confluenceDocument,
        final PropertiesLoadContext loadContext)
    {
      ProjectdocDocument document = projectdocService.getDocumentFor(
          spaceAdminCenter, confluenceDocument, loadContext);

      // Not yet available: parse the document at request time.
      if (document == null)
      {
        requestTimeFetcher.parseAtRequestTime(confluenceDocument, loadContext);
      }

      return document;
    }

    /**
     * Returns the reached space's properties document, or null when the key is refused. The checks
     * run in order: context closed, spaces.traverse rejecting the key, exclusion by a collected
     * spec, unknown space, no home page, no view permission unless in admin mode, no parsed
     * document. Only a key passing all of them is added to the shared spaces.
     */
    private PropertiesDocument addSpace(final String spaceKey)
    {
      if (!closed && spaces.traverse(spaceKey))
      {
        if (isExcluded(spaceKey))
        {
          return null;
        }

        final Space currentSpace = spaceManager.getSpace(spaceKey);
        if (currentSpace == null)
        {
          return null;
        }

        final Page spaceHomePage = currentSpace.getHomePage();
        if (spaceHomePage == null)
        {
          return null;
        }

        if (!administrationConsoleRequested
            && !user.hasPermissionsToView(spaceHomePage))
        {
          return null;
        }

        final ConfluenceDocument homePageDocument =
            new PageConfluenceDocument(spaceHomePage);
        // Properties of the reached space are loaded in that space's own console context, not in
        // the caller's context.
        final ConversionContext conversionContext =
            homePageDocument.createSpaceConsoleContext();
        final PropertiesLoadContext loadContext =
            PropertiesLoadContext.createWithContext(conversionContext);

        final ProjectdocDocument homepageProjectdocDocument =
            fetchProjectdocDocument(homePageDocument, loadContext);
        if (homepageProjectdocDocument == null)
        {
          return null;
        }
        final PropertiesDocument homePagePropertiesDocument =
            new PropertiesDocument(homePageDocument,
                homepageProjectdocDocument);

        // Builds the same kind of source lists as the constructor, but for the reached space's
        // home page, so extension values count there too.
        final SpacePropertiesSourcesHelper helper = new SpacePropertiesSourcesHelper(
            applicationProperties, bootstrapManager, spaceAdminCenter,
            spaceManager, pageManager,
            xhtmlContentNoMetrics, projectdocService, requestTimeFetcher,
            homePagePropertiesDocument, fetcher);
        final List<SpacePropertiesSource> spacePropertiesSources = helper
            .collectSources(user);
        final List<SpacePropertiesSource> spacePropertiesExtensionSources = helper
            .collectDoctypeExtensionSources(user, conversionContext);

        // This constructor variant also keeps the key and the conversion context; useDefaultSpace
        // later reads that context from the stored space.
        final ProjectdocSpace projectdocSpace = new ProjectdocSpace(spaceKey,
            homePagePropertiesDocument, spacePropertiesSources,
            spacePropertiesExtensionSources, conversionContext, fetcher);
        spaces.add(projectdocSpace);
        return homePagePropertiesDocument;
      }

      return null;
    }

    /**
     * Parses the rendered closure value in this walk's mode and registers it, so its exclusions
     * apply to every later addSpace on this branch.
     */
    private SpaceKeysSpecification createAndAddSpec(
        final ConversionContext conversionContext, final String spaceKeys)
    {
      final SpaceKeysSpecification.SpecificationContext specContext =
          new SpaceKeysSpecification.SpecificationContext(mode, spaceManager,
              labelManager, conversionContext);
      final SpaceKeysSpecification spaceKeysSpec =
          SpaceKeysSpecification.fromString(specContext, null, spaceKeys);
      add(spaceKeysSpec);
      return spaceKeysSpec;
    }

    /**
     * Adds IDX only after the top-level walk, when it reached no other space (size 1 means just
     * the starting space). IDX must not be in the result yet, must exist, and the root space must
     * allow the default space. skipDefault is true after #SELF or an all-spaces value. addSpace is
     * used here, so IDX's own closure property is not followed.
     */
    public void handleDefaultDelegateAndSpace(final boolean skipDefault)
    {
      if (!skipDefault && spaces.size() == 1
          && !spaces.containsSpaceWithKey("IDX")
          && spaceManager.getSpace("IDX") != null
          && useDefaultSpace(projectdocDocumentSpace))
      {
        addSpace("IDX");
      }
    }

    /**
     * Called when a space's closure property is blank. Unlike handleDefaultDelegateAndSpace, it
     * checks that space's own use-default-space setting and follows IDX's closure property through
     * handleSpace.
     */
    private void handleDefaultSpace(final SpaceCalculationContext context,
        final ProjectdocSpace projectdocSpace)
    {
      final String defaultSpaceKey = "IDX";

      if (!spaces.containsSpaceWithKey(defaultSpaceKey)
          && useDefaultSpace(projectdocSpace)
          && spaceManager.getSpace(defaultSpaceKey) != null)
      {
        handleSpace(context, defaultSpaceKey);
      }
    }

    public void add(final SpaceKeysSpecification spaceKeysSpecification)
    {
      spaceKeysSpecifications.add(spaceKeysSpecification);
    }

    /**
     * A key is excluded when any specification collected on this branch excludes it; with no
     * specifications nothing is excluded.
     */
    public boolean isExcluded(final String spaceKey)
    {
      for (final SpaceKeysSpecification spec : spaceKeysSpecifications)
      {
        if (spec.isExcluded(spaceKey))
        {
          return true;
        }
      }

      return false;
    }

    /**
     * Because nested contexts share the spaces instance, clearing here empties the result for
     * every level of the walk, not only this one.
     */
    public void clearAndClose()
    {
      spaces.clear();
      this.closed = true;
    }

    public boolean isClosed()
    {
      return closed;
    }

    @Override
    public String toString()
    {
      return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
          .append("mode", mode).append("spaces", spaces)
          .append("spaceKeysSpecifications", spaceKeysSpecifications)
          .append("closed", closed).toString();
    }
  }

  /**
   * Returns null when space-locale is blank; otherwise converts the normalized value with
   * LocaleUtils, so for example "de_DE" becomes language de and country DE.
   */
  private static Locale calcLocale(final PropertiesDocument propertiesDocument)
  {
    final DocumentProperty localeProperty =
        propertiesDocument.getProperty("space-locale");
    if (!DocumentProperty.isBlankOriginal(localeProperty))
    {
      final String localeString = localeProperty.getNormalizedOriginalValue();
      return LocaleUtils.toLocale(localeString);
    }

    return null;
  }

  @Override
  public Space getSpace()
  {
    return space;
  }

  @Override
  public Locale getLocale()
  {
    return locale;
  }

  /**
   * Unlike getLocale, never leaves the locale unset by itself: a null space locale is replaced by
   * the site default from the LocaleManager.
   */
  @Override
  public Locale calcLocale()
  {
    Locale locale = getLocale();
    if (locale == null)
    {
      locale = localeManager.getSiteDefaultLocale();
    }
    return locale;
  }

  /**
   * A null resolve context lets SpacePropertyResolver start a fresh resolution.
   */
  @Override
  @Nullable
  public SpaceProperty getProperty(final String name)
  {
    return getProperty(null, name);
  }

  @Nullable
  private SpaceProperty getProperty(final PropertyResolveContext context,
      final String name)
  {
    return resolve(context, getUnresolvedProperty(name));
  }

  /**
   * The three closure properties are synthesized: the value comes from the computed closure, and
   * the original from the user or immediate space when one was entered. The search closure here
   * ignores search-space-local. Every other name goes through getSpaceProperty, which adds
   * delegate and default fallbacks.
   */
  @Override
  @Nullable
  public SpaceProperty getUnresolvedProperty(final String name)
  {
    if ("search-space".equals(name))
    {
      final SpaceProperty spaceProperty =
          fetchPropertyFromUserOrImmediateSpace(name);
      final ProjectdocSpaces searchSpaces = calcSearchSpaces(false);
      final String valueString = searchSpaces.getSpaceKeysAsString();
      return calcProperty(name, spaceProperty, valueString);
    }

    if ("delegate-space".equals(name))
    {
      final SpaceProperty spaceProperty =
          fetchPropertyFromUserOrImmediateSpace(name);
      final ProjectdocSpaces delegateSpaces = calcDelegateSpaces();
      final String valueString = delegateSpaces.getSpaceKeysAsString();
      return calcProperty(name, spaceProperty, valueString);
    }

    if ("reference-space".equals(name))
    {
      final SpaceProperty spaceProperty =
          fetchPropertyFromUserOrImmediateSpace(name);
      final ProjectdocSpaces referenceSpaces = calcReferenceSpaces(false);
      final String valueString = referenceSpaces.getSpaceKeysAsString();
      return calcProperty(name, spaceProperty, valueString);
    }

    final SpaceProperty spaceProperty = getSpaceProperty(name);
    if (!SpaceProperty.isBlankOriginal(spaceProperty))
    {
      return spaceProperty;
    }

    return spaceProperty;
  }

  /**
   * Names that are not space properties yield null. For names that may come from delegates, a
   * blank immediate value is replaced by the delegates' value, unless the blank immediate property
   * carries space-local, which blocks delegation. When nothing is found the defaults map decides.
   * For example, an empty immediate value and no delegate value give
   * defaultSpaceProperties.get(name), which may itself be null.
   */
  private SpaceProperty getSpaceProperty(final String name)
  {
    if (!isSpaceProperty(name))
    {
      return null;
    }

    final SpaceProperty immediateProperty =
        fetchPropertyFromUserOrImmediateSpace(name);
    final SpaceProperty spaceProperty;
    if (isDelegateSpaceSelectable(name)
        && SpaceProperty.isBlankOriginal(immediateProperty))
    {
      if (immediateProperty != null
          && immediateProperty.hasControl("space-local"))
      {
        spaceProperty = null;
      }
      else
      {
        spaceProperty = delegateSpaces.getPropertyFromDelegatesOnly(name);
      }
    }
    else
    {
      spaceProperty = immediateProperty;
    }

    if (spaceProperty == null)
    {
      return defaultSpaceProperties.get(name);
    }
    return spaceProperty;
  }

  /**
   * A new resolver per call, bound to this console, so that references inside a value are looked
   * up through the same layered rules.
   */
  private SpaceProperty resolve(final PropertyResolveContext context,
      final SpaceProperty spaceProperty)
  {
    final SpacePropertyResolver propertyResolver =
        new SpacePropertyResolver(context, this);
    return propertyResolver.resolve(spaceProperty);
  }

  /**
   * The computed closure string becomes the rendered value. With a non-blank entered property, its
   * normalized original and controls are kept, so an entry of "B" shows "B" as original and the
   * whole closure as rendered. Otherwise the closure string serves as both original and rendered
   * value, with no controls.
   */
  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
      justification = "Checked by SpaceProperty.isBlankOriginal(...)")
  private SpaceProperty calcProperty(final String name,
      final SpaceProperty spaceProperty, final String valueString)
  {
    if (!SpaceProperty.isBlankOriginal(spaceProperty))
    {
      return createSpaceProperty(projectdocDocumentSpace, name, spaceProperty
          .getProperty().getNormalizedOriginalValue(),
          valueString, spaceProperty.getControlsAsString());
    }
    else
    {
      return createSpaceProperty(projectdocDocumentSpace, name, valueString,
          valueString, "");
    }
  }

  /**
   * The default is returned both for a missing property and for one whose original value is blank.
   */
  @Override
  @Nullable
  public SpaceProperty getProperty(final String name,
      final SpaceProperty defaultProperty)
  {
    final SpaceProperty spaceProperty = getProperty(name);
    if (spaceProperty != null
        && !DocumentProperty.isBlankOriginal(spaceProperty.getProperty()))
    {
      return spaceProperty;
    }

    return defaultProperty;
  }

  @Override
  @Nullable
  public String getPropertyAsString(final String name)
  {
    return getPropertyAsString((PropertyResolveContext) null, name);
  }

  /**
   * Returns the normalized original value of the resolved property, not its rendered value; blank
   * or missing yields null.
   */
  @Override
  @Nullable
  @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
      justification = "Checked by SpaceProperty.isBlankOriginal(...)")
  public String getPropertyAsString(final PropertyResolveContext context,
      final String name)
  {
    final SpaceProperty spaceProperty = getProperty(context, name);
    if (spaceProperty != null
        && !DocumentProperty.isBlankOriginal(spaceProperty.getProperty()))
    {
      final DocumentProperty property = spaceProperty.getProperty();
      return property.getNormalizedOriginalValue();
    }

    return null;
  }

  @Nullable
  private SpaceProperty fetchPropertyFromUserOrImmediateSpace(final String name)
  {
    if (!isSpaceProperty(name))
    {
      return null;
    }

    final DocumentProperty userSpaceProperty;

    // A console without a user space behaves as if the user had set nothing.
    userSpaceProperty = userSpace != null
        ? userSpace.getDocument().getProperty(name)
        : null;

    // A user property marked as default only does not override the space's
    // own property.
    final boolean userPropertyIsOnlyADefault =
        userSpaceProperty != null && userSpaceProperty.hasControl("default-only");

    final SpaceProperty spaceProperty;
    if (DocumentProperty.isBlankOriginal(userSpaceProperty)
        || userPropertyIsOnlyADefault
        || userSpaceProperty.hasControl("space-local")
        || !isUserSpaceSelectable(name))
    {
      final SpaceProperty rootProperty =
          projectdocDocumentSpace.getSpacePropertyOrDefault(name);
      if (!SpaceProperty.isBlankOriginal(rootProperty))
      {
        return rootProperty;
      }

      if (userPropertyIsOnlyADefault)
      {
        spaceProperty = new SpaceProperty(userSpace, userSpaceProperty);
      }
      else
      {
        spaceProperty =
            new SpaceProperty(projectdocDocumentSpace,
                DocumentProperty.fake(name, null, false));
      }
    }
    else
    {
      spaceProperty = new SpaceProperty(userSpace, userSpaceProperty);
    }
    return spaceProperty;
  }

  @Override
  @Nullable
  public String getPropertyAsString(final String name,
      final String defaultValue)
  {
    final String value = getPropertyAsString(name);
    if (value == null)
    {
      return defaultValue;
    }
    return value;
  }

  /**
   * Boolean.parseBoolean ignores case and accepts only "true", so "TRUE" gives true while "yes" or
   * "1" give false; only a missing value yields the default.
   */
  @Override
  public boolean getPropertyAsBoolean(final String name,
      final boolean defaultValue)
  {
    final String stringValue = getPropertyAsString(name);
    if (stringValue == null)
    {
      return defaultValue;
    }
    return Boolean.parseBoolean(stringValue);
  }

  /**
   * Integer.decode accepts decimal, hexadecimal and leading-zero octal, so "0x10" and "020" both
   * give 16; other text throws NumberFormatException to the caller.
   */
  @Nullable
  public Integer getPropertyAsInteger(final String name,
      final Integer defaultValue) throws NumberFormatException
  {
    final String valueString = getPropertyAsString(name);
    if (valueString == null)
    {
      return defaultValue;
    }
    return Integer.decode(valueString);
  }

  /**
   * Turns a malformed value into the default instead of an exception.
   */
  @Override
  public Integer getPropertyAsIntegerSafe(final String name,
      final Integer defaultValue)
  {
    try
    {
      return getPropertyAsInteger(name, defaultValue);
    }
    catch (final NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /**
   * Same as the Integer variant, but unboxes the result; a malformed value falls back to the
   * primitive default.
   */
  @Override
  public int getPropertyAsIntSafe(final String name, final int defaultValue)
  {
    try
    {
      final Integer value = getPropertyAsInteger(name, defaultValue);
      if (value == null)
      {
        return defaultValue;
      }
      return value.intValue();
    }
    catch (final NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /**
   * The default is a comma-separated string split the same way as a stored value; only when both
   * are null is the list empty. Arrays.asList returns a fixed-size list.
   */
  @Override
  public List<String> getPropertyAsList(final String name,
      final String defaultValue)
  {
    final String stringValue = getPropertyAsString(name, defaultValue);
    if (stringValue == null)
    {
      return Collections.emptyList();
    }
    return Arrays.asList(Utils.splitByComma(stringValue));
  }

  /**
   * Walks the delegate closure in the order of getSpaceKeys and returns the first page whose title
   * matches exactly in that space, or null when no space holds one.
   */
  @Override
  public Page calcFirstMatchingPage(final String pageTitle)
  {
    final ProjectdocSpaces spaces = calcDelegateSpaces();
    for (final String spaceKey : spaces.getSpaceKeys())
    {
      final Page page = pageManager.getPage(spaceKey, pageTitle);
      if (page != null)
      {
        return page;
      }
    }
    return null;
  }

  /**
   * Builds the display list of all effective properties. Each one is resolved; if resolution
   * yields null the unresolved property is kept. Otherwise the resolved storage value is rendered
   * to view, and a literal is built that pairs the unresolved original text with the rendered
   * resolved text. That literal is attributed to the source the resolved property came from.
   * Entries lacking an original or resolved DocumentProperty, or a name or source, are dropped.
   * The result is sorted by SpaceProperty's natural order.
   */
  @Override
  public List<SpaceProperty> resolveProperties(
      final ConversionContext conversionContext)
  {
    final Map<String, SpaceProperty> properties = getPropertiesAsMap();
    final List<SpaceProperty> list = new ArrayList<SpaceProperty>(
        properties.size());
    for (final SpaceProperty spaceProperty : properties.values())
    {
      if (spaceProperty == null)
      {
        continue;
      }

      final SpaceProperty resolved = resolve(null, spaceProperty);
      if (resolved == null)
      {
        list.add(spaceProperty);
        continue;
      }

      final DocumentProperty originalProperty = spaceProperty.getProperty();
      if (originalProperty != null)
      {
        final DocumentPropertyValue originalValue =
            originalProperty.getValue();

        final DocumentProperty property = resolved.getProperty();
        if (property != null)
        {
          final DocumentPropertyValue resolvedValue = property.getValue();
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Processing property '{}' for resolving normalized "
                + "original value:\n{}\nOriginal value is:\n{}",
                property.getName(), resolvedValue.getNormalizedOriginalValue(),
                resolvedValue.getOriginalValue());
          }

          String renderedValue;
          try
          {
            // Rendering uses the caller's conversion context, so macros in the value render as
            // they would on the requesting page.
            final String viewValue =
                xhtmlContentNoMetrics.convertStorageToView(
                    resolvedValue.getOriginalValue(), conversionContext);
            renderedValue = viewValue;
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Property '{}' has rendered value:\n{}\n"
                  + "Which is normalized to:\n{}", property.getName(),
                  viewValue, renderedValue);
            }
          }
          catch (final Exception e)
          {
            if (LOG.isWarnEnabled())
            {
              LOG.warn("Cannot render value for property '{}':\n{}\n"
                  + "Continuing with unrendered original value ...",
                  property.getName(), resolvedValue.getNormalizedOriginalValue());
            }
            // Any rendering failure falls back to the normalized resolved text, so one faulty
            // value does not abort the whole list.
            renderedValue = resolvedValue.getNormalizedOriginalValue();
          }
          // The controls come from the resolved value, but the original text comes from the
          // unresolved property, so the entry shows what was written beside what it became.
          final DocumentPropertyValue debugValue =
              DocumentPropertyValue.createRenderedLiteral(
                  originalValue.getOriginalValue(), renderedValue,
                  resolvedValue.getControlsAsString());

          final String spacePropertyName = spaceProperty.getName();
          final SpacePropertiesSource space = resolved.getSpace();
          if (debugValue != null && spacePropertyName != null && space != null)
          {
            final SpaceProperty debugProperty =
                new SpaceProperty(space, DocumentProperty.createProperty(
                    spacePropertyName, debugValue));
            list.add(debugProperty);
          }
        }
      }
    }
    Collections.sort(list);
    return list;
  }

  /**
   * Merges layers into one map keyed by name: first user and immediate values, then the computed
   * delegate-space and search-space closures replace those entries, then delegate values fill only
   * names still blank or marked default-only. Delegate properties with space-local, or names not
   * selectable from delegates, never enter.
   */
  private Map<String, SpaceProperty> getPropertiesAsMap()
  {
    final Map<String, SpaceProperty> properties =
        fetchPropertiesFromUserAndImmediateSpace();

    updateProperties(properties);

    final Map<String, SpaceProperty> delegateProperties =
        delegateSpaces.getProperties();
    for (final Map.Entry<String, SpaceProperty> delegatePropertyEntry : delegateProperties
        .entrySet())
    {
      final SpaceProperty delegateSpaceProperty =
          delegatePropertyEntry.getValue();
      final DocumentProperty delegateProperty =
          delegateSpaceProperty.getProperty();

      if (delegateProperty != null && delegateProperty.isAllowedAsSpaceProperty())
      {
        final String propertyName = delegateProperty.getName();
        if (isDelegateSpaceSelectable(propertyName))
        {
          final SpaceProperty storedSpaceProperty =
              properties.get(propertyName);
          if ((SpaceProperty.isBlankOriginal(storedSpaceProperty)
              || storedSpaceProperty.isDefaultOnly())
              && !delegateSpaceProperty.hasControl("space-local"))
          {
            properties.put(propertyName, delegateSpaceProperty);
          }
        }
      }
    }

    return properties;
  }

  /**
   * Names only, so blank or default-only values are not considered. The TreeSet keeps the result
   * sorted alphabetically, and delegate names are added under the same space-local and
   * selectability rules as getPropertiesAsMap.
   */
  @Override
  public Set<String> getPropertyNames()
  {
    final Set<String> propertyNames = fetchPropertyNamesFromUserAndImmediateSpace();

    final Map<String, SpaceProperty> delegateProperties =
        delegateSpaces.getProperties();
    for (final Map.Entry<String, SpaceProperty> delegatePropertyEntry : delegateProperties
        .entrySet())
    {
      final SpaceProperty delegateSpaceProperty =
          delegatePropertyEntry.getValue();
      final DocumentProperty delegateProperty =
          delegateSpaceProperty.getProperty();

      if (delegateProperty != null && delegateProperty.isAllowedAsSpaceProperty())
      {
        final String propertyName = delegateProperty.getName();
        if (isDelegateSpaceSelectable(propertyName)
            && !delegateSpaceProperty.hasControl("space-local"))
        {
          propertyNames.add(propertyName);
        }
      }
    }

    return propertyNames;
  }

  /**
   * The search closure here honours search-space-local (followLocalSpace true), whereas
   * getUnresolvedProperty reports the closure without it.
   */
  private void updateProperties(final Map<String, SpaceProperty> properties)
  {
    final ProjectdocSpaces delegateSpaces = calcDelegateSpaces();
    final String delegateSpacesString = delegateSpaces.getSpaceKeysAsString();
    update(properties, projectdocDocumentSpace, "delegate-space",
        delegateSpacesString);

    final ProjectdocSpaces searchSpaces = calcSearchSpaces(true);
    final String searchSpacesString = searchSpaces.getSpaceKeysAsString();
    update(properties, projectdocDocumentSpace, "search-space",
        searchSpacesString);
  }

  /**
   * A blank computed value leaves any stored entry untouched instead of overwriting it with an
   * empty one.
   */
  private static void update(final Map<String, SpaceProperty> properties,
      final ProjectdocSpace space, final String propertyName,
      final String propertyValue)
  {
    if (StringUtils.isNotBlank(propertyValue))
    {
      final SpaceProperty spaceProperty =
          createSpaceProperty(space, propertyName, propertyValue);
      properties.put(propertyName, spaceProperty);
    }
  }

  /**
   * Synthesized closure properties carry the hide control and use the same text as original and
   * rendered value.
   */
  private static SpaceProperty createSpaceProperty(
      final SpacePropertiesSource space, final String propertyName,
      final String propertyValue)
  {
    return createSpaceProperty(space, propertyName, propertyValue,
        propertyValue, "hide");
  }

  private static SpaceProperty createSpaceProperty(
      final SpacePropertiesSource space, final String propertyName,
      final String originalPropertyValue, final String renderedPropertyValue,
      final String controls)
  {
    final DocumentPropertyValue newPropertyValue =
        DocumentPropertyValue.createValid(originalPropertyValue,
            renderedPropertyValue, controls);
    final DocumentProperty property =
        DocumentProperty.createProperty(propertyName, newPropertyValue);
    return new SpaceProperty(space, property);
  }

  /**
   * User-space properties enter first, filtered by selectability, space-local and
   * isAllowedAsSpaceProperty. A property of this space then replaces a user entry only when that
   * entry is blank or default-only. For example, user X=1 and space X=2 keep 1, while user X=1
   * default-only and space X=2 keep 2.
   */
  private Map<String, SpaceProperty> fetchPropertiesFromUserAndImmediateSpace()
  {
    final Map<String, SpaceProperty> properties =
        new HashMap<String, SpaceProperty>();

    final Set<DocumentProperty> userPropertiesSet = userSpace != null
        ? userSpace.getDocument().getProjectdocDocument().getProperties()
        : null;
    if (userPropertiesSet != null)
    {
      for (final DocumentProperty property : userPropertiesSet)
      {
        final String propertyName = property.getName();
        if (isUserSpaceSelectable(propertyName)
            && !property.hasControl("space-local")
            && property.isAllowedAsSpaceProperty())
        {
          final SpaceProperty spaceProperty =
              new SpaceProperty(userSpace, property);
          properties.put(propertyName, spaceProperty);
        }
      }
    }

    final Set<DocumentProperty> spacePropertiesSet =
        projectdocDocument.getProjectdocDocument().getProperties();
    for (final DocumentProperty property : spacePropertiesSet)
    {
      if (property.isAllowedAsSpaceProperty())
      {
        final String propertyName = property.getName();
        final SpaceProperty storedSpaceProperty = properties.get(propertyName);
        if (SpaceProperty.isBlankOriginal(storedSpaceProperty)
            || storedSpaceProperty.isDefaultOnly())
        {
          final SpaceProperty spaceProperty =
              new SpaceProperty(projectdocDocumentSpace, property);
          properties.put(propertyName, spaceProperty);
        }
      }
    }

    return properties;
  }

  private Set<String> fetchPropertyNamesFromUserAndImmediateSpace()
  {
    final Set<String> propertyNames = new TreeSet<String>();

    final Set<DocumentProperty> userPropertiesSet = userSpace != null
        ? userSpace.getDocument().getProjectdocDocument().getProperties()
        : null;
    if (userPropertiesSet != null)
    {
      for (final DocumentProperty property : userPropertiesSet)
      {
        final String propertyName = property.getName();
        if (isUserSpaceSelectable(propertyName)
            && !property.hasControl("space-local")
            && property.isAllowedAsSpaceProperty())
        {
          propertyNames.add(propertyName);
        }
      }
    }

    final Set<DocumentProperty> spacePropertiesSet =
        projectdocDocument.getProjectdocDocument().getProperties();
    for (final DocumentProperty property : spacePropertiesSet)
    {
      if (property.isAllowedAsSpaceProperty())
      {
        final String propertyName = property.getName();
        propertyNames.add(propertyName);
      }
    }

    return propertyNames;
  }

  /**
   * No lazy calculation: the closure was fixed in the constructor, so later changes during this
   * console's life are not seen.
   */
  @Override
  public ProjectdocSpaces calcDelegateSpaces()
  {
    return delegateSpaces;
  }

  /**
   * Two caches, one per value of followLocalSpace, because only the top-level search lookup
   * differs by whether search-space-local is consulted.
   */
  @Override
  public ProjectdocSpaces calcSearchSpaces(final boolean followLocalSpace)
  {
    ProjectdocSpaces spaces =
        followLocalSpace ? localSearchSpaces : searchSpaces;
    if (spaces == null)
    {
      final SpaceCalculationContext context = new SpaceCalculationContext(
          SpaceKeysSpecification.Mode.SEARCH_SPACE);
      spaces = calcSpaces(context, "search-space", followLocalSpace);
      if (followLocalSpace)
      {
        localSearchSpaces = spaces;
      }
      else
      {
        searchSpaces = spaces;
      }
    }
    return spaces;
  }

  /**
   * A single cache serves both flag values; calcSpaceProperty uses the flag only in its search
   * branch, so the reference closure is the same either way.
   */
  @Override
  public ProjectdocSpaces calcReferenceSpaces(final boolean followLocalSpace)
  {
    if (referenceSpaces == null)
    {
      final SpaceCalculationContext context = new SpaceCalculationContext(
          SpaceKeysSpecification.Mode.REFERENCE_SPACE);
      referenceSpaces =
          calcSpaces(context, "reference-space", followLocalSpace);
    }
    return referenceSpaces;
  }

  /**
   * Followed spaces are determined by spec with the mode of the context.
   * 
   * @param context the calculation context providing the mode of the closure.
   * @param spaceClosurePropertyName the name of the property to determine the
   *          space closure, e.g. {@code delegate-space}.
   * @param followLocalSpace whether the local search space property of this
   *          space is to be considered.
   * @return the spaces making up the closure.
   */
  private ProjectdocSpaces calcSpaces(final SpaceCalculationContext context,
      final String spaceClosurePropertyName, final boolean followLocalSpace)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Starting to calculate space closure for space {}: {} -> {} ...",
          space != null ? space.getKey() : null, spaceClosurePropertyName,
          context);
    }

    // Without a space the closure stays empty. The own key is added first so the walk never
    // re-enters the starting space, and the loop in calcSpaces skips it too.
    if (space != null)
    {
      context.addSpace(space.getKey());

      final ProjectdocSpaces.PropertySearchContext searchContext =
          new ProjectdocSpaces.PropertySearchContext();
      final SpaceProperty spaceClosureProperty =
          calcSpaceProperty(projectdocDocumentSpace, searchContext, context.mode,
              spaceClosurePropertyName, followLocalSpace);
      final boolean skipDefault =
          calcSpaces(projectdocDocumentSpace, context, spaceClosureProperty);

      context.handleDefaultDelegateAndSpace(skipDefault);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Calculate space closure for space {}: {} -> {} ...",
            space.getKey(), spaceClosurePropertyName, context);
      }
    }

    return context.spaces;
  }

  /**
   * Step for a space reached during the walk: the closure property is taken from the mode's own
   * property name, with search-space-local never consulted below the top level. A space-local
   * closure property ends the walk at this space.
   */
  private void calcSpaces(final ProjectdocSpace projectdocSpace,
      final SpaceCalculationContext newContext)
  {
    final ProjectdocSpaces.PropertySearchContext searchContext =
        new ProjectdocSpaces.PropertySearchContext();
    final String spaceClosureSpacePropertyName = newContext.mode.getPropertyName();
    final SpaceProperty spaceClosureProperty =
        calcSpaceProperty(projectdocSpace, searchContext, newContext.mode,
            spaceClosureSpacePropertyName, false);

    if (spaceClosureProperty != null
        && spaceClosureProperty.isSpaceLocal())
    {
      // Space-local closure properties are not followed.
      return;
    }

    calcSpaces(projectdocSpace, newContext, spaceClosureProperty);
  }

  /**
   * Returns true when the default space must not be added afterwards. A blank property tries the
   * default space instead and returns false. Otherwise the property is rendered in the space's
   * console context and its rendered text parsed as a specification. An all-spaces request in
   * delegate mode empties and closes the closure. Each other key except the starting space is
   * followed, and a nested close stops the loop. The result is true only for #SELF or an
   * all-spaces request.
   */
  private boolean calcSpaces(final ProjectdocSpace projectdocSpace,
      final SpaceCalculationContext context,
      final SpaceProperty spaceClosureProperty)
  {
    if (SpaceProperty.isBlankOriginal(spaceClosureProperty))
    {
      context.handleDefaultSpace(context, projectdocSpace);
      return false;
    }

    final ConversionContext conversionContext =
        projectdocSpace.createSpaceConsoleContext();
    // Rendering comes first because the specification is parsed from the rendered text, so macros
    // or references inside the value are expanded before keys are read.
    spaceClosureProperty.renderAndSet(conversionContext, fetcher);

    final String spaceKeys = spaceClosureProperty.getNormalizedRenderedValue();
    if ("#SELF".equals(spaceKeys))
    {
      // this means that the closure is the space itself all over again
      // we are done
      return true;
    }

    final SpaceKeysSpecification spaceKeysSpec =
        context.createAndAddSpec(conversionContext, spaceKeys);

    final boolean addAll = spaceKeysSpec.isRequestsBasedOnAllSpaces();
    if (addAll && SpaceKeysSpecification.Mode.DELEGATE_SPACE == context.mode)
    {
      context.clearAndClose();
      return true;
    }

    // Keys are followed in the order of the set returned by calcSpaceKeys; keys refused by
    // addSpace are skipped silently.
    for (final String spaceKey : spaceKeysSpec.calcSpaceKeys().getSet())
    {
      // We should avoid following the space itself.
      if ((space == null || !space.getKey().equals(spaceKey))
          && handleSpace(context, spaceKey))
      {
        context.clearAndClose();
        break;
      }
    }
    return addAll;
  }

  /**
   * Uses the conversion context stored in the given space, so the setting renders as in that
   * space.
   */
  private boolean useDefaultSpace(final ProjectdocSpace projectdocSpace)
  {
    final ProjectdocSpaces.PropertySearchContext context =
        new ProjectdocSpaces.PropertySearchContext();
    final ConversionContext conversionContext =
        projectdocSpace.conversionContext;
    return useDefaultSpace(context, conversionContext, projectdocSpace);
  }

  /**
   * An existing use-default-space property allows the default when its original value is blank or
   * exactly "true", so "false" or "TRUE" forbid it. Without that property, a default supplied
   * through the search context decides by the same "true" test. With neither, the default space is
   * allowed.
   */
  private boolean useDefaultSpace(
      final ProjectdocSpaces.PropertySearchContext context,
      final ConversionContext conversionContext,
      final ProjectdocSpace projectdocSpace)
  {
    final SpaceProperty useDefaultSpaceProperty = projectdocSpace
        .getSpaceProperty(context, "use-default-space");
    if (useDefaultSpaceProperty != null)
    {
      useDefaultSpaceProperty.renderAndSet(conversionContext, fetcher);
      return SpaceProperty.isBlankOriginal(useDefaultSpaceProperty)
          || "true".equals(useDefaultSpaceProperty.getNormalizedOriginalValue());
    }

    final SpaceProperty defaultSpaceProperty = context.getDefaultProperty();
    if (defaultSpaceProperty != null)
    {
      return "true".equals(defaultSpaceProperty.getNormalizedOriginalValue());
    }

    return true;
  }

  /**
   * Adds the key, then walks the reached space's own closure in a copied context. It returns true
   * only when that nested walk closed, which the caller treats as the end of the whole walk. A
   * refused key returns false and the caller continues with the next key.
   */
  private boolean handleSpace(final SpaceCalculationContext context,
      final String currentSpaceKey)
  {
    final PropertiesDocument homepageProjectdocDocument =
        context.addSpace(currentSpaceKey);
    if (homepageProjectdocDocument == null)
    {
      return false;
    }

    final SpaceCalculationContext newContext =
        new SpaceCalculationContext(context);

    final List<SpacePropertiesSource> spacePropertiesSources =
        new ArrayList<SpacePropertiesSource>(0);
    final List<SpacePropertiesSource> spacePropertiesExtensionSources =
        new ArrayList<SpacePropertiesSource>(0);
    // The nested space gets empty source lists, so its closure property is read from its home-page
    // document alone, not from its extensions.
    final ProjectdocSpace projectdocSpace = new ProjectdocSpace(
        homepageProjectdocDocument, spacePropertiesSources,
        spacePropertiesExtensionSources, fetcher);
    calcSpaces(projectdocSpace, newContext);
    return newContext.isClosed();
  }

  /**
   * Delegate mode reads delegate-space. For search-space the top-level call first tries
   * search-space-local, then search-space, then delegate-space when
   * use-delegate-space-as-search-space is blank or "true". Everything else reads reference-space.
   * For example, a space with only delegate-space set and no flag has its search closure follow
   * the delegates.
   */
  private SpaceProperty calcSpaceProperty(
      final ProjectdocSpace projectdocSpace,
      final ProjectdocSpaces.PropertySearchContext context,
      final SpaceKeysSpecification.Mode mode,
      final String spaceClosurePropertyName, final boolean toplevelCall)
  {
    final SpaceProperty property;
    if (SpaceKeysSpecification.Mode.DELEGATE_SPACE == mode)
    {
      property = projectdocSpace.getSpaceProperty(context, "delegate-space");
    }
    else if ("search-space".equals(spaceClosurePropertyName))
    {
      SpaceProperty spaceProperty = toplevelCall
          ? projectdocSpace.getSpaceProperty(context, "search-space-local")
          : null;
      if (SpaceProperty.isBlankOriginal(spaceProperty))
      {
        spaceProperty = projectdocSpace.getSpaceProperty(context,
            "search-space");
        if (SpaceProperty.isBlankOriginal(spaceProperty))
        {
          final SpaceProperty useDelegateProperty = projectdocSpace
              .getSpaceProperty(context,
                  "use-delegate-space-as-search-space");
          if (SpaceProperty.isBlankOriginal(useDelegateProperty)
              || "true".equals(useDelegateProperty.getNormalizedOriginalValue()))
          {
            spaceProperty =
                projectdocSpace.getSpaceProperty(context, "delegate-space");
          }
        }
      }
      property = spaceProperty;
    }
    else
    {
      property = projectdocSpace.getSpaceProperty(context, "reference-space");
    }
    return property;
  }

  @Override
  public String toString()
  {
    // Shows only the default properties, not the computed closures or layered values.
    return "Default Space Properties:\n" + defaultSpaceProperties;
  }
}
