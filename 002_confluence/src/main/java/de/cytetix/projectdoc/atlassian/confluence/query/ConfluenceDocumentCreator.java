/*
 * Turns Confluence content into ConfluenceDocument wrappers, starting from the entity of a render
 * conversion context, a "SPACE:title" reference or a page id. Context-based calls first try the
 * entity being rendered when no title is given, and fall back to parsing the title and looking the
 * page up. The instance methods map pages, drafts, blog posts and template-preview simulacra to
 * their wrapper classes and return null for anything else. The static createFrom methods use a
 * similar mapping but throw for unsupported types. The injected PageManager is the only state,
 * used for version walks and lookups.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentEntitySimulacrum;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a confluence document in this thread context.
 */
public class ConfluenceDocumentCreator implements ConfluenceDocumentService
{
  // ******************************** Constants *******************************

  private static final Logger LOG = LoggerFactory
      .getLogger(ConfluenceDocumentCreator.class);

  // ****************************** Initialization ****************************

  private final PageManager pageManager;

  /**
   * The PageManager serves the version walk for the space key, blog post reloading, and page
   * lookups by space and title or by id.
   */
  public ConfluenceDocumentCreator(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  // ********************************* Methods ********************************

  // --- interface ------------------------------------------------------------

  @Override
  @Nullable
  public ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext)
      throws IllegalStateException
  {
    // Passes a null body and, through the three-argument overload, a null title, so only the
    // context entity is considered.
    return createConfluenceDocument(conversionContext, (String) null);
  }

