package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.RenderResult;
import de.cytetix.projectdoc.atlassian.confluence.persistence.NotUniqueException;
import de.cytetix.projectdoc.atlassian.confluence.persistence.PersistenceException;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The decorator of a properties document that ensures that all properties are
 * rendered in the right context.
 * 
 */
public class RenderingPropertiesDocument
    implements ProjectdocPropertiesDocumentFacade, FragmentRenderer,
    Iterable<DocumentProperty>
{
  // ********************************* Fields *********************************

  /**
   * The logger for this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(RenderingPropertiesDocument.class);

  /**
   * The context of the space.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * The i18n of the user.
   */
  private final I18NBean i18n;

  /**
   * The document to enhance with a context for rendering.
   */
  private final ProjectdocPropertiesDocumentFacade document;

  /**
   * The context used to render the properties.
   */
  private final ConversionContext conversionContext;

  /**
   * The renderer of page fragments.
   */
  private final FragmentRenderer renderer;

  /**
   * Holds relevant services to create the propert document.
   */
  private final ProjectdocDocumentService documentService;

  // ****************************** Inner Classes *****************************

  /**
   * Iterates over the supplied properties and ensures that they are properly
   * rendered in the context.
   * 
   */
  private final class IterateProperties implements Iterator<DocumentProperty>
  {
    /**
     * The inner iterator.
     */
    private final Iterator<DocumentProperty> i;

    /**
     * Default constructor.
     * 
     * @param i
     *          the original iterator providing the data.
     */
    private IterateProperties(final Iterator<DocumentProperty> i)
    {
      this.i = i;
    }

    // --- i.Iterator ---------------------------------------------------------

    /**
     * {@inheritDoc}
     * 
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public boolean hasNext()
    {
      return i.hasNext();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.util.Iterator#next()
     */
    @Override
    public DocumentProperty next()
    {
      final DocumentProperty property = i.next();
      // Rendering happens lazily, one property per call to next(). It changes the property object
      // held in the decorated document's map, so the rendered value stays visible through that map
      // afterwards. Each new iteration renders the properties again with this document's context.
      property.renderAndSet(conversionContext, renderer);
      return property;
    }
  }

  // ******************************* Constructors *****************************

  /**
   * Creates a properties document using the supplied definitions.
   * 
   * @param spaceAdminCenter
   *          where to store user settings.
   * @param i18n
   *          the source for i18n resources.
   * @param document
   *          the document to decorate with rendering capability.
   * @param conversionContext
   *          the context for rendering the property documents.
   * @param renderer
   *          the object to render the content of the properties.
   * @param documentService
   *          the bag of facilities to create a document.
   */
  private RenderingPropertiesDocument(
      @Nonnull final SpaceAdminCenter spaceAdminCenter,
      @Nonnull final I18NBean i18n,
      @Nonnull final ProjectdocPropertiesDocumentFacade document,
      @Nonnull final ConversionContext conversionContext,
      @Nonnull final FragmentRenderer renderer,
      @Nonnull final ProjectdocDocumentService documentService)
      throws NullPointerException
  {
    // The id check runs before any field is assigned. A context that belongs to another document
    // therefore stops construction before a half-built instance exists.
    CheckUtils
        .checkContextAndDocumentHaveSameId(conversionContext, document);

    // Only spaceAdminCenter and i18n are stored without a null check. A null i18n is accepted here
    // but makes the key-based lookups throw a NullPointerException later.
    this.spaceAdminCenter = spaceAdminCenter;
    this.i18n = i18n;
    // Validate.notNull returns its argument, so each of these lines checks and assigns in one
    // step.
    this.document = Validate.notNull(document);
    this.conversionContext = Validate.notNull(conversionContext);
    this.renderer = Validate.notNull(renderer);

    this.documentService = Validate.notNull(documentService);
  }

  // ********************************* Methods ********************************

  // --- factory ------------------------------------------------------------

  /**
   * Creates a new document using the supplied properties.
   * 
   * @param spaceAdminCenter
   *          where to store user settings.
   * @param i18n
   *          the source for i18n resources.
   * @param document
   *          the document to decorate with rendering capability.
   * @param conversionContext
   *          the context for rendering the property documents.
   * @param renderer
   *          the object to render the content of the properties.
   * @param documentService
   *          the bag of facilities to create a document.
   * @return the document with the supplied properties.
   */
  public static RenderingPropertiesDocument create(
      final SpaceAdminCenter spaceAdminCenter, final I18NBean i18n,
      final ProjectdocPropertiesDocumentFacade document,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer,
      final ProjectdocDocumentService documentService)
  {
    return new RenderingPropertiesDocument(spaceAdminCenter, i18n, document,
        conversionContext, renderer, documentService);
  }

  /**
   * Creates a new document using the supplied properties.
   * 
   * @param spaceAdminCenter
   *          where to store user settings.
   * @param i18n
   *          the source for i18n resources.
   * @param confluenceDocument
   *          the source of data for the Confluence page.
   * @param projectdocDocument
   *          the projectdoc document holding the core Projectdoc page
   *          properties.
   * @param conversionContext
   *          the context for rendering the property documents.
   * @param renderer
   *          the object to render the content of the properties.
   * @param documentService
   *          the bag of facilities to create a document.
   * @return the decorated document with rendering capabilities.
   */
  public static RenderingPropertiesDocument create(
      final SpaceAdminCenter spaceAdminCenter, final I18NBean i18n,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument projectdocDocument,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer,
      final ProjectdocDocumentService documentService)
  {
    // This wraps the two sources in a plain PropertiesDocument before decorating it. The context
    // passed in must belong to the same document, or the constructor rejects it.
    final PropertiesDocument document =
        new PropertiesDocument(confluenceDocument, projectdocDocument);
    return create(spaceAdminCenter, i18n, document, conversionContext,
        renderer, documentService);
  }

  // --- get&set ------------------------------------------------------------

  /**
   * Returns the decorated properties document.
   * 
   * @return the decorated document.
   */
  public ProjectdocPropertiesDocumentFacade getPropertiesDocument()
  {
    return document;
  }

  // --- Document -----------------------------------------------------------

  /**
   * {@inheritDoc}
   * 
   * @see PropertiesDocument#getProjectdocDocument()
   */
  @Override
  public ProjectdocDocument getProjectdocDocument()
  {
    return document.getProjectdocDocument();
  }

  /**
   * {@inheritDoc}
   * 
   * @see PropertiesDocument#getConfluenceDocument()
   */
  @Override
  public ConfluenceDocument getConfluenceDocument()
  {
    return document.getConfluenceDocument();
  }

  /**
   * {@inheritDoc}
   * 
   * @see PropertiesDocument#getPage()
   */
  @Override
  @Nullable
  public Page getPage()
  {
    // The page comes from the Confluence document, not from the decorated facade, and may be null.
    return getConfluenceDocument().getPage();
  }

  /**
   * {@inheritDoc}
   * 
   * @see PropertiesDocument#getUrlPath()
   */
  @Override
  public String getUrlPath()
  {
    return document.getUrlPath();
  }

  // --- overwrites ---------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public long getDocumentId()
  {
    return document.getDocumentId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSpaceKey()
  {
    return document.getSpaceKey();
  }

  /**
   * {@inheritDoc}
   * 
   * @see PropertiesDocument#getTitle()
   */
  @Override
  public String getTitle()
  {
    return document.getTitle();
  }

  /**
   * {@inheritDoc}
   * 
   * @see PropertiesDocument#getDisplayTitle()
   */
  @Override
  public String getDisplayTitle()
  {
    return document.getDisplayTitle();
  }

  /**
   * {@inheritDoc}
   * 
   * @see PropertiesDocument#getDoctype()
   */
  @Override
  public String getDoctype()
  {
    return document.getDoctype();
  }

  /**
   * Retrieves the i18n used to render this document.
   * 
   * @return the i18n of the user.
   */
  public I18NBean getI18n()
  {
    return i18n;
  }

  // --- Rendering ----------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public RenderResult render(final ConversionContext conversionContext,
      final String confluencePageFragment, final DocumentProperty property)
      throws XMLStreamException, XhtmlException
  {
    // Rendering uses the context the caller passes in, not the one stored in this document.
    return renderer.render(conversionContext, confluencePageFragment, property);
  }

  // --- TranscludedMacroDefinitions ----------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public TranscludedMacroDefinitions getMacroDefinitions(
      final ConversionContext conversionContext,
      final TransclusionContext transclusionContext,
      final String confluencePageFragment)
  {
    return renderer.getMacroDefinitions(conversionContext, transclusionContext,
        confluencePageFragment);
  }

  // --- FragmentRenderer ---------------------------------------------------

  /**
   * {@inheritDoc}
   * 
   * @see FragmentRenderer#renderTransclusion(ConversionContext, String, Page,
   *      PageFragmentNormalizer)
   */
  @Override
  public DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext, final String elementId,
      final Page page, final PageFragmentNormalizer normalizer)
      throws XMLStreamException, XhtmlException
  {
    return renderer.renderTransclusion(conversionContext, elementId, page,
        normalizer);
  }

  // --- properties ---------------------------------------------------------

  /**
   * {@inheritDoc}
   * 
   * @see PropertiesDocument#getProperty(String)
   */
  @Override
  @Nullable
  public DocumentProperty getProperty(final String propertyName)
  {
    final DocumentProperty property = document.getProperty(propertyName);
    if (property != null)
    {
      // Only a found property is rendered, with this document's context and renderer, before it is
      // returned. A missing name yields null with no rendering.
      property.renderAndSet(conversionContext, renderer);
    }
    return property;
  }

  /**
   * Retrieves the property with the given key.
   * 
   * @param propertyKey
   *          the key of the property to retrieve.
   * @return the property with that key, or {@code null} if not found.
   */
  @Nullable
  public DocumentProperty getPropertyByKey(final String propertyKey)
  {
    // The key is translated with the user's i18n, and the result is used as the property name.
    // Lookup is by localized name, so the same key can match different names for users with
    // different locales.
    final String propertyName = i18n.getText(propertyKey);
    return getProperty(propertyName);
  }

  /**
   * Retrieves the rendered value of a property.
   * 
   * @param propertyKey
   *          the key of the property to retrieve.
   * @return the rendered value for the property with that key, or {@code null}
   *         if not found.
   */
  @Nullable
  public String getRenderedPropertyByKey(final String propertyKey)
  {
    // This repeats getPropertyByKey's translation instead of calling it, but the result is the
    // same: null when no property has that localized name.
    final String propertyName = i18n.getText(propertyKey);
    final DocumentProperty property = getProperty(propertyName);

    if (property != null)
    {
      // The value is available here because getProperty has already rendered and set it.
      return property.getRenderedValue();
    }

    return null;
  }

  // --- lookup -------------------------------------------------------------

  /**
   * Retrieves the document for a particular page.
   * 
   * @param documentId
   *          the unique identifier of the target document.
   * @return the document associated with the page identifier.
   */
  @Nullable
  public RenderingPropertiesDocument getDocumentFor(final long documentId)
      throws PersistenceException, NotUniqueException
  {
    // An id with no page yields null, and no document lookup is attempted.
    final Page page = documentService.getPageManager().getPage(documentId);

    if (page != null)
    {
      final ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(page);
      final RenderingPropertiesDocument document =
          getDocumentFor(confluenceDocument);
      return document;
    }

    return null;
  }

  /**
   * Retrieves the properties document for a given document definition.
   * 
   * @param confluenceDocument
   *          the definition of the document to retrieve.
   * @return the properties document, or {@code null} if the document does not
   *         exists.
   */
  @Nullable
  private RenderingPropertiesDocument getDocumentFor(
      final ConfluenceDocument confluenceDocument)
  {
    // The target's properties are loaded with this document's conversion context, so loading runs
    // in the same request context as the caller.
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    // A null result means the target is not a document with properties. The caller then gets null,
    // not an exception.
    final ProjectdocDocument projectdocDocument =
        documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
            loadContext);

    if (projectdocDocument != null)
    {
      // This shadows the field on purpose. The derived document gets a no-tracking context built
      // by the target document from this one's context. Passing this.conversionContext on
      // unchanged would tie the new document to this document's context and would have to pass the
      // constructor's id check against the target.
      final ConversionContext conversionContext =
          confluenceDocument.createNoTrackingContext(this.conversionContext);

      final RenderingPropertiesDocument document =
          create(spaceAdminCenter, i18n, confluenceDocument, projectdocDocument,
              conversionContext, renderer, documentService);

      return document;
    }

    return null;
  }

  /**
   * Retrieves the properties document for a reference.
   * 
   * @param documentRef
   *          the reference to the document to retrieve.
   * @return the properties document, or {@code null} if the document does not
   *         exists.
   */
  @Nullable
  public RenderingPropertiesDocument createDocument(final String documentRef)
  {
    final ConfluenceDocumentService creator =
        documentService.createConfluenceDocumentCreator();

    // No second argument is supplied; the reference string alone, resolved against this document's
    // context, identifies the target.
    final ConfluenceDocument confluenceDocument = creator.createConfluenceDocument(
        conversionContext, null, documentRef);

    // A reference that resolves to a non-document gives null, as described for getDocumentFor.
    final RenderingPropertiesDocument document =
        getDocumentFor(confluenceDocument);
    return document;
  }

  /**
   * Resolves the page the supplied reference points to.
   * 
   * @param ref
   *          the reference to the page.
   * @return the referenced page, or {@code null} if it cannot be resolved.
   */
  @Nullable
  public Page getPage(@Nonnull final PageReference ref)
  {
    final SpaceManager spaceManager = documentService.getSpaceManager();
    final PageManager pageManager = documentService.getPageManager();
    // Resolution is delegated to the reference using the services held in documentService. The
    // result may be null if nothing matches.
    final Page page = ref.getPage(spaceManager, pageManager);
    return page;
  }

  // --- Iterable -----------------------------------------------------------

  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Iterable#iterator()
   */
  @Override
  public Iterator<DocumentProperty> iterator()
  {
    // Plain iteration skips artificial properties. It yields the same as
    // iteratorNonArtificialProperties, and each element is rendered as it is returned.
    return createForNonArtificial();
  }

  /**
   * Creates an iterator to walk over all properties holding real data, i.e. not
   * artificial properties.
   */
  public Iterator<DocumentProperty> iteratorNonArtificialProperties()
  {
    return createForNonArtificial();
  }

  /**
   * Creates an iterator to walk over all properties, also artificial ones. Care
   * must be taken to ensure that all values are properly set before using this
   * iterator.
   */
  public Iterator<DocumentProperty> iteratorAllProperties()
  {
    // Artificial properties are rendered just like the others when reached. Their inputs must
    // already be set, or rendering sees incomplete values.
    return createForAll();
  }

  /**
   * Creates an iterator on all non-artificial document properties.
   */
  private IterateProperties createForNonArtificial()
  {
    // The iterator runs over the live values view of the decorated document's map. Changing that
    // map while iterating follows the map's own rules for concurrent modification.
    final Iterator<DocumentProperty> i =
        document.getNonArtificialProperties().values().iterator();
    return new IterateProperties(i);
  }

  /**
   * Creates an iterator on all artificial document properties.
   */
  public IterateProperties createForArtificial()
  {
    // This is the only public factory that exposes the inner iterator type. It renders artificial
    // properties on access in the same way.
    final Iterator<DocumentProperty> i =
        document.getArtificialProperties().values().iterator();
    return new IterateProperties(i);
  }

  /**
   * Creates an iterator on all document properties.
   */
  private IterateProperties createForAll()
  {
    final Iterator<DocumentProperty> i =
        document.getProperties().values().iterator();
    return new IterateProperties(i);
  }

  // --- utility ------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public Date getLastModificationDate()
  {
    return document.getLastModificationDate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isOfType(final I18NBean i18n, final String doctypeId)
  {
    return document.isOfType(i18n, doctypeId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isOfType(final String doctypeName, final String doctypeId)
  {
    return document.isOfType(doctypeName, doctypeId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, DocumentProperty> getNonArtificialProperties()
  {
    // These map accessors return the decorated maps directly and do no rendering. Values read
    // through them are only rendered if they were reached before through getProperty or an
    // iterator.
    return document.getNonArtificialProperties();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, DocumentProperty> getArtificialProperties()
  {
    return document.getArtificialProperties();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, DocumentProperty> getDiffProperties(final I18NBean i18n)
  {
    return document.getDiffProperties(i18n);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, DocumentProperty> getProperties()
  {
    return document.getProperties();
  }

  /**
   * {@inheritDoc}
   * 
   * @see de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument#createContext(com.atlassian.confluence.content.render.xhtml.ConversionContext)
   */
  @Override
  public ConversionContext createContext(
      @Nonnull final ConversionContext conversionContext)
  {
    return document.createContext(conversionContext);
  }

  /**
   * {@inheritDoc}
   * 
   * @see de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument#createNoTrackingContext(com.atlassian.confluence.content.render.xhtml.ConversionContext)
   */

  @Override
  public ConversionContext createNoTrackingContext(
      @Nonnull final ConversionContext conversionContext)
  {
    return document.createNoTrackingContext(conversionContext);
  }

  /**
   * {@inheritDoc}
   * 
   * @see de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument#createSpaceConsoleContext()
   */
  @Override
  public ConversionContext createSpaceConsoleContext()
  {
    return document.createSpaceConsoleContext();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConversionContext createSpaceConsoleContext(
      @Nonnull final ConversionContext conversionContext)
  {
    return document.createSpaceConsoleContext(conversionContext);
  }

  /**
   * {@inheritDoc}
   * 
   * @see de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument#createContext()
   */
  @Override
  public ConversionContext createContext()
  {
    return document.createContext();
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // The decorator shows the same text as the decorated document, so log output does not tell the
    // two apart.
    return this.document.toString();
  }
}
