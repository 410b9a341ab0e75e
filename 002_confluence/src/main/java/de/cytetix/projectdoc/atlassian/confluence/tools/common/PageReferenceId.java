/*
 * Points to a page by its numeric id and reads such ids back from rendered HTML. fromStrings and
 * fromElements parse markup with Jsoup, collect the a and button elements, and turn each
 * data-projectdoc-id attribute into an instance. renderLink writes anchors carrying that same
 * attribute, so links it renders can be read back by these parsers. Instances look up the page,
 * its space key and its title through the PageManager on each call, without caching.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.tools.html.TooltipHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple construct to point to a page in the Confluence repository.
 */
public class PageReferenceId implements PageReference
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(PageReferenceId.class);

  // --- members --------------------------------------------------------------

  private final Long pageId;

  // ****************************** Initialization ****************************

  private PageReferenceId(final Long pageId)
  {
    // Only fromElements creates instances, from a parsed long, so pageId is never null here.
    this.pageId = pageId;
  }

  // ********************************* Methods ********************************

  @CheckForNull
  public static PageReferenceId fromString(final String pageReferenceString)
      throws NullPointerException
  {
    // Returns the first id in element order (anchors before buttons) or null; a null string throws
    // NullPointerException from the contains check.
    final List<PageReferenceId> ids = fromStrings(pageReferenceString);

    if (!ids.isEmpty())
    {
      return ids.get(0);
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Cannot find page identifier in \"{}\".", pageReferenceString);
    }
    return null;
  }

  public static List<PageReferenceId> fromStrings(
      final String pageReferenceString)
  {
    return fromStrings(null, pageReferenceString);
  }

  public static List<PageReferenceId> fromStrings(final List<String> deadLinks,
      final String pageReferenceString)
  {
    // Text without an anchor or button tag is not parsed at all and yields an empty list, which
    // avoids a Jsoup parse for plain values.
    if (pageReferenceString.contains("<a ")
        || pageReferenceString.contains("<button "))
    {
      final Element document = Jsoup.parse(pageReferenceString);
      final List<PageReferenceId> ids = fromElements(deadLinks, document);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Returning ids : {}", ids);
      }
      return ids;
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Cannot find page identifier in \"{}\".", pageReferenceString);
    }
    return new ArrayList<PageReferenceId>(0);
  }

  public static List<PageReferenceId> fromElements(final Element document)
  {
    return fromElements(null, document);
  }

  /**
   * Elements with a missing or blank attribute add their text to deadLinks when that list is
   * given, and yield no id; non-numeric values are logged and skipped. Example: <a
   * data-projectdoc-id="42">A</a><a>B</a> yields [42] with deadLinks ["B"].
   */
  public static List<PageReferenceId> fromElements(
      final List<String> deadLinks, final Element document)
  {
    final List<PageReferenceId> ids = new ArrayList<PageReferenceId>();
    try
    {
      final Elements linkElements = calcReferenceElements(document);
      for (final Element linkElement : linkElements)
      {
        final String pageIdString =
            linkElement.attr("data-projectdoc-id");
        if (StringUtils.isBlank(pageIdString))
        {
          if (deadLinks != null)
          {
            deadLinks.add(linkElement.text());
          }
          continue;
        }

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Processing anchor with {} attribute: {}",
              "data-projectdoc-id", pageIdString);
        }

        try
        {
          final long pageId = Long.parseLong(pageIdString);
          ids.add(new PageReferenceId(pageId));
        }
        catch (final NumberFormatException e)
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Cannot parse '{}': {}", pageIdString, e.getMessage());
          }
        }
      }
    }
    catch (final Exception e)
    {
      // Any other failure ends the scan, and the ids collected so far are still returned.
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot parse reference string.", e);
      }
    }

    return ids;
  }

  /**
   * All anchors come before all buttons, so document order is kept only within each tag; when one
   * kind is absent the other's list is returned directly.
   */
  public static Elements calcReferenceElements(final Element document)
  {
    final Elements aElements = document.getElementsByTag("a");
    final Elements buttonElements = document.getElementsByTag("button");
    if (buttonElements.isEmpty())
    {
      return aElements;
    }

    if (aElements.isEmpty())
    {
      return buttonElements;
    }

    final Elements allElements = new Elements(aElements);
    allElements.addAll(buttonElements);
    return allElements;
  }

  @Override
  public Long getPageId()
  {
    return pageId;
  }

  @Override
  @CheckForNull
  public Page getPage(final SpaceManager spaceManager,
      final PageManager pageManager)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Requesting page with ID={} ...", pageId);
    }
    // Looked up fresh on each call; the SpaceManager is not needed for a lookup by id.
    final Page page = pageManager.getPage(pageId.longValue());
    return page;
  }

  @Override
  @CheckForNull
  public String getSpaceKey(final PageManager pageManager)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Requesting space key for page with ID={} ...", pageId);
    }
    final Page page = pageManager.getPage(pageId.longValue());

    if (page != null)
    {
      return page.getSpaceKey();
    }

    return null;
  }

  @Override
  @CheckForNull
  public String getPageTitle(final SpaceManager spaceManager,
      final PageManager pageManager)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Requesting title for page with ID={} ...", pageId);
    }
    // Goes through getPage, so the same lookup applies; the display title is returned, not the raw
    // title.
    final Page page = getPage(spaceManager, pageManager);

    if (page != null)
    {
      return page.getDisplayTitle();
    }

    return null;
  }

  public static String renderLink(final ConversionContext conversionContext,
      final String url, final String htmlEncodedLabel, final String tooltip,
      final Long pageId)
  {
    final StringBuilder buffer = new StringBuilder(128);
    return renderLink(conversionContext, buffer, url, htmlEncodedLabel, tooltip,
        pageId);
  }

  /**
   * The url is attribute-encoded here, but the label is appended as given and must already be
   * HTML-encoded. The data-projectdoc-id attribute is written only for a non-null pageId, and it
   * is what fromElements reads back.
   */
  public static String renderLink(final ConversionContext conversionContext,
      final StringBuilder buffer, final String url,
      final String htmlEncodedLabel, final String tooltip, final Long pageId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Rendering link to page with ID={} and label '{}' ...", pageId,
          htmlEncodedLabel);
    }

    buffer.append("<a href=\"").append(EncodingUtils.encodeHtmlAttributeValue(url))
        .append('"');

    if (pageId != null)
    {
      buffer.append(' ').append("data-projectdoc-id")
          .append("=\"").append(pageId).append('"');
    }

    // A fresh element id from the page context is generated for each link, and TooltipHelper is
    // called with it before the opening tag is closed with '>' below.
    final String uniqueHtmlId = conversionContext.getPageContext().getElementIdCreator().generateId();
    TooltipHelper.renderTooltip(uniqueHtmlId, TooltipHelper.Buffer.prepender(buffer), tooltip);

    buffer.append('>').append(htmlEncodedLabel).append("</a>");

    return buffer.toString();
  }

  @Override
  public String toString()
  {
    // Only the id, e.g. "42".
    return String.valueOf(pageId);
  }
}
