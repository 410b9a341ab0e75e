/*
 * Renders an inline link from a Java element, written in the macro body, to its page in a
 * configured API documentation system. execute shows a help page for an empty body. Otherwise it
 * resolves the information system (id "javadoc" and type "apidoc" by default) and passes a Javadoc
 * helper to renderLink. renderLink translates the element into a documentation path with
 * JavaElementTranslator, builds the URI and appends an encoded anchor with an optional title.
 * calcLabel derives the link text from the render-fqn, render-type and render-params switches
 * unless an explicit label is given. Exceptions are rendered as a localized error block.
 */
package de.cytetix.projectdoc.extension.infosys.macros.javadoc;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugins.custom_apps.api.CustomAppService;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.creator.DocumentCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer.PlaceholderReplacerService;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.extension.infosys.macros.AbstractInformationSystemMacro;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystemFactory;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The javadoc macro links a Java element to the configured API documentation.
 */
public class JavadocMacro extends AbstractInformationSystemMacro
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  public static final String MACRO_NAME =
      "projectdoc-information-system-javadoc-macro";

  private static final String PARAM_RENDER_FQN = "render-fqn";

  private static final String PARAM_RENDER_TYPE = "render-type";

  private static final String PARAM_RENDER_PARAMS = "render-params";

  private static final String PARAM_LABEL = "label";

  // ****************************** Constructors ******************************

  public JavadocMacro(final ProjectdocUser user,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final PlaceholderReplacerService replacerService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final DocumentCreatorService creator,
      final OutboundWhitelist outboundWhitelist)
  {
    super(user, customAppService, shortcutLinksManager, spaceAdminCenter,
        documentService, replacerService, xhtmlContentNoMetrics, creator,
        outboundWhitelist);
  }

  // ****************************** Inherited Methods *************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // The body carries the Java element expression, e.g. "java.lang.Object.hashCode()".
    return Macro.BodyType.PLAIN_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext context) throws MacroExecutionException
  {
    // An empty body is checked before the try, so it yields the help page rather than a
    // translation error.
    if (MacroUtils.isEmpty(body))
    {
      return renderHelpAndErrorPage();
    }

    try
    {
      final ProjectdocMacroContext macroContext =
          createMacroContext(parameters, body, context);
      final InformationSystemFactory factory =
          new InformationSystemFactory(customAppService, shortcutLinksManager,
              macroContext);
      final String systemId = getParameter(parameters, "system-id", "javadoc");
      final String systemType = getParameter(parameters, "system-type", "apidoc");
      final InformationSystem system = factory.create(systemId, systemType);
      final Javadoc javadoc = new Javadoc(macroContext, system);

      renderLink(parameters, body, javadoc);

      final String content = javadoc.createContent();

      return content;
    }
    catch (final Exception e)
    {
      // Failures such as an unusable element or base URL land here; the message is HTML-encoded
      // before insertion into the localized error text.
      final I18NBean i18n = user.createI18n();
      final String message = e.getMessage();
      final String errorMessage = RenderUtils.blockError(
          i18n.getText("projectdoc.macros.infosys.javadoc.error.cannotRenderMacro",
              new String[]
              { EncodingUtils.htmlEncode(message) }), "");
      return errorMessage;
    }
  }

  private String renderHelpAndErrorPage()
  {
    final I18NBean i18n = user.createI18n();
    return MacroUtils.renderHelpAndErrorPage(i18n,
        "projectdoc.macros.javadoc.error.body.title",
        "projectdoc.macros.javadoc.error.body.summary",
        "projectdoc.macros.javadoc.error.body.contents",
        "projectdoc.macros.javadoc.error.body.ref");
  }

  private void renderLink(final Map<String, String> parameters,
      final String body, final Javadoc javadoc) throws IllegalArgumentException
  {
    // Trimming matters because calcType splits at the first '(' and the last '.' before it. For
    // "java.util.List.add(int, Object)" the type is "java.util.List" and the method "add(int,
    // Object)".
    final String element = Utils.trim(body);
    final JavaElementTranslator.TypeInfo typeInfo = JavaElementTranslator.calcType(element);
    // For that example the path is "java/util/List.html#add%28int%2C%20Object%29": each part is
    // URL-encoded and the encoder's '+' for a space is replaced by %20.
    final String elementPath = JavaElementTranslator.toPath(typeInfo);

    final String label = calcLabel(parameters, typeInfo);
    final String tooltip = getParameter(parameters, "title", null);

    final URI uri = javadoc.createUri(elementPath);

    javadoc.append("<a href=\"").append(EncodingUtils.encodeHtmlAttributeValue(uri.toString()))
        .append("\" class=\"external-link information-system javadoc\"");
    // The title attribute is emitted only for a non-blank title parameter.
    if (StringUtils.isNotBlank(tooltip))
    {
      javadoc.append(" title=\"").append(EncodingUtils.encodeHtmlAttributeValue(tooltip)).append(
          '"');
    }
    javadoc.append('>').append(EncodingUtils.htmlEncode(label)).append("</a>");
  }

  private String calcLabel(final Map<String, String> parameters,
      final JavaElementTranslator.TypeInfo typeInfo)
  {
    // A non-blank explicit label wins over every render switch.
    final String label = getParameter(parameters, PARAM_LABEL, null);
    if (StringUtils.isNotBlank(label))
    {
      return label;
    }

    // All three switches default to true, so without parameters the label is the trimmed element
    // exactly as written.
    boolean fqn = getParameterAsBoolean(parameters, PARAM_RENDER_FQN, "true");
    boolean renderType =
        getParameterAsBoolean(parameters, PARAM_RENDER_TYPE, "true");
    boolean renderParams =
        getParameterAsBoolean(parameters, PARAM_RENDER_PARAMS, "true");

    final String type = typeInfo.getType();
    final String method = typeInfo.getMethod();

    if (fqn)
    {
      if (method == null)
      {
        if (renderType)
        {
          return type;
        }
        // With render-type off, a plain type reference gets an empty label.
        return "";
      }

      // Dropping parameters cuts the method at its '(', so "java.util.List.add(int, Object)"
      // becomes "java.util.List.add".
      if (!renderParams)
      {
        int start = method.indexOf('(');
        if (start != -1)
        {
          return (renderType ? type + '.' : "") + method.substring(0, start);
        }
      }
      return (renderType ? type + '.' : "") + method;
    }

    // From here on render-fqn is false, so the package prefix is cut from the type:
    // "java.util.List" becomes "List", and a type without dots stays whole.
    final int packageEnd = type.lastIndexOf('.');
    final String truncatedType;
    if (packageEnd == -1)
    {
      truncatedType = type;
    }
    else
    {
      truncatedType = type.substring(packageEnd + 1);
    }

    if (!renderParams && method != null)
    {
      int start = method.indexOf('(');
      if (start != -1)
      {
        return (renderType ? truncatedType + '.' : "")
            + method.substring(0, start);
      }
    }
    else if (!fqn && method != null)
    {
      // This branch runs when parameters are rendered. Each parameter's package is stripped, so
      // "add(java.lang.String, int)" becomes "add(String, int)".
      int start = method.indexOf('(');
      if (start != -1)
      {
        final int length = method.length();
        // Skips empty parameter lists such as "hashCode()", where start + 1 equals length - 1;
        // these fall through to the final return with the method unchanged.
        if (start + 1 < length - 1)
        {
          final StringBuilder buffer = new StringBuilder(length);

          final String params = method.substring(start + 1, length - 1);
          for (final String param : Utils.splitByComma(params))
          {
            int dotIndex = param.lastIndexOf('.');
            // A dot as the last character would leave an empty name, so such a parameter is kept
            // whole.
            if (dotIndex != -1 && dotIndex < param.length() - 1)
            {
              final String truncedParam = param.substring(dotIndex + 1);
              buffer.append(truncedParam).append(", ");
            }
            else
            {
              buffer.append(param).append(", ");
            }
          }
          if (buffer.length() > 0)
          {
            // Removes the trailing ", " appended after the last parameter.
            buffer.setLength(buffer.length() - 2);
          }

          return (renderType ? truncatedType + '.' : "")
              + method.substring(0, start) + '(' + buffer + ')';
        }
      }
    }

    // Without a method this yields the short type, or empty text when the type is hidden.
    // Otherwise it yields the short type, a dot when the type is shown, and the method as written.
    return (renderType ? truncatedType : "")
        + (StringUtils.isNotBlank(method) ? (renderType ? "." : "") + method
            : "");
  }
}
