package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.AncestorPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a page object to run a query against it.
 * 
 */
public class PageConfluenceDocument extends AbstractConfluenceDocument
{
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(PageConfluenceDocument.class);

  // --- members --------------------------------------------------------------

  private final String body;
  /**
   * Fallback used only when the page reports a blank space key; it is never written back to the
   * page or to conversion contexts.
   */
  protected final String defaultSpaceKey;
  private final Page page;
  private final List<String> labels;
  private final boolean previewMode;

  // ****************************** Constructors ******************************

  /**
   * Creates a wrapper for a page object.
   * 
   * @param page
   *          the page to create the query document for.
   */
  public PageConfluenceDocument(final Page page)
  {
    this(null, page, false);
  }

  /**
   * Creates a wrapper for a page object.
   * <p>
   * If the space information of the {@code page} is blank, the specified
   * {@code spaceKey} is used.
   * </p>
   * 
   * @param page
   *          the page to create the query document for.
   * @param spaceKey
   *          the key of the space.
   */
  public PageConfluenceDocument(final Page page, final String spaceKey)
  {
    this(null, page, false, false, spaceKey);
  }

  /**
   * Creates a wrapper for a page object.
   * 
   * @param body
   *          the rendered body. In this case it must be the result of a call of
   *          {@link Page#getBodyAsString()}. If {@code null} then the body will
   *          be retrieved from {@code page}.
   * @param page
   *          the page to create the query document for.
   * @param previewMode
   *          indicates that the page is in preview to signal errors from
   *          transclusions etc. as preview on errors to the author.
   */
  public PageConfluenceDocument(final String body, final Page page,
      final boolean previewMode)
  {
    this(body, page, previewMode, false);
  }

  /**
   * Creates a wrapper for a page object.
   * 
   * @param body
   *          the rendered body. In this case it must be the result of a call of
   *          {@link Page#getBodyAsString()}. If {@code null} then the body will
   *          be retrieved from {@code page}.
   * @param page
   *          the page to create the query document for.
   * @param previewMode
   *          indicates that the page is in preview to signal errors from
   *          transclusions etc. as preview on errors to the author.
   * @param intern
   *          {@code true} if this instance is created internally, {@code false}
   *          otherwise.
   */
  protected PageConfluenceDocument(final String body, final Page page,
      final boolean previewMode, final boolean intern)
  {
    // A null space key means no fallback, so getSpaceKey may return a blank key.
    this(body, page, previewMode, intern, null);
  }

  /**
   * Creates a wrapper for a page object.
   * <p>
   * If the space information of the {@code page} is blank, the specified
   * {@code spaceKey} is used.
   * </p>
   * 
   * @param body
   *          the rendered body. In this case it must be the result of a call of
   *          {@link Page#getBodyAsString()}. If {@code null} then the body will
   *          be retrieved from {@code page}.
   * @param page
   *          the page to create the query document for.
   * @param spaceKey
   *          the key of the space.
   * @param previewMode
   *          indicates that the page is in preview to signal errors from
   *          transclusions etc. as preview on errors to the author.
   */
  public PageConfluenceDocument(final String body, final Page page,
      final String spaceKey, final boolean previewMode)
  {
    this(body, page, previewMode, false, spaceKey);
  }

  /**
   * Creates a wrapper for a page object.
   * <p>
   * If the space information of the {@code page} is blank, the specified
   * {@code spaceKey} is used.
   * </p>
   * 
   * @param body
   *          the rendered body. In this case it must be the result of a call of
   *          {@link Page#getBodyAsString()}. If {@code null} then the body will
   *          be retrieved from {@code page}.
   * @param page
   *          the page to create the query document for.
   * @param previewMode
   *          indicates that the page is in preview to signal errors from
   *          transclusions etc. as preview on errors to the author.
   * @param intern
   *          {@code true} if this instance is created internally, {@code false}
   *          otherwise.
   * @param spaceKey
   *          the key of the space.
   */
  protected PageConfluenceDocument(final String body, final Page page,
      final boolean previewMode, final boolean intern, final String spaceKey)
  {
    final String actualBody;
    // Only null triggers the fallback; an empty string body is kept, unlike the blank check in
    // DraftConfluenceDocument.
    if (body != null)
    {
      actualBody = body;
    }
    else
    {
      actualBody = page.getBodyAsString();
    }
    this.body = actualBody;

    this.defaultSpaceKey = spaceKey;
    this.page = page;
    // Called after page is assigned but before labels; it only logs and does not change state.
    warnIfSpaceIsEmptyForACurrentPage(page, intern, spaceKey);

    this.labels = calcLabels(page);
    this.previewMode = previewMode;
  }

