package de.cytetix.projectdoc.atlassian.confluence.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValueType;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyControls;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertyTracker;
import de.cytetix.projectdoc.atlassian.confluence.document.TrackingException;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the changes of document properties and stores them in the database
 * using Active Objects.
 */
class AoPropertyTracker implements PropertyTracker
{
  // ********************************** Fields *********************************

  /**
   * The logger of this class.
   */
  private final static Logger LOG =
      LoggerFactory.getLogger(AoPropertyTracker.class);

  /**
   * The provider of entity access by Active Objects lib.
   */
  private final ActiveObjects ao;

  /**
   * The ProjectDoc document stored by Active Objects.
   */
  private final AoProjectdocDocument aoDocument;

  /**
   * The map of all properties collected so far.
   */
  private final Map<String, Property> propertyCache =
      new LinkedHashMap<String, Property>();

  /**
   * The display title of the document where the property is located.
   */
  private final String displayTitle;

  /**
   * The default space key of the document where the property is located.
   */
  private final String defaultSpaceKey;

  /**
   * The document version of the Confluence page that corresponds to the
   * document being tracked.
   */
  private int pageVersion;

  /**
   * The type of the document.
   */
  private String doctype;

  /**
   * An optional document delegate. See
   * {@link ProjectdocDocument#getDelegate()} for further documentation on
   * delegation.
   */
  private ProjectdocDocument delegate;

  /**
   * Generates a new instance.
   *
   * @param ao the provider of entity access by Active Objects lib.
   * @param aoDocument the ProjectDoc document stored by Active Objects.
   * @param displayTitle the display title of the document.
   * @param defaultSpaceKey the default space key of the document.
   */
  private AoPropertyTracker(final ActiveObjects ao,
      final AoProjectdocDocument aoDocument, final String displayTitle,
      final String defaultSpaceKey)
  {
    this.ao = ao;
    this.aoDocument = aoDocument;
    this.displayTitle = displayTitle;
    this.defaultSpaceKey = defaultSpaceKey;
  }

  // ********************************* Classes *********************************

  /**
   * Holds the properties of a document.
   */
  private static final class Property
  {
    // ******************************* Fields *******************************

    /**
     * The property name.
     */
    private final String name;

    /**
     * The property value extracted from the Confluence page.
     */
    private final String originalValue;

    /**
     * The normalized original value.
     */
    private final String originalNormalizedValue;

    /**
     * The property value rendered by XHTML macros on the Confluence page.
     */
    private final String renderedValue;

    /**
     * The normalized rendered value.
     */
    private final String renderedNormalizedValue;

    /**
     * Optional controls, e.g. how a property is rendered in a list or if
     * the original or rendered value is displayed.
     */
    private final PropertyControls controls;

    /**
     * The position of the property on the page.
     */
    private final int position;

    /**
     * The type of the property value.
     */
    private final int type;

    /**
     * {@code true} if the original value could be parsed successfully and the
     * value matches in {@link #type}, {@code false} otherwise.
     */
    private final boolean valid;

    // ***************************** Initialization *************************

    private Property(final String name, final String originalValue,
        final String controls, final int position, final int type,
        final boolean valid)
    {
      // Normalized and rendered values stay null; only the original value is tracked.
      this(name, originalValue, null, null, null, controls, position, type,
          valid);
    }

    private Property(final String name, final String originalValue,
        final String originalNormalizedValue, final String renderedValue,
        final String renderedNormalizedValue, final String controls,
        final int position, final int type, final boolean valid)
    {
      this.name = name;
      this.originalValue = originalValue;
      this.originalNormalizedValue = originalNormalizedValue;
      this.renderedValue = renderedValue;
      this.renderedNormalizedValue = renderedNormalizedValue;
      // The controls string is always wrapped, so later code can call methods on controls without
      // a null check.
      this.controls = new PropertyControls(controls);
      this.position = position;
      this.type = type;
      this.valid = valid;
    }

    // ******************************** Methods *****************************

