/*
 * Renders a code block whose text comes from a subclass and has its placeholders filled from the
 * properties of a projectdoc document. execute first resolves that document, either the current
 * one or the one named by the "document" parameter. It then builds a macro context bound to the
 * space console and configures a TemplatePlaceholderReplacer. Next it asks fetchCodeContent for
 * the raw text, replaces the placeholders and hands the result to CodeSnippetRenderer with the
 * parameters from calcCodeMacroParameters. Failures come back as rendered error markup, not as
 * exceptions, and blank content yields an empty string. Subclasses supply fetchCodeContent and may
 * override createMacroContext and calcCodeMacroParameters.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.code.CodeSnippetRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ParseConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.Parameters;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.util.UnifiedApiMacro;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses differ only in where the raw code text comes from; resolving the document, replacing
 * placeholders, rendering and error reporting are shared here.
 */
public abstract class AbstractCodeBlockPlaceholderMacro extends UnifiedApiMacro {
  // ********************************* Fields *********************************

  // ---> Constants <-----------------------------------------------------------

  private static final String PARAM_DOCUMENT = "document";

  // ---> Configuration <-------------------------------------------------------

  private final BootstrapManager bootstrapManager;

  // ---> Services <------------------------------------------------------------

  protected final AttachmentManager attachmentManager;

  /**
   * Used to create a fresh I18NBean on each execute call, for the error texts and for the
   * placeholder replacer.
   */
  protected final ProjectdocUser user;

  protected final SpaceAdminCenter spaceAdminCenter;

  protected final SpaceManager spaceManager;

  protected final PageManager pageManager;

  /**
   * Shared by the path context used for placeholder lookups and by the snippet renderer.
   */
  protected final XhtmlContentHandler xhtmlContentNoMetrics;

  protected final ProjectdocDocumentService storeService;

  protected final I18nService i18nService;

  /**
   * Resolves the properties document for the render context and is also handed to the replacer and
   * the path context.
   */
  private final PropertiesDocumentCreator creator;

  // ****************************** Initialization ****************************

  protected AbstractCodeBlockPlaceholderMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final AttachmentManager attachmentManager, final ProjectdocUser user) {
    this.bootstrapManager = bootstrapManager;
    this.attachmentManager = attachmentManager;
    this.user = user;

    this.spaceAdminCenter = core.getSpaceAdminCenter();
    this.spaceManager = core.getSpaceManager();
    this.pageManager = core.getPageManager();
    this.xhtmlContentNoMetrics = core.getXhtmlContentService();
    this.storeService = core.getStoreService();
    this.i18nService = core.getI18nService();
    // Built once per macro instance from the same core services the other fields are taken from.
    this.creator = new PropertiesDocumentCreator(core);
  }

  // ************************************* Macro **************************************

  @Override
  public BodyType getBodyType() {
    // The body is kept as plain text and passed into the macro context, so fetchCodeContent can
    // read it from there.
    return BodyType.PLAIN_TEXT;
  }

  @Override
  public OutputType getOutputType() {
    return OutputType.BLOCK;
  }

  /**
   * The order matters: the document must resolve before anything is fetched, because its
   * properties fill the placeholders and its context drives the rendering.
   */
  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
      throws MacroExecutionException {

    // fetch related properties document
    final String document = getParameter(parameters, PARAM_DOCUMENT, null);
    final PropertiesDocument propertiesDocument;
    // A blank or missing "document" parameter means the document is found from the render context
    // alone; otherwise the parameter names it.
    if (StringUtils.isBlank(document)) {
      propertiesDocument = creator.fetchDocument(conversionContext);
    } else {
      propertiesDocument = creator.fetchDocument(conversionContext, document);
    }

    final I18NBean i18n = user.createI18n();
    // When the parameter was blank, the error text is given null as its argument, since document
    // still holds that null.
    if (propertiesDocument == null) {
      return RenderUtils.blockError(
          i18n.getText(
              "projectdoc.cannotFindReferencedDocument.error",
              new Object[] {document}),
          "");
    }

    final ProjectdocMacroContext macroContext =
        createMacroContext(parameters, body, conversionContext);

    // replace placeholders
    final Collection<String> lowerCaseProperties = Collections.emptySet();
    // Defaults to true; when false, both the console and the macro context are passed to the
    // replacer as null, which removes space properties as a source.
    final boolean applySpaceProperties =
        getParameterAsBoolean(parameters, "apply-space-properties", "true");
    // Only escaping is enabled; angle-bracket and square-bracket handling are switched off.
    final ParseConfig parseConfig = ParseConfig.Builder.a()
        .allowEscaping(true).handleAngleBracket(false).handleSquareBracket(false)
        .build();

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
            lowerCaseProperties, applySpaceProperties ? macroContext : null,
            parseConfig);

    try {
      // fetch snippet content
      final String codeContent = fetchCodeContent(macroContext);

      // Blank content, including null, ends the call quietly with no output and no error message.
      if (StringUtils.isBlank(codeContent)) {
        return "";
      }

      // The result is a WhereConstraint; its string form is what gets rendered below.
      final WhereConstraint replacedContent =
          replacer.execute(codeContent, true);

      final Parameters params = calcCodeMacroParameters(macroContext);

      // Rendering runs in a context derived from the properties document rather than the page
      // being rendered.
      final ConversionContext context =
          propertiesDocument.createContext(conversionContext);

      final CodeSnippetRenderer renderer =
          new CodeSnippetRenderer(xhtmlContentNoMetrics, macroContext, params,
              context, "code-theme-source");

      // Any exception thrown while rendering is caught here and shown with its message, so it
      // never reaches the outer handlers.
      try {
        final String result =
            renderer.renderXmlSnippet(replacedContent.toString());
        return result;
      } catch (final Exception e) {
        return RenderUtils.blockError(
            i18n.getText("projectdoc.macros.code.error",
                new String[] {e.getMessage()}),
            "");
      }
    } catch (final IOException e) {
      // Reached when fetchCodeContent, or a later step before rendering, throws IOException; the
      // message goes into the "no content" error text.
      return RenderUtils.blockError(i18n.getText(
          "projectdoc.macros.code.error.noContent",
          new String[] {e.getMessage()}), "");
    } catch (final IllegalArgumentException e) {
      // Handles IllegalArgumentException from fetching, replacing or building parameters, since
      // rendering errors are already caught by the inner block; the message is HTML-encoded before
      // it is inserted.
      final String title =
          i18n.getText("projectdoc.macros.generic.error.failedToRender");
      final String message = i18n.getText(
          "projectdoc.macros.generic.error.cannotRenderMacro",
          new String[] {EncodingUtils.htmlEncode(e.getMessage())});
      return MessageRenderer.renderErrorMessageBox(title, message);
    }
  }

  /**
   * The console is ensured for this render context and bound into the context, so subclasses and
   * the replacer can read space-level settings through it.
   */
  protected ProjectdocMacroContext createMacroContext(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext) {
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);

    final ProjectdocMacroContext.Builder builder =
        new ProjectdocMacroContext.Builder();
    builder.with(storeService).withParameters(parameters).withBody(body)
        .with(conversionContext).with(spaceAdminCenter, console);
    return builder.build();
  }

  /**
   * Wraps the macro's own parameter map unchanged, so the code renderer sees exactly what the user
   * set unless a subclass overrides this.
   */
  protected Parameters calcCodeMacroParameters(
      final ProjectdocMacroContext macroContext) {
    final Map<String, String> parameters = macroContext.getParameters();
    return new Parameters(parameters);
  }

  /**
   * Must return the raw text with its placeholders still in it. Blank text renders nothing, and an
   * IOException becomes the "no content" error block.
   */
  protected abstract String fetchCodeContent(ProjectdocMacroContext macroContext)
      throws IOException;
}
