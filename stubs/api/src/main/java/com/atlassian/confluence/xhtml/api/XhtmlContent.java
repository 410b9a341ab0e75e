/* Stand-in for Confluence's XhtmlContent (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.BatchedRenderRequest;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.content.render.xhtml.view.BatchedRenderResult;
import com.atlassian.confluence.content.render.xhtml.view.RenderResult;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.html.encode.HtmlEncoder;
import com.atlassian.renderer.v2.RenderUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Reads and converts storage format (parsed with jsoup's XML parser). Each
 * <code>ac:structured-macro</code> is read into a {@link MacroDefinition}; converting to view
 * executes each macro through the macro the host registered under its name, turns each link to a
 * page into an anchor to its view, each image of a URL into an image element and leaves all other
 * markup as it is.
 */
public class XhtmlContent
{
  // ********************************* Constants ******************************

  private static final String MACRO = "ac:structured-macro";
  private static final String PARAMETER = "ac:parameter";
  private static final String PLAIN_TEXT_BODY = "ac:plain-text-body";
  private static final String RICH_TEXT_BODY = "ac:rich-text-body";
  private static final String LINK = "ac:link";
  private static final String NAME = "ac:name";
  private static final String MACRO_ID = "ac:macro-id";
  private static final String SCHEMA_VERSION = "ac:schema-version";

  /**
   * Context properties naming the macro being executed and its definition.
   */
  private static final String MACRO_NAME_PROPERTY = "macroName";
  private static final String MACRO_DEFINITION_PROPERTY = "macroDefinition";

  // ********************************* Fields *********************************

  private final Map<String, Macro> macros = new ConcurrentHashMap<>();

  // ********************************* Host ***********************************

  /**
   * Registers the macro executed for storage format macros of the name.
   */
  public void registerMacro(final String name, final Macro macro)
  {
    macros.put(name, macro);
  }

  /**
   * @return the macro registered under the name, {@code null} if there is none.
   */
  public Macro getMacro(final String name)
  {
    return macros.get(name);
  }

  // ********************************* Methods ********************************

  /**
   * Hands every macro of the storage format, nested macros included, to the handler in document
   * order.
   */
  public void handleMacroDefinitions(final String storageFormat, final ConversionContext context,
      final MacroDefinitionHandler handler, final MacroDefinitionMarshallingStrategy strategy)
      throws XhtmlException
  {
    for (final Element macroElement : parse(storageFormat).getElementsByTag(MACRO))
    {
      handler.handle(toDefinition(macroElement));
    }
  }

  /**
   * Replaces every macro of the storage format, nested macros first, by the storage format of the
   * definition the updater returns for it.
   */
  public String updateMacroDefinitions(final String storageFormat,
      final ConversionContext context, final MacroDefinitionUpdater updater)
      throws XhtmlException
  {
    final Document document = parse(storageFormat);
    final List<Element> macroElements = new ArrayList<>(document.getElementsByTag(MACRO));
    Collections.reverse(macroElements);
    for (final Element macroElement : macroElements)
    {
      final MacroDefinition updated = updater.update(toDefinition(macroElement));
      macroElement.before(convertMacroDefinitionToStorage(updated, context));
      macroElement.remove();
    }
    return document.html();
  }

