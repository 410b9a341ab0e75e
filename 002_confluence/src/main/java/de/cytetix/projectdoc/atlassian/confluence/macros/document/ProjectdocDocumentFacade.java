/*
 * Resolves the projectdoc document behind the page or entity being rendered and wraps it with its
 * Confluence document and doctype value, so macros can read properties without handling null
 * themselves. The factory with a fetcher first builds a Confluence document from the conversion
 * context, then asks the document service for the stored document and falls back to a request-time
 * parse. On success it hands off to the i18n factory, which reads the doctype property and writes
 * it into the conversion context. When nothing resolves, the facade holds no document, and every
 * accessor that needs one returns null.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProjectdocDocumentFacade
{
  private static final Logger LOG =
      LoggerFactory.getLogger(ProjectdocDocumentFacade.class);

  private final ProjectdocDocumentService projectdocService;

  /**
   * Null when the conversion context yields no Confluence document; the fallback constructor call
   * below passes it through unchanged.
   */
  private final ConfluenceDocument confluenceDocument;

  /**
   * Null when neither the service nor the request-time fetcher produced a document; every accessor
   * checks this before delegating.
   */
  @Nullable
  private final ProjectdocDocument document;

  /**
   * Raw doctype property value, which may be blank: the i18n factory stores a blank value here
   * even though it writes "none" into the context.
   */
  private final String doctype;

  private ProjectdocDocumentFacade(
      final ProjectdocDocumentService projectdocService,
      final ConfluenceDocument confluenceDocument,
      @Nullable final ProjectdocDocument document, final String doctype)
  {
    this.projectdocService = projectdocService;
    this.confluenceDocument = confluenceDocument;
    this.document = document;
    this.doctype = doctype;
  }

  /**
   * Passes a null fetcher, so a page without a stored document gets an empty facade instead of a
   * request-time parse.
   */
  public static ProjectdocDocumentFacade createDocumentFacade(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService projectdocService,
      final ConversionContext context, final I18NBean i18n)
  {
    return createDocumentFacade(spaceAdminCenter, projectdocService, null,
        context, i18n);
  }

  public static ProjectdocDocumentFacade createDocumentFacade(
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService projectdocService,
      final RequestTimeDocumentFetcher fetcher, final ConversionContext context,
      final I18NBean i18n)
  {
    final ConfluenceDocument confluenceDocument =
        projectdocService.createConfluenceDocument(context);
    if (confluenceDocument != null)
    {
      // Properties are loaded against the context created by the Confluence document, while the
      // caller's context is the one that later receives the doctype property.
      final ConversionContext conversionContext =
          confluenceDocument.createContext();
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);

      final ProjectdocDocument projectdocDocument =
          projectdocService.getDocumentFor(spaceAdminCenter,
              confluenceDocument, loadContext);
      if (projectdocDocument != null)
      {
        return createDocumentFacade(projectdocService, context, i18n,
            confluenceDocument, projectdocDocument);
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("No projectdoc confluenceDocument found for page: "
              + confluenceDocument.getDisplayTitle());
        }
        // The request-time parse runs only after the service returned null and only if a fetcher
        // was supplied.
        if (fetcher != null)
        {
          final ProjectdocDocument draftDocument =
              fetcher.parseAtRequestTime(confluenceDocument, loadContext);
          if (draftDocument != null)
          {
            return createDocumentFacade(projectdocService, context, i18n,
                confluenceDocument, draftDocument);
          }
        }
      }
    }
    else if (LOG.isDebugEnabled())
    {
      // Only logs what the context held, to explain why no Confluence document could be built.
      final Object entity = context.getEntity();
      if (entity != null)
      {
        LOG.debug("Entity of type '{}' found in context.", entity.getClass()
            .getName());
      }
      else
      {
        LOG.debug("No entity found in context.");
      }
    }

    // Reached when nothing resolved; both document and doctype are null, and the Confluence
    // document may be null too.
    return new ProjectdocDocumentFacade(projectdocService, confluenceDocument,
        null, null);
  }

  /**
   * Example: a doctype property "topic" sets the context property to "topic" and the facade
   * doctype to "topic"; a blank value sets the context to "none" but keeps the blank value in the
   * facade; a missing property leaves the context untouched and the doctype null.
   */
  public static ProjectdocDocumentFacade createDocumentFacade(
      final ProjectdocDocumentService projectdocService,
      final ConversionContext context, final I18NBean i18n,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument projectdocDocument)
  {
    // The property is looked up under the translated name for this key, not under the key itself.
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    final DocumentProperty docProperty =
        projectdocDocument.getProperty(doctypeName);
    if (docProperty != null)
    {
      final String originalValue = docProperty.getOriginalValue();
      if (StringUtils.isNotBlank(originalValue))
      {
        context.setProperty("projectdoc.doctype.common.doctype",
            originalValue);
      }
      else
      {
        context.setProperty("projectdoc.doctype.common.doctype", "none");
      }

      return new ProjectdocDocumentFacade(projectdocService, confluenceDocument,
          projectdocDocument, originalValue);
    }

    return new ProjectdocDocumentFacade(projectdocService, confluenceDocument,
        projectdocDocument, null);
  }

  /**
   * Builds the facade directly, with no property lookup and no change to any conversion context.
   */
  public static ProjectdocDocumentFacade createDocumentFacade(
      final ProjectdocDocumentService projectdocService,
      final ConfluenceDocument confluenceDocument,
      final ProjectdocDocument projectdocDocument, final String doctype)
  {
    return new ProjectdocDocumentFacade(projectdocService, confluenceDocument,
        projectdocDocument, doctype);
  }

  /**
   * Null when no document is held.
   */
  @Nullable
  public Long getId()
  {
    if (document != null)
    {
      return document.getConfluenceDocumentId();
    }

    return null;
  }

  public ProjectdocDocumentService getProjectdocService()
  {
    return projectdocService;
  }

  @Nullable
  public String getDoctype()
  {
    return doctype;
  }

  public ConfluenceDocument getConfluenceDocument()
  {
    return confluenceDocument;
  }

  /**
   * Returns the wrapped document's delegate, not the wrapped document itself.
   */
  @Nullable
  public ProjectdocDocument getDelegate()
  {
    if (document != null)
    {
      return document.getDelegate();
    }

    return null;
  }

  @Nullable
  public ProjectdocDocument getProjectdocDocument()
  {
    return document;
  }

  /**
   * Builds a new properties document on each call.
   */
  @Nullable
  public PropertiesDocument createPropertiesDocument()
  {
    if (document != null)
    {
      return new PropertiesDocument(confluenceDocument, document);
    }

    return null;
  }

  /**
   * Null both when no document is held and when the document lacks the property.
   */
  @Nullable
  public String getPropertyValue(final String propertyName)
  {
    if (document != null)
    {
      final DocumentProperty property = document.getProperty(propertyName);
      if (property != null)
      {
        return property.getOriginalValue();
      }
    }

    return null;
  }

  /**
   * Returns null like the value accessor, although it is not marked nullable.
   */
  public DocumentProperty getProperty(final String propertyName)
  {
    if (document != null)
    {
      final DocumentProperty property = document.getProperty(propertyName);
      return property;
    }

    return null;
  }

  @Nullable
  public Boolean getPropertyValueAsBoolean(final String propertyName)
  {
    final String propertyValueString = getPropertyValue(propertyName);
    if (propertyValueString != null)
    {
      // Example: "TRUE" or "true" gives true, while "yes" or "1" gives false; null is returned
      // only when the value is missing.
      return Boolean.parseBoolean(propertyValueString);
    }

    return null;
  }
}
