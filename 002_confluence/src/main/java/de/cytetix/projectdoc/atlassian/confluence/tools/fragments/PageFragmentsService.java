/*
 * Maintains a cache of rendered page fragments together with a graph of which pages transclude
 * which, and keeps the two consistent as pages change. Mutating calls go to the fragment store and
 * the reference store held in the two final fields. Invalidation follows the reference graph.
 * ToPageHandler walks backwards to every page that directly or transitively transcludes a given
 * page and drops their fragments. FromPageHandler walks forwards through the pages a given page
 * transcludes and runs clearFragmentsFor on each. Each walk keeps its own visited set, so a cycle
 * in the graph ends instead of recursing forever.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store.ProjectdocPageFragmentCacheService;
import de.cytetix.projectdoc.atlassian.confluence.tools.refs.PageRefs;
import de.cytetix.projectdoc.atlassian.confluence.tools.refs.PageWithTargetingRefs;
import de.cytetix.projectdoc.atlassian.confluence.tools.refs.ProjectdocPageReferenceService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of page refs and their fragments.
 */
public class PageFragmentsService implements ProjectdocPageFragmentsService
{
  // ********************************* Fields *********************************

  /** The logger for this class. */
  private static final Logger LOG =
      LoggerFactory.getLogger(PageFragmentsService.class);

  /**
   * The service for page references.
   */
  private final ProjectdocPageReferenceService referencesService;

  /**
   * The service for fragment results.
   */
  private final ProjectdocPageFragmentCacheService fragmentService;

  // ****************************** Initializer *******************************

  // ****************************** Constructors ******************************

  public PageFragmentsService(
      final ProjectdocPageReferenceService referencesService,
      final ProjectdocPageFragmentCacheService fragmentService)
  {
    this.referencesService = referencesService;
    this.fragmentService = fragmentService;
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  // --- object basics --------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  // /CLOVER:OFF

  @Override
  public void clearCaches()
  {
    // Both stores are emptied outright, so no graph walk is needed.
    fragmentService.clearCache();
    referencesService.clearCache();
  }

  @Override
  public void removePage(final long pageId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Remove fragments and references for page: " + pageId);
    }
    // Removing a page first clears pages that transclude it, then drops its fragments and its
    // reference entry.
    removeFragmentReferenceChainToPage(pageId);
    fragmentService.removeAllFor(pageId);
    referencesService.remove(pageId);
  }

