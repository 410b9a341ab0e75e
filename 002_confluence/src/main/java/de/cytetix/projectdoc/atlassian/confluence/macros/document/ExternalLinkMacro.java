/*
 * Renders an inline anchor whose label is the macro's rich-text body. Its URL is built from the
 * base-url and page parameters after both are resolved through an HtmlStyledOutput tied to the
 * space's admin console. When the link checker is enabled for the parameters, the target is probed
 * and the result is wrapped in a status span, linked only if the target exists. A failure to build
 * the URI turns into a rendered error box. renderLink assembles the anchor with the encoded URL,
 * an optional title, the helper's attributes and a non-default target.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.macros.HtmlStyledOutput;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlLinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.Unboxer;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.HttpLinkChecker;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Link to a site outside the current ProjectDoc space.
 *
 */
@SuppressWarnings("ucd")
public class ExternalLinkMacro
    extends LicenseMacro
{
  // ******************************** Constants ********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(ExternalLinkMacro.class);

  /**
   * The title of the link to show.
   */
  private static final String PARAM_TITLE = "title";

  /**
   * The base URL of the host.
   */
  private static final String PARAM_BASE_URL = "base-url";

  /**
   * The page part of the URL.
   */
  private static final String PARAM_PAGE = "page";

  /**
   * The target where to open the link.
   */
  private static final String PARAM_TARGET = "target";

  // ********************************* Fields **********************************

  /**
   * Access to user specific resources.
   */
  private final ProjectdocUser user;

  // ***************************** Initialization ******************************

  /**
   * Creates an instance.
   *
   * @param core
   *          services commonly needed by macros.
   * @param user
   *          access to user specific resources.
   */
  public ExternalLinkMacro(final CoreMacroServices core,
      final ProjectdocUser user)
  {
    super(core);
    // The user supplies the I18NBean for each rendering, which is used for error texts and for
    // resolving parameter values.
    this.user = user;
  }

  // ********************************* Methods *********************************

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body,
      final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Entering with body: " + body);
    }

    // The body is checked twice: once raw and once after box elements are stripped, so a body made
    // only of wrapper elements also renders nothing.
    if (MacroUtils.isEmpty(body))
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Body is blank. Returning ...");
      }
      return StringUtils.EMPTY;
    }

    final String cleanBody = Unboxer.CLEAR_ALL_BOX_ELEMENTS.clean(body);
    if (MacroUtils.isEmpty(cleanBody))
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cleaned body is blank. Returning ...");
      }
      return StringUtils.EMPTY;
    }

    final I18NBean i18n = user.createI18n();

    // The console serves both value resolution and the link checker's decision whether to probe
    // the URL.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    final HtmlStyledOutput outputHelper = new HtmlStyledOutput(console, i18n);

    // A missing base-url or page falls back to "", and both strings are resolved before they are
    // combined into a URI.
    final String baseUrlKey = getParameter(parameters, PARAM_BASE_URL, "");
    final String baseUrl = outputHelper.resolve(baseUrlKey);

    final String pageKey = getParameter(parameters, PARAM_PAGE, "");
    final String page = outputHelper.resolve(pageKey);

    try
    {
      // An IllegalArgumentException from building the URI, or from later steps in this block, is
      // caught below and shown as an error box instead of failing the page.
      final URI uri = LinkValidator.create(baseUrl, page);
      final HttpLinkChecker checker = new HttpLinkChecker();
      final String url = uri.toASCIIString();

      final String content;
      if (checker.checkLink(parameters, console))
      {
        final boolean exists = checker.exists(uri);
        // When the target does not exist, the label is the cleaned body without an anchor, so
        // readers see the text but no broken link.
        final String label =
            exists ? renderLink(parameters, cleanBody, conversionContext,
                outputHelper, url) : cleanBody;
        content = checker.renderSpan(exists, label);
      }
      else
      {
        content = renderLink(parameters, cleanBody, conversionContext,
            outputHelper, url);
      }
      return content;
    }
    catch (final IllegalArgumentException e)
    {
      final String title = i18n.getText(
          "projectdoc.macros.generic.error.failedToRender.title");
      final String message =
          i18n.getText("projectdoc.macros.generic.error.failedToRender.content",
              new String[] {EncodingUtils.htmlEncode(e.getMessage())});
      return MessageRenderer.renderErrorMessageBox(title, message);
    }
  }

  private String renderLink(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final HtmlStyledOutput outputHelper, final String url)
  {
    // The title defaults to null, and the blank check below keeps an unresolved or empty title out
    // of the anchor.
    final String titleKey = getParameter(parameters, PARAM_TITLE, null);
    final String title = outputHelper.resolve(titleKey);

    // The extra 64 characters of capacity leave room for the anchor markup around the body.
    final StringBuilder newBody = new StringBuilder(body.length() + 64);
    final String encodedUrl = EncodingUtils.encodeHtmlAttributeValue(url);
    // The URL is attribute-encoded before it goes into the single-quoted href.
    newBody.append("<a href='").append(encodedUrl).append('\'');
    if (StringUtils.isNotBlank(title))
    {
      EncodingUtils.appendEncodedAttribute(newBody, "title", title);
    }
    outputHelper.renderAttributes(conversionContext, parameters, newBody);

    // A missing target falls back to SELF, and SELF is never written out, so such links carry no
    // target attribute.
    final String targetValue = getParameter(parameters, PARAM_TARGET,
        HtmlLinkUtils.LinkTarget.SELF.getId());
    final HtmlLinkUtils.LinkTarget linkTarget =
        HtmlLinkUtils.LinkTarget.fromString(targetValue);
    if (linkTarget != HtmlLinkUtils.LinkTarget.SELF)
    {
      newBody.append(" target=\"").append(linkTarget).append('\"');
    }

    // The body is appended unencoded because it is already rendered rich text.
    newBody.append('>').append(body).append("</a>");

    final String content = newBody.toString();

    return content;
  }

}
