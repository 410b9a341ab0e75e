package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a Confluence page with projectdoc properties. This implementation
 * is a collection of namd {@link DocumentProperty} for fast retrieval.
 */
public class ProjectdocDocument
    implements Serializable, DocumentWithProperties
{
  // ********************************** Fields *********************************

  private static final long serialVersionUID = 1L;

  /**
   * Empty Document.
   */
  private static final ProjectdocDocument EMPTY =
      new ProjectdocDocument(-1L)
      {
        // The shared empty document is a single instance, so adding to it is rejected to keep
        // every caller's view of it empty.
        private static final long serialVersionUID = 1L;

        @Override
        public void put(final String propertyName,
            final String originalPropertyValue,
            final String renderedPropertyValue, final String controls)
        {
          // Only this four-argument put is blocked; the other put overloads and the artificial
          // setters still write into the shared instance.
          throw new IllegalStateException("Adding properties is not allowed.");
        }
      };

  /**
   * The confluence document referenced by this document.
   */
  private final long confluenceDocumentId;

  /**
   * The details of projectdoc properties for this document.
   */
  private final LinkedHashMap<String, DocumentProperty> properties =
      new LinkedHashMap<String, DocumentProperty>();

  /**
   * The details of artificial projectdoc properties for this document.
   */
  private final Map<String, DocumentProperty> artificialProperties =
      new LinkedHashMap<String, DocumentProperty>();

  /**
   * Used to avoid heavy lookups for the doctype.
   */
  private String doctype;

  /**
   * Transient, so a deserialized document recomputes the locale from its locale property on first
   * use.
   */
  private transient Locale locale;

  /**
   * Defaulting delegate.
   */
  private ProjectdocDocument delegate;

  /**
   * {@code true}, if the delegate is a preview for the document.
   */
  private boolean isPreview;

  // ****************************** Initialization ****************************

  /**
   * Default constructor.
   *
   * @param confluenceDocumentId the id of the confluence document referenced
   *          by this document.
   */
  public ProjectdocDocument(final long confluenceDocumentId)
  {
    // No property is added here; the doctype, delegate and preview flag stay unset until their
    // setters run.
    this.confluenceDocumentId = confluenceDocumentId;
  }

  /**
   * Copy constructor.
   *
   * @param toClone the document to clone.
   */
  private ProjectdocDocument(final ProjectdocDocument toClone)
  {
    this.confluenceDocumentId = toClone.confluenceDocumentId;
    // The maps are copied, but the property objects inside them are shared with the source
    // document, so changes to a property show in both.
    this.properties.putAll(toClone.properties);
    this.artificialProperties.putAll(toClone.artificialProperties);
    this.doctype = toClone.doctype;
    // The delegate is shared with the source, not copied.
    this.delegate = toClone.delegate;
    this.isPreview = toClone.isPreview;
  }

  // ****************************** Business Methods **************************

  /**
   * Sets the doctype of the document during parsing.
   *
   * @param doctype the doctype of the document.
   */
  public void setDoctype(final String doctype)
  {
    this.doctype = doctype;
  }

  /**
   * Returns the doctype of the document.
   *
   * @return the doctype of the document.
   */
  public String getDoctype()
  {
    return this.doctype;
  }

  /**
   * Returns the locale of the document as specified by its locale property or
   * the default locale, if none is set.
   *
   * @return the locale of the document.
   */
  public Locale getLocale()
  {
    // Only a locale found in the property is cached; without one, the default locale is returned
    // on every call and the property lookup is repeated each time.
    if (this.locale == null)
    {
      final DocumentProperty property =
          getProperty("projectdoc.doctype.common.locale");
      if (property != null)
      {
        final String localeString = property.getNormalizedOriginalValue();
        if (StringUtils.isNotBlank(localeString))
        {
          // The property value is read as a language tag, so "de-DE" becomes German (Germany); a
          // value that is not a valid tag gives a locale with no language rather than an
          // exception.
          this.locale = Locale.forLanguageTag(localeString);
          return this.locale;
        }
      }
      return Locale.getDefault();
    }
    return this.locale;
  }

  /**
   * Returns the Confluence document id.
   *
   * @return the confluenceObjectId
   */
  public long getConfluenceDocumentId()
  {
    return this.confluenceDocumentId;
  }

  /**
   * Returns the document with default values.
   *
   * @return the document with default values.
   */
  public ProjectdocDocument getDelegate()
  {
    return this.delegate;
  }

  /**
   * Sets the delegate to get default values from.
   */
  public void setDelegate(final ProjectdocDocument delegate)
  {
    this.delegate = delegate;
  }

  public boolean isPreview()
  {
    return this.isPreview;
  }

  public void setPreview(final boolean isPreview)
  {
    this.isPreview = isPreview;
  }

  /**
   * Returns an empty document.
   *
   * @return an empty document.
   */
  public static ProjectdocDocument empty()
  {
    return EMPTY;
  }

  /**
   * Adds the details of a property to this document.
   *
   * @param propertyName the name of the property.
   * @param originalPropertyValue the value of the property as kept in the page.
   * @param renderedPropertyValue the value of the property as normalized plain
   *          text.
   * @param controls the comma separated control instructions of the property.
   * @see #put(String, String, String, Set, DocumentPropertyValueType)
   */
  public void put(final String propertyName,
      final String originalPropertyValue, final String renderedPropertyValue,
      final String controls)
  {
    // The rendered value passed here is plain text, so this call creates a value that is marked
    // valid without being rendered.
    final DocumentPropertyValue value = DocumentPropertyValue
        .createValid(originalPropertyValue, renderedPropertyValue, controls);
    put(propertyName, value);
  }

  /**
   * Adds the details of a property to this document.
   *
   * @param propertyName the name of the property.
   * @param originalPropertyValue the value of the property as kept in the page.
   * @param originalNormalizedPropertyValue the value of the property as
   *          normalized plain text.
   * @param renderedPropertyValue the value of the property as rendered for
   *          HTML.
   * @param renderedNormalizedPropertyValue the value of the property as
   *          normalized plain text.
   * @param controls the comma separated control instructions of the property.
   * @param type the type of the document property value.
   * @param valid the valid state, i.e. if the value has been rendered without
   *          errors.
   */
  public void put(final String propertyName,
      final String originalPropertyValue,
      final String originalNormalizedPropertyValue,
      final String renderedPropertyValue,
      final String renderedNormalizedPropertyValue, final String controls,
      final int type, final boolean valid)
  {
    final DocumentPropertyValue value = DocumentPropertyValue.create(
        originalPropertyValue, originalNormalizedPropertyValue,
        renderedPropertyValue, renderedNormalizedPropertyValue, controls, type,
        valid);
    put(propertyName, value);
  }

  /**
   * Adds the details of a property to this document.
   *
   * @param name the name of the property.
   * @param originalValue the value of the property as kept in the page.
   * @param originalNormalizedValue the value of the property as normalized
   *          plain text.
   * @param renderedValue the value of the property as rendered for HTML.
   * @param renderedNormalizedValue the value of the property as normalized
   *          plain text.
   * @param controls the comma separated control instructions of the property.
   * @see #put(String, String, String, Set, DocumentPropertyValueType)
   */
  public void put(final String name, final String originalValue,
      final String originalNormalizedValue, final String renderedValue,
      final String renderedNormalizedValue, final String controls)
  {
    final DocumentPropertyValue value = DocumentPropertyValue.create(
        originalValue, originalNormalizedValue, renderedValue,
        renderedNormalizedValue, controls);
    put(name, value);
  }

  /**
   * Adds the details of a property to this document.
   *
   * @param propertyName the name of the property.
   * @param originalPropertyValue the value of the property as kept in the page.
   * @param renderedPropertyValue the value of the property as normalized plain
   *          text.
   * @param controls the control instructions of the property.
   * @param type the type of the document property value.
   */
  public void put(final String propertyName,
      final String originalPropertyValue, final String renderedPropertyValue,
      final Set<String> controls, final DocumentPropertyValueType type)
  {
    final DocumentPropertyValue value = DocumentPropertyValue
        .createValid(originalPropertyValue, renderedPropertyValue, controls,
            type);
    put(propertyName, value);
  }

  /**
   * Adds the details of a property to this document without a rendered value.
   *
   * @param propertyName the name of the property.
   * @param originalPropertyValue the value of the property.
   */
  public void put(final String propertyName,
      final String originalPropertyValue)
  {
    // A null controls string means no control instructions are attached.
    put(propertyName, originalPropertyValue, null);
  }

  /**
   * Adds the details of a property to this document without a rendered value.
   *
   * @param propertyName the name of the property.
   * @param originalPropertyValue the value of the property.
   * @param controls the comma separated control instructions of the property.
   */
  public void put(final String propertyName,
      final String originalPropertyValue, final String controls)
  {
    // The rendered value is null because this property has not been rendered yet.
    put(propertyName, originalPropertyValue, null, controls);
  }

  /**
   * Adds the details of a property-value to this document.
   *
   * @param propertyName the name of the property.
   * @param value the property value to add.
   */
  public void put(final String propertyName, final DocumentPropertyValue value)
  {
    // Which map receives the value is decided by the value's artificial marker, not by the put
    // method used, so an artificial value passed here never lands among the regular properties.
    if (value.isArtificial())
    {
      internalPut(this.artificialProperties, propertyName, value);
    }
    else
    {
      internalPut(this.properties, propertyName, value);
    }
  }

  /**
   * Adds the details of a property to this document.
   *
   * @param property the property with its name and value to add.
   */
  public void put(final DocumentProperty property)
  {
    final DocumentPropertyValue value = property.getValue();
    if (value.isArtificial())
    {
      internalPut(this.artificialProperties, property);
    }
    else
    {
      internalPut(this.properties, property);
    }
  }

  /**
   * Unlike the overload below, the name is not checked here; the property's own name is used as
   * the key.
   */
  private void internalPut(final Map<String, DocumentProperty> properties,
      final DocumentProperty property)
  {
    properties.put(property.getName(), property);
  }

  private static void internalPut(
      final Map<String, DocumentProperty> properties,
      final String propertyName, final DocumentPropertyValue value)
  {
    // The name is checked before storing, so an invalid name is never put into either map.
    PropertyName.checkValid(propertyName);
    // A later put under the same name replaces the earlier entry; the LinkedHashMap keeps the
    // key's first insertion position.
    properties.put(propertyName,
        DocumentProperty.createProperty(propertyName, value));
  }

  /**
   * Adds an artificial property to this document.
   *
   * @param propertyName the name of the property.
   * @param originalPropertyValue the value of the property.
   */
  public void putRenderedLiteralArtificial(final String propertyName,
      final String originalPropertyValue)
  {
    final DocumentPropertyValue value =
        DocumentPropertyValue.createRenderedLiteral(originalPropertyValue,
            Collections.singleton("artificial"));
    putArtificial(propertyName, value);
  }

  /**
   * Adds an artificial property to this document in plain text form.
   *
   * @param propertyName the name of the property.
   * @param value the value of the property.
   */
  public void putPlainArtificial(final String propertyName, final String value)
  {
    putPlainArtificial(propertyName, value, value);
  }

  /**
   * Adds an artificial property to this document in plain text form.
   *
   * @param propertyName the name of the property.
   * @param value the value of the property.
   * @param normalizedValue the normalized value of the property.
   */
  public void putPlainArtificial(final String propertyName, final String value,
      final String normalizedValue)
  {
    // The value is HTML-encoded for the original and rendered forms, while the normalized value is
    // stored as passed, unencoded.
    final String htmlEncodedValue = EncodingUtils.htmlEncode(value);
    putArtificial(propertyName, htmlEncodedValue, normalizedValue,
        DocumentPropertyValueType.PLAIN_LITERAL);
  }

  /**
   * Adds a page reference property to this document in plain text form.
   *
   * @param propertyName the name of the property.
   * @param value the value of the reference to the page.
   */
  public void putPlainReferenceArtificial(final String propertyName,
      final String value)
  {
    // The value is stored unencoded for both the encoded and the normalized form.
    putArtificial(propertyName, value, value,
        DocumentPropertyValueType.PLAIN_REFERENCE);
  }

  /**
   * Adds a page reference property to this document in plain text form.
   *
   * @param propertyName the name of the property.
   * @param encodedValue the encoded value of the reference to the page.
   * @param normalizedValue the normalized value of the the page reference.
   */
  public void putPlainReferenceArtificial(final String propertyName,
      final String encodedValue, final String normalizedValue)
  {
    putArtificial(propertyName, encodedValue, normalizedValue,
        DocumentPropertyValueType.PLAIN_REFERENCE);
  }

  /**
   * Adds an artificial property to this document in HTML form.
   *
   * @param propertyName the name of the property.
   * @param encodedValue the encoded HTML code of value of the property.
   * @param normalizedValue the normalized value of the property.
   */
  public void putHtmlArtificial(final String propertyName,
      final String encodedValue, final String normalizedValue)
  {
    putArtificial(propertyName, encodedValue, normalizedValue,
        DocumentPropertyValueType.RENDERED_LITERAL);
  }

  /**
   * Adds an an already (html) encoded artificial property to this document in
   * plain text form. If this document is directly fed into a macro, white space
   * in the original property value is escaped.
   * Use {@link #putHtmlArtificial(String, String, String)} instead.
   *
   * @param propertyName the name of the property.
   * @param encodedValue the HTML encoded value of the property.
   * @param normalizedValue the normalized value of the property.
   */
  public void putPlainArtificialAlreadyEncoded(final String propertyName,
      final String encodedValue, final String normalizedValue)
  {
    final Set<String> controls = Collections.singleton("artificial");
    final DocumentPropertyValue value = DocumentPropertyValue.create(
        encodedValue, normalizedValue, encodedValue, normalizedValue, controls,
        DocumentPropertyValueType.PLAIN_LITERAL);

    putArtificial(propertyName, value);
  }

  private void putArtificial(final String propertyName,
      final String originalValue, final String normalizedValue,
      final DocumentPropertyValueType type)
  {
    // These values already carry the artificial control, so putArtificial stores them as they are,
    // without adding hide.
    final Set<String> controls = Collections.singleton("artificial");
    final DocumentPropertyValue value = DocumentPropertyValue.create(
        originalValue, normalizedValue, originalValue, normalizedValue,
        controls, type);
    putArtificial(propertyName, value);
  }

  /**
   * Adds the details of a property-value to this document as an artificial
   * property. Values not yet marked as artificial are cloned and marked as
   * artificial and hidden.
   *
   * @param propertyName the name of the property.
   * @param value the property value to add.
   */
  public void putArtificial(final String propertyName,
      final DocumentPropertyValue value)
  {
    if (value.isArtificial())
    {
      internalPut(this.artificialProperties, propertyName, value);
    }
    else
    {
      // A value not yet artificial is cloned and marked both artificial and hide, so a regular
      // value put here is hidden as well.
      final DocumentPropertyValue artificialValue =
          value.cloneAndAddControls("artificial", "hide");
      internalPut(this.artificialProperties, propertyName, artificialValue);
    }
  }

  /**
   * Adds an artificial property to this document in plain text form.
   *
   * @param propertyName the name of the property.
   * @param originalPropertyValue the value of the property.
   * @param controls the control instructions of the property.
   */
  public void putPlainArtificial(final String propertyName,
      final String originalPropertyValue, final Set<String> controls)
  {
    final DocumentPropertyValue value = DocumentPropertyValue
        .createPlainLiteral(originalPropertyValue, controls);
    putArtificial(propertyName, value);
  }

  /**
   * Adds an empty property entry.
   *
   * @param propertyName the name of the property.
   */
  public void putNull(final String propertyName)
  {
    // The cast selects the two-string overload, so an entry is stored with a null original value,
    // not removed.
    put(propertyName, (String) null);
  }

  /**
   * Adds the specified controls to the property details.
   *
   * @param propertyName the property to add the controls for.
   * @param controls the controls to add.
   */
  public void addControls(final String propertyName, final String controls)
  {
    // Only regular properties are removed, so this throws a NullPointerException for a name that
    // is absent or held only as an artificial property.
    final DocumentProperty removedProperty = remove(propertyName);
    final DocumentPropertyValue value = removedProperty.getValue();
    final DocumentPropertyValue newValue =
        value.cloneAndAddControls(Utils.splitByComma(controls));
    final DocumentProperty newProperty = DocumentProperty
        .create(propertyName, newValue, removedProperty.isSection());

    // The new value comes from the old one through cloneAndAddControls, so re-adding it through
    // put keeps the original artificial state.
    put(newProperty);
  }

  /**
   * Adds a clone of the specified value as an artificial property.
   *
   * @param propertyName the name of the property.
   * @param valueToClone the value to clone an artificial property.
   */
  public void putArtificialClone(final String propertyName,
      final DocumentPropertyValue valueToClone)
  {
    final DocumentPropertyValue clone = new DocumentPropertyValue(valueToClone);
    putArtificial(propertyName, clone);
  }

  /**
   * Returns the property details of the specified property.
   *
   * @param propertyName the name of the property.
   * @return the details of a property or {@code null} if the property is not
   *         set for the document.
   */
  @Override
  @Nullable
  public final DocumentProperty getProperty(final String propertyName)
  {
    // An artificial property shadows a regular one with the same name.
    final DocumentProperty artificialProperty =
        this.artificialProperties.get(propertyName);
    if (artificialProperty != null)
    {
      return artificialProperty;
    }

    final DocumentProperty property = this.properties.get(propertyName);
    // Only a present regular property that has the delegate control and a blank rendered value
    // falls back to the delegate; a missing property is not looked up there.
    if (delegate != null && property != null
        && property.hasControl("delegate")
        && DocumentProperty.isBlankRendered(property))
    {
      // The local property is flagged as delegated even though the delegate's property is
      // returned, and that may be null.
      property.setDelegated(true);
      return delegate.getProperty(propertyName);
    }
    return property;
  }

  /**
   * Returns the rendered string value of the specified property. If the
   * property is not set, {@code null} is returned. Do not differentiate
   * between a set property with a {@code null} value and an undefined one.
   *
   * @param propertyName the name of the property.
   * @return the rendered value of the property.
   */
  @Nullable
  public String getPropertyAsRenderedString(final String propertyName)
  {
    final DocumentProperty property = getProperty(propertyName);
    if (property != null)
    {
      return property.getRenderedValue();
    }
    return null;
  }

  /**
   * Removes the details of the specified property.
   *
   * @param propertyName the property to remove.
   * @return the details removed or {@code null} if no details for the property
   *         was available.
   */
  public final DocumentProperty remove(final String propertyName)
  {
    // Artificial properties cannot be removed through this method.
    return this.properties.remove(propertyName);
  }

  /**
   * Returns {@code true} if an entry for the property is present, either as
   * regular or as artificial property.
   *
   * @param propertyName the name of the property.
   * @return {@code true} if the property with the specified name is set,
   *         {@code false} otherwise.
   */
  public final boolean hasProperty(final String propertyName)
  {
    return this.properties.containsKey(propertyName)
        || this.artificialProperties.containsKey(propertyName);
  }

  /**
   * A document holding only an artificial property is not empty.
   */
  public boolean isEmpty()
  {
    return this.properties.isEmpty() && this.artificialProperties.isEmpty();
  }

  /**
   * Returns the list of properties as a list.
   *
   * @return the list of properties.
   */
  public List<DocumentProperty> getPropertiesAsList()
  {
    final Map<String, DocumentProperty> map = getStringDocumentPropertyMap();
    return new ArrayList<DocumentProperty>(map.values());
  }

  private Map<String, DocumentProperty> getStringDocumentPropertyMap()
  {
    // Artificial properties are added second, so they replace regular ones of the same name while
    // keeping the regular entry's position.
    final Map<String, DocumentProperty> map =
        new LinkedHashMap<String, DocumentProperty>();
    for (final DocumentProperty property : properties.values())
    {
      map.put(property.getName(), property);
    }
    for (final DocumentProperty property : artificialProperties.values())
    {
      map.put(property.getName(), property);
    }

    return map;
  }

  /**
   * Returns the list of properties as a set.
   *
   * @return the set of all properties.
   */
  public Set<DocumentProperty> getProperties()
  {
    final Map<String, DocumentProperty> map = getStringDocumentPropertyMap();
    return new LinkedHashSet<DocumentProperty>(map.values());
  }

  public Map<String, DocumentProperty> getNonArtificialProperties()
  {
    // The returned maps are copies, so changing them does not change this document, but they hold
    // the same property objects.
    return new LinkedHashMap<String, DocumentProperty>(this.properties);
  }

  public Map<String, DocumentProperty> getArtificialProperties()
  {
    return new LinkedHashMap<String, DocumentProperty>(this.artificialProperties);
  }

  public Set<DocumentProperty> getNonArtificialPropertiesSet()
  {
    return new LinkedHashSet<DocumentProperty>(this.properties.values());
  }

  public Set<DocumentProperty> getArtificialPropertiesSet()
  {
    return new LinkedHashSet<DocumentProperty>(this.artificialProperties.values());
  }

  public Map<String, DocumentProperty> getDiffProperties(final I18NBean i18n)
  {
    // Only the regular properties plus the artificial title go into the diff view; all other
    // artificial properties are left out.
    final Map<String, DocumentProperty> diffProperties =
        new HashMap<String, DocumentProperty>(this.properties);

    // The title property name is localized, so the lookup uses the text for the given I18NBean's
    // locale.
    final String titleName =
        i18n.getText("projectdoc.doctype.common.title");
    final DocumentProperty title = artificialProperties.get(titleName);
    if (title != null)
    {
      diffProperties.put(titleName, title);
    }

    return Collections.unmodifiableMap(diffProperties);
  }

  public ProjectdocDocument createCopy()
  {
    return new ProjectdocDocument(this);
  }

  // ********************************* Object *********************************

  @Override
  public final String toString()
  {
    return confluenceDocumentId + ": " + properties
        + (artificialProperties.isEmpty() ? "" : ", " + artificialProperties);
  }
}