  // ******************************* Methods **********************************

  // --- helper ---

  private void warnIfSpaceIsEmptyForACurrentPage(final Page page,
      final boolean intern, final String spaceKey)
  {
    // Internal instances, such as ancestor wrappers, skip the check because a blank space there is
    // expected.
    if (!intern && StringUtils.isBlank(page.getSpaceKey()))
    {
      final ContentStatus status = page.getContentStatusObject();
      // Only a current page with no fallback key warns; drafts, historic versions or pages with a
      // fallback log at debug only.
      if (status == ContentStatus.CURRENT && StringUtils.isBlank(spaceKey))
      {
        if (LOG.isWarnEnabled())
        {
          final StringBuilder buffer =
              createMessageForBlankSpace(page, spaceKey, status);
          LOG.warn(buffer.toString());
        }
      }
      else if (LOG.isDebugEnabled())
      {
        final StringBuilder buffer =
            createMessageForBlankSpace(page, spaceKey, status);
        LOG.debug(buffer.toString());
      }
    }
  }

  private StringBuilder createMessageForBlankSpace(final Page page,
      final String spaceKey, final ContentStatus status)
  {
    final StringBuilder buffer = new StringBuilder(8092);
    buffer.append("Space key for page ").append(page.getId()).append(" (")
        .append(page.getDisplayTitle()).append(" / status=").append(status)
        .append(" / version=").append(page.getVersion())
        .append(")")
        .append(" is blank! Using default space key (which is not applied to ConversionContext or Page instances): ")
        .append(spaceKey);
    // The stack trace is appended so the log shows which caller built a page without a space.
    final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
    buffer.append(trace.toString());
    return buffer;
  }

  /**
   * Any runtime failure while reading labellings gives an empty, mutable list instead of failing
   * construction.
   */
  private List<String> calcLabels(final Page page)
  {
    try
    {
      final List<Label> labels =
          workaroundExtractLabelsFromLabellings(page.getLabellings());
      return createLabels(labels);
    }
    catch (final RuntimeException e)
    {
      if (LOG.isWarnEnabled())
      {
        final String message =
            "Cannot calculate labels for page '" + page.getId() + "'.";
        LOG.warn(message);
        // The full exception goes to the debug log only, so the warn log stays short.
        if (LOG.isDebugEnabled())
        {
          LOG.debug(message, e);
        }
      }
    }

    return new ArrayList<String>(0);
  }

  // Collects the labels from the labellings, skipping those without a display
  // title.
  private static List<Label> workaroundExtractLabelsFromLabellings(
      final List<Labelling> labellings)
  {
    if (labellings != null)
    {
      final List<Label> labels = new ArrayList<Label>(labellings.size());
      for (final Labelling labelling : labellings)
      {
        if (labelling != null)
        {
          final Label label = labelling.getLabel();
          // Labels with an empty display title are skipped.
          if (label != null && !StringUtils.isEmpty(label.getDisplayTitle()))
          {
            labels.add(label);
          }
        }
      }

      return labels;
    }

    // A null labellings list is treated as having no labels.
    return Collections.emptyList();
  }

  private static List<String> createLabels(final List<Label> labels)
  {
    final List<String> stringLabels = new ArrayList<String>(labels.size());
    for (final Label label : labels)
    {
      @SuppressWarnings("deprecation")
      final String name = label.toStringWithNamespace();
      stringLabels.add(name);
    }
    return stringLabels;
  }

