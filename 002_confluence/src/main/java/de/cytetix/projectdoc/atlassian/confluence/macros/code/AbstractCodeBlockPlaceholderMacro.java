/*
 * Renders a code block whose text has document property placeholders filled in. The steps are:
 * resolve the document, either named by the document parameter or the current page; configure a
 * placeholder replacer from that document and, optionally, from space properties; ask the subclass
 * for raw code via fetchCodeContent; replace the placeholders; then render the result with
 * CodeSnippetRenderer using parameters from calcCodeMacroParameters and a context derived from the
 * document. Failures are returned as error markup rather than thrown, so the page still renders.
 * Subclasses must supply fetchCodeContent and may override calcCodeMacroParameters.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.code;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.code.CodeSnippetRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ParseConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.Parameters;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for macros rendering a code block whose placeholders are replaced
 * with properties of a document.
 */
public abstract class AbstractCodeBlockPlaceholderMacro extends LicenseMacro
{
  private static final String PARAM_DOCUMENT = "document";

  private final BootstrapManager bootstrapManager;
  protected final ProjectdocUser user;

  private final PropertiesDocumentCreator creator;

  /**
   * The creator is built from service fields the superclass sets up from core, so it must be
   * created after super(core).
   */
  protected AbstractCodeBlockPlaceholderMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final AttachmentManager attachmentManager, final ProjectdocUser user)
  {
    super(core);
    this.bootstrapManager = bootstrapManager;
    this.user = user;
    this.creator = new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user, i18nService,
        pageManager, attachmentManager, xhtmlContentNoMetrics, storeService);
  }

  //
  // methods
  //

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.PLAIN_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.BLOCK;
  }

  // --- render content / apply macro properties

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // A missing parameter comes back as null, and a null or blank value selects the document of
    // the page being rendered.
    final String document = getParameter(parameters, PARAM_DOCUMENT, null);
    final PropertiesDocument propertiesDocument;
    if (StringUtils.isBlank(document))
    {
      propertiesDocument = creator.fetchDocument(conversionContext);
    }
    else
    {
      propertiesDocument =
          creator.fetchDocument(conversionContext, document);
    }
    final I18NBean i18n = user.createI18n();
    // When the current page was used, document is null and is what the error message shows.
    if (propertiesDocument == null)
    {
      final String errorMessage = RenderUtils.blockError(
          i18n.getText("projectdoc.cannotFindReferencedDocument.error",
              new Object[] {document}),
          "");
      return errorMessage;
    }

    final ProjectdocMacroContext macroContext =
        createMacroContext(parameters, body, conversionContext);

    final Collection<String> lowerCaseProperties = Collections.emptySet();

    // Defaults to true. When false, the properties adapter gets null instead of the console, and
    // the replacer gets null instead of the macro context.
    final boolean applySpaceProperties = getParameterAsBoolean(parameters,
        "apply-space-properties", "true");

    final ParseConfig parseConfig = ParseConfig.Builder.a().//
        allowEscaping(true).//
        handleAngleBracket(false).//
        handleSquareBracket(false).build();

    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService,
            xhtmlContentNoMetrics, creator, spaceAdminCenter, spaceManager,
            pageManager);

    final TemplatePlaceholderReplacer replacer =
        new TemplatePlaceholderReplacer(bootstrapManager, i18n,
            conversionContext, creator,
            new TemplatePropertiesAdapter(pathContext,
                applySpaceProperties ? macroContext.getConsole() : null,
                conversionContext, propertiesDocument),
            lowerCaseProperties,
            applySpaceProperties ? macroContext : null, parseConfig);

    try
    {
      // Blank code renders as an empty string, with no error box and no call to the renderer.
      final String codeContent = fetchCodeContent(macroContext);
      if (StringUtils.isBlank(codeContent))
      {
        return "";
      }

      // 1. apply properties
      final WhereConstraint replacedContent = replacer.execute(codeContent, true);

      // 2. and transfer body to code block processor

      final Parameters params = calcCodeMacroParameters(macroContext);
      
      // Rendering uses a context derived from the resolved document rather than the macro's own
      // context.
      final ConversionContext context = propertiesDocument.createContext(conversionContext); 
      
      final CodeSnippetRenderer renderer =
          new CodeSnippetRenderer(xhtmlContentNoMetrics, macroContext, params, context,
              "code-theme-source");
      // This catch also takes any IllegalArgumentException thrown while rendering. The outer
      // IllegalArgumentException handler therefore only sees failures from the earlier steps, such
      // as the replacer or calcCodeMacroParameters.
      try
      {
        final String content = renderer.renderXmlSnippet(replacedContent.toString());

        return content;
      }
      catch (final Exception e)
      {
        final String errorMessage = RenderUtils.blockError(i18n.getText(
            "projectdoc.macros.code.error", new String[] {e.getMessage()}), "");
        return errorMessage;
      }
    }
    catch (final IOException e)
    {
      // fetchCodeContent declares IOException, and a failure while reading the code is reported
      // with the no-content message.
      final String errorMessage = RenderUtils.blockError(
          i18n.getText("projectdoc.macros.code.error.noContent",
              new String[] {e.getMessage()}),
          "");
      return errorMessage;
    }
    catch (final IllegalArgumentException e)
    {
      final String title =
          i18n.getText("projectdoc.macros.generic.error.failedToRender");
      // The exception message is HTML-encoded because it is embedded in an HTML message box.
      final String message = i18n.getText(
          "projectdoc.macros.generic.error.cannotRenderMacro",
          new String[] {EncodingUtils.htmlEncode(e.getMessage())});
      return MessageRenderer.renderErrorMessageBox(title, message);
    }
  }

  /**
   * By default the macro's own parameters are passed to the code renderer unchanged; subclasses
   * can override this to add or rewrite them.
   */
  protected Parameters calcCodeMacroParameters(final ProjectdocMacroContext macroContext) {
    Map<String, String> parameters = macroContext.getParameters();
    return new Parameters(parameters);
  }

  /**
   * Returning null or blank makes the macro render nothing; throwing IOException produces the
   * no-content error.
   */
  protected abstract String fetchCodeContent(
      final ProjectdocMacroContext macroContext) throws IOException;


}