  public String convertMacroDefinitionToStorage(final MacroDefinition macroDefinition,
      final ConversionContext context) throws XhtmlException
  {
    final StringBuilder buffer = new StringBuilder(256);
    buffer.append('<').append(MACRO).append(' ').append(NAME).append("=\"")
        .append(HtmlEncoder.encode(macroDefinition.getName())).append("\" ")
        .append(SCHEMA_VERSION).append("=\"").append(macroDefinition.getSchemaVersion())
        .append('"');
    macroDefinition.getMacroIdentifier().ifPresent(id -> buffer.append(' ').append(MACRO_ID)
        .append("=\"").append(HtmlEncoder.encode(id.getId())).append('"'));
    buffer.append('>');
    for (final Map.Entry<String, String> parameter : macroDefinition.getParameters().entrySet())
    {
      buffer.append('<').append(PARAMETER).append(' ').append(NAME).append("=\"")
          .append(HtmlEncoder.encode(parameter.getKey())).append("\">")
          .append(parameter.getValue() != null ? HtmlEncoder.encode(parameter.getValue()) : "")
          .append("</").append(PARAMETER)
          .append('>');
    }
    final MacroBody body = macroDefinition.getBody();
    if (body instanceof RichTextMacroBody)
    {
      buffer.append('<').append(RICH_TEXT_BODY).append('>').append(body.getBodyText())
          .append("</").append(RICH_TEXT_BODY).append('>');
    }
    else if (body != null)
    {
      buffer.append('<').append(PLAIN_TEXT_BODY).append("><![CDATA[")
          .append(body.getBodyText().replace("]]>", "]]]]><![CDATA[>")).append("]]></")
          .append(PLAIN_TEXT_BODY).append('>');
    }
    return buffer.append("</").append(MACRO).append('>').toString();
  }

  /**
   * Executes the macro of the definition.
   */
  public String convertMacroDefinitionToView(final MacroDefinition macroDefinition,
      final ConversionContext context) throws XhtmlException
  {
    return execute(macroDefinition, context);
  }

  /**
   * Converts storage format to view: each macro (outermost first, a rich text body converted
   * before it is passed on) is replaced by the output of its registered macro.
   */
  public String convertStorageToView(final String storageFormat,
      final ConversionContext context) throws XMLStreamException, XhtmlException
  {
    final Document document = parse(storageFormat);
    for (final Element macroElement : document.getElementsByTag(MACRO))
    {
      if (!isNested(macroElement))
      {
        macroElement.replaceWith(new DataNode(execute(toDefinition(macroElement), context)));
      }
    }
    for (final Element link : document.getElementsByTag(LINK))
    {
      link.replaceWith(new DataNode(toAnchor(link, context)));
    }
    // Only images of a URL are converted here. Confluence also renders images of attachments,
    // which this stub leaves as storage markup.
    for (final Element image : document.select("ac|image:has(ri|url)"))
    {
      image.replaceWith(new DataNode("<img class=\"confluence-embedded-image\" src=\""
          + HtmlEncoder.encode(image.getElementsByTag("ri:url").attr("ri:value")) + "\">"));
    }
    return document.html();
  }

  public List<BatchedRenderResult> convertStorageToView(final BatchedRenderRequest request)
  {
    final List<RenderResult> results = new ArrayList<>();
    for (final String storageFormat : request.getStorageFragments())
    {
      try
      {
        results.add(new RenderResult(convertStorageToView(storageFormat, request.getContext()),
            true));
      }
      catch (final XMLStreamException | XhtmlException e)
      {
        results.add(new RenderResult(e.getMessage(), false));
      }
    }
    return Collections.singletonList(new BatchedRenderResult(results));
  }

  // --- internals ------------------------------------------------------------

  private static Document parse(final String storageFormat)
  {
    final Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
    document.outputSettings().prettyPrint(false);
    return document;
  }

  /**
   * A link to a page becomes an anchor to the page's view, its text the link body or the title;
   * other links keep only their text, for an attachment without a body its file name.
   */
  private static String toAnchor(final Element link, final ConversionContext context)
  {
    final Element page = link.getElementsByTag("ri:page").first();
    final Element attachment = link.getElementsByTag("ri:attachment").first();
    final Element body = link.getElementsByTag("ac:link-body").first();
    final Element plainBody = link.getElementsByTag("ac:plain-text-link-body").first();
    final String text = body != null ? body.html()
        : plainBody != null ? HtmlEncoder.encode(plainBody.wholeText())
        : page != null ? HtmlEncoder.encode(page.attr("ri:content-title"))
        : attachment != null ? HtmlEncoder.encode(attachment.attr("ri:filename")) : "";
    // Links to attachments keep only their text in this stub, while Confluence renders them as
    // links to the attachment.
    if (page == null)
    {
      return text;
    }
    final String spaceKey = page.hasAttr("ri:space-key") ? page.attr("ri:space-key")
        : context.getSpaceKey();
    final String contextPath = RequestCacheThreadLocal.getContextPath();
    return "<a href=\"" + (contextPath != null ? contextPath : "") + "/display/"
        + URLEncoder.encode(spaceKey, StandardCharsets.UTF_8) + '/'
        + URLEncoder.encode(page.attr("ri:content-title"), StandardCharsets.UTF_8) + "\">"
        + text + "</a>";
  }

