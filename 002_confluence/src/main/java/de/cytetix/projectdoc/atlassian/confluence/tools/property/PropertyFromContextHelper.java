/*
 * Looks up a named document property for a page by checking the page itself, then its ancestors
 * from nearest to farthest, then the space-level properties of the admin console. It returns the
 * property as is, rendered, or rendered and normalized. Every getRendered... overload funnels into
 * the five-argument getRenderedProperty or getRenderedNormalizedProperty, and both of those call
 * getProperty. The ...ByKey variants first translate a message key into the property name through
 * the I18NBean. Pages are read through fetchDocumentProperty and loadDocumentFor, which wrap each
 * page for the document service and skip blank values, and all state is fixed at construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PropertyFromContextHelper
{
  // ********************************* Fields *********************************

  private final static Logger LOG =
    LoggerFactory.getLogger(PropertyFromContextHelper.class);

  /**
   * Passed to the document service each time a page is loaded as a projectdoc document.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Source of space-level properties, consulted last and only when useSpace is set.
   */
  private final SpaceAdminConsole console;

  private final ProjectdocDocumentService storeService;

  /**
   * Used both to render a found property and to decide whether a page's property counts as blank.
   */
  private final FragmentRenderer renderer;

  /**
   * Translates message keys into the property names that are actually looked up.
   */
  private final I18NBean i18n;

  /**
   * When null, getProperty skips the self and parent steps, so only the space lookup can succeed.
   */
  @Nullable
  private final Page startingPage;

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   *
   * @param spaceAdminCenter The administration service for spaces.
   * @param console The administration console for the current space.
   * @param storeService The service to access stored projectdoc documents.
   * @param renderer The service to render {@link String} to XHTML.
   * @param i18n The internationalization service.
   * @param startingPage The page to start looking for properties.
   */
  public PropertyFromContextHelper(final SpaceAdminCenter spaceAdminCenter,
    final SpaceAdminConsole console, final ProjectdocDocumentService storeService,
    final FragmentRenderer renderer, final I18NBean i18n,
    @Nullable final Page startingPage)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.console = console;
    this.renderer = renderer;
    this.storeService = storeService;
    this.i18n = i18n;
    this.startingPage = startingPage;
  }

  // ********************************* Methods ********************************

  @Nullable
  public String getRenderedPropertyByKey(final String propertyKey,
    final String defaultValue)
  {
    // Searches all sources: this calls the overload with useParents and useSpace set to true, and
    // that overload in turn sets useSelf to true.
    final String propertyName = i18n.getText(propertyKey);
    return getRenderedProperty(propertyName, true, true, defaultValue);
  }

  @Nullable
  public String getRenderedPropertyByKey(String propertyKey,
    boolean useParents, final boolean useSpace, final String defaultValue)
  {
    // Delegates to the five-argument key variant with useSelf true, so the key is translated only
    // in that variant.
    return getRenderedPropertyByKey(propertyKey, true, useParents, useSpace,
        defaultValue);
  }

  @Nullable
  public String getRenderedPropertyByKey(String propertyKey, boolean useSelf,
    boolean useParents, final boolean useSpace, final String defaultValue)
  {
    final String propertyName = i18n.getText(propertyKey);
    return getRenderedProperty(propertyName, useSelf, useParents, useSpace,
        defaultValue);
  }

  @Nullable
  public String getRenderedProperty(final String propertyName,
    final boolean useParents, final boolean useSpace,
    final String defaultValue)
  {
    return getRenderedProperty(propertyName, true, useParents, useSpace,
        defaultValue);
  }

  @Nullable
  public String getRenderedProperty(final String propertyName,
    final boolean useSelf, final boolean useParents, final boolean useSpace,
    final String defaultValue)
  {
    // The default is returned only when getProperty finds nothing; any property it finds is
    // rendered.
    final DocumentProperty property =
      getProperty(propertyName, useSelf, useParents, useSpace);
    if (property != null)
    {
      // A fresh conversion context is created for each render and is not shared with the lookup.
      final ConversionContext conversionContext =
        CopyConversionContextHelper.createFrom();
      final String propertyValue =
        property.renderAndSet(conversionContext, renderer);
      return propertyValue;
    }
    return defaultValue;
  }

  @Nullable
  public String getRenderedNormalizedPropertyByKey(final String propertyKey,
    final String defaultValue)
  {
    final String propertyName = i18n.getText(propertyKey);
    // Searches the same sources as getRenderedPropertyByKey, but returns the normalized form of
    // the rendered value.
    return getRenderedNormalizedProperty(propertyName, true, true, defaultValue);
  }

  @Nullable
  public String getRenderedNormalizedPropertyByKey(String propertyKey,
    boolean useParents, final boolean useSpace, final String defaultValue)
  {
    return getRenderedNormalizedPropertyByKey(propertyKey, true, useParents,
        useSpace, defaultValue);
  }

  @Nullable
  public String getRenderedNormalizedPropertyByKey(String propertyKey,
    boolean useSelf, boolean useParents, final boolean useSpace,
    final String defaultValue)
  {
    final String propertyName = i18n.getText(propertyKey);
    return getRenderedNormalizedProperty(propertyName, useSelf, useParents,
        useSpace, defaultValue);
  }

  public String getRenderedNormalizedProperty(final String propertyName,
    final String defaultValue)
  {
    return getRenderedNormalizedProperty(propertyName, true, true, defaultValue);
  }

  @Nullable
  public String getRenderedNormalizedProperty(final String propertyName,
    final boolean useParents, final boolean useSpace,
    final String defaultValue)
  {
    return getRenderedNormalizedProperty(propertyName, true, useParents,
        useSpace, defaultValue);
  }

  @Nullable
  public String getRenderedNormalizedProperty(final String propertyName,
    final boolean useSelf, final boolean useParents, final boolean useSpace,
    final String defaultValue)
  {
    final DocumentProperty property =
      getProperty(propertyName, useSelf, useParents, useSpace);
    if (property != null)
    {
      final ConversionContext conversionContext =
        CopyConversionContextHelper.createFrom();
      // The rendered string returned here is discarded. Rendering runs before the normalized value
      // is read, and only the normalized value is returned.
      property.renderAndSet(conversionContext, renderer);
      final String propertyValue = property.getNormalizedRenderedValue();
      return propertyValue;
    }
    return defaultValue;
  }

  @Nullable
  public DocumentProperty getProperty(final String propertyName,
    final boolean useParents, final boolean useSpace)
  {
    return getProperty(propertyName, true, useParents, useSpace);
  }

  @Nullable
  public DocumentProperty getProperty(final String propertyName,
    final boolean useSelf, final boolean useParents, final boolean useSpace)
  {
    // Precedence is self, then ancestors, then space, and the first non-blank hit wins. For
    // example, suppose the page leaves "Owner" blank, its parent has no projectdoc document and
    // its grandparent sets "Owner". The grandparent's property is returned, and the space is never
    // asked.
    if (startingPage != null)
    {
      if (useSelf)
      {
        final DocumentProperty startingPageProperty =
          fetchDocumentProperty(startingPage, propertyName);
        if (startingPageProperty != null)
        {
          return startingPageProperty;
        }
      }

      if (useParents)
      {
        // Follows getParent until it returns null, so every ancestor up to the root is checked,
        // nearest first.
        for (Page page = startingPage.getParent(); page != null; page =
          page.getParent())
        {
          final DocumentProperty property =
            fetchDocumentProperty(page, propertyName);
          if (property != null)
          {
            return property;
          }
        }
      }
    }

    // This step is also reached when startingPage is null, so a null page with useSpace false
    // always yields null.
    if (useSpace)
    {
      final SpaceProperty spaceProperty = console.getProperty(propertyName);
      if (spaceProperty != null)
      {
        // Unwraps the space property so callers get a DocumentProperty, the same type a page hit
        // returns.
        return spaceProperty.getProperty();
      }
    }

    return null;
  }

  @Nullable
  private DocumentProperty fetchDocumentProperty(final Page page,
    final String propertyName)
  {
    // Each page gets its own conversion context, which is used both to load the document and to
    // test the property for blankness.
    final ConversionContext conversionContext =
      CopyConversionContextHelper.createFrom();
    final PropertiesDocument document =
      loadDocumentFor(conversionContext, page);
    if (document != null)
    {
      final DocumentProperty property = document.getProperty(propertyName);
      // A blank property counts as missing, so getProperty moves on to the next page or the space
      // instead of stopping at an empty value.
      if (!DocumentProperty.isBlank(renderer, conversionContext,
          document.getProjectdocDocument(), property))
      {
        return property;
      }
    }
    return null;
  }

  @Nullable
  private PropertiesDocument loadDocumentFor(
    final ConversionContext conversionContext, final Page page)
  {
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(page);
    final ProjectdocDocument projectdocDocument =
      storeService.getDocumentFor(spaceAdminCenter, confluenceDocument,
          conversionContext);

    // A page the document service cannot resolve is logged at debug level and skipped, and the
    // search continues.
    if (projectdocDocument == null)
    {
      LOG.debug("No parent page found for  " + page.getTitle()
        + " (" + page.getId() + "). Skipping ...");
      return null;
    }

    // Pairs the page wrapper with its projectdoc document so that properties can be read by name.
    final PropertiesDocument propertiesDocument =
      new PropertiesDocument(confluenceDocument, projectdocDocument);
    return propertiesDocument;
  }

}
