/*
 * Renders the text of an attachment as a block-level code block and takes no macro body.
 * calcCodeMacroParameters and fetchCodeContent each look up the attachment again through
 * AttachmentMacroHelper. The first fills in a missing language and title before it delegates to
 * the superclass. The second reads the contents in the requested encoding and narrows them to a
 * snippet. handleSnippet chooses one of three paths: an HTML selector over the parsed contents, a
 * named snippet in plain text, or a line range.
 */
package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachmentHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachmentMacroHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.code.CodeUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.Parameters;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;

/**
 * Macro that returns the contents of an attachment as a code block.
 */
public class AttachmentCodeBlockPlaceholderMacro
    extends AbstractCodeBlockPlaceholderMacro {
  // ********************************* Fields *********************************

  private final ConfluenceDocumentService confluenceDocumentService;

  // ****************************** Constructors ******************************

  /**
   * The default constructor for dependency injection.
   * 
   * @param core
   *          initializes protected fields
   * @param attachmentManager
   *          the manager to work with attachments.
   * @param user
   *          helper to calculate the user information.
   */
  public AttachmentCodeBlockPlaceholderMacro(final CoreMacroServices core,
      final BootstrapManager bootstrapManager,
      final AttachmentManager attachmentManager, final ProjectdocUser user,
      final ConfluenceDocumentService confluenceDocumentService) {
    super(core, bootstrapManager, attachmentManager, user);
    // Kept so that every attachment lookup can build a fresh AttachmentMacroHelper from it.
    this.confluenceDocumentService = confluenceDocumentService;
  }

  // ****************************** Methods ***********************************

  @Override
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }

  // ****************************** Inherited Methods *************************

  @Override
  protected Parameters calcCodeMacroParameters(
      final ProjectdocMacroContext macroContext) {
    // A new helper is built on each call and bound to the current user.
    final AttachmentHelper helper =
        new AttachmentHelper(attachmentManager, user);
    final Attachment attachment = getAttachment(macroContext, helper);
    // When no attachment is found, the parameters stay untouched and the superclass still computes
    // its parameters below.
    if (attachment != null) {
      final Map<String, String> parameters = macroContext.getParameters();
      // A language the user gave wins; it is derived from the file extension only when blank, and
      // stays unset when CodeUtils knows no name for that extension.
      if (StringUtils.isBlank(parameters.get("code-language"))) {
        final String extension = attachment.getFileExtension();
        final String codeName = CodeUtils.getCodeNameFromExtension(extension);
        if (codeName != null) {
          parameters.put("code-language", codeName);
        }
      }

      if (StringUtils.isBlank(parameters.get("code-title"))) {
        // The title comes from the render-title property, so a title is derived only when that
        // strategy is FILE_NAME or PATH; both use the display title here, and any other strategy
        // leaves the title unset.
        final String titleStrategyValue =
            macroContext.getPropertyAsString(TitleStrategy.SP_RENDER_TITLE);
        final TitleStrategy titleStrategy =
            TitleStrategy.fromString(titleStrategyValue);
        if (TitleStrategy.FILE_NAME == titleStrategy
            || TitleStrategy.PATH == titleStrategy) {
          final String title = attachment.getDisplayTitle();
          // A blank display title is never written as the code title.
          if (StringUtils.isNotBlank(title)) {
            parameters.put("code-title", title);
          }
        }
      }
    }

    // Delegation happens whether or not an attachment was found.
    return super.calcCodeMacroParameters(macroContext);
  }

  @Override
  protected String fetchCodeContent(final ProjectdocMacroContext macroContext)
      throws IOException {
    final AttachmentHelper helper =
        new AttachmentHelper(attachmentManager, user);
    final Attachment attachment = getAttachment(macroContext, helper);
    // A missing attachment yields an empty string, so the code block renders empty.
    if (attachment == null) {
      return "";
    }

    // The encoding may be null; it is handed to the helper unchanged.
    final String encoding = macroContext.getParameter("encoding");
    final String contents =
        helper.getAttachmentContents(attachment, encoding);

    final String plainSnippet = handleSnippet(macroContext, attachment, contents);
    return plainSnippet;
  }

  protected String handleSnippet(final ProjectdocMacroContext macroContext,
      final Attachment attachment, final String contents)
      throws IOException {
    final String snippetId = macroContext.getParameter("snippet-id");
    // snippet-id names a snippet; snippet-id-query turns that id into a CSS selector applied to
    // the contents parsed as HTML.
    final boolean isSnippetIdQuery =
        macroContext.getParameterAsBoolean("snippet-id-query", false);
    final String url = attachment.getUrlPath();

    final Map<String, String> parameters = macroContext.getParameters();
    final I18NBean i18n = user.createI18n();

    final SnippetExtractor extractor =
        createSnippetExtractor(i18n, parameters, url);

    // The reader is built before branching, but only the two text-extractor paths consume it; the
    // selector path parses the string itself.
    final Reader reader = new StringReader(contents);
    
    final String plainSnippet;
    if (StringUtils.isNotBlank(snippetId)) {
      if (isSnippetIdQuery) {
        final String encoding = macroContext.getParameter("encoding");
        final HtmlSnippetHelper htmlHelper = new HtmlSnippetHelper(encoding);
        final Document document =
            ConfluenceDocumentParserHelper.parse(contents);
        // extractSnippet returns null when the selector matches nothing, so this method can return
        // null.
        plainSnippet = htmlHelper.extractSnippet(url, snippetId, document);
      } else {
        plainSnippet = extractor.extractSnippet(snippetId, reader);
      }
    } else {
      final String lines = getParameter(parameters, "lines", null);
      final LineNumbersMatcher matcher = new LineNumbersMatcher(lines);
      plainSnippet = extractor.extractSnippet(matcher, reader);
    }
    return plainSnippet;
  }

  // ****************************** Private Methods ***************************

   private SnippetExtractor createSnippetExtractor(
      final I18NBean i18n,
      final Map<String, String> parameters,
      final String url)
  {
    // Extra snippet markers are off unless the parameter is given as true.
    final boolean useExtraSnippetMarker = getParameterAsBoolean(parameters, "use-extra-snippet-marker", "false");
    return new TextSnippetExtractor(i18n, url, useExtraSnippetMarker);
  }

  /**
   * Because this method is private, calcCodeMacroParameters uses this lookup even in a subclass
   * that declares its own private getAttachment.
   */
  private Attachment getAttachment(final ProjectdocMacroContext macroContext, final AttachmentHelper helper) {
    final AttachmentMacroHelper attachmentMacroHelper = new AttachmentMacroHelper(confluenceDocumentService);
    return attachmentMacroHelper.getAttachment(macroContext, helper);
  }
}