  private static boolean isNested(final Element macroElement)
  {
    for (final Element parent : macroElement.parents())
    {
      if (MACRO.equals(parent.tagName()))
      {
        return true;
      }
    }
    return false;
  }

  private static MacroDefinition toDefinition(final Element macroElement)
  {
    final MacroDefinitionBuilder builder = MacroDefinition.builder(macroElement.attr(NAME));
    if (macroElement.hasAttr(MACRO_ID))
    {
      builder.withMacroId(MacroId.fromString(macroElement.attr(MACRO_ID)));
    }
    for (final Element child : macroElement.children())
    {
      switch (child.tagName())
      {
        case PARAMETER:
          // A value written as markup (such as a resource identifier) is kept as markup.
          builder.withParameter(child.attr(NAME),
              child.children().isEmpty() ? child.wholeText() : child.html());
          break;
        case PLAIN_TEXT_BODY:
          builder.withMacroBody(new PlainTextMacroBody(child.wholeText()));
          break;
        case RICH_TEXT_BODY:
          builder.withMacroBody(RichTextMacroBody.withStorage(Streamables.from(child.html())));
          break;
        default:
          break;
      }
    }
    final MacroDefinition macroDefinition = builder.build();
    if (macroElement.hasAttr(SCHEMA_VERSION))
    {
      macroDefinition.setSchemaVersion(Integer.parseInt(macroElement.attr(SCHEMA_VERSION)));
    }
    return macroDefinition;
  }

  /**
   * Runs the registered macro with the parameters and body of the definition; while it runs, the
   * context names the macro and holds its definition. A failing macro (one that throws a macro
   * execution or runtime exception) or a name without macro renders as an error message.
   */
  private String execute(final MacroDefinition macroDefinition, final ConversionContext context)
      throws XhtmlException
  {
    final String name = macroDefinition.getName();
    final Macro macro = macros.get(name);
    if (macro == null)
    {
      return RenderUtils.blockError("Unknown macro: '" + HtmlEncoder.encode(name) + "'", "");
    }

    final String body = convertBody(macroDefinition.getBody(), context);
    final Object outerName = context.getProperty(MACRO_NAME_PROPERTY);
    final Object outerDefinition = context.getProperty(MACRO_DEFINITION_PROPERTY);
    context.setProperty(MACRO_NAME_PROPERTY, name);
    context.setProperty(MACRO_DEFINITION_PROPERTY, macroDefinition);
    try
    {
      return macro.execute(new HashMap<>(macroDefinition.getParameters()), body, context);
    }
    catch (final MacroExecutionException | RuntimeException e)
    {
      return RenderUtils.blockError("Error rendering macro '" + HtmlEncoder.encode(name) + "': "
          + HtmlEncoder.encode(e.getMessage()), "");
    }
    finally
    {
      restore(context, MACRO_NAME_PROPERTY, outerName);
      restore(context, MACRO_DEFINITION_PROPERTY, outerDefinition);
    }
  }

  private String convertBody(final MacroBody body, final ConversionContext context)
      throws XhtmlException
  {
    if (body instanceof RichTextMacroBody)
    {
      try
      {
        return convertStorageToView(body.getBodyText(), context);
      }
      catch (final XMLStreamException e)
      {
        throw new XhtmlException("Cannot convert the macro body.", e);
      }
    }
    return body != null ? body.getBodyText() : "";
  }

  private static void restore(final ConversionContext context, final String name,
      final Object value)
  {
    if (value != null)
    {
      context.setProperty(name, value);
    }
    else
    {
      context.removeProperty(name);
    }
  }
}
