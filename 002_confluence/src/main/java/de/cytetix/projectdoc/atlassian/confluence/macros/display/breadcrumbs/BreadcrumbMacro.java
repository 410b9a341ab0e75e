package de.cytetix.projectdoc.atlassian.confluence.macros.display.breadcrumbs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbGenerator;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.macros.display.AbstractDisplayDocumentPropertyMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.menu.PageContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Displays a breadcrumb trail for a page, using custom label and tooltip
 * templates and different CSS classes.
 * <p>
 * Elements of the trail may be backed by page documents. This makes additional
 * data available within the breadcrumb.
 * </p>
 */
public class BreadcrumbMacro extends AbstractDisplayDocumentPropertyMacro
{
  // ******************************** Constants **********************************

  /**
   * The name of the parameter to define that the contextual page's primary page
   * is used if available.
   */
  private static final String PARAM_USE_PRIMARY_PAGE = "use-primary";

  // ********************************* Fields ************************************

  private final BreadcrumbGenerator breadcrumbGenerator;

  // ****************************** Initializer **********************************

  /**
   * Creates the macro.
   * 
   * @param core
   *          the core macro services.
   * @param user
   *          the currently logged in user.
   * @param bootstrapManager
   *          used to obtain web application info such as context path
   * @param breadcrumbGenerator
   *          the infra-structure service to generate breadcrumbs.
   */
  public BreadcrumbMacro(CoreMacroServices core, ProjectdocUser user,
      BootstrapManager bootstrapManager,
      BreadcrumbGenerator breadcrumbGenerator)
  {
    super(core, user, bootstrapManager);

    this.breadcrumbGenerator = breadcrumbGenerator;
  }

  // **************************** Inherited Methods ******************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    // Resolves the primary page when "use-primary" is set and one exists, otherwise the page being
    // rendered.
    final ContentEntityObject entity = getPage(parameters, conversionContext);
    // Only pages have a breadcrumb trail here; blog posts, comments and a null entity all render
    // nothing.
    if (!(entity instanceof Page))
    {
      return "";
    }

    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    // Configuration reads the macro parameters once; the renderer and traverser share it, so
    // clamped counts and default templates are decided in one place.
    final Configuration configuration =
        new Configuration(user, console, parameters, conversionContext);
    final I18NBean i18n = new I18nUserBean(user);
    // A new fetcher per execution, because it is stateful and must not carry values over between
    // renderings.
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContentNoMetrics, i18n);
    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
            creator, spaceAdminCenter, spaceManager, pageManager);

    // A renderer holds its own output buffer, so each call needs a fresh instance; reusing one
    // would concatenate trails.
    final BreadcrumbRenderer renderer =
        new BreadcrumbRenderer(bootstrapManager, creator, configuration,
            pathContext);

    final Page page = (Page) entity;
    // The trail starts from the target page's own space, which may differ from the rendering
    // context's space when the primary page is used.
    final Breadcrumb breadcrumb =
        breadcrumbGenerator.getContentBreadcrumb(page.getSpace(), page);
    final String content = renderer.renderTrail(breadcrumb, page);

    return content;
  }

  /**
   * Returns the primary page if requested and present; otherwise falls back to the conversion
   * context entity, which may be null or a non-page.
   */
  private ContentEntityObject getPage(final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // Defaults to "false", so without the parameter the current page is always used.
    final boolean isPrimaryRequested =
        getParameterAsBoolean(parameters, PARAM_USE_PRIMARY_PAGE, "false");
    if (isPrimaryRequested)
    {
      final PageContextHelper pageHelper = new PageContextHelper();
      final ContentEntityObject page = pageHelper.getPrimaryPage();
      if (page != null)
      {
        return page;
      }
    }

    final ContentEntityObject page = conversionContext.getEntity();
    return page;
  }
}
