/*
 * Stands for a document that has only a space key and a title, built without any Confluence
 * content object behind it. The title serves as both the title and the display title. Every other
 * accessor returns null, the id -1, or false, including the label, content, ancestor and children
 * collections and all conversion-context factories. Callers must therefore check for null rather
 * than expect empty collections as the draft and page documents give.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Represents a document that does not exist at the moment but might become real
 * in the future.
 * 
 */
public class PhantomConfluenceDocument extends AbstractConfluenceDocument
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final String spaceKey;
  private final String title;

  // ****************************** Constructors ******************************

  public PhantomConfluenceDocument(final String spaceKey, final String title)
  {
    this.spaceKey = spaceKey;
    this.title = title;
  }

  // *************************************************************************
  // Methods
  // *************************************************************************

  /**
   * {@inheritDoc}
   */
  public String getDisplayTitle()
  {
    // Display title and title are the same value, because no page exists to render a separate
    // display title.
    return title;
  }

  /**
   * {@inheritDoc}
   */
  public String getTitle()
  {
    return title;
  }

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
  public String getUrlPath()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public Date getLastModificationDate()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public Date getCreationDate()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ConfluenceUser getCreator()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ConfluenceUser getLastModifier()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getRevisionTag()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getType()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public long getId()
  {
    // -1 marks the missing content id. Code that compares ids must not treat it as a stored
    // document.
    return -1L;
  }

  /**
   * {@inheritDoc}
   */
  public Collection<String> getLabels()
  {
    // Returns null rather than an empty collection, unlike the page and draft documents, so
    // callers must check for null before iterating.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getContent()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public List<Page> getAncestors()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public List<Page> getChildren()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createContext(final ConversionContext baseContext)
  {
    // No context can be derived without a content entity, so the base context is ignored and null
    // is returned. The same holds for every context factory below.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createNoTrackingContext(
      final ConversionContext conversionContext)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createContext()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createSpaceConsoleContext()
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ConversionContext createSpaceConsoleContext(
      final ConversionContext conversionContext)
  {
    return null;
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
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isTemplatePreview()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasChanges()
  {
    // Nothing is stored, so there is no stored body to differ from and the result is fixed at
    // false.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public Page getPage()
  {
    // Both the page and the content entity are null, so code that reaches for the underlying
    // Confluence object has to handle their absence.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public ContentEntityObject getContentEntityObject()
  {
    return null;
  }
}
