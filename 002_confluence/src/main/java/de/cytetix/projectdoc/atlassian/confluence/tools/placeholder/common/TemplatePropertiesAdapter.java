package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.PathContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.SelectedRenderedProperty;

/**
 * An adapter providing {@link TemplateProperties} to either an atomic
 * {@link DocumentProperty} or pointing to the property of a
 * {@link ProjectdocPropertiesDocumentFacade document}. The properties of the
 * {@link SpaceAdminConsole space console} (from which the document is derived)
 * are incorporated after the local document properties.
 */
public class TemplatePropertiesAdapter implements TemplateProperties
{
  // --- members --------------------------------------------------------------

  private final PathContext pathContext;

  private final SpaceAdminConsole console;

  /**
   * The context of the rendering.
   */
  private final ConversionContext conversionContext;

  /**
   * A document with local properties, fore instance derived from the entity
   * rendered by the {@link #conversionContext}.
   */
  private final ProjectdocPropertiesDocumentFacade document;

  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param pathContext
   *          the context for paths in property values.
   * @param console
   *          the space admin console providing space properties. May be
   *          {@code null}.
   * @param conversionContext
   *          the conversion context for the rendering.
   * @param document
   *          a document with local properties. May be {@code null}.
   */
  public TemplatePropertiesAdapter(final PathContext pathContext,
      final SpaceAdminConsole console,
      final ConversionContext conversionContext,
      final ProjectdocPropertiesDocumentFacade document)
  {
    // The console and the document may both be null; every lookup below checks them before use,
    // and a null pair makes every lookup return null.
    this.pathContext = pathContext;
    this.console = console;
    this.conversionContext = conversionContext;
    this.document = document;
  }

  /**
   * Convenience constructor for the scenario providing only document properties
   * without taking space properties into account.
   * 
   * @param pathContext
   *          the context for paths in property values.
   * @param conversionContext
   *          the conversion context for the rendering.
   * @param document
   *          a document with local properties. May be {@code null}.
   */
  public TemplatePropertiesAdapter(final PathContext pathContext,
      final ConversionContext conversionContext,
      final ProjectdocPropertiesDocumentFacade document)
  {
    // Without a console no space property is consulted, so document values that still hold
    // placeholders are returned as they are.
    this(pathContext, null, conversionContext, document);
  }

  // --- business -------------------------------------------------------------

  /**
   * Delegates getting the property either to the document or the space.
   * Default values from the document are taken over space values.
   * 
   * @param propertyName
   *          the name of the property.
   * @return the property.
   * @throws UnsupportedOperationException
   *           if the operation is not supported.
   */
  @Override
  public DocumentProperty getProperty(final String propertyName)
      throws UnsupportedOperationException
  {
    // A document value that still holds a placeholder is kept only as a fallback: a space property
    // wins over it, while a document value without a placeholder wins over the space.
    DocumentProperty defaultProperty = null;

    if (document != null)
    {
      final DocumentProperty property = document.getProperty(propertyName);

      if (property != null)
      {
        // The property is expected to always carry a value, because it is dereferenced without a
        // null check.
        if (!property.getValue().hasPlaceholder())
        {
          return property;
        }

        defaultProperty = property;
      }
    }

    if (console != null)
    {
      final SpaceProperty spaceProperty = console.getProperty(propertyName);
      if (spaceProperty != null)
      {
        // A space property is returned as it stands, even if its own value holds a placeholder.
        return spaceProperty.getProperty();
      }
    }

    // Null when neither source defines the name, otherwise the document value that still holds a
    // placeholder.
    return defaultProperty;
  }