  @Override
  public void clearFragmentsFor(final long pageId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Clearing refs for page: " + pageId);
    }
    // Unlike removePage, the page's reference entry is kept, so later invalidations can still
    // reach the pages that transclude it.
    removeFragmentReferenceChainToPage(pageId);
    fragmentService.removeAllFor(pageId);
  }

  @Override
  public void clearFragmentsTransitivelyFor(final long pageId)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Clearing refs transitively for page: " + pageId);
    }

    // The forward walk starts at the pages this page transcludes, and the page itself is not
    // cleared directly. Example: if 5 transcludes 8 and 8 transcludes 9, clearFragmentsFor runs on
    // 8 and then on 9. The backward walk from 8 then also clears 5.
    final FromPageHandler handler = new FromPageHandler(pageId);
    handler.removeFragmentsFromReferencedPages();
  }

  @Override
  public Content fetchContent(final PageFragmentId id,
      final TranscludingContext context)
  {
    // A null result means the store holds nothing for this id and context, and it is logged as a
    // miss.
    final Content content = fragmentService.fetchContent(id, context);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Cache " + (content != null ? "hit" : "miss") + " for "
          + id.getIdString() + " / " + context);
    }
    return content;
  }

  @Override
  public void addContent(final PageFragment fragment)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Adding content with fragment: " + fragment.getRef());
    }

    // The store reports how many cached entries the new fragment replaced, and only a positive
    // count triggers invalidation of the pages that transclude the fragment's page.
    final int count = fragmentService.replace(fragment);
    if (count > 0)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Number of replaced elements for fragment {}: {}",
            fragment.getRef(), Integer.valueOf(count));
      }
      final long pageId = fragment.getId().getPageId();
      final PageRefs refs = referencesService.fetchRefsToPage(pageId);

      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Fragment {} requires to clear references that reference page {}: {}",
            fragment.getRef(), Long.valueOf(pageId), refs);
      }
      // Example: a fragment of page 7 is replaced, page 3 transcludes 7 and page 1 transcludes 3.
      // clearFragmentsFor(3) drops the fragments of 1 and of 3, while those of 7 stay, including
      // the new one.
      for (final Long ref : refs.getIdsOfPagesThatReferenceThisPage())
      {
        clearFragmentsFor(ref);
      }
    }
  }

  @Override
  public void replacePage(final PageWithTargetingRefs pageRefs)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Remove references for references: " + pageRefs);
    }
    referencesService.replace(pageRefs);
  }

  @Override
  public void replacePageAndUpdateFragments(final PageFragments fragments)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Replacing page with cached fragments for page: "
          + fragments.getPageId());
    }
    // Pages that transclude this one are invalidated before the new fragments are stored, using
    // the reference entries as they stand before this call.
    removeFragmentReferenceChainToPage(fragments.getPageId());
    fragmentService.replace(fragments);

    // The outgoing references are rebuilt from scratch from the pages the referenced fragments
    // belong to, so a page that is no longer transcluded drops out when the entry is replaced.
    final PageWithTargetingRefs trefs =
        new PageWithTargetingRefs(fragments.getPageId());
    for (final PageFragment fragment : fragments.getReferencedPageFragments())
    {
      trefs.addReferenceToPage(fragment.getId().getPageId());
    }
    referencesService.replace(trefs);
  }

  private void removeFragmentReferenceChainToPage(final Long rootId)
  {
    final ToPageHandler handler = new ToPageHandler(rootId);
    handler.removeFragmentReferenceChainToPage();
  }

  /**
   * Backward walk from one root page that removes the cached fragments of every page transitively
   * transcluding it; each instance serves exactly one walk.
   */
  private class ToPageHandler
  {
    private final Long rootPage;
    /**
     * Pages visited in this walk, seeded with the root, so the root's own fragments are left to
     * the caller and a cycle back to it stops.
     */
    private final Set<Long> handled = new HashSet<Long>();

    private ToPageHandler(Long rootPage)
    {
      this.rootPage = rootPage;
      handled.add(rootPage);
    }

    private void removeFragmentReferenceChainToPage()
    {
      final PageRefs refs = referencesService.fetchRefsToPage(rootPage);
      removeFragmentReferenceChainToPage(refs);
    }

    private void removeFragmentReferenceChainToPage(final PageRefs refs)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Removing fragments for: " + refs);
      }

      for (final Long ref : refs.getIdsOfPagesThatReferenceThisPage())
      {
        if (!handled.contains(ref))
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Removing cached page fragments for page: " + ref);
          }
          // The page is marked handled before the recursive call, which lets a cycle end. Example:
          // with root 2 and 4 transcluding 2 and 2 transcluding 4, the walk clears 4, recurses,
          // and then skips 2.
          final PageRefs dependencies =
              referencesService.fetchRefsToPage(ref);

          fragmentService.removeAllFor(ref);
          handled.add(ref);

          removeFragmentReferenceChainToPage(dependencies);
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Fragments for page '" + ref + "' already handled.");
          }
        }
      }
    }
  }

  /**
   * Forward walk from a root page through every page it transcludes, directly or transitively,
   * with its own visited set separate from those of the backward walks it triggers.
   */
  private class FromPageHandler
  {
    private final Long rootPage;
    private final Set<Long> handled = new HashSet<Long>();

    private FromPageHandler(Long rootPage)
    {
      this.rootPage = rootPage;
      handled.add(rootPage);
    }

    private void removeFragmentsFromReferencedPages()
    {
      final PageWithTargetingRefs refs =
          referencesService.fetchRefsFromPage(rootPage);
      removeFragmentsFromReferencedPages(refs);
    }

    private void removeFragmentsFromReferencedPages(
        final PageWithTargetingRefs refs)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Traversing fragments for: " + refs);
      }

      for (final Long ref : refs.getPageIdsThisPageReferringTo())
      {
        if (!handled.contains(ref))
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Traversing referenced pages for page: " + ref);
          }
          final PageWithTargetingRefs references =
              referencesService.fetchRefsFromPage(ref);

          // This outer-instance call clears the page and all pages transcluding it. Only the
          // forward walk is deduplicated, so one page may be cleared again by several separate
          // backward walks.
          PageFragmentsService.this.clearFragmentsFor(ref);
          handled.add(ref);

          removeFragmentsFromReferencedPages(references);
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Fragments for page '" + ref
                + "' already handled by traverser.");
          }
        }
      }
    }
  }

  @Override
  public Collection<PageFragment> getAllPageFragments()
  {
    return fragmentService.fetchAll();
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    // Lists every reference entry and every fragment in shortened form between separator lines.
    // The listener builds this string only for its debug logs because it walks both whole stores.
    final StringBuilder buffer = new StringBuilder(4096);

    buffer.append("==================");

    buffer.append("\nReferences:");
    final Map<Long, PageRefs> map = referencesService.fetchAll();
    for (final PageRefs refs : map.values())
    {
      buffer.append("\n  ").append(refs);
    }

    buffer.append("\nFragments:");
    for (final PageFragment fragment : fragmentService.fetchAll())
    {
      buffer.append("\n  ").append(fragment.toShortenedString());
    }

    buffer.append("\n==================");

    return buffer.toString();
  }

  // /CLOVER:ON
}
