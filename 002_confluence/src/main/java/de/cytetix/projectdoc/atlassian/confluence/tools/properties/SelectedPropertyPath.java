/*
 * Resolves a property path such as "a->b" against a projectdoc document: the first name is read on
 * the starting document, and each later name is read on every page that the previous property
 * links to. A path is parsed once by fromString, and fetchSelectedProperty then hands its names to
 * PathContext, which walks the links recursively. Every property found along the way is appended
 * to the shared pathElements list. The matches for the last name become the result: one match is
 * returned as is, and several are merged into one compound property. The result is kept in
 * resultProperty for later calls to getProperty.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DefaultPageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.diff.Diff;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.LinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.DocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class SelectedPropertyPath
{
  /**
   * The unsplit path string, for example "a->b->c"; it also names the compound property built when
   * the last step has several matches.
   */
  private final String id;
  /**
   * Path steps in order. The constructors never leave this list empty, so the first and last index
   * are always valid.
   */
  private final List<String> propertyNames = new ArrayList<>();
  /**
   * Null until fetchSelectedProperty or setProperty assigns it.
   */
  private SelectedRenderedProperty resultProperty;

  /**
   * A list of property path elements.
   */
  private final List<SelectedRenderedProperty> pathElements = new ArrayList<>();

  // ********************************* Construction *********************************

  private SelectedPropertyPath(final String id, final String[] propertiesArray)
      throws IllegalArgumentException
  {
    this.id = id;
    // An empty array comes from splitting an empty string, so "" is rejected here rather than
    // producing a path with no steps.
    if (propertiesArray.length == 0)
    {
      throw new IllegalArgumentException("Properties must not be empty!");
    }
    for (final String property : propertiesArray)
    {
      propertyNames.add(property);
    }
  }

  /**
   * Used when splitting returned null, which happens only for a null path, so the single step is
   * the id itself.
   */
  private SelectedPropertyPath(final String id) throws IllegalArgumentException
  {
    this.id = id;
    propertyNames.add(id);
  }

  // ********************************** Inner Classes *******************************

  public static final class SelectedRenderedProperty
  {
    /**
     * True only for instances made by createSpaceProperty, which carry no document.
     */
    private final boolean spaceProperty;
    private final ProjectdocPropertiesDocumentFacade document;
    private final DocumentProperty property;

    private SelectedRenderedProperty(final boolean spaceProperty,
        final ProjectdocPropertiesDocumentFacade document,
        final DocumentProperty property)
    {
      this.spaceProperty = spaceProperty;
      this.document = document;
      // Validate.notNull throws a NullPointerException on a null property, so every instance holds
      // a property and getProperty never returns null.
      this.property = Validate.notNull(property);
    }

    public static SelectedRenderedProperty createDocumentProperty(
        final ProjectdocPropertiesDocumentFacade document,
        final DocumentProperty property)
    {
      return new SelectedRenderedProperty(false, document, property);
    }

    public static SelectedRenderedProperty createSpaceProperty(
        final DocumentProperty property)
    {
      return new SelectedRenderedProperty(true, null, property);
    }

    /**
     * Merges the matches of one path step into a single property named propertyName, using
     * CompoundPropertyBuilder. The result has no document, so calcRef returns null for it.
     */
    public static SelectedRenderedProperty create(final String propertyName,
        final List<SelectedRenderedProperty> properties)
    {
      final PropertiesDocument document = null;
      final boolean removeDuplicates = true;
      final CompoundPropertyBuilder builder = new CompoundPropertyBuilder(true,
          propertyName, properties);
      final DocumentProperty documentProperty = builder.build();
      final SelectedRenderedProperty generatedProperty = new SelectedRenderedProperty(
          false, document, documentProperty);
      return generatedProperty;
    }

    public boolean isSpaceProperty()
    {
      return spaceProperty;
    }

    @Nullable
    public ProjectdocPropertiesDocumentFacade getDocument()
    {
      return document;
    }

    public DocumentProperty getProperty()
    {
      return property;
    }

    /**
     * Builds a diff reference from the document's space key, its display title and the property
     * name. Returns null when there is no document, which is the case for space and compound
     * properties.
     */
    @Nullable
    public String calcRef()
    {
      if (document != null)
      {
        final String spaceKey = document.getSpaceKey();
        final String pageTitle = document.getDisplayTitle();
        final String propertyName = property.getName();
        final String ref = Diff.calcRef(spaceKey, pageTitle, propertyName);
        return ref;
      }
      return null;
    }

    public boolean hasValuePlaceholder()
    {
      return property.getValue().hasPlaceholder();
    }

    public String getPropertyName()
    {
      return property.getName();
    }
  }

  /**
   * Abstraction for the context.
   */
  public static class PathContext
  {
    /**
     * Serves as the first source for referenced documents; requestTimeFetcher is tried only when
     * this service yields nothing.
     */
    private final ProjectdocDocumentService documentService;
    @Nullable
    private final RequestTimeDocumentFetcher requestTimeFetcher;
    private final DocumentPropertyFetcher propertyFetcher;
    private final FragmentRenderer renderer;
    private final SpaceAdminCenter spaceAdminCenter;
    private final SpaceManager spaceManager;
    private final PageManager pageManager;

    public PathContext(final ProjectdocDocumentService documentService,
        @Nullable final RequestTimeDocumentFetcher requestTimeFetcher,
        final DocumentPropertyFetcher propertyFetcher,
        final FragmentRenderer renderer, final SpaceAdminCenter spaceAdminCenter,
        final SpaceManager spaceManager, final PageManager pageManager)
    {
      this.documentService = documentService;
      this.requestTimeFetcher = requestTimeFetcher;
      this.propertyFetcher = propertyFetcher;
      this.renderer = renderer;
      this.spaceAdminCenter = spaceAdminCenter;
      this.spaceManager = spaceManager;
      this.pageManager = pageManager;
    }

    public PathContext(final ProjectdocDocumentService documentService,
        final DocumentPropertyFetcher propertyFetcher,
        final FragmentRenderer renderer, final SpaceAdminCenter spaceAdminCenter,
        final SpaceManager spaceManager, final PageManager pageManager)
    {
      this(documentService, null, propertyFetcher, renderer, spaceAdminCenter,
          spaceManager, pageManager);
    }

    /**
     * Wraps the XHTML handler in a StatefulDocumentPropertyFetcher, localised for the service's
     * current user. The creator is passed on as the renderer, and no request-time fetcher is set.
     */
    public PathContext(final ProjectdocDocumentService documentService,
        final XhtmlContentHandler xhtmlContent,
        final PropertiesDocumentCreator creator,
        final SpaceAdminCenter spaceAdminCenter,
        final SpaceManager spaceManager, final PageManager pageManager)
    {
      this(documentService, new StatefulDocumentPropertyFetcher(spaceAdminCenter,
              spaceManager, pageManager, xhtmlContent,
              new I18nUserBean(documentService.getUser())),
          creator, spaceAdminCenter, spaceManager, pageManager);
    }

    @Nullable
    private SelectedRenderedProperty fetchSelectedPropertyForMaterializedDeepLink(
        final ConversionContext rootContext,
        final ProjectdocPropertiesDocumentFacade rootDocument,
        final String propertyName)
    {
      // Unlike fetchSelectedProperty, this renders the property even when it is a section, and it
      // does not follow links.
      final PageFragmentNormalizer normalizer = new DefaultPageFragmentNormalizer(true);
      final DocumentProperty property = propertyFetcher.fetch(rootContext,
          rootDocument, propertyName, normalizer);
      if (property != null)
      {
        property.renderAndSet(rootContext, renderer);
        final SelectedRenderedProperty selectedProperty = SelectedRenderedProperty
            .createDocumentProperty(rootDocument, property);
        return selectedProperty;
      }

      return null;
    }

    /**
     * Consumes the first name on currentDoc and recurses with the remaining names on each linked
     * document. Returns a singleton list when this was the last name, and the matches collected
     * from the linked pages otherwise, which may be an empty list. Returns null when names is
     * empty, when the property is missing, or when it has no page references. Example: for "a->b"
     * on D, where D.a links to P1 and P2, the result is [P1.b, P2.b] and pathElements becomes
     * [D.a, P1.b, P2.b].
     */
    @Nullable
    private List<SelectedRenderedProperty> fetchSelectedProperty(
        final ConversionContext rootContext,
        final ProjectdocPropertiesDocumentFacade rootDocument,
        final List<String> names, final List<SelectedRenderedProperty> pathElements)
        throws PropertyPathRecursionException
    {
      ProjectdocPropertiesDocumentFacade currentDoc = rootDocument;
      final Iterator<String> namesIterator = names.iterator();
      if (namesIterator.hasNext())
      {
        final String propertyName = namesIterator.next();

        // Throws PropertyPathRecursionException when this document and property pair is already
        // being resolved, so cyclic links end here instead of recursing without end.
        PropertyPathTracker.checkPropertyRecursion(rootContext, currentDoc,
            propertyName);

        final PageFragmentNormalizer normalizer = new DefaultPageFragmentNormalizer(
            true);
        final DocumentProperty currentProperty = propertyFetcher.fetch(
            rootContext, currentDoc, propertyName, normalizer);
        if (currentProperty != null)
        {
          // Sections are kept unrendered; only plain values are rendered before they are stored.
          if (!currentProperty.isSection())
          {
            currentProperty.renderAndSet(rootContext, renderer);
          }

          final SelectedRenderedProperty property = SelectedRenderedProperty
              .createDocumentProperty(currentDoc, currentProperty);
          // The element is added before the recursion, so pathElements lists the steps
          // depth-first: each property comes before the properties reached through its links.
          pathElements.add(property);

          if (!namesIterator.hasNext())
          {
            return Collections.singletonList(property);
          }

          // Resolve the remaining path on every document the current property
          // references.
          final Page rootPage = rootDocument.getPage();
          // In recursive calls, rootDocument is the linked document, so links are resolved
          // relative to the page that holds the property.
          final List<PageReference> references = LinkUtils
              .calcPageReferences(rootPage, currentProperty, false);
          if (references != null && !references.isEmpty())
          {
            final List<SelectedRenderedProperty> collectedProperties = new ArrayList<>(
                32);
            for (final PageReference reference : references)
            {
              final Page page = reference.getPage(spaceManager, pageManager);
              // References whose page cannot be found are skipped silently and add nothing to the
              // result.
              if (page != null)
              {
                final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
                    page);
                final ConversionContext conversionContext = confluenceDocument
                    .createContext(rootContext);
                final PropertiesLoadContext loadContext = PropertiesLoadContext
                    .createWithContext(conversionContext);
                // A page that yields no projectdoc document, neither from the index nor by parsing
                // at request time, is skipped.
                final ProjectdocDocument referencedDocument = fetchProjectdocDocument(
                    confluenceDocument, loadContext);
                if (referencedDocument != null && names.size() > 1)
                {
                  final PropertiesDocument propertiesDocument = new PropertiesDocument(
                      confluenceDocument, referencedDocument);
                  final ConversionContext context = propertiesDocument
                      .createContext(rootContext);
                  // Each linked document gets its own conversion context, derived from
                  // rootContext, which lets the recursion check in the next call see the path
                  // taken so far.
                  final List<SelectedRenderedProperty> newProperties = fetchSelectedProperty(
                      context, propertiesDocument,
                      names.subList(1, names.size()), pathElements);
                  if (newProperties != null && !newProperties.isEmpty())
                  {
                    collectedProperties.addAll(newProperties);
                  }
                }
              }
            }

            return collectedProperties;
          }
        }
      }

      return null;
    }

    /**
     * Tries the document service first and falls back to parsing the page at request time only
     * when a request-time fetcher was supplied.
     */
    @Nullable
    private ProjectdocDocument fetchProjectdocDocument(
        final ConfluenceDocument confluenceDocument,
        final PropertiesLoadContext loadContext)
    {
      ProjectdocDocument document = documentService.getDocumentFor(
          spaceAdminCenter, confluenceDocument, loadContext);
      if (document == null && requestTimeFetcher != null)
      {
        document = requestTimeFetcher.parseAtRequestTime(confluenceDocument,
            loadContext);
      }
      return document;
    }

    public SpaceAdminCenter getSpaceAdminCenter()
    {
      return spaceAdminCenter;
    }
  }

  // ************************************ Factory ***********************************

  public static SelectedPropertyPath fromString(final String pathString)
  {
    // Splits on the whole "->" token, so "a->b->c" gives [a, b, c], while a string without the
    // separator gives a one-element array.
    final String[] propertiesArray = StringUtils.splitByWholeSeparator(pathString,
        "->");

    if (propertiesArray == null)
    {
      return new SelectedPropertyPath(pathString);
    }

    return new SelectedPropertyPath(pathString, propertiesArray);
  }

  // ******************************** Data Access ***********************************

  public String getId()
  {
    return id;
  }

  /**
   * The name resolved on the starting document, for example "a" for "a->b->c".
   */
  public String getLocalPropertyName()
  {
    return propertyNames.get(0);
  }

  /**
   * Returns the internal list itself, so changes made by the caller alter this path.
   */
  public List<String> getPropertyNames()
  {
    return propertyNames;
  }

  /**
   * The last step, whose values form the result, for example "c" for "a->b->c".
   */
  public String getEffectivePropertyName()
  {
    final int index = propertyNames.size() - 1;
    return propertyNames.get(index);
  }

  /**
   * Filled by fetchSelectedProperty and never cleared, so calling it again appends a second set of
   * elements.
   */
  public List<SelectedRenderedProperty> getPathElements()
  {
    return pathElements;
  }

  /**
   * Skips the first element, the property on the starting document, and adds references only for
   * the properties reached through links. Elements without a document add nothing, and a null set
   * makes this a no-op.
   */
  public void addPropertyPathTo(@Nullable final Set<String> refs)
  {
    if (refs != null && pathElements.size() > 1)
    {
      for (final SelectedRenderedProperty property : pathElements
          .subList(1, pathElements.size()))
      {
        final String ref = property.calcRef();
        if (ref != null)
        {
          refs.add(ref);
        }
      }
    }
  }

  // ********************************* Accessors ************************************

  @Nullable
  public SelectedRenderedProperty fetchSelectedProperty(
      final PathContext pathContext, final ConversionContext rootContext,
      final ProjectdocPropertiesDocumentFacade rootDocument)
      throws PropertyPathRecursionException
  {
    if (!propertyNames.isEmpty())
    {
      // The recursive walk fills pathElements as a side effect, even when the final list is null
      // or empty.
      final List<SelectedRenderedProperty> properties = pathContext
          .fetchSelectedProperty(rootContext, rootDocument, propertyNames,
              pathElements);
      // The converted value, which may be null, replaces any earlier result.
      resultProperty = convertToProperty(properties);
      return resultProperty;
    }

    return null;
  }

  /**
   * Returns a single match unchanged and merges two or more matches into a compound property named
   * by the full path id. Returns null for a null or empty list.
   */
  private SelectedRenderedProperty convertToProperty(
      final List<SelectedRenderedProperty> properties)
  {
    if (properties != null && !properties.isEmpty())
    {
      if (properties.size() == 1)
      {
        return properties.get(0);
      }

      return SelectedRenderedProperty.create(id, properties);
    }

    return null;
  }

  /**
   * Resolves the path as fetchSelectedProperty does, and so also updates resultProperty and
   * pathElements, then unwraps the plain property.
   */
  @Nullable
  public DocumentProperty fetchProperty(final PathContext pathContext,
      final ConversionContext rootContext,
      final PropertiesDocument rootDocument) throws PropertyPathRecursionException
  {
    final SelectedRenderedProperty property = fetchSelectedProperty(pathContext,
        rootContext, rootDocument);
    if (property != null)
    {
      return property.getProperty();
    }

    return null;
  }

  /**
   * Returns the value stored by the last fetch or by setProperty, without resolving anything.
   */
  @Nullable
  public SelectedRenderedProperty getProperty()
  {
    return resultProperty;
  }

  public void setProperty(final SelectedRenderedProperty property)
  {
    this.resultProperty = property;
  }

  // ******************************** Basic Object **********************************

  @Override
  public String toString()
  {
    // Shows only the parsed steps, for example "[a, b]", not the resolved values.
    final String s = propertyNames.toString();
    return s;
  }
}
