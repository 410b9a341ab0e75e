/*
 * Adapts a Confluence blog post to the ConfluenceDocument view, optionally with a body that
 * overrides the stored one and a fallback space key. Most getters delegate to the wrapped
 * BlogPost, while labels are copied into strings once at construction. Blog posts are treated as
 * having no page hierarchy: ancestors and children are empty and getPage returns null. Conversion
 * contexts are built from the blog post by CopyConversionContextHelper.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class BlogPostConfluenceDocument extends AbstractConfluenceDocument
{
  // ********************************* Fields *********************************

  // ---> Constants <---------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // ---> Members <-----------------------------------------------------------

  // --- construction --------------------------------------------------------

  private final String body;
  private final BlogPost blogPost;
  private final List<String> labels;
  private final String defaultSpaceKey;

  // ******************************* Constructors *****************************

  public BlogPostConfluenceDocument(final String body, final BlogPost blogPost)
  {
    // Every constructor ends in the three-argument one; a null body means the content is read from
    // the blog post.
    this(body, blogPost, null);
  }

  public BlogPostConfluenceDocument(final String body, final BlogPost blogPost,
      final String defaultSpaceKey)
  {
    this.body = body;
    this.blogPost = blogPost;

    // Labels are snapshotted here, so labels later added to or removed from the blog post are not
    // reflected.
    this.labels = createLabels(blogPost.getLabels());

    this.defaultSpaceKey = defaultSpaceKey;
  }

  public BlogPostConfluenceDocument(final BlogPost blogPost)
  {
    this(null, blogPost);
  }

  public BlogPostConfluenceDocument(final BlogPost blogPost,
      final String defaultSpaceKey)
  {
    this(null, blogPost, defaultSpaceKey);
  }

  // ********************************* Methods ********************************

  private static List<String> createLabels(final List<Label> labels)
  {
    // Presized to the label count; each entry is the label's toStringWithNamespace form, kept in
    // the blog post's label order.
    final List<String> stringLabels = new ArrayList<>(labels.size());
    for (final Label label : labels)
    {
      final String name = label.toStringWithNamespace();
      stringLabels.add(name);
    }
    return stringLabels;
  }

  @Override
  public String getSpaceKey()
  {
    // A null, empty or whitespace-only key from the blog post falls back to defaultSpaceKey, which
    // may itself be null.
    final String spaceKey = blogPost.getSpaceKey();
    if (StringUtils.isNotBlank(spaceKey))
    {
      return spaceKey;
    }
    else
    {
      return defaultSpaceKey;
    }
  }

  @Override
  public String getTitle()
  {
    return blogPost.getTitle();
  }

  @Override
  public String getDisplayTitle()
  {
    return blogPost.getDisplayTitle();
  }

  @Override
  public String getUrlPath()
  {
    return blogPost.getUrlPath();
  }

  @Override
  public Date getLastModificationDate()
  {
    return blogPost.getLastModificationDate();
  }

  @Override
  public Date getCreationDate()
  {
    return blogPost.getCreationDate();
  }

  @Override
  public ConfluenceUser getCreator()
  {
    return blogPost.getCreator();
  }

  @Override
  public ConfluenceUser getLastModifier()
  {
    return blogPost.getLastModifier();
  }

  @Override
  public String getRevisionTag()
  {
    try
    {
      // The method is resolved by reflection on every call; if it is absent or invoking it fails,
      // the catch returns null instead of throwing.
      final Method m = BlogPost.class.getMethod("getConfluenceRevision");
      return (String) m.invoke(blogPost);
    }
    catch (final Exception e)
    {
      return null;
    }
  }

  @Override
  public String getType()
  {
    return blogPost.getType();
  }

  @Override
  public long getId()
  {
    return blogPost.getId();
  }

  @Override
  public List<String> getLabels()
  {
    return labels;
  }

  @Override
  public String getContent()
  {
    // A blank override body, not only a null one, falls back to the stored body.
    if (StringUtils.isNotBlank(body))
    {
      return body;
    }
    return blogPost.getBodyAsString();
  }

  @Override
  public List<Page> getAncestors()
  {
    // Blog posts have no hierarchy here, so this and getChildren return empty immutable lists.
    return Collections.emptyList();
  }

  @Override
  public List<Page> getChildren()
  {
    return Collections.emptyList();
  }

  @Override
  public ConversionContext createContext(final ConversionContext baseContext)
  {
    // Derives the context from baseContext; createNoTrackingContext differs only in using the
    // helper variant without trackers.
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContext(baseContext);
    return helper.create(blogPost);
  }

  @Override
  public ConversionContext createSpaceConsoleContext(
      final ConversionContext baseContext)
  {
    // Builds the regular derived context first and then applies the space console settings to it.
    final ConversionContext context = createContext(baseContext);
    return CopyConversionContextHelper.applySpaceConsoleContext(context);
  }

  @Override
  public ConversionContext createSpaceConsoleContext()
  {
    return CopyConversionContextHelper.createSpaceConsoleContext(blogPost);
  }

  @Override
  public ConversionContext createNoTrackingContext(
      final ConversionContext baseContext)
  {
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContextWithoutTrackers(
            baseContext);
    return helper.create(blogPost);
  }

  @Override
  public ConversionContext createContext()
  {
    return CopyConversionContextHelper.createFrom(blogPost);
  }

  @Override
  public boolean isDraft()
  {
    return false; // do not handle drafts at the moment.
  }

  @Override
  public boolean isPreview()
  {
    return false; // do not handle previews at the moment.
  }

  @Override
  public boolean isTemplatePreview()
  {
    return false; // do not handle template previews at the moment.
  }

  @Override
  public boolean isHistoric()
  {
    // Any version other than the latest counts as historic.
    return !blogPost.isLatestVersion();
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean hasChanges()
  {
    // Only a supplied override body can differ from the stored body; the check is exact string
    // equality, and without an override there are no changes.
    if (body != null)
    {
      final String documentContent = blogPost.getBodyAsString();
      return !Objects.equals(body, documentContent);
    }

    return false;
  }

  @Override
  public Page getPage()
  {
    // Always null for blog posts; getAbstractPage and getContentEntityObject return the wrapped
    // blog post instead.
    return null;
  }

  @Override
  public AbstractPage getAbstractPage()
  {
    return blogPost;
  }

  @Override
  public ContentEntityObject getContentEntityObject()
  {
    return blogPost;
  }

  // ****************************** Object **********************************

  @Override
  public String toString()
  {
    // Same format as the base class, for example (42): DOC:My Post; the space key is the resolved
    // one, so it may be the default key.
    return "(" + getId() + "): " + getSpaceKey() + ':' + getDisplayTitle();
  }
}
