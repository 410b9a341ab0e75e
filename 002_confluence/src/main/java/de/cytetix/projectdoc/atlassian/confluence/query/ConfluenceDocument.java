package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.jsoup.nodes.Element;

/**
 * Information about the document.
 */
public interface ConfluenceDocument extends Serializable
{
  // ******************************** Features ********************************

  /**
   * Returns {@code true} if the document is not an actual Confluence document.
   * 
   * @return {@code true} if the document is not an actual Confluence document.
   */
  default boolean isVirtual()
  {
    // Real Confluence content is the default, so only implementations that wrap no stored entity
    // need to override this.
    return false;
  }

  // --- get ------------------------------------------------------------------

  String getDisplayTitle();

  String getTitle();

  String getSpaceKey();

  String getUrlPath();

  Date getLastModificationDate();

  Date getCreationDate();

  ConfluenceUser getCreator();

  ConfluenceUser getLastModifier();

  /**
   * Returns the optional tag used if the page was checked out or included in a
   * revision by a version control system.
   *
   * @return the optional tag used if the page was checked out or included in a
   *         revision by a version control system.
   */
  @CheckForNull
  String getRevisionTag();

  /**
   * @return the type of the content.
   * 
   * @see ContentEntityObject#getType()
   */
  String getType();

  long getId();

  /**
   * @return the version of the page or just a simple error indicator if the
   *         Confluence document does not represent a page instance.
   */
  default int getVersion()
  {
    // Relies on getPage, which may return null, so documents that wrap no page still answer
    // without throwing.
    final AbstractPage page = getPage();
    if (page != null)
    {
      return page.getVersion();
    }
    else
    {
      // Zero is the error indicator for a document that is not backed by a page; callers must not
      // read it as a real version number.
      return 0;
    }
  }

  Collection<String> getLabels();

  /**
   * @return the page content in storage format containing all the XML
   *         definitions used by Confluence, including layouts, macros and
   *         dynamic data.
   */
  String getContent();

  /**
   * @return the page content as JSOUP DOM tree.
   */
  @Nullable
  Element getContentAsElement();

  /**
   * @return the list of ancestors of this page, starting with the parent and
   *         ending with the rootmost {@code Page} in the heirarchy.
   */
  List<Page> getAncestors();

  /**
   * @return the list of child pages.
   */
  List<Page> getChildren();

  // --- create ---------------------------------------------------------------

  /**
   * Creates a conversion context that is used internally and by macros to
   * create new conversion contexts for the document.
   * 
   * @param context
   *          the original context to be copied.
   * @return a new conversion context to be used for the document.
   */
  ConversionContext createContext(ConversionContext context);

  /**
   * Creates a conversion context that is used internally for the document.
   * 
   * @param context
   *          the original context to be copied.
   * @return a new conversion context to be used for the document.
   */
  ConversionContext createNoTrackingContext(ConversionContext context);

  ConversionContext createContext();

  ConversionContext createAdministrationContext();

  ConversionContext createSpaceConsoleContext();

  ConversionContext createSpaceConsoleContext(ConversionContext context);

  // --- check ----------------------------------------------------------------

  boolean isDraft();

  boolean isPreview();

  boolean isTemplatePreview();

  boolean isHistoric();

  boolean hasChanges();

  // ******************************** Features ********************************

  /**
   * Returns the wrapped pages, if available.
   * 
   * @return the wrapped pages, if available.
   */
  @CheckForNull
  Page getPage();

  default AbstractPage getAbstractPage()
  {
    // Narrows nothing: it hands back the same possibly null page, typed as the more general
    // AbstractPage.
    return getPage();
  }

  ContentEntityObject getContentEntityObject();
}
