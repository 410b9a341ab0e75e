/*
 * Inline macro that renders hidden controls wired to the PDOCWAJS script and fires them
 * automatically once the window has loaded. execute derives a code id from the macro id and the
 * conversion context and builds every other id from it. It then emits a hidden button whose
 * onclick calls PDOCWAJS.setBookmarkletCodeFromElement with a selector for the code container and
 * one for the drag-and-drop anchor. Next come the drag-and-drop and/or copy anchors chosen by the
 * controls parameter, and last a script that clicks the button on load. The shared id prefix is
 * how the button, anchors and script find one another.
 */
package de.cytetix.projectdoc.extension.bookmarklets.macros.bkmklt;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class BookmarkletButtonMacro extends AbstractBookmarkletMacro
{
  private static final String PARAM_ID = "id";

  private static final String PARAM_BOOKMARKLET_NAME = "bookmarklet-name";

  private static final String PARAM_LABEL = "label";

  private static final String PARAM_CONTROLS = "controls";

  private static final String PARAM_CONTROLS_VALUE_ALL = "all";

  private static final String PARAM_CONTROLS_VALUE_BUTTON =
      "drag-and-drop";

  private static final String PARAM_CONTROLS_VALUE_COPY =
      "copy-to-clipboard";

  public BookmarkletButtonMacro(final ProjectdocUser user,
      final CoreMacroServices services, final I18nResolver i18n,
      final PageBuilderService webResourceManager)
  {
    super(user, services, i18n, webResourceManager);
  }

  @Override
  public BodyType getBodyType()
  {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType()
  {
    return OutputType.INLINE;
  }

  @Override
  protected String execute(final ProjectdocUser user,
      final ProjectdocMacroContext macroContext,
      @Nullable final RenderingPropertiesDocument currentDocument)
  {
    final StringBuilder buffer = new StringBuilder(512);

    // The web resource is required before the markup is returned, so that the page built around
    // this output includes the plugin's script resource.
    pageBuilderService.assembler().resources()
        .requireWebResource(
            "de.cytetix.atlassian.cytetix-projectdoc-bookmarklets-extension:cytetix-confluence-pdocwajs-resources");

    final String id =
        macroContext.getParameter(PARAM_ID, "projectdocBookmarkletFormButton");
    // The context turns id plus "-start" into the encoded code id. Example: codeId X gives anchor
    // "X_Code", copy anchor "X_Code_Copy" and button "projectdoc-bookmarklet-button-X".
    final HtmlIdContext htmlIdContext =
        new HtmlIdContext(id + "-start", macroContext.getConversionContext());
    final String codeId =
        htmlIdContext.getHtmlId().getHtmlAttributeEncodedHtmlId();
    final String anchorId = codeId + "_Code";

    String bookmarkletName =
        macroContext.getParameter(PARAM_BOOKMARKLET_NAME);
    if (StringUtils.isBlank(bookmarkletName))
    {
      // With no name parameter the document's name property is used; currentDocument is nullable,
      // so without a current document the name stays empty.
      bookmarkletName = currentDocument != null
          ? DocumentProperty.getNormalizedRenderedValue(
              currentDocument.getPropertyByKey("projectdoc.doctype.common.name"))
          : "";
    }
    // Controls default to "all" when the parameter is absent.
    final String controls =
        macroContext.getParameter(PARAM_CONTROLS, PARAM_CONTROLS_VALUE_ALL);

    // The hidden button is emitted whatever the controls value, because the load script always
    // clicks it.
    appendButton(macroContext, buffer, codeId, anchorId, bookmarkletName);

    // Only "all" and "copy-to-clipboard" are matched exactly; "drag-and-drop" and any unrecognised
    // value fall through to the drag-and-drop anchor alone.
    if (PARAM_CONTROLS_VALUE_ALL.equals(controls))
    {
      appendBookmarklet(buffer, anchorId, bookmarkletName);
      appendCopy(buffer, anchorId, bookmarkletName);
    }
    else if (PARAM_CONTROLS_VALUE_COPY.equals(controls))
    {
      appendCopy(buffer, anchorId, bookmarkletName);
    }
    else
    {
      appendBookmarklet(buffer, anchorId, bookmarkletName);
    }

    appendJavaScript(buffer, codeId, anchorId);

    return buffer.toString();
  }

  private void appendBookmarklet(final StringBuilder buffer,
      final String anchorId, final String bookmarkletName)
  {
    // The label gets the HTML-escaped name because it is placed raw inside the span. The tooltip
    // takes the plain name and is attribute-encoded as a whole below.
    final String label = i18n
        .getText("projectdoc-bookmarklet-button-macro.dragAndDrop",
            new Serializable[] {StringEscapeUtils.escapeHtml(bookmarkletName)});
    final String tooltip = i18n
        .getText("projectdoc-bookmarklet-button-macro.dragAndDrop.title",
            new Serializable[] {bookmarkletName});

    // The anchor starts hidden; its id lets the button's generated call address it as "#" plus
    // anchorId.
    buffer.append("<a id='").append(anchorId).append("' ");
    buffer.append("class='aui-button sharelinks-urlmacro-button' ");
    buffer.append("style='display: none;'").append(" title='").append(
        EncodingUtils.encodeHtmlAttributeValue(tooltip));
    buffer.append(
        "'><span class=\"aui-icon aui-icon-small aui-iconfont-star\"></span> <span>")
        .append(label).append("</span></a>");
  }

  private void appendCopy(final StringBuilder buffer, final String anchorId,
      final String bookmarkletName)
  {
    // The suffix keeps this anchor's id distinct from the drag-and-drop anchor while still sharing
    // its prefix.
    final String copyAnchorId = anchorId + "_Copy";
    final String label = i18n
        .getText("projectdoc-bookmarklet-button-macro.copyToClipboad",
            new Serializable[] {StringEscapeUtils.escapeHtml(bookmarkletName)});
    final String tooltip = i18n
        .getText("projectdoc-bookmarklet-button-macro.copyToClipboad.title",
            new Serializable[] {bookmarkletName});

    buffer.append("<a id='").append(copyAnchorId).append("' ");
    buffer.append("class='aui-button' ").append("style='display: none;'")
        .append(" title='").append(
            EncodingUtils.encodeHtmlAttributeValue(tooltip));
    buffer.append(
        "'><span class=\"aui-icon aui-icon-small aui-iconfont-devtools-file\"></span> <span>")
        .append(label).append("</span></a>");
  }

  private void appendJavaScript(final StringBuilder buffer,
      final String codeId, final String anchorId)
  {
    // The script waits for AUI initialisation and then the window load event, and then clicks the
    // hidden button by id so that its onclick handler runs without user action.
    buffer.append("<script type='text/javascript'>").append("AJS.toInit(function () {\n  ");
    buffer
        .append("  window.addEventListener('load', function () {");
    buffer.append("AJS.$('#projectdoc-bookmarklet-button-")
        .append(codeId);
    buffer.append("').click();\n");
    buffer
        .append("});");
    buffer.append("});\n").append("</script>");
  }

  private void appendCodeSelector(final StringBuilder buffer,
      final String codeId)
  {
    // Example: codeId "x" gives "#x .code div.container", the element the generated call is
    // pointed at.
    buffer.append('#').append(codeId).append(" .code div.container");
  }

  private void appendFunctionCall(final StringBuilder buffer,
      final String codeId, final String anchorId,
      final String bookmarkletName)
  {
    buffer.append("PDOCWAJS.setBookmarkletCodeFromElement('");
    appendCodeSelector(buffer, codeId);
    buffer.append("', '");
    buffer.append('#').append(anchorId);
    // The name is escaped for JavaScript and then for HTML, since it sits in a single-quoted JS
    // string inside a double-quoted onclick attribute. Example: a"b becomes a\"b, then a\&quot;b,
    // which the browser decodes back to a\"b.
    buffer.append("', '")
        .append(StringEscapeUtils
            .escapeHtml(StringEscapeUtils.escapeJavaScript(bookmarkletName)))
        .append("');");
  }

  private void appendButton(final ProjectdocMacroContext macroContext,
      final StringBuilder buffer, final String codeId, final String anchorId,
      final String bookmarkletName)
  {
    buffer.append("  <button ");
    buffer.append("id='projectdoc-bookmarklet-button-").append(codeId)
        .append("' ");
    buffer.append("class=\"aui-button\" ");
    buffer.append("style=\"display:none; margin-top: 1em\" ");
    // The onclick value is closed with a double quote, so the function call must never emit an
    // unescaped one.
    buffer.append("onclick=\"");
    appendFunctionCall(buffer, codeId, anchorId, bookmarkletName);
    buffer.append("\">")
        .append(
            "<span class=\"aui-icon aui-icon-small aui-iconfont-build\"> ")
        .append("</span> ").append("</button>");
  }
}
