/*
 * Builds a breadcrumb trail for a page and pairs each breadcrumb with the projectdoc document of
 * the matching ancestor page. It then splits the result into a root section, a middle section and
 * a leaf section. The constructor does all the work: it cleans the trail, aligns the ancestor
 * pages (plus the page itself when configured) against the tail of the trail, fetches a document
 * for each page and stores the pairs in crumbs. The getters only slice that list using rootCount
 * and leafCount, so the sections are fixed once construction ends.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display.breadcrumbs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;

import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.AncestorPageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Traverser
{
  // ********************************* Class Data ********************************

  private static final Logger LOG = LoggerFactory.getLogger(Traverser.class);

  // ***************************** Inner Classes: Crumb **************************

  static final class Crumb
  {
    private final Breadcrumb breadcrumb;
    /**
     * Null when no page was aligned with this breadcrumb, when no document was fetched for it, or
     * when the document's title did not match.
     */
    private final PropertiesDocument document;

    Crumb(final Breadcrumb breadcrumb, final PropertiesDocument document)
    {
      this.breadcrumb = breadcrumb;
      this.document = document;
    }

    Breadcrumb getBreadcrumb()
    {
      return breadcrumb;
    }

    PropertiesDocument getDocument()
    {
      return document;
    }
  }

  // ********************************* Fields ************************************

  private final Fix fix = new Fix();

  /**
   * Number of crumbs in the root section, at least 1 for a non-empty trail; -1 marks an empty
   * trail and makes every section getter return nothing.
   */
  private final int rootCount;
  /**
   * Number of crumbs in the leaf section, between 0 and the crumbs left after the root section; -1
   * for an empty trail.
   */
  private final int leafCount;

  private final List<Crumb> crumbs;

  // ****************************** Initialization *******************************

  Traverser(final PropertiesDocumentService fetcher,
      final Configuration configuration, final Breadcrumb start,
      final Page leafPage)
  {
    List<Breadcrumb> breadcrumbs = fix.cleanBreadcrumbTrail(start
        .getBreadcrumbsTrail());
    int size = breadcrumbs.size();

    crumbs = new ArrayList<>(breadcrumbs.size());

    // Empty trail: crumbs stays empty and both counts are -1, so the section getters return empty
    // lists.
    if (size == 0)
    {
      rootCount = -1;
      leafCount = -1;
    }
    else
    {
      // ancestors
      List<Page> ancestors = AncestorPageHelper.getAncestors(leafPage);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Fetched ancestors: " + ancestors);
      }

      // Pages are matched in list order against the tail of the breadcrumb trail, so the leaf page
      // must come last.
      List<Page> pages = new ArrayList<>(ancestors.size() + 1);
      pages.addAll(ancestors);
      // When the page itself is not rendered, its own breadcrumb is dropped if the titles match,
      // so the trail ends at the parent; a single breadcrumb is never removed.
      if (configuration.isRenderSelf())
      {
        pages.add(leafPage);
      }
      else if (size > 1)
      {
        Breadcrumb last = breadcrumbs.get(size - 1);
        if (leafPage.getDisplayTitle().equals(last.getDisplayTitle()))
        {
          size--;
          breadcrumbs = breadcrumbs.subList(0, size);
        }
        else
        {
          LOG.warn("Last breadcrumb (" + last.getDisplayTitle()
              + ") and last current page (" + leafPage.getDisplayTitle()
              + ") do not match.");
        }
      }

      int firstCount = configuration.getFirstCount();
      int lastCount = configuration.getLastCount();

      // Example: size 5, firstCount 2, lastCount 2 gives rootCount 2 and leafCount 2, leaving one
      // middle crumb. Size 1 gives rootCount 1 and leafCount 0. The root section takes at most
      // size-1 crumbs but never fewer than one.
      rootCount = Math.max(1, Math.min(firstCount, size - 1));
      leafCount = Math.max(0, Math.min(lastCount, size - rootCount));

      // Number of leading breadcrumbs with no page. With 6 breadcrumbs and 4 pages, the first 2
      // crumbs get no document and the pages map to breadcrumbs 2 to 5.
      final int diff = size - pages.size();
      // More pages than breadcrumbs cannot be aligned, so the pages are cleaned once and the
      // difference is recomputed.
      if (diff < 0)
      {
        if (LOG.isDebugEnabled())
        {
          ToStringHelper print = new ToStringHelper();
          LOG.debug(
              "Cannot handle longer list of pages than breadcrumbs! Check to remove duplicates from ancestors!\n"
                  + print.breadcrumbs(breadcrumbs) + "\n" + print.pages(pages));
        }

        fix.cleanPages(pages);

        final int newDiff = size - pages.size();
        // Still misaligned: fall back to one crumb per breadcrumb, none with a document.
        if (newDiff < 0)
        {
          ToStringHelper print = new ToStringHelper();
          LOG.warn(
              "Cannot handle longer list of pages than breadcrumbs! Only supporting standard breadcrumbs!\n"
                  + print.breadcrumbs(breadcrumbs) + "\n" + print.pages(pages));

          // fallback: plain breadcrumbs without documents
          for (Breadcrumb breadcrumb : breadcrumbs)
          {
            crumbs.add(new Crumb(breadcrumb, null));
          }
        }
        else
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Cleaning ancestors worked!: " + ancestors);
          }
          createBreadcrumb(fetcher, breadcrumbs, pages, newDiff);
        }
      }
      else
      {
        createBreadcrumb(fetcher, breadcrumbs, pages, diff);
      }
    }
  }

  /**
   * Fills crumbs so its size equals breadcrumbs.size(). The first pos breadcrumbs get no document,
   * then each page is paired with the breadcrumb at the next index. The callers pass pos as
   * breadcrumbs.size() minus pages.size(), which keeps get(pos++) within range.
   */
  private void createBreadcrumb(final PropertiesDocumentService fetcher,
      final List<Breadcrumb> breadcrumbs, final List<Page> pages, int pos)
  {
    for (int i = 0; i < pos; i++)
    {
      crumbs.add(new Crumb(breadcrumbs.get(i), null));
    }

    for (Page ancestor : pages)
    {
      final PageConfluenceDocument confluenceDocument = new PageConfluenceDocument(
          ancestor);
      final ConversionContext conversionContext = confluenceDocument
          .createContext();
      final PropertiesLoadContext loadContext = PropertiesLoadContext
          .createWithContext(conversionContext);
      // A document is fetched for each aligned page, using a conversion context created from that
      // page.
      final ProjectdocDocument document = fetcher.fetchProjectdocDocument(
          confluenceDocument, loadContext);
      Breadcrumb breadcrumb = breadcrumbs.get(pos++);

      PropertiesDocument propertiesDocument = null;
      if (document != null)
      {
        propertiesDocument = new PropertiesDocument(confluenceDocument,
            document);
        // A document whose title differs from its breadcrumb is discarded, and the breadcrumb is
        // kept alone.
        if (!propertiesDocument.getDisplayTitle()
            .equals(breadcrumb.getDisplayTitle()))
        {
          LOG.warn("Cannot align ancestors ("
              + propertiesDocument.getDisplayTitle() + ") with breadcrumb ("
              + breadcrumb.getDisplayTitle() + ")! Defaulting to breadcrumb.");
          propertiesDocument = null;
        }
      }

      crumbs.add(new Crumb(breadcrumb, propertiesDocument));
    }
  }

  // *********************************** Code ***********************************

  boolean isEmpty()
  {
    return crumbs.isEmpty();
  }

  List<Crumb> getFirsts()
  {
    if (rootCount > -1)
    {
      return crumbs.subList(0, rootCount);
    }

    return Collections.emptyList();
  }

  boolean hasMids()
  {
    if (rootCount > -1)
    {
      // Middle crumbs exist only when the root and leaf sections together do not cover the whole
      // list.
      return crumbs.size() > rootCount + leafCount;
    }

    return false;
  }

  boolean hasLasts()
  {
    if (rootCount > -1)
    {
      return crumbs.size() > rootCount;
    }

    return false;
  }

  List<Crumb> getMids()
  {
    if (rootCount > -1)
    {
      // Example: 5 crumbs with rootCount 2 and leafCount 2 yield index 2 only. The slices are
      // views backed by crumbs.
      return crumbs.subList(rootCount, crumbs.size() - leafCount);
    }

    return Collections.emptyList();
  }

  List<Crumb> getLasts()
  {
    // leafCount 0 means there is no leaf section, so an empty list is returned.
    if (leafCount > 0 && rootCount > -1)
    {
      return crumbs.subList(crumbs.size() - leafCount, crumbs.size());
    }

    return Collections.emptyList();
  }

  int size()
  {
    return crumbs.size();
  }
}