    private boolean hasChangesTo(final AoProjectdocDocumentProperty aoProperty)
    {
      // Rendered values are compared as they would be stored, i.e. null with "no-render-cache".
      final boolean renderCache = !controls.hasControl("no-render-cache");
      return !Objects.equals(originalValue, aoProperty.getOriginalValue())
          || !Objects.equals(originalNormalizedValue,
              aoProperty.getNormalizedOriginalValue())
          || !Objects.equals(renderCache ? renderedValue : null,
              aoProperty.getRenderedValue())
          || !Objects.equals(renderCache ? renderedNormalizedValue : null,
              aoProperty.getNormalizedRenderedValue())
          || !Objects.equals(controls.getControlsAsString(),
              aoProperty.getControls()) || position != aoProperty.getPosition()
          || type != aoProperty.getType() || valid != aoProperty.isValid();
    }

    private void addControls(final String controls)
    {
      this.controls.addControls(controls);
    }

    private boolean hasControl(final String controlName)
    {
      return controls.hasControl(controlName);
    }

    // **************************** Object **********************************

    @Override
    public String toString()
    {
      return new ToStringBuilder(this).append("name", name)
          .append("originalValue", originalValue)
          .append("originalNormalizedValue", originalNormalizedValue)
          .append("renderedValue", renderedValue)
          .append("renderedNormalizedValue", renderedNormalizedValue)
          .append("controls", controls).append("position", position)
          .append("type", type).append("valid", valid).toString();
    }
  }

  // *************************** Property Tracker **************************

