/*
 * Turns the span parameter, an HTML snippet, into one rebuilt span element. The snippet is parsed
 * with jsoup; only when it holds exactly one span with no child elements is a new span created.
 * The new span carries that span's text and its attributes, except those whose names start with
 * "on". Any other input renders as an empty string.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.html;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Macro to render a single html span element that has no child elements.
 */
public class HtmlSpanMacro extends LicenseMacro
{
  /**
   * Names the parameter holding the HTML of the span to rebuild.
   */
  private static final String PARAM_SPAN = "span";

  public HtmlSpanMacro(final CoreMacroServices core)
  {
    super(core);
  }

  /*
   * (non-Javadoc)
   * @see com.atlassian.confluence.macro.Macro#getBodyType()
   */
  @Override
  public Macro.BodyType getBodyType()
  {
    // The macro takes no body; all input comes from the span parameter.
    return Macro.BodyType.NONE;
  }

  /*
   * (non-Javadoc)
   * @see com.atlassian.confluence.macro.Macro#getOutputType()
   */
  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters, final String body,
      final ConversionContext renderContext) throws MacroExecutionException
  {
    final String spanHtml = parameters.get(PARAM_SPAN);
    if (StringUtils.isNotBlank(spanHtml))
    {
      // jsoup wraps the fragment in a full document, and the tag search below covers the whole
      // document.
      final Document dom = Jsoup.parse(spanHtml);
      final Elements spans = dom.getElementsByTag("span");
      // Zero spans, or two or more, fall through to the empty result.
      if (spans.size() == 1)
      {
        final Element span = spans.get(0);
        final Elements children = span.children();
        // Child elements lead to the empty result, while plain text inside the span is allowed.
        if (children.isEmpty())
        {
          // A fresh element is built rather than returning the parsed one, so only the copied
          // attributes and text reach the output.
          final Element clean = new Element(Tag.valueOf("span"), "");
          for (final Attribute attribute : span.attributes())
          {
            // Keys starting with "on" in any case, such as onclick or ONMOUSEOVER, are not copied.
            // For example, <span class="x" onclick="f()">Hi</span> becomes <span
            // class="x">Hi</span>.
            if (!StringUtils.startsWithIgnoreCase(attribute.getKey(), "on"))
            {
              clean.attr(attribute.getKey(), attribute.getValue());
            }
          }
          // The text is set as a text node, so outerHtml escapes any markup characters in it.
          clean.text(span.text());
          return clean.outerHtml();
        }
      }
    }

    // Blank input, a wrong span count, or nested elements all end here.
    return "";
  }

}
