/*
 * Adapts a projectdoc document, and optionally a space admin console, to TemplateProperties so
 * that template placeholders resolve to rendered property values. Each lookup asks the document
 * first. With a path context it follows a property path; without one it looks the property up
 * directly and renders it in place. A name that matches no property is then tried as a transcluded
 * section of the page. The console's space property is consulted only when the document gives no
 * usable value, for example when the value still holds a placeholder.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DefaultPageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.PathContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.SelectedRenderedProperty;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

/**
 * Wraps a document or a space admin console to retrieve property values and
 * implements {@link TemplateProperties}.
 */
public class RenderingTemplatePropertiesAdapter implements TemplateProperties
{
  // ********************************* Fields *********************************

  private final SpaceAdminConsole console;

  private final ProjectdocPropertiesDocumentFacade document;

  private final ConversionContext conversionContext;

  private final FragmentRenderer renderer;

  /**
   * When set, names are resolved as property paths that may cross documents; when null, each name
   * is a plain property of the wrapped document.
   */
  private final PathContext pathContext;

  // ****************************** Constructors ******************************

  public RenderingTemplatePropertiesAdapter(
      final SpaceAdminConsole console,
      final ProjectdocPropertiesDocumentFacade document,
      final ConversionContext baseContext, final FragmentRenderer renderer,
      final PathContext pathContext)
  {
    this.console = console;
    this.document = document;
    // The document's own context is derived once from the base context and reused by every lookup
    // and render below, so the constructor needs a non-null document.
    this.conversionContext = document.createContext(baseContext);
    this.renderer = renderer;
    this.pathContext = pathContext;
  }

  public RenderingTemplatePropertiesAdapter(
      final ProjectdocPropertiesDocumentFacade document,
      final ConversionContext baseContext, final FragmentRenderer renderer,
      final PathContext pathContext)
  {
    this(null, document, baseContext, renderer, pathContext);
  }

  // ********************************* Methods *********************************

