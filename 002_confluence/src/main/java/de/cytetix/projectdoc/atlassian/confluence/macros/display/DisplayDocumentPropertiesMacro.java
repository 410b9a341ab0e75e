/*
 * Renders a text template whose placeholders are filled from the properties of one or more
 * documents and returns the result as an HTML fragment. licensedExecute resolves the template and
 * then renders in one of three ways: with no document parameter it passes a null reference, with
 * one reference it renders that document, and with several it renders each one and merges the
 * results into a list. Each rendering goes through renderToDocumentLink, which loads the
 * properties document and hands it to render and createContent. If the document cannot be loaded,
 * the placeholder names are recorded as phenomena against the missing page instead. Whenever no
 * fragment results, the default-not-set value is returned.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.url.UrlPageInfoBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupListMerger;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ParseConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplateParseException;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.UnresolvedPlaceholderHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.PathContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath.SelectedRenderedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyValueUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryMacroParameterResolver;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.Format;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders different properties of a document.
 */
public class DisplayDocumentPropertiesMacro
    extends AbstractDisplayDocumentPropertyMacro
{
  // ********************************* Constants *********************************

  /**
   * The name of the parameter for the document.
   */
  protected static final String PARAM_DOCUMENT = "document";

  /**
   * The name of the parameter for the template.
   */
  public static final String PARAM_PROPERTIES_TEMPLATE = "template";

  /**
   * If set to {@code true} the template will be calculated similar to a formula.
   */
  private static final String PARAM_CALC = "calc";

  /**
   * The format to use to display calculated values.
   */
  private static final String PARAM_FORMAT = "format";

  /**
   * If set to {@code true} placeholders that do not match are rendered blank.
   */
  private static final String PARAM_RENDER_BLANK =
      "render-non-matching-placeholders-blank";

  // ******************************* Constructor *********************************

  /**
   * {@inheritDoc}
   */
  public DisplayDocumentPropertiesMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
  }

  // ********************************** Macros ***********************************

  @Override
  public String licensedExecute(
      final Map<String, String> parameters,
      final String body,
      final ConversionContext conversionContext) throws MacroExecutionException
  {
    // The locale and the I18NBean are built once and reused for the template, the error messages
    // and every referenced document.
    final Locale locale = user.fetchLocale();
    final I18NBean i18n = user.createI18n(locale);

    final SpaceAdminConsole console = spaceAdminCenter
        .ensureConsoleFor(conversionContext);

    // calcTemplate already substitutes a default for a blank parameter, so the empty check below
    // only fires when the parameter resolver turns a given template into an empty string.
    final String template = calcTemplate(parameters, i18n, console);
    final String defaultNotSet = getDefaultNotSet(parameters);

    if (StringUtils.isEmpty(template))
    {
      return defaultNotSet;
    }

    // A null array means no document parameter was given, which leads to the final else branch
    // with a null reference.
    final String[] documentRefs = getDocuments(parameters);
    if (documentRefs != null)
    {
      // With exactly one reference the original conversion context is used directly, and a null
      // result falls through to defaultNotSet at the end.
      if (documentRefs.length == 1)
      {
        final String link = renderToDocumentLink(parameters, body,
            conversionContext, console, defaultNotSet, i18n, template,
            documentRefs[0]);
        if (link != null)
        {
          return link;
        }
      }
      else
      {
        final JSoupListMerger.ListMode listRenderMode =
            getListRenderMode(parameters);
        final JSoupListMerger merger = JSoupListMerger.create(listRenderMode);

        // Each document in the list renders against its own copy of the conversion context rather
        // than all documents sharing the caller's context.
        final CopyConversionContextHelper copier =
            CopyConversionContextHelper.createFromContext(conversionContext);
        for (final String documentRef : documentRefs)
        {
          final ConversionContext copyContext = copier.create();
          final String link = renderToDocumentLink(parameters, body,
              copyContext, console, defaultNotSet, i18n, template, documentRef);
          // Documents that could not be loaded yield null and are left out, so if none render the
          // merger stays empty and defaultNotSet is returned.
          if (link != null)
          {
            merger.add(link);
          }
        }

        if (!merger.isEmpty())
        {
          // The same list mode that created the merger is passed to render.
          return merger.render(listRenderMode);
        }
      }
    }
    else
    {
      final String link = renderToDocumentLink(parameters, body,
          conversionContext, console, defaultNotSet, i18n, template, null);
      if (link != null)
      {
        return link;
      }
    }

    return defaultNotSet;
  }

  /**
   * Returns the rendered fragment for one reference, or null when the document or its properties
   * cannot be loaded; callers treat null as "nothing to show".
   */
  private String renderToDocumentLink(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final SpaceAdminConsole console, final String defaultNotSet,
      final I18NBean i18n, final String template, final String documentRef)
  {
    final ConfluenceDocument confluenceDocument = creator
        .createConfluenceDocument(conversionContext, body, documentRef);

    if (confluenceDocument != null)
    {
      // Rendering uses a context derived from the target document, while phantom handling below
      // still uses the caller's context.
      final ConversionContext documentConversionContext =
          confluenceDocument.createContext(conversionContext);
      final PropertiesLoadContext loadContext = PropertiesLoadContext
          .createWithContext(documentConversionContext);
      final PropertiesDocument propertiesDocument =
          this.creator.fetchDocument(confluenceDocument, loadContext);

      if (propertiesDocument != null)
      {
        return render(parameters, documentConversionContext, console, i18n,
            template, defaultNotSet, propertiesDocument);
      }
      else
      {
        // The document reference resolved but no properties document was found, so the template's
        // placeholder names are registered as references to that page by space key and display
        // title.
        handlePhantomReferences(i18n, parameters, conversionContext, console,
            confluenceDocument.getSpaceKey(), confluenceDocument.getDisplayTitle(),
            template);
        return null;
      }
    }
    else
    {
      // This local creator shadows the field of the same name; it only turns the raw reference
      // into a space key and page title, relative to the current space, for phantom handling.
      final ConfluenceDocumentService creator =
          new ConfluenceDocumentCreator(pageManager);
      final PageReferenceTitle reference =
          creator.createPageReference(conversionContext.getSpaceKey(),
              documentRef);

      // An unresolvable reference records nothing.
      if (reference != null)
      {
        handlePhantomReferences(i18n, parameters, conversionContext, console,
            reference.getSpaceKey(), reference.getPageTitle(spaceManager),
            template);
      }

      return null;
    }
  }

  /**
   * Builds a replacer without a document, so executing the template only serves to collect its
   * placeholder names. Those names are registered as references to the missing page, and
   * standardReferences runs only when at least one name was found.
   */
  private void handlePhantomReferences(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final SpaceAdminConsole console,
      final String spaceKey, final String pageTitle, final String template)
  {
    final TemplatePlaceholderReplacer replacer =
        createReplacer(i18n, parameters, conversionContext, console);

    final WhereConstraint content = replacer.execute(template);
    if (content != null
        && StringUtils.isNotBlank(content.getWhereClause()))
    {
      final boolean updated =
          handleReferences(conversionContext, spaceKey, pageTitle, content);
      if (updated)
      {
        standardReferences(i18n, conversionContext, spaceKey, pageTitle);
      }
    }
  }

  /**
   * Uses the template parameter after resolving it through QueryMacroParameterResolver with the
   * space console and the macro parameters. If the parameter is blank, it builds a default from
   * the localized labels instead. For example, with labels "Name" and "Short Description" the
   * default is "$[Name] - ${Short Description}", and it is returned without going through the
   * resolver.
   */
  private static String calcTemplate(final Map<String, String> parameters,
      final I18NBean i18n, final SpaceAdminConsole console)
  {
    String template = getParameter(parameters, PARAM_PROPERTIES_TEMPLATE,
        null);
    if (StringUtils.isBlank(template))
    {
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      final String shortDescriptionName =
          i18n.getText("projectdoc.doctype.common.shortDescription");
      template =
          "$[" + nameName + "] - ${" + shortDescriptionName + '}';
      return template;
    }

    final QueryMacroParameterResolver resolver =
        new QueryMacroParameterResolver(console, parameters);
    return resolver.resolveValue(template);
  }

  /**
   * Renders HTML content for the macro.
   *
   * @param parameters the parameters of the macro.
   * @param conversionContext the conversion context.
   * @param console the console for the space.
   * @param i18n the resolver for internationalized messages.
   * @param template the template with the placeholders.
   * @param defaultNotSet the default value if parameter is not set.
   * @param propertiesDocument the document to process.
   * @return the html fragment of the rendered properties.
   */
  protected String render(final Map<String, String> parameters,
      final ConversionContext conversionContext,
      @Nullable
      final SpaceAdminConsole console, final I18NBean i18n,
      final String template, final String defaultNotSet,
      final PropertiesDocument propertiesDocument)
  {
    // A null document yields the default value rather than an error.
    if (propertiesDocument == null)
    {
      return defaultNotSet;
    }

    // The view permission check is skipped while rendering in a Lucene runtime context or an
    // administration context, so content is produced there even for users without view rights.
    if (!user.hasPermissionsToView(propertiesDocument)
        && !TransclusionMode.isLuceneRuntimeContext(conversionContext)
        && !AdministrationMode.isAdministrationContext(conversionContext))
    {
      return MacroUtils.noPermissionHtmlFragment();
    }

    final boolean isPrependNewline = isPrependNewline(parameters);
    // Linking is off unless the parameter enables it, because the default passed here is "false".
    final boolean isAddLink = isAddLink(parameters, "false");

    return createContent(parameters, conversionContext, console, i18n,
        propertiesDocument, template, defaultNotSet, isPrependNewline, isAddLink);
  }

  /**
   * Creates the HTML content from the properties of the document.
   *
   * @param parameters the parameters of the macro.
   * @param conversionContext the conversion context.
   * @param console the console for the space.
   * @param i18n the resolver for internationalized messages.
   * @param document the document to process.
   * @param template the template with the placeholders.
   * @param defaultNotSet the default value if parameter is not set.
   * @param isPrependNewline {@code true} if a new line should be added in
   *          front of the result; {@code false} otherwise.
   * @param isAddLink {@code true} to add a link to the actual property if it is
   *          a link value; {@code false} otherwise.
   * @return the HTML fragment.
   */
  protected String createContent(final Map<String, String> parameters,
      final ConversionContext conversionContext,
      @Nullable
      final SpaceAdminConsole console, final I18NBean i18n,
      final PropertiesDocument document, final String template,
      final String defaultNotSet, final boolean isPrependNewline,
      final boolean isAddLink)
  {
    // The replacer is bound to this document, so placeholders resolve against its properties.
    final TemplatePlaceholderReplacer replacer = createReplacer(i18n, parameters,
        conversionContext, console, document);

    try
    {
      final WhereConstraint content = replacer.execute(template);
      // Unresolved placeholders are only written to the document's health log, and rendering
      // continues with whatever the replacer produced.
      if (replacer.hasUnresolvedPlaceholder())
      {
        UnresolvedPlaceholderHelper.healthLog(document,
            replacer.getUnresolvedPlaceholders());
      }
      // A null result or a blank where clause means nothing was rendered, so the default value is
      // shown.
      if (content == null || StringUtils.isBlank(content.getWhereClause()))
      {
        return defaultNotSet;
      }

      // Registers each top-level placeholder property against this document, and each referenced
      // property against its own document, before the output is built.
      handleReferences(i18n, conversionContext, document, content);

      String displayContent;
      final boolean calculate = getParameterAsBoolean(parameters, PARAM_CALC,
          "false");
      if (calculate)
      {
        // In calc mode the rendered text is parsed as an exp4j expression. For example, "2 * 3"
        // evaluates to 6.0 and is formatted with the user's number format for the "format"
        // parameter, which defaults to "decimal". An invalid expression yields an empty string,
        // and any exception while building or evaluating shows the unevaluated text.
        final String formula = String.valueOf(content);
        try
        {
          final Expression e =
              new ExpressionBuilder(formula).build();

          final ValidationResult validation = e.validate();
          if (validation.isValid())
          {
            final double result = e.evaluate();
            final String formatPattern =
                getParameter(parameters, PARAM_FORMAT, "decimal");
            final Format format = user.getNumberFormat(formatPattern);
            displayContent = format.format(Double.valueOf(result));
          }
          else
          {
            displayContent = "";
          }
        }
        catch (final Exception e)
        {
          displayContent = String.valueOf(content);
        }
      }
      else
      {
        displayContent = String.valueOf(content);
      }

      // If any referenced property holds a block value, the whole output is wrapped in a div.
      final boolean isBlockContent = hasBlockProperty(content);
      final StringBuilder buffer = new StringBuilder(256);
      if (isBlockContent)
      {
        buffer.append("<div>");
      }
      if (isPrependNewline)
      {
        buffer.append("<br/>");
      }
      // With linking on, existing links are stripped first. If the remaining text is a URI it
      // becomes the link target. Otherwise the link points to the document of the last reference.
      // If there are no references, or the last one has no document, neither a link nor the
      // content is appended.
      if (isAddLink)
      {
        final String noLinksContent = HtmlUtils.removeLinks(displayContent);
        if (UrlPageInfoBuilder.isUri(noLinksContent))
        {
          buffer.append("<a href=\"").append(
              EncodingUtils.encodeHtmlAttributeValue(noLinksContent)).append("\">")
              .append(noLinksContent).append("</a>");
        }
        else
        {
          final List<SelectedRenderedProperty> references =
              content.getReferences();
          if (!references.isEmpty())
          {
            // The last entry of the reference list supplies the link target.
            final SelectedRenderedProperty reference =
                references.get(references.size() - 1);
            final ProjectdocPropertiesDocumentFacade referencedDocument =
                reference.getDocument();
            if (referencedDocument != null)
            {
              // The href is the web application context path followed by the document's URL path,
              // and it is attribute-encoded.
              final String url = bootstrapManager.getWebAppContextPath() +
                  referencedDocument.getUrlPath();

              buffer.append("<a href=\"")
                  .append(EncodingUtils.encodeHtmlAttributeValue(url))
                  .append("\" ");
              buffer.append("data-projectdoc-id").append("=\"")
                  .append(referencedDocument.getDocumentId()).append('"');

              final TooltipHelper tooltipHelper =
                  new TooltipHelper(i18n, creatorService);
              // The tooltip is written through a prepender before the closing '>', so its
              // attributes land inside the anchor tag.
              tooltipHelper.renderTooltip(
                  TooltipHelper.Buffer.prepender(buffer), referencedDocument,
                  conversionContext);

              buffer.append('>');
              buffer.append(noLinksContent).append("</a>");
            }
          }
        }
      }
      else
      {
        buffer.append(displayContent);
      }
      if (isBlockContent)
      {
        buffer.append("</div>");
      }

      return buffer.toString();
    }
    catch (final TemplateParseException e)
    {
      // A malformed template produces an error message box instead of content.
      return MessageRenderer.renderErrorMessageBox(i18n, e);
    }
    catch (final PropertyPathRecursionException e)
    {
      // A recursive property path renders an error page that names the offending document.
      return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
          bootstrapManager, pageManager, i18n, conversionContext,
          e.getOffendingDocumentId(), "displayDocumentProperties");
    }
  }

  /**
   * Returns true as soon as one referenced property is a block value; an empty reference list
   * yields false.
   */
  private static boolean hasBlockProperty(final WhereConstraint content)
  {
    for (final SelectedRenderedProperty property : content.getReferences())
    {
      if (PropertyValueUtils.isBlock(property.getProperty()))
      {
        return true;
      }
    }
    return false;
  }

  // ********************************* Methods ***********************************

  private TemplatePlaceholderReplacer createReplacer(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext, final SpaceAdminConsole console)
  {
    // The document-less variant is used for phantom handling, where the page's properties are not
    // available.
    return createReplacer(i18n, parameters, conversionContext, console, null);
  }

  private TemplatePlaceholderReplacer createReplacer(final I18NBean i18n,
      final Map<String, String> parameters,
      final ConversionContext conversionContext,
      @Nullable
      final SpaceAdminConsole console, final PropertiesDocument document)
  {
    // The lowercase property names come from the macro parameters and are passed to every replacer
    // built here.
    final Collection<String> lowercasePropertyNames =
        TemplateRenderingHelper.calcLowerCasePropertyNames(parameters);

    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContentNoMetrics, i18n);
    final PathContext pathContext = new PathContext(storeService, propertyFetcher,
        creator, spaceAdminCenter, spaceManager, pageManager);

    // The render-blank flag defaults to false, so placeholders that do not match keep their
    // default rendering.
    final boolean renderBlank = getParameterAsBoolean(parameters,
        PARAM_RENDER_BLANK, "false");
    final ParseConfig.Builder parseConfigBuilder = ParseConfig.Builder
        .aDefault().encodeOutputAsHtml(true)
        .renderNonMatchingPlaceholdersBlank(renderBlank);
    final ParseConfig parseConfig = parseConfigBuilder.build();

    final String plainTooltipTemplate = getParameter(parameters, "tooltip", null);
    // Space properties feed the template only when "apply-space-properties" is true; otherwise the
    // adapter gets a null console.
    final SpaceAdminConsole templateConsole =
        getParameterAsBoolean(parameters, "apply-space-properties", "false") ?
            console : null;
    final TemplatePlaceholderReplacer replacer;
    // A tooltip template is rendered first with the base configuration, and its output is set as
    // the overriding tooltip on the same builder. The main replacer is then built from a fresh
    // build of that builder, so only it carries the tooltip, while the earlier parseConfig does
    // not.
    if (StringUtils.isNotBlank(plainTooltipTemplate))
    {
      final TemplatePlaceholderReplacer tooltipReplacer =
          new TemplatePlaceholderReplacer(bootstrapManager, i18n,
              conversionContext, creator, new TemplatePropertiesAdapter(
                  templateConsole, pathContext, conversionContext, document),
              lowercasePropertyNames, parseConfig);
      final String tooltip =
          tooltipReplacer.execute(plainTooltipTemplate).toString();

      parseConfigBuilder.renderedOverridingTooltip(tooltip);

      replacer = new TemplatePlaceholderReplacer(bootstrapManager, i18n,
          conversionContext, creator, new TemplatePropertiesAdapter(
              templateConsole, pathContext, conversionContext, document),
          lowercasePropertyNames, parseConfigBuilder.build());
    }
    else
    {
      replacer = new TemplatePlaceholderReplacer(bootstrapManager, i18n,
          conversionContext, creator, new TemplatePropertiesAdapter(
              templateConsole, pathContext, conversionContext, document),
          lowercasePropertyNames, parseConfig);
    }
    return replacer;
  }

  /**
   * For each placeholder path only the part before "->" is recorded, so "Parent->Name" registers
   * "Parent". Returns true when the template contained at least one placeholder, which tells the
   * caller to add the standard references.
   */
  private boolean handleReferences(ConversionContext conversionContext,
      final String spaceKey, final String pageTitle,
      final WhereConstraint content)
  {
    final List<String> propertyPaths = content.getPlaceholderNames();
    for (final String propertyPath : propertyPaths)
    {
      final int index = propertyPath.indexOf("->");
      final String propertyName = index != -1 ?
          propertyPath.substring(0, index) :
          propertyPath;
      ReferenceUtils.handleReference(conversionContext, propertyName, spaceKey,
          pageTitle);
    }
    return !propertyPaths.isEmpty();
  }

  /**
   * Registers the top-level property names against the rendered document, then the final property
   * of each resolved reference against the document it came from. References without a document
   * are skipped.
   */
  private void handleReferences(final I18NBean i18n,
      final ConversionContext conversionContext,
      final PropertiesDocument document, final WhereConstraint content)
  {
    for (final String propertyPath : content.getPlaceholderNames())
    {
      final int index = propertyPath.indexOf("->");
      final String propertyName = index != -1 ?
          propertyPath.substring(0, index) :
          propertyPath;
      handleReference(i18n, conversionContext, propertyName, document);
    }

    for (final SelectedRenderedProperty reference : content.getReferences())
    {
      final ProjectdocPropertiesDocumentFacade referencedDocument =
          reference.getDocument();
      if (referencedDocument != null)
      {
        final DocumentProperty referencedProperty = reference.getProperty();
        handleReference(i18n, conversionContext, referencedProperty.getName(),
            referencedDocument);
      }
    }
  }

  /**
   * Adapts a document to the inherited handleReference by passing its space key and display title.
   */
  private void
      handleReference(final I18NBean i18n,
          final ConversionContext conversionContext, final String propertyName,
          final ProjectdocPropertiesDocumentFacade document)
  {
    handleReference(i18n, conversionContext, propertyName,
        document.getSpaceKey(), document.getDisplayTitle());
  }
}
