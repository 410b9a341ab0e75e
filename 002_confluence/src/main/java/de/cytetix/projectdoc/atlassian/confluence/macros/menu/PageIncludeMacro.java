/*
 * Includes another page's rendered body in place of the macro. The title comes from the
 * default-page parameter and is looked up first in the space of the page the viewer is on, found
 * through PageContextHelper, and then through PageFetcher in the space of the conversion context.
 * The page that is found has its storage body rendered under a conversion context copied from the
 * current one but created for that page. Every failure path yields an empty string, and only a
 * page that cannot be found is logged.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.menu;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.PageFetcher;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders another page as a fragment. The page is looked up in the space of
 * the primary page and then in the space of the current context. If such a
 * page is not found, a warning is logged and nothing is rendered.
 */
public class PageIncludeMacro extends LicenseMacro {
  // --Constants------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(PageIncludeMacro.class);

  private static final String PARAM_DEFAULT_PAGE = "default-page";

  // --Members--------------------------------------------------------------

  private final PageContextHelper pageHelper = new PageContextHelper();

  /**
   * Built over the inherited page manager, so it can only be created once the superclass
   * constructor has run.
   */
  private final PageFetcher pageFetcher;

  // --Constructors---------------------------------------------------------

  /**
   * Creates a new macro with the given parameters.
   *
   * @param core the common macro services.
   */
  public PageIncludeMacro(final CoreMacroServices core) {
    super(core);
    this.pageFetcher = new PageFetcher(pageManager);
  }

  // --Macro----------------------------------------------------------------

  @Override
  public Macro.BodyType getBodyType() {
    // The macro takes no body; all input comes from its parameters and the current request.
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }

  // --LicenseMacro---------------------------------------------------------

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // Without a primary page, a space key or the default-page parameter, the macro renders nothing
    // and logs nothing.
    final AbstractPage primaryPage = pageHelper.getPrimaryPage();
    if (null != primaryPage) {
      final String spaceKey = primaryPage.getSpaceKey();
      if (null != spaceKey) {
        final String pageName =
            getParameter(parameters, PARAM_DEFAULT_PAGE, null);
        if (null != pageName) {
          // The parameter is first turned into a title for a direct lookup in the primary page's
          // space, while the fallback below passes the raw parameter to the fetcher.
          final String pageTitle = pageFetcher.getPageTitle(pageName);
          Page page = pageManager.getPage(spaceKey, pageTitle);

          if (null == page) {
            final String defaultSpaceKey = conversionContext.getSpaceKey();
            page = pageFetcher.fetchPage(defaultSpaceKey, pageName);
          }

          if (page != null) {
            final String pageBody = page.getBodyAsString();
            try {
              // The included page's body is rendered under a context built for that page, not
              // under the hosting page's context.
              final ConversionContext pageContext =
                  CopyConversionContextHelper.createFromContext(conversionContext)
                      .create(page);
              final String content =
                  xhtmlContentNoMetrics.render(pageBody, pageContext);
              return content;
            } catch (XhtmlException | XMLStreamException e) {
              // A body that cannot be converted renders as empty output, without logging.
              return "";
            }
          } else if (LOG.isWarnEnabled()) {
            final String defaultSpaceKey = conversionContext.getSpaceKey();
            LOG.warn(
                "Cannot find page {} in space {} nor in space {}.",
                new Object[]{pageName, spaceKey, defaultSpaceKey});
          }
        }
      }
    }

    return "";
  }

}
