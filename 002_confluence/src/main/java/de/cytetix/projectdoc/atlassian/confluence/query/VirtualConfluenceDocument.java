/*
 * Wraps another ConfluenceDocument and forwards nearly every call to it unchanged, so it reads the
 * same as the wrapped document. It always reports itself as virtual and never as historic,
 * whatever the delegate says. The administration context is built here rather than forwarded: the
 * delegate's space console context is requested and then marked for administration mode.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;

import org.jsoup.nodes.Element;

public class VirtualConfluenceDocument implements ConfluenceDocument
{
  /**
   * Every forwarding method dereferences this field, so it must not be null, although the
   * constructor does not check it.
   */
  private final ConfluenceDocument delegate;

  public VirtualConfluenceDocument(final ConfluenceDocument delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public boolean isVirtual()
  {
    // Fixed to true regardless of the delegate; this flag is what distinguishes the wrapper from
    // the document it wraps.
    return true;
  }

  @Override
  public boolean isHistoric()
  {
    // Fixed to false even when the delegate is historic.
    return false;
  }

  @Override
  public String getDisplayTitle()
  {
    return delegate.getDisplayTitle();
  }

  @Override
  public String getTitle()
  {
    return delegate.getTitle();
  }

  @Override
  public String getSpaceKey()
  {
    return delegate.getSpaceKey();
  }

  @Override
  public String getUrlPath()
  {
    return delegate.getUrlPath();
  }

  @Override
  public Date getLastModificationDate()
  {
    return delegate.getLastModificationDate();
  }

  @Override
  public Date getCreationDate()
  {
    return delegate.getCreationDate();
  }

  @Override
  public ConfluenceUser getCreator()
  {
    return delegate.getCreator();
  }

  @Override
  public ConfluenceUser getLastModifier()
  {
    return delegate.getLastModifier();
  }

  @Override
  @CheckForNull
  public String getRevisionTag()
  {
    return delegate.getRevisionTag();
  }

  @Override
  public String getType()
  {
    return delegate.getType();
  }

  @Override
  public long getId()
  {
    return delegate.getId();
  }

  @Override
  public Collection<String> getLabels()
  {
    // Returns the delegate's collection itself, so changes made through it reach the wrapped
    // document.
    return delegate.getLabels();
  }

  @Override
  public String getContent()
  {
    return delegate.getContent();
  }

  @Override
  public Element getContentAsElement()
  {
    return delegate.getContentAsElement();
  }

  @Override
  public List<Page> getAncestors()
  {
    return delegate.getAncestors();
  }

  @Override
  public List<Page> getChildren()
  {
    return delegate.getChildren();
  }

  @Override
  public ConversionContext createContext(
      final ConversionContext baseContext)
  {
    return delegate.createContext(baseContext);
  }

  @Override
  public ConversionContext createNoTrackingContext(
      final ConversionContext conversionContext)
  {
    return delegate.createNoTrackingContext(conversionContext);
  }

  @Override
  public ConversionContext createContext()
  {
    return delegate.createContext();
  }

  @Override
  public ConversionContext createAdministrationContext()
  {
    // Goes through this class's createSpaceConsoleContext, which forwards to the delegate; the
    // delegate's own createAdministrationContext is never called.
    final ConversionContext conversionContext = createSpaceConsoleContext();
    // Marks the freshly created context in place, so the marking does not leak into any context
    // shared with the delegate unless the delegate returns a shared instance.
    AdministrationMode.setAdministrationContext(conversionContext);

    return conversionContext;
  }

  @Override
  public ConversionContext createSpaceConsoleContext()
  {
    return delegate.createSpaceConsoleContext();
  }

  @Override
  public ConversionContext createSpaceConsoleContext(
      final ConversionContext conversionContext)
  {
    return delegate.createSpaceConsoleContext(conversionContext);
  }

  @Override
  public boolean isDraft()
  {
    return delegate.isDraft();
  }

  @Override
  public boolean isPreview()
  {
    return delegate.isPreview();
  }

  @Override
  public boolean isTemplatePreview()
  {
    return delegate.isTemplatePreview();
  }

  @Override
  public boolean hasChanges()
  {
    return delegate.hasChanges();
  }

  @Override
  @CheckForNull
  public Page getPage()
  {
    return delegate.getPage();
  }

  @Override
  public ContentEntityObject getContentEntityObject()
  {
    return delegate.getContentEntityObject();
  }

  @Override
  public String toString()
  {
    // Built from the forwarding getters, so it shows the delegate's id, space key and display
    // title in the same "(id): SPACE:Title" form as the other document types.
    return "(" + getId() + "): " + getSpaceKey() + ':' + getDisplayTitle();
  }
}