  /**
   * {@inheritDoc}
   */
  public String getSpaceKey()
  {
    final String spaceKey = page.getSpaceKey();
    // Falls back to defaultSpaceKey for both null and blank keys, e.g. "" or "  ".
    if (StringUtils.isBlank(spaceKey))
    {
      return defaultSpaceKey;
    }

    return spaceKey;
  }

  /**
   * {@inheritDoc}
   */
  public String getTitle()
  {
    return page.getTitle();
  }

  /**
   * {@inheritDoc}
   */
  public String getDisplayTitle()
  {
    return page.getDisplayTitle();
  }

  /**
   * {@inheritDoc}
   */
  public String getUrlPath()
  {
    return page.getUrlPath();
  }

  /**
   * {@inheritDoc}
   */
  public Date getLastModificationDate()
  {
    return page.getLastModificationDate();
  }

  /**
   * {@inheritDoc}
   */
  public String getRevisionTag()
  {
    // The method is looked up by reflection; if it is not available, no
    // revision tag is returned.
    try
    {
      // Looked up by reflection so the class still loads where Page has no such method; any
      // failure, including a non-String result, gives null.
      final Method m = Page.class.getMethod("getConfluenceRevision");
      return (String) m.invoke(page);
    }
    catch (final Exception e)
    {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public Date getCreationDate()
  {
    return page.getCreationDate();
  }

  /**
   * {@inheritDoc}
   */
  public ConfluenceUser getCreator()
  {
    return page.getCreator();
  }

  /**
   * {@inheritDoc}
   */
  public ConfluenceUser getLastModifier()
  {
    return page.getLastModifier();
  }

  /**
   * {@inheritDoc}
   */
  public String getType()
  {
    return page.getType();
  }

  /**
   * {@inheritDoc}
   */
  public long getId()
  {
    return page.getId();
  }

  @SuppressWarnings("deprecation")
  public List<String> getLabels()
  {
    return labels;
  }

  /**
   * {@inheritDoc}
   */
  public String getContent()
  {
    return body;
  }

  /**
   * {@inheritDoc}
   */
  public List<Page> getAncestors()
  {
    // Ancestors are computed on every call; nothing is cached.
    final AncestorPageHelper fix = new AncestorPageHelper(page);
    return fix.getAncestors();
  }

  /**
   * {@inheritDoc}
   */
  public List<Page> getChildren()
  {
    return page.getChildren();
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createContext(final ConversionContext baseContext)
  {
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContext(baseContext);
    return helper.create(page);
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createNoTrackingContext(
      final ConversionContext baseContext)
  {
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContextWithoutTrackers(baseContext);
    return helper.create(page);
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createContext()
  {
    // Unlike the draft variant, the preview flag is passed into the context.
    return CopyConversionContextHelper.createFrom(page, isPreview());
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createSpaceConsoleContext()
  {
    return CopyConversionContextHelper.createSpaceConsoleContext(page);
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createSpaceConsoleContext(
      final ConversionContext baseContext)
  {
    final ConversionContext context = createContext(baseContext);
    return CopyConversionContextHelper.applySpaceConsoleContext(context);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isDraft()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isPreview()
  {
    return previewMode;
  }

  /**
   * Returns {@code false} for this page type.
   * 
   * @return {@code false}
   */
  public boolean isTemplatePreview()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isHistoric()
  {
    // Any version other than the latest counts as historic.
    return !page.isLatestVersion();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasChanges()
  {
    // Since the constructor always fills body from the page when none is given, this compares the
    // stored body with the page's current body; equal strings mean no changes.
    if (body != null)
    {
      final String documentContent = page.getBodyAsString();
      return !Objects.equals(body, documentContent);
    }

    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Page getPage()
  {
    return page;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ContentEntityObject getContentEntityObject()
  {
    return page;
  }

  /**
   * 
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "(" + getId() + "): " + getSpaceKey() + ':' + getDisplayTitle();
  }
}