  @Override
  public SelectedPropertyPath getSelectedPath(final String propertyName)
      throws UnsupportedOperationException
  {
    SelectedPropertyPath defaultProperty = null;

    // The path is parsed once and the same instance is filled by the document lookup and then by
    // the space fallback.
    final SelectedPropertyPath propertyPath =
        SelectedPropertyPath.fromString(propertyName);

    if (document != null)
    {
      // With a path context the name is resolved as a full path; without one it is taken as a
      // plain property name.
      if (pathContext != null)
      {
        final ConversionContext context =
            document.createContext(conversionContext);
        propertyPath.fetchSelectedProperty(pathContext, context, document);
      }
      else
      {
        final DocumentProperty property = document.getProperty(propertyName);
        if (property != null)
        {
          createSelectedPath(propertyPath, property, false);
        }
      }

      final SelectedRenderedProperty property = propertyPath.getProperty();
      if (property != null)
      {
        if (!property.hasValuePlaceholder())
        {
          return propertyPath;
        }
      }

      // Reached even when no property was found, so a non-null path is returned whenever a
      // document is set.
      defaultProperty = propertyPath;
    }

    if (console != null)
    {
      final SpaceProperty spaceProperty = console.getProperty(propertyName);
      // If the console has no such property, the document's path is returned; that path may hold
      // no property.
      if (spaceProperty == null)
      {
        return defaultProperty;
      }

      final DocumentProperty property = spaceProperty.getProperty();
      if (property != null)
      {
        // The space element is appended to the same path, so it may follow a document element that
        // was already added.
        createSelectedPath(propertyPath, property, true);

        return propertyPath;
      }
    }

    return defaultProperty;
  }

  /**
   * Adds the element to the path and marks it as the selected property; the given path is changed
   * in place and returned.
   */
  private SelectedPropertyPath createSelectedPath(
      final SelectedPropertyPath propertyPath, final DocumentProperty property,
      final boolean isSpace)
  {
    final SelectedRenderedProperty selectedProperty =
        isSpace
            ? SelectedRenderedProperty.createSpaceProperty(property)
            : SelectedRenderedProperty.createDocumentProperty(document,
                property);
    propertyPath.getPathElements().add(selectedProperty);
    propertyPath.setProperty(selectedProperty);
    return propertyPath;
  }

  /**
   * Looks up the selected property in the document. If it does not exist, it is
   * fetched in the space properties.
   * 
   * @param propertyName
   *          the name of the property without prefix.
   * @return the property that is searched or {@code null} if no such property
   *         is defined.
   */
  @Override
  public SelectedRenderedProperty getSelectedProperty(
      final String propertyName) throws UnsupportedOperationException
  {
    // Same precedence as getProperty: a document property without a placeholder wins, then the
    // space property, then the document property that still holds a placeholder.
    SelectedRenderedProperty defaultProperty = null;

    if (document != null)
    {
      final SelectedRenderedProperty property;
      if (pathContext != null)
      {
        final SelectedPropertyPath propertyPath =
            SelectedPropertyPath.fromString(propertyName);
        final ConversionContext context =
            document.createContext(conversionContext);
        property =
            propertyPath.fetchSelectedProperty(pathContext, context, document);
      }
      else
      {
        final DocumentProperty documentProperty =
            document.getProperty(propertyName);
        if (documentProperty != null)
        {
          property =
              SelectedRenderedProperty.createDocumentProperty(document,
                  documentProperty);
        }
        else
        {
          property = null;
        }
      }

      if (property != null)
      {
        if (!property.hasValuePlaceholder())
        {
          return property;
        }

        defaultProperty = property;
      }
    }

    if (console != null)
    {
      final SpaceProperty spaceProperty = console.getProperty(propertyName);
      // A console without the property ends the lookup with the document fallback.
      if (spaceProperty == null)
      {
        return defaultProperty;
      }

      final DocumentProperty property = spaceProperty.getProperty();
      if (property != null)
      {
        return SelectedRenderedProperty.createSpaceProperty(property);
      }
    }

    return defaultProperty;
  }

  /**
   * Returns the path of the document. If no document is set, the path of the
   * space of the space console is returned.
   * 
   * @return the URL path or {@code null} if neither is available.
   */
  @Override
  public String getUrlPath()
  {
    // If a document is set, its URL path is returned even when it is null, and the space is not
    // consulted.
    if (document != null)
    {
      final String urlPath = document.getUrlPath();

      return urlPath;
    }

    if (console != null)
    {
      final Space space = console.getSpace();
      if (space != null)
      {
        final String urlPath = space.getUrlPath();

        return urlPath;
      }
    }

    return null;
  }

  // --- object --------------------------------------------------------------

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();

    // The conversion context must be non-null here, unlike in BaseTemplateHandler.toString.
    final ContentEntityObject entity = conversionContext.getEntity();
    if (entity != null)
    {
      buffer.append("Conversion context for '")
          .append(conversionContext.getSpaceKey()).append('.')
          .append(entity.getDisplayTitle()).append("' (")
          .append(entity.getIdAsString()).append(").");
    }

    buffer.append("\n  Space Console: ").append(console);
    buffer.append("\n  Document: ").append(document);

    return buffer.toString();
  }
}