  /**
   * {@inheritDoc}
   */
  @Override
  public long getDocumentId()
  {
    return aoDocument.getDocumentId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setVersion(final int version)
  {
    this.pageVersion = version;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDoctype(final String doctype)
  {
    this.doctype = doctype;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDoctype()
  {
    return doctype;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ProjectdocDocument getDelegate()
  {
    return delegate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDelegate(final ProjectdocDocument delegate)
  {
    this.delegate = delegate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayTitle()
  {
    return displayTitle;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultSpaceKey()
  {
    return defaultSpaceKey;
  }

  /**
   * Replaces an {@link AoProjectdocDocument} if already existing or creates it,
   * and returns the associated property tracker for stashing properties of the
   * associated document.
   *
   * @param displayTitle the display title of the document.
   * @param defaultSpaceKey the default space key of the document.
   * @param ao the provider of entity access by Active Objects lib.
   * @param documentId the Confluence page ID for the property tracker.
   * @param versionId the version of the Confluence page.
   * @return a replaced or fetched or new for property tracker for the given
   *         document.
   */
  public static AoPropertyTracker replace(final ActiveObjects ao, final long documentId,
      final int versionId, final String displayTitle, final String defaultSpaceKey)
  {
    // An existing document row is kept and reused, and only its property rows are deleted. This
    // keeps the document's identity while all properties are written again.
    final AoProjectdocDocument aoDocument =
        AoUtils.deleteAllPropertiesIfExists(ao, documentId);
    if (aoDocument != null)
    {
      return new AoPropertyTracker(ao, aoDocument, displayTitle,
          defaultSpaceKey);
    }
    else
    {
      // No document row exists yet, so one is fetched or created with the given version.
      return fetchOrCreate(ao, documentId, versionId, displayTitle,
          defaultSpaceKey);
    }
  }

  /**
   * Creates an {@link AoProjectdocDocument} if not already existing and returns
   * the associated property tracker for stashing properties of the associated
   * document.
   *
   * @param displayTitle the display title of the document.
   * @param defaultSpaceKey the default space key of the document.
   * @param ao the provider of entity access by Active Objects lib.
   * @param documentId the Confluence page ID for the property tracker.
   * @param versionId the version of the Confluence page.
   * @return a fetched or new for property tracker for the given document.
   */
  public static AoPropertyTracker fetchOrCreate(final ActiveObjects ao,
      final long documentId, final int versionId, final String displayTitle,
      final String defaultSpaceKey)
  {
    final DocumentStore store = new DocumentStore(ao);
    final AoProjectdocDocument aoDocument =
        store.ensureAoDocument(documentId, versionId);
    return new AoPropertyTracker(ao, aoDocument, displayTitle, defaultSpaceKey);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addControls(final String propertyName, final String controls)
  {
    // Controls can only be added to a property that has already been tracked; for an unknown name
    // this call does nothing.
    final Property property = propertyCache.get(propertyName);
    if (property != null)
    {
      property.addControls(controls);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasControl(final String propertyName, final String controlName)
  {
    final Property property = propertyCache.get(propertyName);
    if (property != null)
    {
      return property.hasControl(controlName);
    }
    else
    {
      return false;
    }
  }

  /**
   * Clears all cached properties.
   */
  @Override
  public void clearProperties()
  {
    propertyCache.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void property(final String name, final String value,
      final String controls, final int position,
      final DocumentPropertyValueType type, final boolean valid)
      throws TrackingException
  {
    // A blank name would become a blank cache key and a blank NAME column, so such a property is
    // logged and dropped instead of raising an error.
    if (StringUtils.isBlank(name))
    {
      LOG.error("Property name must not be blank: {} - {} - {}", value,
          controls, Integer.valueOf(position));
      return;
    }

    final DocumentPropertyValueType detectedType;
    if (DocumentPropertyValueType.UNKNOWN != type)
    {
      detectedType = type;
    }
    else
    {
      // The type is derived from the value only when the caller passed UNKNOWN.
      detectedType = DocumentPropertyValueType.from(value);
    }

    final Property property =
        new Property(name, value, controls, position,
            detectedType.getNumericValue(), valid);
    // A later call with the same name replaces the earlier entry but keeps its original insertion
    // position in the map.
    propertyCache.put(name, property);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void property(final DocumentProperty property, final int position)
      throws TrackingException
  {
    // Sections are not stored as properties.
    if (property.isSection())
    {
      return;
    }

    final String name = property.getName();
    final Property interimsProperty =
        new Property(name, property.getOriginalValue(),
            property.getNormalizedOriginalValue(), property.getRenderedValue(),
            property.getNormalizedRenderedValue(),
            property.getControlsAsString(), position,
            property.getValueTypeAsNumericValue(), property.isValid());
    propertyCache.put(name, interimsProperty);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void property(final DocumentProperty property,
      final String newControlsAsString, final int position)
      throws TrackingException
  {
    if (property.isSection())
    {
      return;
    }

    final String name = property.getName();
    final Property interimsProperty =
        new Property(name, property.getOriginalValue(),
            property.getNormalizedOriginalValue(), property.getRenderedValue(),
            property.getNormalizedRenderedValue(), newControlsAsString,
            position, property.getValueTypeAsNumericValue(),
            property.isValid());
    propertyCache.put(name, interimsProperty);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void emptyProperty(final String name, final String controlsAsString,
      final int position)
  {
    // An empty property is stored with empty strings rather than null, with type UNKNOWN, and
    // counts as valid.
    final Property interimsProperty =
        new Property(name, "", "", "", "", controlsAsString, position,
            DocumentPropertyValueType.UNKNOWN.getNumericValue(), true);
    propertyCache.put(name, interimsProperty);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasProperty(final String propertyName)
  {
    return propertyCache.containsKey(propertyName);
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public ProjectdocDocument createTemporaryDocumentCopy() throws TrackingException
  {
    // The copy is built only from cached values and touches no database rows.
    final long documentId = aoDocument.getDocumentId();
    final ProjectdocDocument document = new ProjectdocDocument(documentId);
    for (final Property property : propertyCache.values())
    {
      document.put(property.name, property.originalValue,
          property.originalNormalizedValue, property.renderedValue,
          property.renderedNormalizedValue,
          property.controls.getControlsAsString(), property.type,
          property.valid);
    }
    document.setDoctype(doctype);
    document.setDelegate(delegate);
    return document;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public ProjectdocDocument createDocument()
  {
    try
    {
      final DocumentStore store = new DocumentStore(ao);
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Creating controlled document {} ...",
              Long.valueOf(aoDocument.getDocumentId()));
        }
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Entered synchronized for {}!",
              Long.valueOf(aoDocument.getDocumentId()));
        }
        try
        {
          // Properties are written before the document is marked valid. If storing fails, the
          // exception skips setValid and save.
          storeProperties();
          aoDocument.setVersion(pageVersion);
          aoDocument.setValid(true);
          aoDocument.save();
        }
        catch (final RuntimeException e)
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Caught within sync for {}!\n{}",
                Long.valueOf(aoDocument.getDocumentId()),
                LoggingUtils.getCytetixStackTrace());
          }
          throw e;
        }
        finally
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Exited synchronized for {}!",
                Long.valueOf(aoDocument.getDocumentId()));
          }
        }
      }
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Creating controlled document {} completed!",
            Long.valueOf(aoDocument.getDocumentId()));
      }

      // The document is read back from the store, so the result reflects what was persisted rather
      // than the cache.
      final AoProjectdocDocument d =
          store.fetchAoDocument(aoDocument.getDocumentId());
      if (d == null)
      {
        return null;
      }
      final ProjectdocDocument document =
          new DocumentTransformer().transformDocument(d);
      document.setDoctype(doctype);
      document.setDelegate(delegate);
      return document;
    }
    catch (final RuntimeException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Cannot create document '{}':{} with properties\n{}\n{}\n{}",
            new Object[] { displayTitle, Long.valueOf(aoDocument.getDocumentId()),
                propertyCache, e.getMessage(),
                LoggingUtils.getCytetixStackTrace() });
      }
      // The exception is logged together with the cache content and then passed on unchanged.
      throw e;
    }
  }

  private void storeProperties()
  {
    // Entries are removed from this copy as they are matched. Whatever is left afterwards is new,
    // and the tracker's own cache stays intact for later calls.
    final Map<String, Property> propertyCache =
        new LinkedHashMap<String, Property>(this.propertyCache);

    final PropertyStore store = new PropertyStore(ao);
    final AoProjectdocDocumentProperty[] aoProperties =
        store.getProperties(aoDocument.getDocumentId());
    for (final AoProjectdocDocumentProperty aoProperty : aoProperties)
    {
      final String name = aoProperty.getName();
      // A stored property with no cached counterpart is deleted, so after this step the database
      // holds exactly the cached set.
      final Property property = propertyCache.remove(name);
      if (property == null)
      {
        store.remove(aoProperty);
      }
      else if (property.hasChangesTo(aoProperty))
      {
        aoProperty.setOriginalValue(property.originalValue);
        aoProperty.setNormalizedOriginalValue(property.originalNormalizedValue);
        // With the "no-render-cache" control, the rendered values are cleared rather than kept
        // from the previous save.
        final boolean storeRenderedPropertyValue = !property.controls.hasControl("no-render-cache");
        if (storeRenderedPropertyValue)
        {
          aoProperty.setRenderedValue(property.renderedValue);
          aoProperty.setNormalizedRenderedValue(property.renderedNormalizedValue);
        }
        else
        {
          aoProperty.setRenderedValue(null);
          aoProperty.setNormalizedRenderedValue(null);
        }
        aoProperty.setControls(property.controls.getControlsAsString());
        aoProperty.setPosition(property.position);
        aoProperty.setType(property.type);
        aoProperty.setValid(property.valid);
        aoProperty.save();
      }
    }

    // Only properties that had no row before remain here, and each gets a new row.
    for (final Property property : propertyCache.values())
    {
      final boolean storeRenderedPropertyValue = !property.controls.hasControl("no-render-cache");
      if (storeRenderedPropertyValue)
      {
      store.createAoProperty(aoDocument, property.name, property.originalValue,
          property.originalNormalizedValue, property.renderedValue, property.renderedNormalizedValue,
          property.controls.getControlsAsString(), property.position,
          property.type, property.valid);
      }
      else
      {
      store.createAoProperty(aoDocument, property.name, property.originalValue,
          property.originalNormalizedValue, null, null,
          property.controls.getControlsAsString(), property.position,
          property.type, property.valid);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void abort()
  {
    // nothing to abort
  }
}
