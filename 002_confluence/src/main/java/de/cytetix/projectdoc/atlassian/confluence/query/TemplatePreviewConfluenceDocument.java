/*
 * Presents a template page held as a ContentEntitySimulacrum as a queryable document, optionally
 * carrying a replacement body that takes precedence over the stored one. Label names are copied
 * once at construction, while the other metadata getters read from the simulacrum on each call.
 * Every conversion context is built from the simulacrum through CopyConversionContextHelper. The
 * document always reports itself as a draft and a template preview but not as a preview, and it
 * has no Page, ancestors or children.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentEntitySimulacrum;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class TemplatePreviewConfluenceDocument extends AbstractConfluenceDocument
{
  /**
   * May be null when built with the single-argument constructor; a null or blank value makes
   * getContent fall back to the stored body.
   */
  private final String body;
  private final ContentEntitySimulacrum page;
  private final List<String> labels;

  public TemplatePreviewConfluenceDocument(final String body,
      final ContentEntitySimulacrum contentEntityObject)
  {
    this.body = body;
    this.page = contentEntityObject;
    // Labels are converted here once, so labels added to the simulacrum later are not seen; the
    // list returned by getLabels() must not be null because its size is read.
    this.labels = createLabels(contentEntityObject.getLabels());
  }

  public TemplatePreviewConfluenceDocument(
      final ContentEntitySimulacrum contentEntityObject)
  {
    this(null, contentEntityObject);
  }

  private static List<String> createLabels(final List<Label> labels)
  {
    final List<String> stringLabels = new ArrayList<>(labels.size());
    for (final Label label : labels)
    {
      // Uses the namespace-qualified form so that labels from different namespaces with the same
      // name stay distinct.
      final String name = label.toStringWithNamespace();
      stringLabels.add(name);
    }
    return stringLabels;
  }

  @Override
  public String getSpaceKey()
  {
    return page.getSpaceKey();
  }

  @Override
  public String getTitle()
  {
    return page.getTitle();
  }

  @Override
  public String getDisplayTitle()
  {
    return page.getDisplayTitle();
  }

  @Override
  public String getUrlPath()
  {
    return page.getUrlPath();
  }

  @Override
  public Date getLastModificationDate()
  {
    return page.getLastModificationDate();
  }

  @Override
  public String getRevisionTag()
  {
    // Template previews carry no revision, so callers must handle a null tag.
    return null;
  }

  @Override
  public Date getCreationDate()
  {
    return page.getCreationDate();
  }

  @Override
  public ConfluenceUser getCreator()
  {
    return page.getCreator();
  }

  @Override
  public ConfluenceUser getLastModifier()
  {
    return page.getLastModifier();
  }

  @Override
  public String getType()
  {
    return page.getType();
  }

  @Override
  public long getId()
  {
    return page.getId();
  }

  @Override
  public List<String> getLabels()
  {
    return labels;
  }

  @Override
  public String getContent()
  {
    // A null, empty or whitespace-only body, such as "  ", falls through to the simulacrum's
    // stored body.
    if (StringUtils.isNotBlank(body))
    {
      return body;
    }
    
    return page.getBodyAsString();
  }

  @Override
  public List<Page> getAncestors()
  {
    // Returns an immutable empty list because a template preview has no place in a page tree.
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
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContext(baseContext);
    return helper.create(page);
  }

  @Override
  public ConversionContext createSpaceConsoleContext(
      final ConversionContext baseContext)
  {
    // Builds the regular context first and then applies the space console settings, so changes to
    // createContext also affect this context.
    final ConversionContext context = createContext(baseContext);
    return CopyConversionContextHelper.applySpaceConsoleContext(context);
  }

  @Override
  public ConversionContext createSpaceConsoleContext()
  {
    return CopyConversionContextHelper.createSpaceConsoleContext(page);
  }

  @Override
  public ConversionContext createNoTrackingContext(
      final ConversionContext baseContext)
  {
    // Same as createContext(ConversionContext), except that the copied context is created without
    // the base context's trackers.
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContextWithoutTrackers(
            baseContext);
    return helper.create(page);
  }

  @Override
  public ConversionContext createContext()
  {
    return CopyConversionContextHelper.createFrom(page);
  }

  @Override
  public boolean isDraft()
  {
    return true;
  }

  @Override
  public boolean isPreview()
  {
    return false;
  }

  @Override
  public boolean isTemplatePreview()
  {
    return true;
  }


  @Override
  public boolean hasChanges()
  {
    // Only a supplied body can differ from the stored one; a null body always reports no changes,
    // and any textual difference, even whitespace, counts as a change.
    if (body != null)
    {
      final String documentContent = page.getBodyAsString();
      return !Objects.equals(body, documentContent);
    }

    return false;
  }

  @Override
  public Page getPage()
  {
    // There is no real Page behind a preview; callers needing the content should use
    // getContentEntityObject.
    return null;
  }
  
  @Override
  public ContentEntityObject getContentEntityObject()
  {
    return page;
  }

  @Override
  public String toString()
  {
    // For example, id 42 in space DOC titled Intro gives "(42): DOC:Intro".
    return "(" + getId() + "): " + getSpaceKey() + ':' + getDisplayTitle();
  }
}
