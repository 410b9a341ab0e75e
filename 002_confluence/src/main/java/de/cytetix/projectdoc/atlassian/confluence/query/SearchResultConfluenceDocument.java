package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.AncestorPageHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lazy fetched representation of a Confluence page based on search result. This
 * implementation queries Confluence for metadata only when needed.
 */
public class SearchResultConfluenceDocument
    extends AbstractConfluenceDocument
{
  /**
   * The document is serializable, but the page manager is transient; after deserialization
   * setPageManager must be called again or pages cannot be fetched.
   */
  private static final long serialVersionUID = 1L;

  @SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
  private transient PageManager pageManager;

  private final long id;

  /**
   * The page is fetched lazily from the id and kept here, so repeated getters query the page
   * manager only once.
   */
  private Page page;

  // ********************************* Constructors ****************************

  public SearchResultConfluenceDocument(PageManager pageManager,
      SearchResult searchResult)
  {
    this.pageManager = pageManager;
    // Only the numeric id is taken from the search result; the page itself is loaded on first use.
    this.id = SearchUtils.calcId(searchResult);
  }

  // ********************************* Methods *********************************

  /**
   * @return the key of the space this document belongs to.
   */
  @Override
  public String getSpaceKey()
  {
    // Most getters dereference the fetched page without a null check, so they throw if the page
    // manager is unset or returns no page for the id.
    return fetchPage().getSpaceKey();
  }

  /**
   * @return the title of the document.
   */
  @Override
  public String getTitle()
  {
    return fetchPage().getTitle();
  }

  /**
   * @return the title of the document.
   */
  @Override
  public String getDisplayTitle()
  {
    return fetchPage().getDisplayTitle();
  }

  /**
   * @return the URL path to the document.
   */
  @Override
  public String getUrlPath()
  {
    return fetchPage().getUrlPath();
  }

  /**
   * @return the last modification date of the document.
   */
  @Override
  public Date getLastModificationDate()
  {
    return fetchPage().getLastModificationDate();
  }

  /**
   * Looks up getConfluenceRevision by reflection, so this compiles against Page types that lack
   * the method; if the method is absent or the call fails, null is returned.
   */
  @Override
  public String getRevisionTag()
  {
    try
    {
      final Method m = Page.class.getMethod("getConfluenceRevision");
      // This reads the page field directly instead of calling fetchPage, so it returns null until
      // some other getter has loaded the page.
      final String revision = (String) m.invoke(page);
      return revision;
    }
    catch (final Exception e)
    {
      // Page interface does not have the method, use fall back for now.
    }

    return null;
  }

  /**
   * @return the creation date of the document.
   */
  @Override
  public Date getCreationDate()
  {
    return fetchPage().getCreationDate();
  }

  /**
   * @return the creator of the document.
   */
  @Override
  public ConfluenceUser getCreator()
  {
    return fetchPage().getCreator();
  }

  /**
   * @return the last modifier of the document.
   */
  @Override
  public ConfluenceUser getLastModifier()
  {
    return fetchPage().getLastModifier();
  }

  /**
   * @return the type of the document like {@code page} or
   *         {@link BlogPost#CONTENT_TYPE blogpost}.
   */
  @Override
  public String getType()
  {
    return fetchPage().getType();
  }

  /**
   * @return the id of the Confluence page this document represents.
   */
  @Override
  public long getId()
  {
    return id;
  }

  @Override
  public Collection<String> getLabels()
  {
    final Page page = fetchPage();
    return createLabels(page.getLabels());
  }

  /**
   * Labels are rendered with their namespace, so labels with the same name in different namespaces
   * stay distinct.
   */
  private static List<String> createLabels(final List<Label> labels)
  {
    final List<String> stringLabels = new ArrayList<String>(labels.size());
    for (final Label label : labels)
    {
      final String name = label.toStringWithNamespace();
      stringLabels.add(name);
    }
    return stringLabels;
  }

  @Override
  public String getContent()
  {
    return fetchPage().getBodyAsString();
  }

  @Override
  public List<Page> getAncestors()
  {
    final Page page = fetchPage();
    if (page != null)
    {
      final AncestorPageHelper fix = new AncestorPageHelper(page);
      return fix.getAncestors();
    }
    return Collections.emptyList();
  }

  @Override
  public List<Page> getChildren()
  {
    final Page page = fetchPage();
    if (page != null)
    {
      final List<Page> children = page.getChildren();
      return children;
    }
    return Collections.emptyList();
  }

  /**
   * A page lookup that returns null is not cached, so later calls try again; with no page manager
   * the result is always null.
   */
  private Page fetchPage()
  {
    if (page == null && pageManager != null)
    {
      page = this.pageManager.getPage(id);
    }

    return page;
  }

  // ****************************** Context ************************************

  @Override
  public ConversionContext createContext(
      final ConversionContext baseContext)
  {
    final Page page = fetchPage();
    if (page != null)
    {
      final CopyConversionContextHelper helper =
          CopyConversionContextHelper.createFromContext(baseContext);
      return helper.create(page);
    }

    // With no page, a context is still built from the base context, but it is not bound to any
    // page.
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContext(baseContext);
    return helper.createFromEmpty();
  }

  @Override
  public ConversionContext createSpaceConsoleContext(
      final ConversionContext baseContext)
  {
    final ConversionContext context = createContext(baseContext);
    return CopyConversionContextHelper.applySpaceConsoleContext(context);
  }

  @Override
  public ConversionContext createSpaceConsoleContext()
  {
    // This loads the page via fetchPage, so the context is bound to it whenever it can be loaded.
    return CopyConversionContextHelper.createSpaceConsoleContext(fetchPage());
  }

  @Override
  public ConversionContext createNoTrackingContext(
      ConversionContext baseContext)
  {
    final Page page = fetchPage();
    if (page != null)
    {
      final CopyConversionContextHelper helper =
          CopyConversionContextHelper.createFromContextWithoutTrackers(
              baseContext);
      return helper.create(page);
    }

    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContextWithoutTrackers(
            baseContext);
    return helper.createFromEmpty();
  }

  @Override
  public ConversionContext createContext()
  {
    final Page page = fetchPage();
    if (page != null)
    {
      return CopyConversionContextHelper.createFrom(page);
    }
    return CopyConversionContextHelper.createFrom();
  }

  @Override
  public boolean isDraft()
  {
    return false;
  }

  @Override
  public boolean isPreview()
  {
    return false;
  }

  @Override
  public boolean isTemplatePreview()
  {
    return false;
  }

  /**
   * @return {@code true} if the {@link HistoricDocument historic} content of
   *         the document is requested; {@code false} for the current working
   *         content.
   */
  @Override
  public boolean isHistoric()
  {
    // A page that cannot be loaded is treated as current rather than historic.
    final Page currentPage = getPage();
    if (currentPage != null)
    {
      return !currentPage.isLatestVersion();
    }

    return false;
  }

  @Override
  public boolean hasChanges()
  {
    return false;
  }

  /**
   * Retrieves the stable Confluence page object.
   *
   * @return the Confluence page object or {@code null} if the original page is
   *         a {@link DraftDocument draft} or {@link PreviewDocument preview}.
   */
  @Override
  public Page getPage()
  {
    final Page page = fetchPage();
    return page;
  }

  @Override
  public ContentEntityObject getContentEntityObject()
  {
    return getPage();
  }

  public void setPageManager(PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  // ****************************** Object *************************************

  @Override
  public String toString()
  {
    // This calls getSpaceKey and getDisplayTitle, so it fetches the page and throws if the page
    // cannot be loaded.
    return "(" + getId() + "): " + getSpaceKey() + ':' + getDisplayTitle();
  }
}
