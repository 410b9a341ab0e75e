/*
 * Computes incoming references live from Confluence's link data instead of storing them, so the
 * write methods have nothing to update and fetchAll gives an empty map. Being abstract, it leaves
 * the outgoing lookup and clearing to a subclass.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.refs;

import com.atlassian.confluence.links.LinkManager;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfluencePageReferenceService implements
    ProjectdocPageReferenceService
{
  private static final Logger LOG =
      LoggerFactory.getLogger(ConfluencePageReferenceService.class);

  private final PageManager pageManager;
  private final LinkManager linkManager;

  public ConfluencePageReferenceService(final PageManager pageManager,
      final LinkManager linkManager)
  {
    this.pageManager = pageManager;
    this.linkManager = linkManager;
  }

  @Override
  public PageRefs fetchRefsToPage(final long pageId) throws ReferenceException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculating incoming links for page: " + pageId);
    }

    // When no page is returned, the result is an empty PageRefs.
    final Page page = pageManager.getPage(pageId);

    final PageRefs refs = new PageRefs(pageId);
    if (page != null)
    {
      // Despite the OutgoingLink type, these are links whose destination is this page.
      final List<OutgoingLink> incomingLinks =
          linkManager.getIncomingLinksToContent(page);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Incoming links for page " + pageId + ": " + incomingLinks);
      }
      for (final OutgoingLink link : incomingLinks)
      {
        // Space key and title are used only in the warning below.
        final String spaceKey = link.getDestinationSpaceKey();
        final String pageTitle = link.getDestinationPageTitle();
        // A link counts as a reference only if its source content is a page.
        final Object source = link.getSourceContent();
        final Page refPage = source instanceof Page ? (Page) source : null;

        if (refPage != null)
        {
          final long refPageId = refPage.getId();
          refs.addReferenceFrom(refPageId);
        }
        else
        {
          // Links from content that is not a page end up here and are only logged.
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Cannot find page for incoming link to page " + pageId
                + ": " + spaceKey + ':' + pageTitle);
          }
        }
      }
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculated incoming links for page " + pageId + ": " + refs);
    }
    return refs;
  }

  /**
   * Does nothing, since this service stores nothing to remove or replace.
   */
  @Override
  public void remove(final long pageId) throws ReferenceException
  {
  }

  @Override
  public void replace(final PageWithTargetingRefs pageRefs)
      throws ReferenceException
  {
  }

  @Override
  public void replace(final PageRefs pageRefs) throws ReferenceException
  {
  }

  @Override
  public Map<Long, PageRefs> fetchAll()
  {
    // Returns a fresh empty map on each call.
    final Map<Long, PageRefs> pageRefs = new HashMap<Long, PageRefs>();
    return pageRefs;
  }
}
