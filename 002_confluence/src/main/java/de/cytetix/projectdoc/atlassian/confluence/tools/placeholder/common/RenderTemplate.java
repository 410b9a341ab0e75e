package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceId;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.SelectedRenderedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.rendering.RenderingConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * A template to render content. The content template can contain placeholders in
 * the syntax {@code ${<property-name>}}. The outer text of a template that is
 * not part of a placeholder is left unchanged and used verbatim.
 */
public class RenderTemplate
{
  // ********************************* Fields *********************************

  /**
   * The source specification of the render template.
   */
  private final String specification;

  /**
   * Ordered parts of the compiled template; labels and placeholders alternate as they appear in
   * the specification, and rendering walks them in this order.
   */
  private final List<Element> elements = new ArrayList<Element>(16);

  // ******************************* Constructors *****************************

  /**
   * The default constructor.
   * 
   * @param specification
   *          the source specification of this template.
   */
  private RenderTemplate(final String specification)
  {
    this.specification = specification;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Actual parts of the template.
   */
  private static interface Element
  {
    // **************************** Attribute ******************************

    /**
     * Returns the string representation of this element.
     * 
     * @param properties
     *          an optional list of property values.
     * @return the string representation.
     */
    String toString(TemplateProperties properties);

    /**
     * Renders the selected property associated with this element.
     * 
     * @param properties
     *          an optional list of property values.
     * @return the rendered value of this element or {@code null} if none exists.
     */
    SelectedPropertyPath.SelectedRenderedProperty renderSelectedProperty(
        TemplateProperties properties);

    /**
     * @return {@code true} if the value of this element should be rendered as a
     *         link.
     */
    boolean isLink();

    /**
     * Returns the selected path associated with this element.
     * 
     * @param templateProperties
     *          the properties as selected by the user.
     * @return the path.
     */
    SelectedPropertyPath getSelectedPath(TemplateProperties templateProperties);
  }

  /**
   * Literal text.
   */
  private static final class Label implements Element
  {
    // ********************************* Fields *******************************

    private final String label;

    // **************************** Constructors ****************************

    private Label(final String label)
    {
      this.label = label;
    }

    // ****************************** Methods *******************************

    public boolean isLink()
    {
      return false;
    }

    public String toString(final TemplateProperties properties)
    {
      return label;
    }

    public String toString()
    {
      return label;
    }

    public SelectedRenderedProperty renderSelectedProperty(
        final TemplateProperties properties)
    {
      return null;
    }

    public SelectedPropertyPath getSelectedPath(
        final TemplateProperties templateProperties)
    {
      return null;
    }
  }

  /**
   * Placeholder reference.
   */
  private static final class Placeholder implements Element
  {
    // ********************************* Fields *******************************

    private final boolean linked;

    private final String id;

    // **************************** Constructors ****************************

    private Placeholder(final boolean linked, final String id)
    {
      this.linked = linked;
      this.id = id;
    }

    // ****************************** Methods *******************************

    public boolean isLink()
    {
      return linked;
    }

    public String toString(final TemplateProperties properties)
    {
      if (properties != null)
      {
        final DocumentProperty property = properties.getProperty(id);
        if (property != null)
        {
          return property.getRenderedValue();
        }
      }
      // A missing property or missing values render as an empty string, never as the raw
      // placeholder.
      return "";
    }

    public SelectedRenderedProperty renderSelectedProperty(
        final TemplateProperties properties)
    {
      if (properties != null)
      {
        final SelectedRenderedProperty property = properties
            .getSelectedProperty(id);
        return property;
      }
      return null;
    }

    public SelectedPropertyPath getSelectedPath(
        final TemplateProperties properties)
    {
      if (properties != null)
      {
        final SelectedPropertyPath path = properties.getSelectedPath(id);
        return path;
      }
      return null;
    }

    public String toString()
    {
      return id;
    }
  }

  // ****************************** Factories ************************************

  /**
   * Creates a simple render template as a placeholder of the property with the
   * name provided.
   * 
   * @param propertyName
   *          the technical name property.
   * 
   * @return the created render template or {@code null} if the property is not
   *         specified.
   */
  @CheckForNull
  public static RenderTemplate create(final String propertyName)
  {
    return create(propertyName, false);
  }

  /**
   * Creates a simple render template as a placeholder of the property with the
   * name provided.
   * 
   * @param propertyName
   *          the technical name property.
   * @param link
   *          {@code true} if the value should be linked to the document,
   *          {@code false} otherwise.
   * 
   * @return the created render template or {@code null} if the property is not
   *         specified.
   */
  @CheckForNull
  public static RenderTemplate create(final String propertyName,
      final boolean link)
  {
    // Blank names produce no template rather than a placeholder that could never resolve.
    if (StringUtils.isBlank(propertyName))
    {
      return null;
    }

    final RenderTemplate template = new RenderTemplate(propertyName);
    final Placeholder placeholder = new Placeholder(link, propertyName);
    template.add(placeholder);
    return template;
  }

  /**
   * Creates a simple render template as a placeholder of the property with the
   * name provided.
   * 
   * @param property
   *          the selected property.
   * 
   * @return the created render template or {@code null} if the property is not
   *         specified.
   */
  @CheckForNull
  public static RenderTemplate create(final SelectedProperty property)
  {
    if (property == null)
    {
      return null;
    }
    final String name = property.getDeepLink();
    // A template attached to the property is used as it is; only a template created here gets the
    // placeholder of the property.
    final RenderTemplate template = calcTemplate(name, property);
    if (template == property.getTemplate())
    {
      return template;
    }
    final Placeholder placeholder =
        new Placeholder(property.isLink(), name);
    template.add(placeholder);
    return template;
  }

  private static RenderTemplate calcTemplate(final String name,
      final SelectedProperty property)
  {
    final RenderTemplate template = property.getTemplate();
    if (template != null)
    {
      return template;
    }

    return new RenderTemplate(name);
  }

  // ******************************** Methods ************************************

  /**
   * Compiles the render template specification given.
   * <p>
   * In case no place holder is found, {@code null} is returned.
   * </p>
   * 
   * @param specification
   *          the source specification.
   * 
   * @return the compile render template or {@code null} if no place holder is
   *         used.
   */
  @Nullable
  public static RenderTemplate compileToNull(final String specification)
  {
    final RenderTemplate template = compile(specification);
    // Any specification without a placeholder, including an empty one, maps to null, so callers
    // can tell plain text from a real template.
    if (template.hasPlaceholder())
    {
      return template;
    }

    return null;
  }

  /**
   * Compiles the render template specification given.
   * 
   * @param specification
   *          the source specification.
   * 
   * @return the compile render template.
   */
  public static RenderTemplate compile(final String specification)
  {
    final RenderTemplate template = new RenderTemplate(specification);

    // A null specification fails here with a NullPointerException; an empty one yields a template
    // without elements.
    final int length = specification.length();
    final StringBuilder buffer = new StringBuilder(length);

    boolean requiresEncoding = false;

    for (int i = 0; i < length; i++)
    {
      final char c = specification.charAt(i);

      final PlaceholderStart start = isPlaceholderStart(c, i, specification);

      if (start.start)
      {
        // The name runs from just after "${" or "$[" to the first matching closer, so a nested or
        // escaped closer is not supported. "${}" yields an empty name and still becomes a
        // placeholder.
        final String name =
            readPlaceholder((start.linked ? ']' : '}'), i + 2, specification);
        if (name != null)
        {
          // Flushes pending literal text before the placeholder so that element order matches the
          // source order; empty labels are never added.
          if (buffer.length() > 0)
          {
            final Label label =
                new Label(RenderingConfig.encodeLabel(false, buffer.toString()));
            template.add(label);
            buffer.setLength(0);
          }

          // Skips the two-character opener, the name and the closing delimiter; the loop's own
          // increment covers the last one. For "${ab}" at i = 0 the name is "ab", i becomes 4 (the
          // '}'), and the next pass starts at 5.
          i = i + name.length() + 2;
          final Placeholder placeholder =
              new Placeholder(start.linked, name);
          template.add(placeholder);
        }
        else
        {
          // No closer follows, so the '$' is kept as literal text and the next character is
          // scanned normally.
          buffer.append(c);
        }
      }
      else
      {
        buffer.append(c);
      }
    }

    // Trailing literal text after the last placeholder, or the whole specification if it held
    // none.
    if (buffer.length() > 0)
    {
      final Label label =
          new Label(RenderingConfig.encodeLabel(false, buffer.toString()));
      template.add(label);
    }

    return template;
  }

  private static final class PlaceholderStart
  {
    private final boolean linked;

    private final boolean start;

    private PlaceholderStart(final boolean linked, final boolean start)
    {
      this.linked = linked;
      this.start = start;
    }
  }

  private static PlaceholderStart isPlaceholderStart(final char c,
      final int currentPos, final String specification)
  {
    boolean linked = false;
    boolean start = false;
    // The length check keeps a trailing '$' from reading past the end; such a '$' is treated as
    // literal text.
    if (c == '$' && specification.length() > currentPos + 1)
    {
      final char delimiter = specification.charAt(currentPos + 1);
      if (delimiter == '{')
      {
        start = true;
      }
      else if (delimiter == '[')
      {
        // "$[" marks a placeholder whose value is rendered as a link, and it closes with ']'
        // rather than '}'.
        linked = true;
        start = true;
      }
    }
    return new PlaceholderStart(linked, start);
  }

  private static String readPlaceholder(final char endChar,
      final int startPosition, final String specification)
  {
    final int index = specification.indexOf(endChar, startPosition);
    if (index != -1)
    {
      return specification.substring(startPosition, index);
    }
    return null;
  }

  /**
   * Renders the placeholders of this template.
   * 
   * @param templateProperties
   *          the templateProperties used to render the placeholders.
   * @return the string with the placeholders replaced by the values provided.
   * 
   * @see #renderToString(ConversionContext, I18NBean, TemplateProperties)
   */
  public String renderToString(final TemplateProperties templateProperties)
  {
    return renderToString(null, null, null, templateProperties);
  }

  /**
   * Renders the placeholders of this template.
   * 
   * @param conversionContext
   *          the optional conversion context.
   * @param i18n
   *          the i18n bean to translate titles, etc.
   * @param templateProperties
   *          the templateProperties used to render the placeholders.
   * @return the string with the placeholders replaced by the values provided.
   * 
   * @see #renderToString(ConversionContext, I18NBean, String,
   *      TemplateProperties)
   */
  public String renderToString(final ConversionContext conversionContext,
      final I18NBean i18n, final TemplateProperties templateProperties)
  {
    return renderToString(conversionContext, i18n, null, templateProperties);
  }

  /**
   * Renders the placeholders of this template.
   * 
   * @param conversionContext
   *          the optional conversion context.
   * @param baseUrl
   *          the base url to use for links.
   * @param templateProperties
   *          the templateProperties used to render the placeholders.
   * @return the string with the placeholders replaced by the values provided.
   * 
   * @see #renderToString(ConversionContext, I18NBean, String,
   *      TemplateProperties)
   */
  public String renderToString(final ConversionContext conversionContext,
      final String baseUrl, final TemplateProperties templateProperties)
  {
    final LinkBuffer buffer =
        render(conversionContext, null, baseUrl, templateProperties);
    return buffer.toString();
  }

  /**
   * Renders the placeholders of this template. If relative links should be
   * produced, the base URL should be provided. Values from properties should
   * then be written as tooltips to the respective <a> tags.
   * 
   * @param conversionContext
   *          the optional conversion context.
   * @param i18n
   *          the i18n bean to translate titles, etc.
   * @param baseUrl
   *          the base url to use for links.
   * @param templateProperties
   *          the templateProperties used to render the placeholders.
   * @return the string with the placeholders replaced by the values provided.
   * 
   * @see #render(ConversionContext, I18NBean, String, TemplateProperties,
   *      LinkBuffer)
   */
  public String renderToString(final ConversionContext conversionContext,
      final I18NBean i18n, final String baseUrl,
      final TemplateProperties templateProperties)
  {
    final LinkBuffer buffer =
        render(conversionContext, i18n, baseUrl, templateProperties);
    return buffer.toString();
  }

  /**
   * Renders the placeholders of this template.
   * 
   * @param conversionContext
   *          the optional conversion context.
   * @param i18n
   *          the i18n bean to translate titles, etc.
   * @param baseUrl
   *          the base url to use for links.
   * @param templateProperties
   *          the properties used to render the placeholders.
   * @return the string with the placeholders replaced by the values provided.
   * 
   * @see #render(ConversionContext, I18NBean, String, TemplateProperties,
   *      LinkBuffer)
   */
  public LinkBuffer render(final ConversionContext conversionContext,
      final I18NBean i18n, final String baseUrl,
      final TemplateProperties templateProperties)
  {
    final LinkBuffer buffer =
        new LinkBuffer(new StringBuilder(specification.length() * 2));
    return render(conversionContext, i18n, baseUrl, templateProperties, buffer);
  }

  public static final class LinkBuffer
  {
    private boolean linked;

    private final Appendable buffer;

    private LinkBuffer(final Appendable buffer)
    {
      this.buffer = buffer;
    }

    public boolean isLinked()
    {
      return linked;
    }

    public Appendable append(final String value)
    {
      try
      {
        // With a StringBuilder behind it, an IOException cannot occur; for other appendables a
        // failed append is silently dropped.
        return buffer.append(value);
      }
      catch (final IOException e)
      {
        // Never mind.
      }
      return buffer;
    }

    public String toString()
    {
      return buffer.toString();
    }
  }

  public LinkBuffer render(final ConversionContext conversionContext,
      final I18NBean i18n, final String baseUrl,
      final TemplateProperties templateProperties, final LinkBuffer buffer)
  {
    for (final Element element : elements)
    {
      // Without a base URL every element, linked or not, renders as plain text; only linked
      // placeholders take the link branch.
      if (baseUrl == null || !element.isLink())
      {
        final String content = element.toString(templateProperties);
        buffer.append(content);
      }
      else
      {
        final SelectedRenderedProperty property =
            element.renderSelectedProperty(templateProperties);
        // A linked placeholder whose property or value is missing contributes nothing, not even an
        // empty string.
        if (property != null)
        {
          final DocumentProperty documentProperty = property.getProperty();
          if (documentProperty != null)
          {
            final String content = documentProperty.getRenderedValue();
            // Set once any link value was found, even when no document exists to build the anchor
            // from.
            buffer.linked = true;
            final ProjectdocPropertiesDocumentFacade document =
                property.getDocument();
            if (null != document)
            {
              final String tooltip = getTooltip(i18n, document);
              final long documentId = document.getDocumentId();
              // The base URL is prepended as is, so it must match the separator form of the
              // document's URL path.
              final String urlPath = baseUrl + document.getUrlPath();
              final String link =
                  PageReferenceId.renderLink(conversionContext, urlPath,
                      content, tooltip, Long.valueOf(documentId));
              buffer.append(link);

              if (ReferenceUtils.hasRefsInContext(conversionContext))
              {
                final SelectedPropertyPath selectedPath =
                    element.getSelectedPath(templateProperties);
                // Each document along the selected path is reported as a reference only when the
                // conversion context collects references.
                for (final SelectedRenderedProperty pathElement : selectedPath
                    .getPathElements())
                {
                  final ProjectdocPropertiesDocumentFacade pathDocument =
                      pathElement.getDocument();
                  ReferenceUtils.handleReference(conversionContext,
                      pathElement.getPropertyName(), pathDocument.getSpaceKey(),
                      pathDocument.getDisplayTitle());
                }
              }
            }
          }
        }
      }
    }

    return buffer;
  }

  private String getTooltip(final I18NBean i18n,
      final ProjectdocPropertiesDocumentFacade document)
  {
    if (i18n != null)
    {
      // The tooltip property name is looked up by translated key, so it depends on the user's
      // locale; without an i18n bean there is no tooltip.
      final String propertyName =
          i18n.getText("projectdoc.doctype.common.shortDescription");
      final DocumentProperty property = document.getProperty(propertyName);
      if (property != null)
      {
        return property.getRenderedValue();
      }
    }
    return null;
  }

  /**
   * 
   * @return {@code true} if this render template contains placeholders.
   */
  public boolean hasPlaceholder()
  {
    for (final Element element : elements)
    {
      if (element instanceof Placeholder)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * 
   * @return the set with the property names referenced by this template.
   */
  public Set<String> getPlaceholdersAsSet()
  {
    // Duplicate placeholder names collapse to one entry; iteration order is not the template
    // order.
    final Set<String> names = new HashSet<String>();
    for (final Element element : elements)
    {
      if (element instanceof Placeholder)
      {
        final String name = element.toString();
        names.add(name);
      }
    }
    return names;
  }

  /**
   * Retrieves {@code true} if the content at the element identified by the
   * index should be linked.
   * 
   * @param index
   *          the index of the element to test.
   * @return {@code true} if this element should be linked, {@code false}
   *         otherwise.
   */
  public boolean isLinked(final int index)
  {
    // Indexes past the end report false instead of throwing; a negative index still throws.
    if (index < elements.size())
    {
      Element element = elements.get(index);
      return element.isLink();
    }
    return false;
  }

  /**
   * 
   * @return the technical name of the property to be used in field 'Select'.
   */
  public String getPlaceholdersAsSelectString()
  {
    // Names are joined with ", " in template order, and repeated names are kept.
    final StringBuilder buffer =
        new StringBuilder(specification.length() * 2);
    for (final Element element : elements)
    {
      if (element instanceof Placeholder)
      {
        final String name = element.toString();
        if (buffer.length() > 0)
        {
          buffer.append(", ");
        }
        buffer.append(name);
      }
    }
    return buffer.toString();
  }

  // --------------------------- internal helpers ----------------------------

  private void add(final Element element)
  {
    elements.add(element);
  }

  // ********************************* Methods **********************************

  public String toString()
  {
    return specification;
  }
}
