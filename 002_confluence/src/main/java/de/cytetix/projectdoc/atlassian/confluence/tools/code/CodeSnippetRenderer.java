/*
 * Turns a text snippet into the rendered output of the code macro. It writes the macro in storage
 * format and fills each parameter from the macro's own parameters prefixed with "code-". For
 * language and theme it falls back to properties from the projectdoc macro context. The finished
 * fragment goes to the content handler for rendering. Language display names pass through a static
 * table before being written, and parameters whose resolved value is null are left out of the
 * fragment.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.code;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroParameters;
import de.cytetix.projectdoc.atlassian.confluence.util.Parameters;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class CodeSnippetRenderer
{
  /**
   * Maps language display names such as "HTML and XML" to the short identifiers written into the
   * macro's language parameter (here "xml"); translate passes names without an entry through
   * unchanged.
   */
  private static final Map<String, String> LANGUAGE_MAPPER;
  static
  {
    final Map<String, String> map = new HashMap<String, String>();

    map.put("ActionScript", "actionscript3");
    map.put("applescript", "AppleScript");
    map.put("Bash", "bash");
    map.put("C#", "c#");
    map.put("C++", "cpp");
    map.put("CSS", "css");
    map.put("ColdFusion", "coldfusion");
    map.put("Delphi", "delphi");
    map.put("Diff", "diff");
    map.put("Erlang", "erl");
    map.put("Groovy", "groovy");
    map.put("HTML and XML", "xml");
    map.put("Java", "java");
    map.put("Java FX", "jfx");
    map.put("JavaScript", "js");
    map.put("PHP", "php");
    map.put("Perl", "perl");
    map.put("Plain Text", "text");
    map.put("PowerShell", "powershell");
    map.put("Python", "py");
    map.put("Ruby", "ruby");
    map.put("SQL", "sql");
    map.put("Sass", "sass");
    map.put("Scala", "scala");
    map.put("Visual Basic", "vb");

    LANGUAGE_MAPPER = map;
  }

  // --- members --------------------------------------------------------------

  private final XhtmlContentHandler xhtmlContentNoMetrics;
  private final ProjectdocMacroContext macroContext;
  private final MacroParameters parameters;
  private final ConversionContext context;
  /**
   * Name of the macro-context property that supplies the theme when the parameter asks for the
   * space default.
   */
  private final String codeThemeType;

  // --- constructors ---------------------------------------------------------

  public CodeSnippetRenderer(final XhtmlContentHandler xhtmlContent,
      final ProjectdocMacroContext macroContext,
      final MacroParameters parameters, final ConversionContext context,
      final String codeThemeType)
  {
    this.xhtmlContentNoMetrics = xhtmlContent;
    this.macroContext = macroContext;
    this.parameters = parameters;
    this.context = context;
    this.codeThemeType = codeThemeType;
  }

  /**
   * Adapts a plain XhtmlContent by wrapping it in MetricsWorkaround, and passes the Parameters
   * object on where the primary constructor takes MacroParameters.
   */
  @Deprecated
  public CodeSnippetRenderer(final XhtmlContent xhtmlContent,
      final ProjectdocMacroContext macroContext, final Parameters params,
      final ConversionContext context, final String codeThemeType)
  {
    this(new MetricsWorkaround(xhtmlContent), macroContext, params, context,
        codeThemeType);
  }

  // --- business -------------------------------------------------------------

  public String renderXmlSnippet(final String snippet)
      throws XMLStreamException, XhtmlException
  {
    // Delegates with no URL, so a bracketed title is written without a link target; a
    // URISyntaxException is swallowed and yields an empty string rather than propagating.
    try
    {
      return renderXmlSnippet(null, snippet);
    }
    catch (final URISyntaxException e)
    {
      // ignore
    }
    return "";
  }

  /**
   * Builds a code macro in storage format with the snippet in a CDATA body and renders it. Any
   * "]]>" in the snippet is split across two CDATA sections so the body stays intact.
   */
  public String renderXmlSnippet(final String url, final String snippet)
      throws XMLStreamException, XhtmlException, URISyntaxException
  {
    final StringBuilder fragmentBuffer = new StringBuilder(256);

    fragmentBuffer.append("<ac:structured-macro ac:name=\"code\">");
    renderLanguage(fragmentBuffer);
    renderTitle(url, fragmentBuffer);

    renderTheme(fragmentBuffer);

    // Each of these reads the parameter prefixed with "code-", e.g. "code-linenumbers", and falls
    // back to the given value; firstline has no fallback and is omitted when unset.
    renderParameter(fragmentBuffer, "linenumbers", "false");
    renderParameter(fragmentBuffer, "firstline");
    renderParameter(fragmentBuffer, "collapse", "false");

    // String.valueOf turns a null snippet into the text "null" instead of failing.
    fragmentBuffer.append("\n  <ac:plain-text-body><![CDATA[")
        .append(String.valueOf(snippet).replace("]]>", "]]]]><![CDATA[>"))
        .append("]]></ac:plain-text-body>")
        .append("\n  </ac:structured-macro>");

    final String fragment = fragmentBuffer.toString();

    final String content = xhtmlContentNoMetrics.render(fragment, context);
    return content;
  }

  // --- private --------------------------------------------------------------

  private void renderLanguage(final StringBuilder fragmentBuffer)
  {
    // The sentinel "DefaultLanguage" means no explicit choice, so the space-level "code-language"
    // property is consulted with "Plain Text" as its default, which translate maps to "text".
    String codeLanguage =
        parameters.getParameter("code-language", "DefaultLanguage");

    if ("DefaultLanguage".equals(codeLanguage))
    {
      codeLanguage = macroContext.getProperty("code-language", "Plain Text");
    }

    codeLanguage = translate(codeLanguage);
    renderParameterValue(fragmentBuffer, "language", codeLanguage);
  }

  private static String translate(final String codeLanguage)
  {
    final String translatedValue = LANGUAGE_MAPPER.get(codeLanguage);
    return translatedValue != null ? translatedValue : codeLanguage;
  }

  private void renderTheme(final StringBuilder fragmentBuffer)
  {
    // Same pattern as the language: "SpaceDefault" defers to the macro-context property named by
    // codeThemeType, with "Default" as that lookup's default.
    String codeTheme = parameters.getParameter("code-theme", "SpaceDefault");

    if ("SpaceDefault".equals(codeTheme))
    {
      codeTheme = macroContext.getProperty(codeThemeType, "Default");
    }

    renderParameterValue(fragmentBuffer, "theme", codeTheme);
  }

  private void renderTitle(final String url, final StringBuilder fragmentBuffer)
      throws URISyntaxException
  {
    // Without a "code-title" parameter no title is written at all.
    final String codeTitle = parameters.getParameter("code-title", null);
    if (codeTitle != null)
    {
      final String title;
      final int length = codeTitle.length();
      // A value wrapped in brackets with at least one character inside, such as "[Source]", is
      // treated as a link label; "[]" is too short and is written literally.
      if (length > 2 && codeTitle.charAt(0) == '['
          && codeTitle.charAt(length - 1) == ']')
      {
        String label = codeTitle.substring(1, length - 1);
        // A label "?name" is replaced by the parameter "name", falling back to the "file"
        // parameter and then to the URL; a lone "?" stays as the label.
        if (label.startsWith("?") && label.length() > 1)
        {
          label = parameters.getParameter(label.substring(1),
              parameters.getParameter("file", url));
        }

        if (url == null)
        {
          title = label;
        }
        else
        {
          // With a URL the title becomes a wiki-style link, e.g. label "Source" and URL "a/b.txt"
          // give "[Source|<![CDATA[a/b.txt]]>]", which is then encoded like every other parameter
          // value.
          final StringBuilder titleBuffer = new StringBuilder(64);
          titleBuffer.append('[').append(label).append('|');
          titleBuffer.append("<![CDATA[").append(url).append("]]>");
          titleBuffer.append(']');
          title = titleBuffer.toString();
        }
      }
      else
      {
        title = codeTitle;
      }

      renderParameterValue(fragmentBuffer, "title", title);
    }
  }

  private void renderParameter(final StringBuilder fragmentBuffer,
      final String name)
  {
    renderParameter(fragmentBuffer, name, null);
  }

  private void renderParameter(final StringBuilder fragmentBuffer,
      final String name, final String defaultValue)
  {
    final String value = parameters.getParameter("code-" + name, defaultValue);
    renderParameterValue(fragmentBuffer, name, value);
  }

  /**
   * Null values are skipped, which is how optional parameters drop out; the name is
   * attribute-encoded and the value HTML-encoded before being placed in the element.
   */
  private void renderParameterValue(final StringBuilder fragmentBuffer,
      final String name, final String value)
  {
    if (value != null)
    {
      fragmentBuffer.append("\n  <ac:parameter ac:name=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(name)).append("\">")
          .append(EncodingUtils.htmlEncode(value))
          .append("</ac:parameter>");
    }
  }

}
