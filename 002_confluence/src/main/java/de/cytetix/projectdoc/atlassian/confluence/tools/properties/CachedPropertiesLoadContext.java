/*
 * Wraps a PropertiesLoadContext and adds helpers for loading document properties that are created
 * lazily for each instance: a fragment renderer, a date parser, doctype metadata and the
 * Confluence content entity of the document. The nested RenderCachingContext bundles the
 * Confluence managers, the i18n bean and the document, and it resolves the page or blog post and
 * builds the renderer when asked. Conversion contexts come from the wrapped context once the
 * content entity is known. The space admin console is looked up only once, in the constructor,
 * from the wrapped context's base conversion context. The lazy fields are filled without any
 * locking.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceDateParser;

import javax.annotation.Nullable;

public class CachedPropertiesLoadContext
{
  // ********************************* Fields *********************************

  private final RenderCachingContext context;

  private final PropertiesLoadContext wrapped;

  @Nullable
  private final SpaceAdminConsole spaceAdminConsole;

  private final I18nService i18nService;

  private final ProjectdocDoctypeService projectdocDoctypeService;

  /**
   * Filled on the first call of createContextFor(boolean). It stays null while no page or blog
   * post exists for the document id, so the lookup is tried again on the next call.
   */
  private ContentEntityObject page;

  private FragmentRenderer renderer;

  private ProjectdocDoctype doctypeMetadata;

  private ConfluenceDateParser dateParser;

  /**
   * Created new for each instance and returned as the same object by getRefsTracker, so all
   * callers of one context share this tracker.
   */
  private final RefsTracker refsTracker;

  // ***************************** Initialization *****************************

  public CachedPropertiesLoadContext(final RenderCachingContext context,
      final PropertiesLoadContext wrapped, final I18nService i18nService,
      final ProjectdocDoctypeService projectdocDoctypeService)
  {
    this.refsTracker = new RefsTracker();

    this.context = context;
    this.wrapped = wrapped;

    this.i18nService = i18nService;
    this.projectdocDoctypeService = projectdocDoctypeService;

    // Runs after context and wrapped are assigned, because calcConsole reads both of them. The
    // result is computed only once and may be null.
    this.spaceAdminConsole = calcConsole(context, wrapped);
  }

  // ****************************** Inner Classes *****************************

  public static final class RenderCachingContext
  {
    // ******************************* Fields *******************************

    private final SpaceAdminCenter spaceAdminCenter;

    private final SpaceManager spaceManager;

    private final PageManager pageManager;

    private final XhtmlContentHandler xhtmlContent;

    private final ProjectdocDocument document;

    private final I18NBean i18n;

    // *********************************** Initialization ***********************

    public RenderCachingContext(final SpaceAdminCenter spaceAdminCenter,
        final SpaceManager spaceManager, final PageManager pageManager,
        final XhtmlContentHandler xhtmlContent,
        final I18NBean i18n, final ProjectdocDocument document)
    {
      this.spaceAdminCenter = spaceAdminCenter;
      this.spaceManager = spaceManager;
      this.pageManager = pageManager;
      this.xhtmlContent = xhtmlContent;
      this.i18n = i18n;

      this.document = document;
    }

    // ******************************* Methods ******************************

    private FragmentRendererHelper createRenderer()
    {
      return FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
          pageManager, xhtmlContent, document, i18n);
    }

    /**
     * Looks up the document's Confluence id as a page first and, if no page has that id, as a blog
     * post. createContextFor treats a null result as no content.
     */
    private ContentEntityObject getPage()
    {
      final long id = document.getConfluenceDocumentId();
      final Page page = pageManager.getPage(id);
      if (page != null)
      {
        return page;
      }
      else
      {
        final ContentEntityObject blogPost = pageManager.getBlogPost(id);
        return blogPost;
      }
    }

    private String getText(final String key)
    {
      return i18n.getText(key);
    }

    // ************************** Getters and Setters ***********************

    public I18NBean getI18n()
    {
      return i18n;
    }

    public ProjectdocDocument getDocument()
    {
      return document;
    }

    public SpaceAdminConsole ensureConsoleFor(
        final ConversionContext conversionContext)
    {
      return spaceAdminCenter.ensureConsoleFor(conversionContext);
    }
  }

  // ******************************* Methods **********************************

  @Nullable
  private static SpaceAdminConsole calcConsole(
      final RenderCachingContext context, final PropertiesLoadContext loadContext)
  {
    final ConversionContext conversionContext = loadContext.getBaseContext();
    return context.ensureConsoleFor(conversionContext);
  }

  @Nullable
  public ConversionContext createContextFor(final boolean copyTrackers)
  {
    // Keeps the resolved entity so that later calls skip the manager lookups.
    if (page == null)
    {
      page = context.getPage();
    }

    if (page == null)
    {
      // Without a page or blog post no conversion context can be built, which is why the return
      // value is nullable.
      return null;
    }

    return wrapped.createContextFor(page, copyTrackers);
  }

  // ************************** Getters and Setters ***************************

  @Nullable
  public SpaceAdminConsole getSpaceAdminConsole()
  {
    return spaceAdminConsole;
  }

  /**
   * Unlike the boolean overload, this uses the page it is given rather than the document's page,
   * and it always copies trackers.
   */
  public ConversionContext createContextFor(final Page page)
  {
    return wrapped.createContextFor(page, true);
  }

  public FragmentRenderer getRenderer()
  {
    // The renderer is built from the caching context on first use and reused for every later call.
    if (renderer == null)
    {
      renderer = context.createRenderer();
    }

    return renderer;
  }

  public ProjectdocDoctype getDoctypeMetadata(final String doctype)
  {
    if (doctypeMetadata == null)
    {
      doctypeMetadata = projectdocDoctypeService.getDoctype(doctype);
    }

    return doctypeMetadata;
  }

  public ConfluenceDateParser getDateParser()
  {
    if (dateParser == null)
    {
      // Combines the context's I18NBean with the date formatter from the i18n service. It is built
      // once for each instance.
      dateParser = new ConfluenceDateParser(getI18n(),
          i18nService.getDateFormatter());
    }

    return dateParser;
  }

  public String getText(final String key)
  {
    return context.getText(key);
  }

  public I18NBean getI18n()
  {
    return context.getI18n();
  }

  public final ProjectdocDocument getDocument()
  {
    return context.getDocument();
  }

  /**
   * Returns the same object that was passed to the constructor.
   */
  public PropertiesLoadContext toLoadContext()
  {
    return wrapped;
  }

  public RefsTracker getRefsTracker()
  {
    return refsTracker;
  }

  // --------------------------------------------------------------------------
}