  /**
   * {@inheritDoc}
   * 
   * @see TemplateProperties#getProperty(java.lang.String)
   */
  public DocumentProperty getProperty(final String propertyName)
  {
    // Unwraps the selected property, so this lookup follows the same document, section and space
    // fallbacks as getSelectedProperty.
    final SelectedRenderedProperty property =
        getSelectedProperty(propertyName);
    if (property != null)
    {
      return property.getProperty();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see TemplateProperties#getSelectedPath(java.lang.String)
   */
  public SelectedPropertyPath getSelectedPath(final String propertyName)
  {
    SelectedPropertyPath defaultProperty = null;

    // The path object parsed here is the one that is filled and returned, whichever branch below
    // succeeds.
    final SelectedPropertyPath propertyPath = SelectedPropertyPath
        .fromString(propertyName);

    if (document != null)
    {
      final SelectedRenderedProperty property;
      // A fresh child context is derived for each path fetch rather than reusing the stored one
      // directly.
      if (pathContext != null)
      {
        final ConversionContext context =
            document.createContext(conversionContext);
        property =
            propertyPath.fetchSelectedProperty(pathContext, context, document);
      }
      else
      {
        final DocumentProperty documentProperty =
            document.getProperty(propertyName);
        // Section properties are skipped here so that they are read through the page transclusion
        // below instead; getSelectedProperty does not skip them.
        if (documentProperty != null && !documentProperty.isSection())
        {
          // Rendering stores the rendered value on the property itself, so later calls to
          // getRenderedValue see it.
          documentProperty.renderAndSet(conversionContext, renderer);
          property = SelectedRenderedProperty.createDocumentProperty(document,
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
          // A path fetched through the path context already carries its elements; only a direct
          // lookup must add its single property as both the only element and the target.
          if (pathContext == null)
          {
            propertyPath.getPathElements().add(property);
            propertyPath.setProperty(property);
          }
          return propertyPath;
        }
      }
      else
      {
        // No property of that name exists, so the name is tried as the HTML id of a section on the
        // page.
        final Page page = document.getPage();
        if (page != null)
        {
          final String htmlId =
              EncodingUtils.normalizeHtmlElementId(conversionContext,
                  propertyName);
          // Any failure while transcluding counts as "not found", and the lookup continues with
          // the space property.
          try
          {
            final DocumentPropertyValue propertyValue =
                renderer.renderTransclusion(conversionContext, htmlId, page,
                    new DefaultPageFragmentNormalizer(true));
            if (propertyValue != null)
            {
              final DocumentProperty documentProperty =
                  DocumentProperty.createSection(propertyName, propertyValue);
              return createSelectedPath(propertyPath, documentProperty, false);
            }
          }
          catch (final Exception ex)
          {
            // Never mind.
          }
        }
      }

      // Reached when the property's value still holds a placeholder or nothing was found; the bare
      // parsed path is the fallback unless the console supplies a value.
      defaultProperty = propertyPath;
    }
    if (console != null)
    {
      final SpaceProperty spaceProperty = console.getProperty(propertyName);
      if (spaceProperty == null)
      {
        return defaultProperty;
      }
      // A space property replaces the document fallback, even when the document had a property
      // whose value holds a placeholder.
      return createSelectedPath(propertyPath, spaceProperty.getProperty(), true);
    }
    return defaultProperty;
  }

  /**
   * Mutates the given path: the new element is appended and also set as the target, so the path
   * must not be shared with another lookup.
   */
  private SelectedPropertyPath createSelectedPath(
      final SelectedPropertyPath propertyPath,
      final DocumentProperty property, final boolean isSpace)
  {
    // Space properties are created without a document, while document properties are bound to the
    // wrapped document.
    final SelectedRenderedProperty selectedProperty = isSpace
        ? SelectedRenderedProperty.createSpaceProperty(property)
        : SelectedRenderedProperty
            .createDocumentProperty(document, property);
    propertyPath.getPathElements().add(selectedProperty);
    propertyPath.setProperty(selectedProperty);
    return propertyPath;
  }

  /**
   * {@inheritDoc}
   * 
   * @see TemplateProperties#getSelectedProperty(java.lang.String)
   */
  public SelectedRenderedProperty getSelectedProperty(final String propertyName)
  {
    SelectedRenderedProperty defaultProperty = null;

    if (document != null)
    {
      final SelectedRenderedProperty property;
      // Same resolution order as getSelectedPath, but only the final selected property is
      // returned, not the path leading to it.
      if (pathContext != null)
      {
        final SelectedPropertyPath propertyPath = SelectedPropertyPath
            .fromString(propertyName);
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
          documentProperty.renderAndSet(conversionContext, renderer);
          property = SelectedRenderedProperty.createDocumentProperty(document,
                  documentProperty);
        }
        else
        {
          property = null;
        }
      }
      if (property != null)
      {
        // A value that still holds a placeholder is not returned directly; the console may
        // override it, and otherwise it is still returned as the fallback below.
        if (!property.hasValuePlaceholder())
        {
          return property;
        }
      }
      else
      {
        final Page page = document.getPage();
        if (page != null)
        {
          final String htmlId =
              EncodingUtils.normalizeHtmlElementId(conversionContext,
                  propertyName);
          try
          {
            final DocumentPropertyValue propertyValue =
                renderer.renderTransclusion(conversionContext, htmlId, page,
                    new DefaultPageFragmentNormalizer(true));
            if (propertyValue != null)
            {
              final DocumentProperty documentProperty =
                  DocumentProperty.createSection(propertyName, propertyValue);
              return SelectedRenderedProperty.createDocumentProperty(document,
                  documentProperty);
            }
          }
          catch (final Exception ex)
          {
            // Never mind.
          }
        }
      }

      // Holds either null or the placeholder-valued property found above.
      defaultProperty = property;
    }
    if (console != null)
    {
      final SpaceProperty spaceProperty = console.getProperty(propertyName);
      if (spaceProperty == null)
      {
        return defaultProperty;
      }
      final DocumentProperty property = spaceProperty.getProperty();
      // A space entry without a property keeps the document fallback instead of returning an empty
      // wrapper.
      if (property != null)
      {
        return SelectedRenderedProperty.createSpaceProperty(property);
      }
    }
    return defaultProperty;
  }

  /**
   * {@inheritDoc}
   * 
   * @see TemplateProperties#getUrlPath()
   */
  public String getUrlPath()
  {
    // The document's URL wins; the space URL is used only when there is no document.
    if (document != null)
    {
      return document.getUrlPath();
    }
    else if (console != null)
    {
      final Space space = console.getSpace();
      if (space != null)
      {
        return space.getUrlPath();
      }
    }
    return null;
  }
}
