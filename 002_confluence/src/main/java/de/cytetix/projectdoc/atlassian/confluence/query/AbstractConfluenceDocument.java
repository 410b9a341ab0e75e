/*
 * Base for ConfluenceDocument wrappers. It parses the document content into a jsoup element on
 * first request and caches it, builds administration contexts on top of the subclass's space
 * console context, and provides a common toString. The static from methods pick the concrete
 * wrapper for a page or a blog post.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;

import javax.annotation.Nullable;

import org.jsoup.nodes.Element;

/**
 * Base class for documents stored in Confluence.
 *
 */
public abstract class AbstractConfluenceDocument implements ConfluenceDocument
{
  // ********************************* Fields *********************************

  // ---> Constants <---------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // ---> Members <-----------------------------------------------------------

  // --- lazy loading --------------------------------------------------------

  @Nullable
  protected transient Element contentJsoupRoot;

  // ******************************* Constructors *****************************

  /**
   * Default constructor.
   */
  protected AbstractConfluenceDocument()
  {
  }

  // ********************************* Methods ********************************

  @Override
  @Nullable
  public Element getContentAsElement()
  {
    // The content is parsed once per instance. Because the field is transient, the cached element
    // is not serialized and is parsed again after deserialization; if parsing yields null, it is
    // retried on every call.
    if (contentJsoupRoot == null)
    {
      final String content = getContent();
      contentJsoupRoot =
          ConfluenceDocumentParserHelper.parseForXmlBody(content);
    }

    return contentJsoupRoot;
  }

  @Override
  public ConversionContext createAdministrationContext()
  {
    // Starts from the subclass's space console context and then marks it through
    // AdministrationMode.
    final ConversionContext conversionContext = createSpaceConsoleContext();
    AdministrationMode.setAdministrationContext(conversionContext);

    return conversionContext;
  }

  @Override
  public boolean isHistoric()
  {
    // Default for wrappers without version information; BlogPostConfluenceDocument overrides it.
    return false;
  }

  @Override
  public String toString()
  {
    // For example, ID 42 in space DOC titled Notes gives (42): DOC:Notes.
    return "(" + getId() + "): " + getSpaceKey() + ':' + getDisplayTitle();
  }

  // ******************************** Helper **********************************

  @Nullable
  public static AbstractConfluenceDocument from(
      final AbstractPage abstractPage)
  {
    // Pages and blog posts each get their own wrapper. Any other type gives null, and so does a
    // null argument, because instanceof is false for null.
    if (abstractPage instanceof Page)
    {
      return new PageConfluenceDocument((Page) abstractPage);
    }
    else if (abstractPage instanceof BlogPost)
    {
      return new BlogPostConfluenceDocument((BlogPost) abstractPage);
    }
    else
    {
      return null;
    }
  }

  /**
   * Same dispatch, but the default space key is passed on to the wrapper; other types and null
   * also give null here.
   */
  public static ConfluenceDocument from(final AbstractPage abstractPage,
      final String defaultSpaceKey)
  {
    if (abstractPage instanceof Page)
    {
      return new PageConfluenceDocument((Page) abstractPage, defaultSpaceKey);
    }
    else if (abstractPage instanceof BlogPost)
    {
      return new BlogPostConfluenceDocument((BlogPost) abstractPage,
          defaultSpaceKey);
    }
    else
    {
      return null;
    }
  }
}
