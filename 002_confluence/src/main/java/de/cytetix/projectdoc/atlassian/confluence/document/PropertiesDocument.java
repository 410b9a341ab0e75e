/*
 * Wraps a Confluence document and its parsed projectdoc properties in one object that answers the
 * facade's queries. Page metadata (id, space key, titles, URL path, modification date, conversion
 * contexts) is forwarded to the ConfluenceDocument, while doctype and property lookups are
 * forwarded to the ProjectdocDocument. Both parts are fixed at construction and must not be null.
 * Only addControls changes state, and it does so inside the ProjectdocDocument.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.google.common.base.Preconditions;

import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * A Confluence page with projectdoc properties and related meta-data. This
 * implementation is a collection of namd {@link DocumentProperty} for fast
 * retrieval.
 */
public final class PropertiesDocument
    implements ProjectdocPropertiesDocumentFacade, Serializable
{
  // ********************************** Fields *********************************

  /**
   * The Confluence document this document refers to.
   */
  private final ConfluenceDocument confluenceDocument;

  /**
   * All properties for this document.
   */
  private final ProjectdocDocument projectdocDocument;

  // ****************************** Initialization ****************************

  public PropertiesDocument(final Page page,
      final ProjectdocDocument projectdocDocument, final String defaultSpaceKey)
  {
    // Adapts the page into a PageConfluenceDocument, passing the default space key along with it.
    this(new PageConfluenceDocument(page, defaultSpaceKey), projectdocDocument);
  }

  public PropertiesDocument(final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument projectdocDocument) throws NullPointerException
  {
    // Fails fast with NullPointerException on either null argument, so every later delegation can
    // dereference both fields without checks.
    this.confluenceDocument = Preconditions.checkNotNull(confluenceDocument);
    this.projectdocDocument = Preconditions.checkNotNull(projectdocDocument);
  }

  // ********************************* Methods ********************************

  @Override
  public ProjectdocDocument getProjectdocDocument()
  {
    return projectdocDocument;
  }

  @Override
  public ConfluenceDocument getConfluenceDocument()
  {
    return confluenceDocument;
  }

  @Override
  public long getDocumentId()
  {
    return confluenceDocument.getId();
  }

  public int getVersion() {
    // The page is nullable, in which case the version falls back to 0 instead of throwing.
    final Page page = confluenceDocument.getPage();
    if(page != null) {
      return page.getVersion();
    }
    return 0;
  }

  @Override
  public String getSpaceKey()
  {
    return confluenceDocument.getSpaceKey();
  }

  @Override
  public String getDisplayTitle()
  {
    return confluenceDocument.getDisplayTitle();
  }

  @Override
  public String getTitle()
  {
    return confluenceDocument.getTitle();
  }

  @Override
  public String getUrlPath()
  {
    return confluenceDocument.getUrlPath();
  }

  @Override
  public Date getLastModificationDate()
  {
    return this.confluenceDocument.getLastModificationDate();
  }

  @Override
  public boolean isOfType(final I18NBean i18n, final String doctypeId)
  {
    // The doctype property name is resolved through the i18n bean, so the lookup uses the
    // localized name text.
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    return isOfType(doctypeName, doctypeId);
  }

  @Override
  public boolean isOfType(final String doctypeName, final String doctypeId)
  {
    // Goes through ProjectdocDocument.getProperty, so an artificial entry of the same name wins. A
    // blank regular value carrying the delegate control is taken from the delegate document.
    final DocumentProperty doctypeProperty = getProperty(doctypeName);
    if (doctypeProperty != null)
    {
      final String doctype =
          doctypeProperty.getValue().getNormalizedOriginalValue();
      // This is an exact, case-sensitive match on the normalized original value, so "Topic" does
      // not match the id "topic". A missing property yields false.
      return doctypeId.equals(doctype);
    }

    return false;
  }

  @Override
  public String getDoctype()
  {
    return this.projectdocDocument.getDoctype();
  }

  @Override
  @CheckForNull
  public DocumentProperty getProperty(final String propertyName)
  {
    return projectdocDocument.getProperty(propertyName);
  }

  public List<DocumentProperty> getPropertiesAsList()
  {
    return projectdocDocument.getPropertiesAsList();
  }

  @Override
  public Map<String, DocumentProperty> getNonArtificialProperties()
  {
    return projectdocDocument.getNonArtificialProperties();
  }

  @Override
  public Map<String, DocumentProperty> getArtificialProperties()
  {
    return projectdocDocument.getArtificialProperties();
  }

  @Override
  public Map<String, DocumentProperty> getDiffProperties(final I18NBean i18n)
  {
    return projectdocDocument.getDiffProperties(i18n);
  }

  @Override
  public Map<String, DocumentProperty> getProperties()
  {
    // Builds a new HashMap on each call, with regular properties first and then artificial ones,
    // so an artificial entry replaces a regular one of the same name. Unlike the two getters, this
    // map does not keep insertion order.
    final Map<String, DocumentProperty> all = new HashMap<>();
    all.putAll(getNonArtificialProperties());
    all.putAll(getArtificialProperties());
    return all;
  }

  public void addControls(final String propertyName, final String controls)
  {
    // Precondition: the property must exist as a regular entry. remove searches only the
    // non-artificial map and its result is dereferenced, so a missing entry ends in a
    // NullPointerException.
    projectdocDocument.addControls(propertyName, controls);

    final DocumentProperty removedProperty =
        projectdocDocument.remove(propertyName);
    final DocumentPropertyValue value = removedProperty.getValue();
    final DocumentPropertyValue newValue =
        value.cloneAndAddControls(Utils.splitByComma(controls));
    // Keeps the old property's section flag; the controls are split at commas before being added.
    final DocumentProperty newProperty =
        DocumentProperty.create(propertyName, newValue, removedProperty.isSection());

    projectdocDocument.put(newProperty);
  }

  @Override
  public ConversionContext createContext(final ConversionContext baseContext)
  {
    return confluenceDocument.createContext(baseContext);
  }

  @Override
  public ConversionContext createNoTrackingContext(final ConversionContext baseContext)
  {
    return confluenceDocument.createNoTrackingContext(baseContext);
  }

  @Override
  public ConversionContext createSpaceConsoleContext()
  {
    return confluenceDocument.createSpaceConsoleContext();
  }

  @Override
  public ConversionContext createSpaceConsoleContext(final ConversionContext baseContext)
  {
    return confluenceDocument.createSpaceConsoleContext(baseContext);
  }

  @Override
  public ConversionContext createContext()
  {
    return confluenceDocument.createContext();
  }

  @Override
  @CheckForNull
  public Page getPage()
  {
    return confluenceDocument.getPage();
  }

  // ********************************* Object *********************************

  @Override
  public String toString()
  {
    // Shows only the id and display title, for example "4711: Overview", and leaves the properties
    // out.
    return getDocumentId() + ": " + getDisplayTitle();
  }
}
