/*
 * Resolves the placeholders of a template against document properties, writing into a
 * WhereConstraint through the bracket handlers overridden from BaseTemplateHandler. Each handler
 * looks the identifier up in TemplateProperties in this order: a selected property path, then the
 * macro context, then a plain document property. The value is rendered with the FragmentRenderer.
 * ${id} writes the normalized value, $<id> the raw rendered value, and $[id] a link to the owning
 * document with a tooltip. Identifiers that $[ ] and $< > fail to resolve are recorded in
 * unresolvedPlaceholders, and ParseConfig decides whether unresolved ones are echoed back or left
 * blank.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.AbstractTemplateHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ParseConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces placeholders in templates with the values of document properties.
 */
public class TemplatePlaceholderReplacer
    extends BaseTemplateHandler
{
  private static final Logger LOG =
      LoggerFactory.getLogger(TemplatePlaceholderReplacer.class);

  public static final String KEY =
      TemplatePlaceholderReplacer.class.getName();

  protected final BootstrapManager bootstrapManager;
  /**
   * Names of properties whose values are written with the first letter lowercased; for example,
   * "Project" becomes "project".
   */
  private final Collection<String> lowerCaseProperties;
  /**
   * Fallback source of values when a selected path has no rendered property; null skips straight
   * to the plain document property lookup.
   */
  private final ProjectdocMacroContext macroContext;
  private final ParseConfig config;

  private final I18NBean i18n;

  /**
   * Identifiers of $[...] and $<...> placeholders that could not be resolved, in encounter order
   * and with repeats. Every new instance, including copies, starts with an empty list.
   */
  protected final List<String> unresolvedPlaceholders =
      new ArrayList<String>();

  /**
   * The shorter constructors all delegate to the eight-argument one, defaulting to no lowercase
   * properties, no macro context and ParseConfig.DEFAULT.
   */
  public TemplatePlaceholderReplacer(
      final BootstrapManager bootstrapManager,
      final I18NBean i18n,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer,
      final TemplateProperties properties)
  {
    this(bootstrapManager, i18n, conversionContext, renderer, properties,
        Collections.<String> emptyList());
  }

  public TemplatePlaceholderReplacer(
      final BootstrapManager bootstrapManager, final I18NBean i18n,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer,
      final TemplateProperties properties,
      final Collection<String> lowerCaseProperties)
  {
    this(bootstrapManager, i18n, conversionContext, renderer, properties,
        lowerCaseProperties, null, ParseConfig.DEFAULT);
  }

  public TemplatePlaceholderReplacer(
      final BootstrapManager bootstrapManager, final I18NBean i18n,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer,
      final TemplateProperties properties,
      final Collection<String> lowerCaseProperties, final ParseConfig config)
  {
    this(bootstrapManager, i18n, conversionContext, renderer, properties,
        lowerCaseProperties, null, config);
  }

  public TemplatePlaceholderReplacer(
      final BootstrapManager bootstrapManager, final I18NBean i18n,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer,
      final TemplateProperties properties, final ParseConfig config)
  {
    this(bootstrapManager, i18n, conversionContext, renderer, properties,
        Collections.<String> emptyList(), null, config);
  }

  public TemplatePlaceholderReplacer(
      final BootstrapManager bootstrapManager, final I18NBean i18n,
      final ConversionContext conversionContext,
      final FragmentRenderer renderer,
      final TemplateProperties properties,
      final Collection<String> lowerCaseProperties,
      final ProjectdocMacroContext macroContext)
  {
    this(bootstrapManager, i18n, conversionContext, renderer, properties,
        lowerCaseProperties, macroContext, ParseConfig.DEFAULT);
  }

  public TemplatePlaceholderReplacer(final BootstrapManager bootstrapManager,
      final I18NBean i18n, final ConversionContext conversionContext,
      final FragmentRenderer renderer, final TemplateProperties properties,
      final Collection<String> lowerCaseProperties,
      final ProjectdocMacroContext macroContext,
      final ParseConfig config)
  {
    // Passes false for the base-class setting that the copy constructor instead takes from
    // replacer.compactName.
    super(false, conversionContext, renderer, properties);
    this.i18n = i18n;
    this.bootstrapManager = bootstrapManager;
    this.lowerCaseProperties = lowerCaseProperties;
    this.macroContext = macroContext;
    this.config = config;
  }

  public TemplatePlaceholderReplacer(final TemplatePlaceholderReplacer replacer,
      final ConversionContext conversionContext,
      final TemplateProperties properties)
  {
    this(replacer, conversionContext, properties, replacer.macroContext);
  }

  public TemplatePlaceholderReplacer(final TemplatePlaceholderReplacer replacer,
      final ConversionContext conversionContext,
      final TemplateProperties properties,
      final ProjectdocMacroContext macroContext)
  {
    this(replacer, conversionContext, properties, replacer.lowerCaseProperties,
        macroContext, replacer.config);
  }

  /**
   * Copies compactName, renderer, i18n and the bootstrap manager from the given replacer, but not
   * its unresolved list.
   */
  public TemplatePlaceholderReplacer(
      final TemplatePlaceholderReplacer replacer,
      final ConversionContext conversionContext,
      final TemplateProperties properties,
      final Collection<String> lowerCaseProperties,
      final ProjectdocMacroContext macroContext, final ParseConfig config)
  {
    super(replacer.compactName, conversionContext, replacer.renderer,
        properties);
    this.i18n = replacer.i18n;
    this.bootstrapManager = replacer.bootstrapManager;
    this.lowerCaseProperties = lowerCaseProperties;
    this.macroContext = macroContext;
    this.config = config;
  }

  /**
   * Builds an instance with no Confluence services and EmptyTemplateProperties, using the default
   * config, no macro context and no lowercase properties.
   */
  public static TemplatePlaceholderReplacer createForPropertyNamesOnly()
  {
    final TemplateProperties properties = new EmptyTemplateProperties();
    return new TemplatePlaceholderReplacer(null, null, null, null, properties);
  }

  public boolean hasUnresolvedPlaceholder()
  {
    return !unresolvedPlaceholders.isEmpty();
  }

  /**
   * Returns the live list, so later handler calls keep adding to what the caller holds.
   */
  public List<String> getUnresolvedPlaceholders()
  {
    return unresolvedPlaceholders;
  }

  // --- template --------------------------------------------------------------

  @Override
  protected boolean handleAngleBracket()
  {
    return config.handleAngleBracket();
  }

  @Override
  protected boolean angleBracketWithoutValue()
  {
    return true;
  }

  @Override
  protected boolean handleSquareBracket()
  {
    return config.handleSquareBracket();
  }

  @Override
  protected boolean allowEscaping()
  {
    return config.allowEscaping();
  }

  /**
   * Uses the normalized value. When nothing resolves, the text is written back as ${id} unless the
   * config renders it blank, and the identifier is not added to unresolvedPlaceholders.
   */
  @Override
  protected void handleCurlyBracketPlaceholder(final WhereConstraint where,
      final AbstractTemplateHandler.Id id)
  {
    final boolean replaced = handleValue(where, id, true);

    if (!replaced)
    {
      if (!config.renderNonMatchingPlaceholdersBlank())
        where
            .append("${")
            .append(id.getIdentifier())
            .append('}');
    }
  }

  /**
   * Returns true only when text was appended. With no selected path, nothing is appended and no
   * references are added. With a selected path, its elements are always added as references, even
   * when no value is found.
   */
  private boolean handleValue(final WhereConstraint where,
      final AbstractTemplateHandler.Id id,
      final boolean useNormalizedValue)
  {
    final SelectedPropertyPath propertyContext =
        properties.getSelectedPath(id.getIdentifier());
    boolean replaced = false;

    if (propertyContext != null)
    {
      final SelectedPropertyPath.SelectedRenderedProperty property =
          propertyContext.getProperty();

      where.addReferences(propertyContext.getPathElements());

      if (property != null)
      {
        final String replacement =
            calcReplacement(property.getProperty(), useNormalizedValue);

        if (replacement != null)
        {
          where.append(replacement);

          replaced = true;
        }
      }
      else if (macroContext != null)
      {
        // The macro context is asked only when the path has no rendered property. The plain
        // document property below is consulted only when there is no macro context.
        final String replacement =
            macroContext.getPropertyAsString(id.getIdentifier());

        if (replacement != null)
        {
          where.append(replacement);

          replaced = true;
        }
      }
      else
      {
        final DocumentProperty documentProperty =
            properties.getProperty(id.getIdentifier());

        if (documentProperty != null)
        {
          final String replacement =
              calcReplacement(documentProperty, useNormalizedValue);
          if (replacement != null)
          {
            where.append(replacement);
            replaced = true;
          }
        }
      }
    }
    return replaced;
  }

  /**
   * Writes an anchor to the document that holds the property, with the HTML-encoded value as link
   * text and a tooltip, and flags the constraint as containing a link. The plain document property
   * branch writes the value without a link.
   */
  @Override
  protected void handleSquareBracketPlaceholder(final WhereConstraint where,
      final AbstractTemplateHandler.Id id)
  {
    final SelectedPropertyPath propertyContext =
        properties.getSelectedPath(id.getIdentifier());
    boolean replaced = false;

    if (propertyContext != null)
    {
      final SelectedPropertyPath.SelectedRenderedProperty property =
          propertyContext.getProperty();

      where.addReferences(propertyContext.getPathElements());

      String replacement;
      if (property != null)
      {
        final String url = calcUrl(property);
        replacement = calcReplacement(property.getProperty(), true);

        if (replacement != null)
        {
          where.append("<a href=\"")
              .append(EncodingUtils.encodeHtmlAttributeValue(url))
              .append('\"');

          // Called while the opening tag is still open: after the href attribute and before the
          // closing '>'.
          appendTooltip(where, property.getDocument());

          where.append('>')
              .append(EncodingUtils.htmlEncode(replacement))
              .append("</a>");
          where.setHasLink(true);

          replaced = true;
        }
      }
      else if (macroContext != null)
      {
        // With no property document to point at, the link targets the current template's own URL
        // path.
        final String url = bootstrapManager.getWebAppContextPath()
            + properties.getUrlPath();
        replacement = macroContext.getPropertyAsString(id.getIdentifier());

        if (replacement != null)
        {
          where.append("<a href=\"")
              .append(EncodingUtils.encodeHtmlAttributeValue(url))
              .append('\"');

          appendTooltip(where);

          where.append('>')
              .append(EncodingUtils.htmlEncode(replacement))
              .append("</a>");
          where.setHasLink(true);

          replaced = true;
        }
      }
      else
      {
        final DocumentProperty documentProperty =
            properties.getProperty(id.getIdentifier());

        if (documentProperty != null)
        {
          replacement = calcReplacement(documentProperty, true);
          if (replacement != null)
          {
            where.append(replacement);

            replaced = true;
          }
        }
      }

      // Reached only when a selected path exists, so an identifier without one writes nothing and
      // is not recorded.
      if (!replaced)
      {
        final String identifier = id.getIdentifier();
        unresolvedPlaceholders.add(identifier);
        if (!config.renderNonMatchingPlaceholdersBlank())
          where
            .append("$[")
            .append(identifier)
            .append(']');
      }
    }
  }

  void appendTooltip(final WhereConstraint where)
  {
    appendTooltip(where, null);
  }

  /**
   * Each call generates a fresh element id from the page context, so several links on one page get
   * distinct ids.
   */
  void appendTooltip(final WhereConstraint where, @Nullable final DocumentWithProperties document)
  {
    final String tooltip = renderTooltip(document);

    final String htmlId = conversionContext.getPageContext().getElementIdCreator().generateId();

    TooltipHelper.renderTooltip(htmlId,
        TooltipHelper.Buffer.prepender(where.getBuffer()), tooltip);
  }

  /**
   * A non-blank overriding tooltip from the config wins. Otherwise the short-description property,
   * whose name comes from the i18n key, is read from the given document (or from the template
   * properties when document is null) and rendered. Returns null when that property is missing.
   */
  private String renderTooltip(@Nullable final DocumentWithProperties document)
  {
    final String renderedOverridingTooltip = config.getRenderedOverridingTooltip();
    if (StringUtils.isNotBlank(renderedOverridingTooltip)) {
      return renderedOverridingTooltip;
    }

    String tooltip;
    final String propertyName = i18n.getText("projectdoc.doctype.common.shortDescription");

    final DocumentProperty property = document != null ? document.getProperty(propertyName) : properties.getProperty(propertyName);
    if (property != null) {
      property.renderAndSet(conversionContext, renderer);
      tooltip = property.getRenderedValue();
    }
    else {
      tooltip = null;
    }
    return tooltip;
  }

  /**
   * Prefixes the web app context path; for example, "/ctx" plus "/page/path" gives
   * "/ctx/page/path". The document's own URL path is used when present, else the template's.
   */
  private String calcUrl(
      final SelectedPropertyPath.SelectedRenderedProperty property)
  {
    final String contextPath = bootstrapManager.getWebAppContextPath();
    final ProjectdocPropertiesDocumentFacade document = property.getDocument();
    final String urlPath;

    if (document != null)
    {
      urlPath = document.getUrlPath();
    }
    else
    {
      urlPath = properties.getUrlPath();
    }

    return contextPath + urlPath;
  }

  /**
   * Renders the property in place before reading its value. A rendered value that carries the
   * recursion error box yields null, so callers treat the placeholder as unresolved.
   */
  @Nullable
  private String calcReplacement(final DocumentProperty property,
      final boolean useNormalizedValue)
  {
    property.renderAndSet(conversionContext, renderer);

    final String replacement;
    final String renderedValue = property.getRenderedValue();
    if (PropertyPathTracker.hasErrorMessageBox(renderedValue))
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Recursion detected in {} for property '{}'! "
            + "This is not a problem with the installation, but with a single page. "
            + "Please check the page and remove the recursive reference of the property.",
            PageUtils.toReferenceString(conversionContext.getEntity()),
            property.getName());
      }

      return null;
    }
    else if (useNormalizedValue)
    {
      replacement = property.getNormalizedRenderedValue();
    }
    else
    {
      replacement = renderedValue;
    }

    final String propertyName = property.getName();
    // StringUtils.uncapitalize lowers only the first character and passes null through.
    if (lowerCaseProperties.contains(propertyName))
    {
      return StringUtils.uncapitalize(replacement);
    }
    else
    {
      return replacement;
    }
  }

  /**
   * Uses the raw rendered value. An unresolved identifier is recorded and echoed as $<id>,
   * HTML-encoded to "$&lt;id&gt;" when the config asks for HTML output.
   */
  @Override
  protected void handleAngleBracketPlaceholder(final WhereConstraint where,
      final AbstractTemplateHandler.Id id, final AbstractTemplateHandler.Id value)
  {
    final boolean replaced = handleValue(where, id, false);

    if (!replaced)
    {
      final String identifier = id.getIdentifier();
      unresolvedPlaceholders.add(identifier);

      if (!config.renderNonMatchingPlaceholdersBlank())
      {
        final String content = "$<" + id.getIdentifier() + '>';
        if (config.encodeOutputAsHtml())
        {
          final String htmlContent = EncodingUtils.htmlEncode(content);
          where.append(htmlContent);
        }
        else
        {
          where.append(content);
        }
      }
    }
  }

  @Override
  protected boolean parsesForRendering()
  {
    return config.isParsesForRendering();
  }

  // --- object ----------------------------------------------------------------

  @Override
  public String toString()
  {
    return super.toString() + "\n  Macro Context: " + macroContext;
  }
}
