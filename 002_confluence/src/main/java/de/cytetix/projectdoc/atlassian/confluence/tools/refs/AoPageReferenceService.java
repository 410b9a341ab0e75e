/*
 * Stores page references in an ActiveObjects table, one AoPageRefs row per pair of referenced page
 * (PAGE_ID) and referring page (REF_BY_ID). The incoming and outgoing views are both read from
 * these rows by filtering on one column or the other. Each replace call rewrites only one side for
 * one page before inserting fresh rows. The ao handle is the only state; it must be set through
 * the constructor or setAo before any other call.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.refs;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.UuidEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AoPageReferenceService implements ProjectdocPageReferenceService
{
  private static final Logger LOG =
      LoggerFactory.getLogger(AoPageReferenceService.class);

  private ActiveObjects ao;

  public AoPageReferenceService(final ActiveObjects ao)
  {
    this.ao = ao;
  }

  /**
   * With this constructor ao stays null until setAo is called.
   */
  @SuppressWarnings("unused")
  public AoPageReferenceService()
  {
  }

  public void setAo(final ActiveObjects ao)
  {
    this.ao = ao;
  }

  @Override
  public PageRefs fetchRefsToPage(final long pageId) throws ReferenceException
  {
    // Selects rows where the page is the target; each referrer is added once, because duplicate
    // rows collapse in the set.
    final AoPageRefs[] refs =
        ao.find(AoPageRefs.class,
            Query.select().where("PAGE_ID = ?", pageId));

    final PageRefs result = new PageRefs(pageId);
    for (final AoPageRefs ref : refs)
    {
      result.addReferenceFrom(ref.getRefById());
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculated refs: " + result);
    }
    return result;
  }

  @Override
  public PageWithTargetingRefs fetchRefsFromPage(final long pageId)
      throws ReferenceException
  {
    final AoPageRefs[] refs =
        ao.find(AoPageRefs.class,
            Query.select().where("REF_BY_ID = ?", pageId));

    final PageWithTargetingRefs result = new PageWithTargetingRefs(pageId);
    for (final AoPageRefs ref : refs)
    {
      result.addReferenceToPage(ref.getPageId());
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculated refs: " + result);
    }
    return result;
  }

  @Override
  public void remove(final long pageId) throws ReferenceException
  {
    // Both directions are deleted, so the page is left with no row as referrer or as target.
    ao.deleteWithSQL(AoPageRefs.class, "REF_BY_ID = ?", pageId);
    ao.deleteWithSQL(AoPageRefs.class, "PAGE_ID = ?", pageId);
  }

  @Override
  public void replace(final PageWithTargetingRefs pageRefs)
      throws ReferenceException
  {
    final long refPageId = pageRefs.getIdOfPageContainingReferencesToOtherPages();

    // Only rows this page made are dropped; references from other pages to it stay.
    ao.deleteWithSQL(AoPageRefs.class, "REF_BY_ID = ?", refPageId);

    for (final Long pageId : pageRefs.getPageIdsThisPageReferringTo())
    {
      final AoPageRefs aoInstance =
          ao.create(AoPageRefs.class, UuidEntity.createDbParam(),
              new DBParam("PAGE_ID", pageId), new DBParam("REF_BY_ID",
                  Long.valueOf(refPageId)));
      aoInstance.save();
    }
  }

  @Override
  public void replace(final PageRefs pageRefs) throws ReferenceException
  {
    final long pageId = pageRefs.getReferencedPageId();

    // Mirrors the other replace: drops only rows targeting this page and keeps what it references
    // itself.
    ao.deleteWithSQL(AoPageRefs.class, "PAGE_ID = ?", pageId);

    for (final Long refPageId : pageRefs.getIdsOfPagesThatReferenceThisPage())
    {
      final AoPageRefs aoInstance =
          ao.create(AoPageRefs.class, UuidEntity.createDbParam(),
              new DBParam("PAGE_ID", Long.valueOf(pageId)),
              new DBParam("REF_BY_ID", refPageId));
      aoInstance.save();
    }
  }

  @Override
  public Map<Long, PageRefs> fetchAll()
  {
    final AoPageRefs[] aoRefs = ao.find(AoPageRefs.class);
    // Groups rows by target page, and the LinkedHashMap keeps the order in which targets are first
    // met. Example: rows (5,1), (5,2), (7,1) give 5 with referrers 1 and 2, then 7 with referrer
    // 1.
    final Map<Long, PageRefs> map = new LinkedHashMap<Long, PageRefs>();

    for (final AoPageRefs ref : aoRefs)
    {
      final PageRefs refs = fetch(map, ref.getPageId());
      refs.addReferenceFrom(ref.getRefById());
    }

    return map;
  }

  private static PageRefs fetch(final Map<Long, PageRefs> map, final long pageId)
  {
    PageRefs refs = map.get(pageId);
    if (refs == null)
    {
      refs = new PageRefs(pageId);
      map.put(pageId, refs);
    }
    return refs;
  }

  @Override
  public void clearCache()
  {
    ao.executeInTransaction(() -> {
      // Runs in one transaction; the ActiveObjects cache is flushed only when rows were actually
      // removed.
      final int count = ao.deleteWithSQL(AoPageRefs.class, null);
      if (count > 0)
      {
        ao.flushAll();
      }
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cleared references cache with " + count + " entries.");
      }
      return null;
    });
  }
}
