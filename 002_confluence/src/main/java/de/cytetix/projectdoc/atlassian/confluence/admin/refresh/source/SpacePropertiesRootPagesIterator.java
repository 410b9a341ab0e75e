/*
 * Collects page ids up front and then loads the pages lazily, one id at a time, through the
 * TxManagedService. create asks the DelegateSpaceOrganizer for descriptors of the given space keys
 * and joins each descriptor's page ids into one list, in descriptor order. Both the descriptors
 * and the id list are kept for the life of the object. Each call to iterator() starts a new
 * Fetcher over the same id list, so the pages can be walked more than once. An id whose lookup
 * yields null is skipped by hasNext.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces.DelegateSpaceOrganizer;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces.SpaceOrderDescriptor;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A list of root pages within one or all spaces. Only includes pages with space
 * properties attached to them.
 */
public class SpacePropertiesRootPagesIterator implements ConfluencePageIterator
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(SpacePropertiesRootPagesIterator.class);

  private final List<SpaceOrderDescriptor> spaces;

  private final TxManagedService txManager;

  private final List<Long> pageIds;

  // ***************************** Initialization *****************************

  private SpacePropertiesRootPagesIterator(
      final TxManagedService txManager,
      final List<SpaceOrderDescriptor> spaces,
      final List<Long> pageIds)
  {
    this.txManager = txManager;
    this.spaces = spaces;
    this.pageIds = pageIds;
  }

  public static SpacePropertiesRootPagesIterator create(
      final TxManagedService txManager,
      final DelegateSpaceOrganizer delegateSpaceOrganizer,
      final Collection<String> spaceKeys)
  {
    final List<SpaceOrderDescriptor> spaces =
        delegateSpaceOrganizer.execute(spaceKeys);
    // The id list is built once here, so later calls to iterator() all see the same ids.
    final List<Long> pageIds = init(spaces);

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Initialized the collector for pages with space properties with {}", pageIds);
    }

    return new SpacePropertiesRootPagesIterator(txManager, spaces, pageIds);
  }

  private static List<Long> init(final List<SpaceOrderDescriptor> spaces)
  {
    // The capacity of 128 is only a starting size, and the list grows as needed.
    final List<Long> pageIds = new ArrayList<Long>(128);
    for (final SpaceOrderDescriptor space : spaces)
    {
      // Ids are appended as they come, so an id listed by two descriptors is fetched and returned
      // twice.
      pageIds.addAll(space.getPageIds());
    }
    return pageIds;
  }

  // ********************************* Logic **********************************

  private final class Fetcher implements Iterator<Page>
  {
    private final Iterator<Long> pageIterator;

    private Page nextPage;

    private Fetcher(final List<Long> pageIds)
    {
      pageIterator = pageIds.iterator();
    }

    @Override
    public boolean hasNext()
    {
      // Repeated hasNext calls reuse the buffered page instead of advancing past it.
      if (nextPage != null)
      {
        return true;
      }
      while (pageIterator.hasNext())
      {
        final Long pageId = pageIterator.next();
        // A null result leaves the loop running, so a missing page is passed over and the next id
        // is tried.
        nextPage = txManager.getPage(pageId.longValue());

        if (nextPage != null)
        {
          return true;
        }
      }
      return false;
    }

    @Override
    @Nullable
    public Page next()
    {
      // A page buffered by hasNext is handed out and cleared, so it is returned exactly once.
      if (nextPage != null)
      {
        final Page page = nextPage;
        nextPage = null;
        return page;
      }
      else
      {
        // Without a prior hasNext there is no skipping, so this may return null for a missing
        // page. Past the last id, the list iterator throws NoSuchElementException.
        final Long pageId = pageIterator.next();
        return txManager.getPage(pageId.longValue());
      }
    }
  }

  @Override
  public Iterator<Page> iterator()
  {
    return new Fetcher(pageIds);
  }

  public List<String> extractSpaceKeys()
  {
    return SpaceOrderDescriptor.extractSpaceKeys(spaces);
  }

  public List<SpaceOrderDescriptor> getSpaceDescriptors()
  {
    // Callers get a copy of the list, so changing it leaves this iterator's descriptors untouched.
    return new ArrayList<SpaceOrderDescriptor>(spaces);
  }
}
