package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class allows to run a query against a draft.
 */
public class DraftConfluenceDocument extends AbstractConfluenceDocument
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final String body;
  /**
   * The wrapped draft; every metadata getter and context factory delegates to it.
   */
  private final Draft draft;
  private final String spaceKey;
  private final List<String> labels;
  private final boolean isPreview;

  // ****************************** Constructors ******************************

  /**
   * Creates a wrapper for a draft object of a page.
   * 
   * @param body
   *          the body of the document that is the transitory rendered
   *          representation of the wiki content.
   * @param contentEntityObject
   *          the payload.
   * @param spaceKey
   *          the space key of the page.
   */
  public DraftConfluenceDocument(final String body,
      final Draft contentEntityObject, final String spaceKey)
  {
    this(body, contentEntityObject, spaceKey, false);
  }

  /**
   * Creates a wrapper for a draft object of a page.
   * 
   * @param body
   *          the body of the document that is the transitory rendered
   *          representation of the wiki content.
   * @param contentEntityObject
   *          the payload.
   * @param spaceKey
   *          the space key of the page.
   * @param isPreview
   *          {@code true} if an unsaved page is scanned by ProjectDoc for
   *          validation only or as a preview for the end user, {@code false}
   *          otherwise.
   */
  public DraftConfluenceDocument(final String body,
      final Draft contentEntityObject, final String spaceKey,
      final boolean isPreview)
  {
    this.body = body;
    this.draft = contentEntityObject;
    this.spaceKey = spaceKey;
    // Labels are converted once at construction, so later label changes on the draft are not seen;
    // a null label list from the draft fails here.
    this.labels = createLabels(contentEntityObject.getLabels());
    this.isPreview = isPreview;
  }

  // ****************************** Class Methods *****************************

  private static List<String> createLabels(final List<Label> labels)
  {
    // Each label is stored with its namespace prefix, so queries must compare against the
    // namespaced form.
    final List<String> stringLabels = new ArrayList<String>(labels.size());
    for (final Label label : labels)
    {
      @SuppressWarnings("deprecation")
      final String name = label.toStringWithNamespace();
      stringLabels.add(name);
    }
    return stringLabels;
  }

  // ******************************* Methods **********************************

  /**
   * {@inheritDoc}
   */
  public String getSpaceKey()
  {
    return spaceKey;
  }

  /**
   * {@inheritDoc}
   */
  public String getTitle()
  {
    return draft.getTitle();
  }

  /**
   * {@inheritDoc}
   */
  public String getDisplayTitle()
  {
    return draft.getDisplayTitle();
  }

  /**
   * {@inheritDoc}
   */
  public String getUrlPath()
  {
    return draft.getUrlPath();
  }

  /**
   * {@inheritDoc}
   */
  public Date getLastModificationDate()
  {
    return draft.getLastModificationDate();
  }

  /**
   * {@inheritDoc}
   */
  public String getRevisionTag()
  {
    // Drafts carry no revision tag; callers must accept null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public Date getCreationDate()
  {
    return draft.getCreationDate();
  }

  /**
   * {@inheritDoc}
   */
  public ConfluenceUser getCreator()
  {
    return draft.getCreator();
  }

  /**
   * {@inheritDoc}
   */
  public ConfluenceUser getLastModifier()
  {
    return draft.getLastModifier();
  }

  /**
   * {@inheritDoc}
   */
  public String getType()
  {
    return draft.getType();
  }

  /**
   * {@inheritDoc}
   */
  public long getId()
  {
    return draft.getId();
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
    // A blank body, including whitespace only, counts as absent and falls back to the stored draft
    // body.
    if (StringUtils.isNotBlank(body))
    {
      return body;
    }

    return draft.getBodyAsString();
  }

  /**
   * {@inheritDoc}
   */
  public List<Page> getAncestors()
  {
    // A draft is not placed in the page tree, so it has neither ancestors nor children; empty
    // lists rather than null keep iteration simple.
    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  public List<Page> getChildren()
  {
    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createContext(final ConversionContext baseContext)
  {
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContext(baseContext);
    // The copied context is bound to the draft, not to a page.
    return helper.create(draft);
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
  public ConversionContext createNoTrackingContext(
      final ConversionContext baseContext)
  {
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContextWithoutTrackers(baseContext);
    return helper.create(draft);
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createContext()
  {
    // Unlike the page variant, no preview flag is passed here even when isPreview is true.
    return CopyConversionContextHelper.createFrom(draft);
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createSpaceConsoleContext()
  {
    return CopyConversionContextHelper.createSpaceConsoleContext(draft);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isDraft()
  {
    // Always true, which separates this type from PageConfluenceDocument.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isPreview()
  {
    return isPreview;
  }

  /**
   * Returns {@code false} for this document type.
   * 
   * @return {@code false}
   */
  public boolean isTemplatePreview()
  {
    return false;
  }

  /**
   * Returns {@code true} for this document type.
   */
  @Override
  public boolean hasChanges()
  {
    // A draft is always treated as differing from the saved page, so callers never skip it as
    // unchanged.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Page getPage()
  {
    // No page exists for a draft; use getContentEntityObject for the underlying object.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ContentEntityObject getContentEntityObject()
  {
    return draft;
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
