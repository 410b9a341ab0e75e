/*
 * Block macro that renders a small form for entering bookmarklet code and a name, with an empty
 * result area below it. It requires the form web resource before building the markup, and all
 * visible text comes from the message resolver.
 */
package de.cytetix.projectdoc.extension.bookmarklets.macros.bkmklt;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;

public class BookmarkletMacro extends AbstractBookmarkletMacro
{
  public BookmarkletMacro(final ProjectdocUser user,
      final CoreMacroServices services,
      final I18nResolver i18n, final PageBuilderService webResourceManager)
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
    return OutputType.BLOCK;
  }

  @Override
  protected String execute(final ProjectdocUser user,
      final ProjectdocMacroContext macroContext,
      @Nullable final RenderingPropertiesDocument currentDocument)
  {
    final StringBuilder buffer = new StringBuilder(512);

    // The resource is required before the markup is returned so that the page includes the form's
    // resources.
    pageBuilderService.assembler().resources().requireWebResource(
        "de.cytetix.atlassian.cytetix-projectdoc-bookmarklets-extension:cytetix-confluence-pdocwa-form-resources");

    buffer.append("<form id=\"projectdocBookmarkletForm\" action=\"javascript://\">\n");
    buffer.append("  <p style=\"margin:0;\">").append(
        i18n.getText("projectdoc-bookmarklet-macro.enter.text"))
        .append("</p>");
    // The textarea is prefilled with a one-line alert call whose message is the localised test
    // label, giving the form working sample code.
    buffer.append(
        "  <textarea id=\"projectdocBookmarkletCode\" style=\"width: 600px; height: 100px;\">alert(\"")
        .append(i18n.getText("projectdoc-bookmarklet-macro.code.test.label"))
        .append("\")</textarea>\n");
    buffer.append("  <p></p>\n");
    buffer.append(i18n.getText("projectdoc-bookmarklet-macro.my-bookmarklet.name.label"));
    // All element ids here are fixed literals, unlike the button macro's ids, which are derived
    // from the conversion context.
    buffer.append("  <input type=\"text\" id=\"projectdocBookmarkletName\" value=\"")
        .append(i18n.getText("projectdoc-bookmarklet-macro.my-bookmarklet.label"))
        .append("\">\n");
    buffer.append("  <p></p>\n");
    buffer.append("  <button type=\"submit\" id=\"projectdocBookmarkletFormButton\">")
        .append(i18n.getText("projectdoc-bookmarklet-macro.convert.text"))
        .append("</button>\n");
    buffer.append("</form>\n");
    // The result div is emitted empty after the form, and nothing in this class writes to it.
    buffer.append(
        "<div id=\"projectdocBookmarkletResult\"></div>\n");

    return buffer.toString();
  }
}
