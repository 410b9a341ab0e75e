/*
 * Connects the increment logic to Confluence. It reads and writes string values stored as JSON
 * content properties on pages, renders projectdoc document properties through the held conversion
 * context and renderer, loads documents and resolves i18n texts. createContentProperty wraps each
 * value in double quotes and strip removes them again, so the two must stay in step. Every write
 * first fetches the existing property with its version, which decides between create and update
 * and supplies the id and next version number. updateSequence writes to a parent page the same
 * way, but replaces a stored value only when the new identifier sorts above it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultProjectdocAccessContext
    extends AbstractProjectdocAccessContext
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory.getLogger(
      DefaultProjectdocAccessContext.class);

  // ****************************** Instance members **************************

  private final SpaceAdminCenter spaceAdminCenter;

  private final ContentPropertyService contentPropertyService;

  private final ProjectdocDocumentService documentService;

  private final ConversionContext conversionContext;

  private final FragmentRenderer renderer;

  private final I18NBean i18n;

  // ****************************** Constructors ******************************

  public DefaultProjectdocAccessContext(final SpaceAdminCenter spaceAdminCenter,
      final ContentPropertyService contentPropertyService,
      final ProjectdocDocumentService documentService,
      final ConversionContext conversionContext, final FragmentRenderer renderer,
      final I18NBean i18n)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.contentPropertyService = contentPropertyService;
    this.documentService = documentService;
    this.conversionContext = conversionContext;
    this.renderer = renderer;
    this.i18n = i18n;
  }

  // ********************************* Methods ********************************

  @Override
  public String fetchContentProperty(final PropertiesDocument document,
      final String key)
  {
    // A document without a page has no content properties, so null is returned instead of looking
    // anything up.
    final Page page = document.getPage();
    if (page != null)
    {
      final String value = fetchContentProperty(page, key);
      if (value != null)
      {
        return value;
      }
    }

    return null;
  }

  @Override
  public String fetchContentProperty(final Page page, final String key)
  {
    final JsonContentProperty contentProperty =
        internalFetchContentProperty(page, key);
    if (contentProperty != null)
    {
      final String value = strip(contentProperty);
      return value;
    }
    else
    {
      return null;
    }
  }

  @Override
  public void writeContentProperty(final Page page, final String key,
      final String value)
  {
    // The old property is fetched first because it decides between create and update, and its id
    // and version are carried into the new property.
    final JsonContentProperty oldContentProperty =
        internalFetchContentProperty(page, key);
    final JsonContentProperty contentProperty =
        createContentProperty(page, key, value, oldContentProperty);
    if (oldContentProperty == null)
    {
      contentPropertyService.create(contentProperty);
    }
    else
    {
      contentPropertyService.update(contentProperty);
    }
  }

  /**
   * Drops the first and last character, which are the double quotes that createContentProperty
   * wraps around every value; a stored "DOC-00010" in quotes comes back as DOC-00010. The value
   * needs at least two characters, since substring throws on shorter input.
   */
  private static String strip(final JsonContentProperty contentProperty)
  {
    final JsonString jsonValue = contentProperty.getValue();
    final String value = jsonValue.getValue();
    final String unquoted = value.substring(1, value.length() - 1);
    return unquoted;
  }

  private JsonContentProperty internalFetchContentProperty(final Page page,
      final String key)
  {
    // The version is expanded together with the key because createContentProperty needs the old
    // version number to build the next one; fetchOrNull gives null when the page has no property
    // under this key.
    final Expansion expansion = new Expansion(key);
    final ContentPropertyService.SingleContentPropertyFetcher finder =
        contentPropertyService
            .find(expansion, new Expansion("version"))
            .withContentId(ContentId.of(page.getId())).withPropertyKey(key);
    final JsonContentProperty contentProperty = finder.fetchOrNull();
    return contentProperty;
  }

  @Override
  public String renderAndFetchNormalizedValue(final DocumentProperty property)
  {
    // The property is rendered first with the shared context and renderer, and only then is its
    // normalized rendered value read.
    property.renderAndSet(conversionContext, renderer);
    final String value = property.getNormalizedRenderedValue();
    return value;
  }

  @Override
  public ProjectdocDocument
      fetchDocument(final ConfluenceDocument confluenceDocument)
  {
    // Each call builds a fresh load context from the shared conversion context.
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    return documentService.getDocumentFor(spaceAdminCenter, confluenceDocument,
        loadContext);
  }

  @Override
  public String getText(final String key)
  {
    return i18n.getText(key);
  }

  @Override
  public void updateSequence(final Page parentPage,
      final ProjectdocDocument projectdocDocument, final String key,
      final Comparator<String> comparator)
  {
    // Without a parent page there is no sequence to update, so the call does nothing.
    if (parentPage != null)
    {
      // The auto identifier property name is localized, so it is looked up through i18n rather
      // than used as a fixed key.
      final String autoIdentifierName =
          i18n.getText("projectdoc.doctype.common.autoIdentifier");

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Fetching property '{}' from document {} ...",
            autoIdentifierName, projectdocDocument.getConfluenceDocumentId());
      }
      final DocumentProperty property =
          projectdocDocument.getProperty(autoIdentifierName);
      if (property != null)
      {
        final String value = renderAndFetchNormalizedValue(property);
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Fetched value for property '{}' from document {} is: {}",
              autoIdentifierName, projectdocDocument.getConfluenceDocumentId(),
              value);
        }
        // A null rendered value leaves the stored sequence untouched.
        if (value != null)
        {
          final JsonContentProperty oldContentProperty =
              internalFetchContentProperty(parentPage, key);
          final JsonContentProperty contentProperty =
              createContentProperty(parentPage, key, value,
                  oldContentProperty);

          // When nothing is stored yet, the new value is created without comparison.
          if (oldContentProperty == null)
          {
            contentPropertyService.create(contentProperty);
          }
          else
          {
            final String oldValue = strip(oldContentProperty);

            if (LOG.isDebugEnabled())
            {
              LOG.debug(
                  "Document {}: Comparing old value '{}' with new value '{}' ...",
                  projectdocDocument.getConfluenceDocumentId(), oldValue,
                  value);
            }
            // Only a strictly larger identifier replaces the stored one, so the sequence does not
            // move backwards; with IncrementFunction's comparator, DOC-00030 against stored
            // DOC-00020 compares 30 with 20, gives a positive result and updates, while an equal
            // value is not rewritten.
            if (comparator.compare(value, oldValue) > 0)
            {
              if (LOG.isDebugEnabled())
              {
                LOG.debug(
                    "Document {}: Old value '{}' is smaller than new value '{}' ...",
                    projectdocDocument.getConfluenceDocumentId(), oldValue,
                    value);
              }
              contentPropertyService.update(contentProperty);
            }
            else if (LOG.isDebugEnabled())
            {
              LOG.debug(
                  "Document {}: Old value '{}' is larger than or equal to new value '{}' ...",
                  projectdocDocument.getConfluenceDocumentId(), oldValue,
                  value);
            }
          }
        }
      }
      else if (LOG.isDebugEnabled())
      {
        LOG.debug("No property '{}' exists on document {}.",
            autoIdentifierName, projectdocDocument.getConfluenceDocumentId());
      }
    }
  }

  /**
   * Builds the property to store. For an update it reuses the old id and sets a version one above
   * the old number, so old version 3 becomes 4. The value is wrapped in double quotes, which strip
   * removes on read.
   */
  private JsonContentProperty createContentProperty(final Page parentPage,
      final String key, final String value,
      final JsonContentProperty oldContentProperty)
  {
    final JsonContentProperty.ContentPropertyBuilder builder =
        JsonContentProperty.builder();
    if (oldContentProperty != null)
    {
      builder.id(oldContentProperty.getId());

      final Version oldVersion = oldContentProperty.getVersion();
      // If the fetched property carries no version, none is set on the builder.
      if (oldVersion != null)
      {
        final Version newVersion =
            Version.builder(oldVersion).number(oldVersion.getNumber() + 1)
                .build();
        builder.version(newVersion);
      }
    }

    final JsonContentProperty property =
        builder.key(key).value(new JsonString('"' + value + '"')).content(
                Content.builder(ContentType.PAGE, parentPage.getId()).build())
            .build();
    return property;
  }
}