  @Override
  @Nullable
  public ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext,
      final String body)
      throws IllegalStateException
  {
    return createConfluenceDocument(conversionContext, body, null);
  }

  @Override
  @Nullable
  public ConfluenceDocument createConfluenceDocument(
      final ConversionContext conversionContext,
      final String body,
      @Nullable final String pageTitleWithOptionalSpaceKey)
  {
    ConfluenceDocument document = null;

    // A blank title selects the page being rendered; null, "" and "  " all count as blank here.
    if (StringUtils.isBlank(pageTitleWithOptionalSpaceKey))
    {
      final ContentEntityObject contentEntity = conversionContext.getEntity();

      // Preview is detected by comparing the context output type to the PREVIEW value; only page
      // wrappers receive this flag.
      final boolean isPreview = ConversionContextOutputType.PREVIEW.value()
          .equals(conversionContext.getOutputType());
      final String defaultSpaceKey = calcDefaultSpaceKey(conversionContext,
          contentEntity);
      document = createConfluenceDocument(isPreview, defaultSpaceKey,
          body, contentEntity);
    }

    // Runs when a title was given. It also runs when the title was blank but non-null and the
    // entity could not be wrapped (unsupported type, draft without space key, blog post not
    // found); the blank string is then parsed as a reference.
    if (document == null && pageTitleWithOptionalSpaceKey != null)
    {
      // page title as macro parameter
      document = readFromPageReference(conversionContext, body,
          pageTitleWithOptionalSpaceKey);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Fetched page from reference: " + document);
      }
    }

    return document;
  }

  /**
   * Prefers the context's space key. Only for a non-latest Page version with no key in the context
   * does it walk forward through later versions and take the space key of the last one reached, if
   * that is a Page. Example: rendering version 3 while version 5 is current, getNextVersion yields
   * 4, then 5, then null, so version 5's key is used. Every other case returns the context key,
   * even if it is blank.
   */
  @Nullable
  private String calcDefaultSpaceKey(
      final ConversionContext conversionContext,
      final ContentEntityObject contentEntity)
  {
    String defaultSpaceKey = conversionContext.getSpaceKey();

    if (StringUtils.isBlank(defaultSpaceKey) && contentEntity instanceof Page
        && !contentEntity.isLatestVersion())
    {
      // FIXME: There should be a more efficient way to find the current
      // version of a page from an old one.
      ContentEntityObject nextPage = null;
      ContentEntityObject currentLatestVersion = null;
      // The loop ends when getNextVersion returns null, leaving currentLatestVersion at the newest
      // version seen; if the first call already returns null, it stays null and the key is
      // unchanged.
      for (nextPage = pageManager.getNextVersion(contentEntity); nextPage != null; nextPage =
          pageManager.getNextVersion(nextPage))
      {
        currentLatestVersion = nextPage;
      }

      if (currentLatestVersion instanceof Page)
      {
        defaultSpaceKey = ((Page) currentLatestVersion).getSpaceKey();
      }
    }
    return defaultSpaceKey;
  }

  /**
   * Returns the raw entity rather than a wrapper: the context entity for a blank title, otherwise
   * the page named by the title. A blank non-null title with a null entity falls through to a
   * lookup that uses the blank string as the title; a null title with a null entity returns null.
   */
  @Override
  @Nullable
  public ContentEntityObject createContentEntityObject(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey)
  {
    if (StringUtils.isBlank(pageTitleWithOptionalSpaceKey))
    {
      final ContentEntityObject contentEntity = conversionContext.getEntity();
      if (contentEntity != null)
      {
        return contentEntity;
      }
    }

    if (pageTitleWithOptionalSpaceKey != null)
    {
      // A "SPACE:" prefix in the title overrides this key; see createPage.
      final String defaultSpaceKey = conversionContext.getSpaceKey();
      return createPage(defaultSpaceKey, pageTitleWithOptionalSpaceKey);
    }

    return null;
  }

  // ****************************** Helper Methods ****************************

  @Nullable
  private ConfluenceDocument createConfluenceDocument(final boolean isPreview,
      final String defaultSpaceKey, final String body,
      final ContentEntityObject contentEntity)
  {
    if (LOG.isDebugEnabled() && contentEntity != null)
    {
      // This dereferences contentEntity, so it is logged only for a non-null entity.
      LOG.debug(
          "Page identified by conversion context and not by title macro parameter provided to create Confluence document with title '"
              + contentEntity.getDisplayTitle() + "' "
              + (isPreview ? "" : "not ") + "preview format.");
    }

    // Dispatches on the entity's runtime type; each branch builds a wrapper or yields null. Null
    // or unhandled entities also yield null, which the public overload treats as a reason to try
    // the title instead.
    final ConfluenceDocument document;
    if (contentEntity instanceof Page)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("'" + contentEntity.getDisplayTitle() + "' is a page.");
      }
      final Page page = (Page) contentEntity;
      document = new PageConfluenceDocument(body, page, defaultSpaceKey,
          isPreview);
    }
    else if (contentEntity instanceof Draft)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("'" + contentEntity.getDisplayTitle() + "' is a draft.");
      }

      // Drafts are wrapped only when a non-blank default space key was supplied;
      // calcDefaultSpaceKey gives a draft only the context's own key.
      if (StringUtils.isNotBlank(defaultSpaceKey))
      {
        final Draft draft = (Draft) contentEntity;
        document = new DraftConfluenceDocument(body, draft, defaultSpaceKey);
      }
      else
      {
        document = null;
      }
    }
    else if (contentEntity instanceof BlogPost)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("'" + contentEntity.getDisplayTitle() + "' is a blog post.");
      }

      // The blog post is fetched again by id from the PageManager rather than cast, so a post the
      // manager cannot find yields null.
      final long id = contentEntity.getId();
      final BlogPost blogPost = pageManager.getBlogPost(id);
      if (blogPost != null)
      {
        document = new BlogPostConfluenceDocument(body, blogPost);
      }
      else
      {
        document = null;
      }
    }
    else if (contentEntity instanceof ContentEntitySimulacrum)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("'" + contentEntity.getDisplayTitle()
            + "' is a content entity simulacrum.");
      }

      // Simulacra are wrapped as template previews, without a space key or preview flag.
      final ContentEntitySimulacrum simulacrum = (ContentEntitySimulacrum) contentEntity;
      document = new TemplatePreviewConfluenceDocument(body, simulacrum);
    }
    else
    {
      if (LOG.isDebugEnabled() && contentEntity != null)
      {
        LOG.debug("'" + contentEntity.getDisplayTitle()
            + "' is not handled: " + contentEntity.getClass().getName());
      }

      // TODO: support more entities?
      document = null;
    }
    return document;
  }

  /**
   * Looks the page up by the parsed space and title and wraps it as a non-preview document with
   * the parsed space key. A null reference, a null title or a missing page gives null.
   */
  @Override
  @Nullable
  public ConfluenceDocument readFromPageReference(
      final ConversionContext conversionContext, final String body,
      final String pageTitleWithOptionalSpaceKey)
  {
    final PageReferenceTitle pageRef = createPageReference(conversionContext
        .getSpaceKey(), pageTitleWithOptionalSpaceKey);
    if (pageRef != null)
    {
      final String spaceKey = pageRef.getSpaceKey();
      final String pageTitle = pageRef.getPageTitle(null);
      if (pageTitle != null)
      {
        final Page page = pageManager.getPage(spaceKey, pageTitle);
        if (page != null)
        {
          return new PageConfluenceDocument(body, page, spaceKey, false);
        }
      }
    }

    return null;
  }

  /**
   * Parses like readFromPageReference but builds a phantom document from the space and title
   * without asking the PageManager whether the page exists.
   */
  @Override
  @Nullable
  public ConfluenceDocument phantomFromPageReference(
      final ConversionContext conversionContext,
      final String pageTitleWithOptionalSpaceKey)
  {
    final PageReferenceTitle pageRef = createPageReference(conversionContext
        .getSpaceKey(), pageTitleWithOptionalSpaceKey);
    return phantomFromPageReference(pageRef);
  }

  @Override
  @Nullable
  public ConfluenceDocument phantomFromPageReference(
      final PageReferenceTitle pageRef)
  {
    if (pageRef != null)
    {
      final String spaceKey = pageRef.getSpaceKey();
      final String pageTitle = pageRef.getPageTitle(null);
      if (pageTitle != null)
      {
        return new PhantomConfluenceDocument(spaceKey, pageTitle);
      }
    }

    return null;
  }

  /**
   * Splits at the first colon only when at least one character follows it. "DOC:Home" gives space
   * "DOC" and title "Home" (index 3, length 8, 3 <= 6). For "Home:" the index 4 exceeds 3, so the
   * whole text becomes the title in the default space. ":Home" gives an empty space key. A null
   * title throws NullPointerException from indexOf.
   */
  @Override
  @Nullable
  public PageReferenceTitle createPageReference(final String defaultSpaceKey,
      final String pageTitleWithOptionalSpaceKey)
  {
    final int index = pageTitleWithOptionalSpaceKey.indexOf(':');
    final String spaceKey;
    final String pageTitle;
    if (index != -1 && index <= pageTitleWithOptionalSpaceKey.length() - 2)
    {
      spaceKey = pageTitleWithOptionalSpaceKey.substring(0, index);
      pageTitle = pageTitleWithOptionalSpaceKey.substring(index + 1);
    }
    else
    {
      spaceKey = defaultSpaceKey;
      pageTitle = pageTitleWithOptionalSpaceKey;
    }
    return PageReferenceTitle.create(spaceKey, pageTitle);
  }

  /**
   * Parses the title exactly as createPageReference does, then asks the PageManager for the page,
   * returning null when none matches. Later colons stay in the title: "A:B:C" gives space "A" and
   * title "B:C".
   */
  @Override
  @Nullable
  public Page createPage(final String defaultSpaceKey,
      final String pageTitleWithOptionalSpaceKey)
  {
    final int index = pageTitleWithOptionalSpaceKey.indexOf(':');
    final String spaceKey;
    final String pageTitle;
    if (index != -1 && index <= pageTitleWithOptionalSpaceKey.length() - 2)
    {
      spaceKey = pageTitleWithOptionalSpaceKey.substring(0, index);
      pageTitle = pageTitleWithOptionalSpaceKey.substring(index + 1);
    }
    else
    {
      spaceKey = defaultSpaceKey;
      pageTitle = pageTitleWithOptionalSpaceKey;
    }

    final Page page = pageManager.getPage(spaceKey, pageTitle);
    return page;
  }

  /**
   * The wrapper receives the caller's default space key, not the key parsed from the title.
   * Returns null when no page matches.
   */
  @Override
  @Nullable
  public ConfluenceDocument createConfluenceDocument(
      final String defaultSpaceKey,
      final String pageTitleWithOptionalSpaceKey)
  {
    final Page page = createPage(defaultSpaceKey, pageTitleWithOptionalSpaceKey);
    if (page == null)
    {
      return null;
    }

    final ConfluenceDocument projectDocDocument = new PageConfluenceDocument(
        page, defaultSpaceKey);
    return projectDocDocument;
  }

  /**
   * Loads the entity by id and reuses the type dispatch with no preview flag, body or default
   * space key. An id with no page gives a null entity and therefore a null result.
   */
  @Override
  @Nullable
  public ConfluenceDocument createConfluenceDocument(final Long pageId)
  {
    final boolean isPreview = false;
    final String defaultSpaceKey = null;
    final String body = null;

    final AbstractPage page = pageManager.getAbstractPage(pageId);

    final ConfluenceDocument projectDocDocument = createConfluenceDocument(
        isPreview, defaultSpaceKey, body, page);

    return projectDocDocument;
  }

  /**
   * Static variant that needs no PageManager; it wraps the entity of the given context.
   */
  public static ConfluenceDocument createFrom(
      final ConversionContext conversionContext)
  {
    final ContentEntityObject entity = conversionContext.getEntity();
    return createFrom(entity, conversionContext);
  }

  /**
   * Unlike the instance dispatch, a null entity returns null but an unsupported type throws
   * IllegalArgumentException. Drafts are wrapped whatever their space key and with the preview
   * flag. Blog posts are cast directly instead of being reloaded, and the body is always null.
   */
  public static ConfluenceDocument createFrom(
      final ContentEntityObject entity,
      final ConversionContext conversionContext)
  {
    if (entity == null)
    {
      return null;
    }

    final ConfluenceDocument document;
    final String body = null;
    if (entity instanceof Page)
    {
      final String defaultSpaceKey = conversionContext.getSpaceKey();
      final boolean isPreview = ConversionContextOutputType.PREVIEW.value()
          .equals(conversionContext.getOutputType());
      document = new PageConfluenceDocument(body, (Page) entity,
          defaultSpaceKey, isPreview);
    }
    else if (entity instanceof Draft)
    {
      final String defaultSpaceKey = conversionContext.getSpaceKey();
      final boolean isPreview = ConversionContextOutputType.PREVIEW.value()
          .equals(conversionContext.getOutputType());
      document = new DraftConfluenceDocument(body, (Draft) entity,
          defaultSpaceKey, isPreview);
    }
    else if (entity instanceof BlogPost)
    {
      document = new BlogPostConfluenceDocument(body, (BlogPost) entity);
    }
    else if (entity instanceof ContentEntitySimulacrum)
    {
      document = new TemplatePreviewConfluenceDocument(body,
          (ContentEntitySimulacrum) entity);
    }
    else
    {
      throw new IllegalArgumentException("Cannot wrap entity of type "
          + entity.getClass() + " in a projectdoc document.");
    }
    return document;
  }
}
