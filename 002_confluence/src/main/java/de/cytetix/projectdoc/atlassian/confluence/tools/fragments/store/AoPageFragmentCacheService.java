/*
 * Picks one of two fragment cache implementations from a system property and forwards every cache
 * operation to it unchanged. Supplying the ActiveObjects instance, through the public constructor
 * or setAo, triggers configure, which reads the property, builds a new delegate and passes it the
 * stored ao. The protected no-argument constructor leaves the delegate null, so setAo or configure
 * has to run before any forwarding method is called.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

import com.atlassian.activeobjects.external.ActiveObjects;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragment;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragmentId;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.PageFragments;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caching service for page fragments. Delegates to the specific implementations
 * and provides the configuration switches to select them.
 */
public class AoPageFragmentCacheService
    implements ProjectdocPageFragmentCacheService
{
  // ********************************* Constants *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(AoPageFragmentCacheService.class);

  // ********************************* Fields ************************************

  private ActiveObjects ao;

  /**
   * Replaced entirely on each configure call; all business methods forward to whichever delegate
   * is current.
   */
  private ProjectdocInternalPageFragmentCacheService service;

  // ****************************** Initialization *******************************

  public AoPageFragmentCacheService(final ActiveObjects ao)
  {
    internalSetAo(ao);
  }

  /**
   * Standard constructor.
   */
  protected AoPageFragmentCacheService()
  {
  }

  /**
   * ao must be stored before configure, because configure hands the current ao to the new
   * delegate.
   */
  private void internalSetAo(final ActiveObjects ao)
  {
    this.ao = ao;
    configure();
  }

  @Override
  public void setAo(final ActiveObjects ao)
  {
    internalSetAo(ao);
  }

  @Override
  public void configure()
  {
    // The property is read on every configure call, so a changed value only takes effect when the
    // service is reconfigured.
    final String accessStrategy = System.getProperty(
        "de.cytetix.projectdoc.admin.caching.fragments.accessStrategy");
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Access strategy is set to '{}'.", accessStrategy);
    }

    final ProjectdocInternalPageFragmentCacheService service;
    // Only the exact value "single" selects the single-access implementation; null, empty or any
    // other value, such as "Single", selects the default one.
    if ("single".equals(accessStrategy))
    {
      service = new AoPageFragmentSingleAccessCacheService();
    }
    else
    {
      service = new AoPageFragmentDefaultCacheService();
    }
    // The delegate receives ao before it is published to the field.
    service.setAo(ao);

    // The local variable shadows the field; assigning it last means the field only ever points at
    // a delegate that already has its ao.
    this.service = service;
  }

  @Override
  public Content fetchContent(final PageFragmentId id,
      final TranscludingContext context) throws FragmentException
  {
    return service.fetchContent(id, context);
  }

  @Override
  public void removeAllFor(final long pageId) throws FragmentException
  {
    service.removeAllFor(pageId);
  }

  @Override
  public void remove(final Long pageId, final String fragmentId,
      final TranscludingContext context) throws FragmentException
  {
    service.remove(pageId, fragmentId, context);
  }

  @Override
  public int replace(final PageFragment fragment) throws FragmentException
  {
    // The count comes straight from the delegate.
    return service.replace(fragment);
  }

  @Override
  public void replace(final PageFragments fragments)
  {
    service.replace(fragments);
  }

  @Override
  public Collection<PageFragment> fetchAll()
  {
    return service.fetchAll();
  }

  @Override
  public void clearCache()
  {
    service.clearCache();
  }

}
