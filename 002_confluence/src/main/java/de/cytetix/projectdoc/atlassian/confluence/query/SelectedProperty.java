package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Represents a property selected in the structured project documentation macro.
 *
 * <p>
 * The string representation is the property name with an optional {@code +} base
 * link to the document or leaf document. An equal {@code -} sign alters the
 * behaviour trying to link to the deep document whenever a matching property
 * name could be found.
 * </p>
 */
public final class SelectedProperty
{
  // ******************************** Members **********************************

  /** The name of the property in the structured documentation. */
  private final SelectedPropertyPath name;

  /** How to render a link. */
  private final LinkType link;

  /** The template to render the property content. */
  private final RenderTemplate template;

  private final SelectFunction function;

  // **************************** Initialization ********************************

  private SelectedProperty(final String name, final LinkType link)
  {
    this(name, link, SelectFunction.NONE);
  }

  private SelectedProperty(final String name, final LinkType link,
      final SelectFunction function)
  {
    this(name, link, null, function);
  }

  SelectedProperty(final String name, final LinkType link,
      final RenderTemplate template)
  {
    this(name, link, template, SelectFunction.NONE);
  }

  private SelectedProperty(final String name, final LinkType link,
      final RenderTemplate template, final SelectFunction function)
  {
    this.name = SelectedPropertyPath.fromString(name);
    this.link = link;
    this.template = template;
    this.function = function;
  }

  // ******************************** Methods **********************************

  /**
   * Creates a property from the given string.
   * <p>
   * The string has an optional link modifier at the end.
   * </p>
   * <p>
   * Under certain conditions the string is a template. The template information
   * is used to render the property value.
   * </p>
   * 
   * @param propertyName
   *          the name of the property to select.
   * @param selectString
   *          the definition of the selected property as given by the page
   *          source.
   * @return the property created from the given String.
   */
  public static final SelectedProperty fromString(final String propertyName,
      final String selectString)
  {
    // A string of one character or an empty string skips all suffix parsing below and is used as
    // the name unchanged with no link.
    final int index = selectString.length() - 1;
    if (index > 0)
    {
      // A leading '#' marks a template, which is parsed instead of looking at the link or function
      // suffix.
      if (selectString.charAt(0) != '#')
      {
        final char last = selectString.charAt(index);
        final LinkType link = LinkType.from(last);

        final SelectFunction function =
            SelectFunction.fromString(selectString);
        final String name;
        // If the last character is neither a link marker nor '-', the function suffix, if any, is
        // stripped; otherwise the last character is always dropped.
        if (!link.isLink() && last != '-')
        {
          name = function.clean(selectString);
        }
        else
        {
          name = selectString.substring(0, index);
        }

        // Without an explicit link marker, a property whose name equals the given property name is
        // linked to the leaf page, unless the '-' suffix turns that off.
        return new SelectedProperty(name,
            link.isLink() ? link
                : (last != '-' && propertyName.equalsIgnoreCase(name))
                    ? LinkType.LINK_TO_LEAF : LinkType.NO_LINK,
            function);
      }
      else
      {
        final SelectedProperty property =
            SelectTemplateParser.parseTemplate(selectString);
        if (property != null)
        {
          return property;
        }
      }
    }

    // Also reached when a '#' string is not a valid template, so the raw string, marker included,
    // becomes the name.
    return new SelectedProperty(selectString, LinkType.NO_LINK);
  }

  /**
   * Checks for each string in a list whether it is the name of a property.
   * <p>
   * Also checks whether a base link is to be generated for the property.
   * </p>
   *
   * @param propertyName
   *          the name of the property to select.
   * @param properties
   *          the list of string definitions.
   * @return a list of {@link SelectedProperty} for the given properties.
   */
  public static List<SelectedProperty> fromString(final String propertyName,
      final List<String> properties)
  {
    final List<SelectedProperty> list =
        new ArrayList<SelectedProperty>(properties.size());
    for (final String propertyString : properties)
    {
      final SelectedProperty property = fromString(propertyName,
          propertyString);
      list.add(property);
    }
    return list;
  }

  /**
   * Returns the identifier of the property used for deep links.
   *
   * @return the identifier of the property used for deep links.
   */
  public String getDeepLink()
  {
    return name.getId();
  }

  /**
   * Returns the name of the property to render.
   *
   * @return the name of the property to render.
   */
  public String getLocalPropertyName()
  {
    return name.getLocalPropertyName();
  }

  /**
   * Returns a list with the complete path to the property in reverse order.
   *
   * @return a list with the complete path to the property in reverse order.
   */
  public List<String> getPropertyNames()
  {
    return name.getPropertyNames();
  }

  /**
   * Returns the name of the property to render.
   * <p>
   * In contrast to {@link #getLocalPropertyName()}, this does not return the
   * name defined in the select string, but the name for render output taking
   * specified property paths into consideration. If no path is specified, the
   * result will be the same as the local name.
   * </p>
   *
   * @return the name of the property to render taking paths into consideration.
   */
  public String getEffectivePropertyName()
  {
    return name.getEffectivePropertyName();

  }

  /**
   * Renders the value of this property in a given document as HTML fragment.
   *
   * @param pathContext
   *          the context of the property path.
   * @param rootContext
   *          the context of the source document the resulting document
   *          fragment(s) will be attached to. This is necessary to post-process
   *          macros in the fragments.
   * @param rootDocument
   *          the document to retrieve the properties for based on this property
   *          definition.
   * @return the document property holding the requested value or {@code null}
   */
  public DocumentProperty getRenderedProperty(
      final SelectedPropertyPath.PathContext pathContext,
      final ConversionContext rootContext, final PropertiesDocument rootDocument)
  {
    final DocumentProperty property =
        name.fetchProperty(pathContext, rootContext, rootDocument);
    return property;
  }

  public SelectedPropertyPath.SelectedRenderedProperty getSelectedRenderedProperty(
      final SelectedPropertyPath.PathContext pathContext,
      final ConversionContext rootContext,
      final PropertiesDocument rootDocument)
  {
    final SelectedPropertyPath.SelectedRenderedProperty property =
        name.fetchSelectedProperty(pathContext, rootContext, rootDocument);
    return property;
  }

  /**
   * Returns whether a link is to be rendered or not for the table subject to
   * this selected property.
   *
   * @return {@code true} if a link is to be rendered; {@code false} otherwise.
   */
  public boolean isLink()
  {
    return link.isLink();
  }

  /**
   * Returns whether a link should be generated to the leaf page or to the deep
   * link, if existent.
   *
   * @return {@code true} if the leaf document must be linked to; {@code false}
   *         otherwise.
   */
  public boolean isLinkToLeaf()
  {
    return link.isLinkToLeaf();
  }

  /**
   * Returns the optional template used to render the selected property.
   *
   * @return the optional template used to render the selected property.
   */
  public RenderTemplate getTemplate()
  {
    return template;
  }

  public SelectFunction getFunction()
  {
    return function;
  }

  // **************************** Methods of Object ********************************

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    // Only the '+' marker is shown for any link type, so this text does not always round-trip
    // through fromString.
    return name + (link.isLink() ? "+" : "")
        + (function != null ? function.getId() : "");
  }

  public void addPropertyPathTo(@Nullable final Set<String> refs)
  {
    if (refs != null)
    {
      name.addPropertyPathTo(refs);
    }
  }
}
