/*
 * Block macro that ignores its parameters and body and returns a fixed HTML catalogue of example
 * bookmarklets grouped under four headings. Each entry is an anchor carrying a display name and a
 * JavaScript call in data attributes, plus an icon span whose second class names the example;
 * nothing in this class reads those attributes. The renderer-style execute adapts the older
 * RenderContext API to the ConversionContext overload, so both entry points return the same
 * markup.
 */
package de.cytetix.projectdoc.extension.bookmarklets.macros.bkmklt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The class implements both the BaseMacro contract and the Macro interface, so it can be invoked
 * through either API.
 */
public class BookmarkletExamplesMacro extends BaseMacro implements Macro
{
  /**
   * No body is rendered or expected, and these overrides agree with hasBody returning false.
   */
  @Override
  public RenderMode getBodyRenderMode()
  {
    return RenderMode.NO_RENDER;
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
  public boolean hasBody()
  {
    return false;
  }

  /**
   * This legacy entry point wraps the RenderContext in a DefaultConversionContext and delegates,
   * so its output is identical to the other overload.
   */
  @Override
  public String execute(final Map parameters, final String body,
      final RenderContext renderContext) throws MacroException
  {
    try
    {
      return execute(parameters, body, new DefaultConversionContext(renderContext));
    }
    catch (final MacroExecutionException e)
    {
      // The MacroExecutionException is rewrapped because this signature may only throw
      // MacroException.
      throw new MacroException(e);
    }
  }

  /**
   * parameters, body and conversionContext are never consulted, so every call builds the same
   * markup.
   */
  @Override
  public String execute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // 512 is only the initial capacity; the builder grows past it as the entries are appended.
    final StringBuilder buffer = new StringBuilder(512);

    // The first three entries pass a PDOCWAJS.PRETENDER role and PDOCWAJS.RELOAD; the fourth
    // passes only PDOCWAJS.RELOAD.
    buffer.append("<h2>Pretend being a</h2>");
    // The anchors have no href. These calls are written straight into double-quoted attributes
    // without escaping, because they contain no double quotes or ampersands.
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"printer\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.pretendBeingA(PDOCWAJS.PRETENDER.printer,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon printer\">&nbsp;</span>printer</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"reader\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.pretendBeingA(PDOCWAJS.PRETENDER.reader,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon reader\">&nbsp;</span>reader</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"writer\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.pretendBeingA(PDOCWAJS.PRETENDER.writer,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon writer\">&nbsp;</span>writer</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"stop pretending\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.stopPretending(PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon stop-pretending\">&nbsp;</span>stop pretending</a></p>");

    // Both cleaning calls pass PDOCWAJS.USE_DEFAULTS and then PDOCWAJS.RELOAD; the second targets
    // the document and its children rather than the single document.
    buffer.append("<h2>Clean projectdoc document</h2>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"clean document\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.cleanDocument(PDOCWAJS.USE_DEFAULTS,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon clean-document\">&nbsp;</span>clean this document</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"clean document tree\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.cleanDocumentTree(PDOCWAJS.USE_DEFAULTS,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon clean-document-tree\">&nbsp;</span>clean this document and its children</a></p>");

    // These six entries call PDTRANSFERPROPERTIES rather than PDOCWAJS, and their code is
    // HTML-escaped before being placed in the double-quoted data attribute.
    buffer.append("<h2>Tools to store keys of, save and store properties</h2>");
    // The first four entries here share the storePropertyKeys icon class; only the value-storing
    // and applying entries have icons of their own.
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"select and copy properties\" data-projectdoc-bookmarklet-example=\""
            + StringEscapeUtils
                .escapeHtml("PDTRANSFERPROPERTIES.selectAndCopyProperties();")
            + "\"\"><span class=\"projectdoc-bookmarklet-icon storePropertyKeys\">&nbsp;</span>select and copy properties</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"select position\" data-projectdoc-bookmarklet-example=\""
            + StringEscapeUtils
                .escapeHtml("PDTRANSFERPROPERTIES.selectPosition();")
            + "\"\"><span class=\"projectdoc-bookmarklet-icon storePropertyKeys\">&nbsp;</span>select position</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"select and store property keys\" data-projectdoc-bookmarklet-example=\""
            + StringEscapeUtils
                .escapeHtml("PDTRANSFERPROPERTIES.selectPropertyKeys();")
            + "\"\"><span class=\"projectdoc-bookmarklet-icon storePropertyKeys\">&nbsp;</span>select and store property keys</a></p>");
    // Escaping matters here. The key list is a quoted string, so escapeHtml turns each double
    // quote into &quot; and the attribute is not cut short before Subject.
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"store property keys\" data-projectdoc-bookmarklet-example=\""
            + StringEscapeUtils
                .escapeHtml(
                    "PDTRANSFERPROPERTIES.storePropertyKeys(\"Subject,Categories,Tags,Participants\");")
            + "\"\"><span class=\"projectdoc-bookmarklet-icon storePropertyKeys\">&nbsp;</span>store property keys</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"store property values\" data-projectdoc-bookmarklet-example=\""
            + StringEscapeUtils
                .escapeHtml("PDTRANSFERPROPERTIES.storePropertyValues();")
            + "\"\"><span class=\"projectdoc-bookmarklet-icon storePropertyValues\">&nbsp;</span>store property values</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"apply properties\" data-projectdoc-bookmarklet-example=\""
            + StringEscapeUtils
                .escapeHtml("PDTRANSFERPROPERTIES.applyProperties();")
            + "\"\"><span class=\"projectdoc-bookmarklet-icon applyProperties\">&nbsp;</span>apply properties</a></p>");

    // Eight entries each call PDOCWAJS.setIteration with one PDOCWAJS.ITERATION_VALUE member and
    // PDOCWAJS.RELOAD. The data name, the icon class and the link text all use that same value
    // word.
    buffer.append("<h2>Set iteration property</h2>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"facade\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.setIteration(PDOCWAJS.ITERATION_VALUE.facade,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon facade\">&nbsp;</span>set to facade</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"filled\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.setIteration(PDOCWAJS.ITERATION_VALUE.filled,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon filled\">&nbsp;</span>set to filled</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"focused\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.setIteration(PDOCWAJS.ITERATION_VALUE.focused,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon focused\">&nbsp;</span>set to focused</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"finished\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.setIteration(PDOCWAJS.ITERATION_VALUE.finished,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon finished\">&nbsp;</span>set to finished</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"released\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.setIteration(PDOCWAJS.ITERATION_VALUE.released,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon released\">&nbsp;</span>set to released</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"production\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.setIteration(PDOCWAJS.ITERATION_VALUE.production,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon production\">&nbsp;</span>set to production</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"deprecated\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.setIteration(PDOCWAJS.ITERATION_VALUE.deprecated,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon deprecated\">&nbsp;</span>set to deprecated</a></p>");
    buffer.append(
        "<p><a class=\"projectdoc-bookmarklet-example\" data-projectdoc-bookmarklet-name=\"removed\" data-projectdoc-bookmarklet-example=\"PDOCWAJS.setIteration(PDOCWAJS.ITERATION_VALUE.removed,PDOCWAJS.RELOAD)\"><span class=\"projectdoc-bookmarklet-icon removed\">&nbsp;</span>set to removed</a></p>");

    // The result is block-level HTML, as getOutputType declares, and it is returned without
    // further processing here.
    return buffer.toString();
  }
}
