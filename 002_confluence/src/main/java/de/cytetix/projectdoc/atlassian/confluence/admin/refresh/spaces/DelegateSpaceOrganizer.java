package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.SpaceRootPagesIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AcceptAllSpaceFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.ProjectdocDocumentPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpace;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpaces;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to retrieve closures of delegate spaces and organize their traversal
 * for processing pages.
 */
public class DelegateSpaceOrganizer
{
  // --- members --------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(DelegateSpaceOrganizer.class);

  private final SpaceAdminCenter spaceAdminCenter;

  private final TxManagedService txManager;

  private final XhtmlContentHandler xhtmlContentNoMetrics;

  private final ProjectdocMarkerSupport contentMarkerSupport;

  // --- constructor ----------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param spaceAdminCenter the center to look up delegate spaces.
   * @param txManager        the service to run transactions.
   * @param xhtmlContentNoMetrics the handler to access XHTML content.
   * @param contentMarkerSupport support class for reading
   *        marker objects in wiki markup.
   */
  public DelegateSpaceOrganizer(final SpaceAdminCenter spaceAdminCenter,
      final TxManagedService txManager,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final ProjectdocMarkerSupport contentMarkerSupport)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.txManager = txManager;

    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.contentMarkerSupport = contentMarkerSupport;
  }

  // --- business -------------------------------------------------------------

  /**
   * Analysis the provided spaces and orders them for processing based on the
   * space closures for delegate spaces (SDO).
   *
   * @param spaceKeys the keys of all spaces with projectdoc documnts.
   * @return the ordered spaces with their page IDs and delegate space keys for
   *         optimized processing.
   */
  public List<SpaceOrderDescriptor> execute(final Collection<String> spaceKeys)
  {
    final ProjectdocPageHelper projectdocPageHelper =
        ProjectdocPageHelper.readOnlyMode(xhtmlContentNoMetrics,
            contentMarkerSupport);
    final PageFilter pageFilter =
        ProjectdocDocumentPageFilter.create(projectdocPageHelper);

    final SpaceRootPagesIterator spaceIterator = SpaceRootPagesIterator
        .create(txManager, spaceKeys, AcceptAllSpaceFilter.INSTANCE,
            pageFilter);

    return execute(spaceIterator);
  }

  /**
   * Orders the spaces listed by the iterator by their delegate space closures; only the space keys
   * are read, the root pages are not visited here.
   */
  public List<SpaceOrderDescriptor> execute(
      final SpaceRootPagesIterator spaceIterator)
  {
    final SpaceOrderer orderer = new SpaceOrderer();

    final ConversionContext spaceConsoleContext =
        CopyConversionContextHelper.createSpaceConsoleContext();
    // The administration context must be set before any console is looked up, because every
    // console below is created with this same context.
    AdministrationMode.setAdministrationContext(spaceConsoleContext);

    for (final String spaceKey : spaceIterator.getSpaceKeys())
    {
      final SpaceAdminConsole spaceAdminConsole =
          spaceAdminCenter.ensureConsoleFor(spaceConsoleContext, spaceKey);
      // Each space key triggers its own closure calculation, so the cost grows with the number of
      // spaces.
      final ProjectdocSpaces delegateSpaces =
          spaceAdminConsole.calcDelegateSpaces();

      // only the source IDs of the first space in the closure are collected
      final List<Long> sourceKeys = new ArrayList<>(16);
      // Only the first element of the closure contributes source IDs; with an empty closure the
      // descriptor gets an empty page ID list.
      final Iterator<ProjectdocSpace> iterator = delegateSpaces.iterator();
      if (iterator.hasNext())
      {
        sourceKeys.addAll(iterator.next().getAllSourceIds());
      }

      final SpaceOrderDescriptor descriptor =
          new SpaceOrderDescriptor(spaceKey, delegateSpaces.getSpaceKeys(),
              sourceKeys);
      orderer.add(descriptor);
    }

    final List<SpaceOrderDescriptor> spaceOrderDescriptors =
        orderer.organize();

    // The validity check is quadratic in the number of spaces, so it runs only when its warning
    // could actually be logged.
    if (LOG.isWarnEnabled())
    {
      if (!isValid(spaceOrderDescriptors))
      {
        LOG.warn(
            "The calculated order of processing spaces (space order, SO) "
                + "dependent on their delegate space closure is invalid. "
                + "This may result in projectdoc documents that are not "
                + "properly updated. This is the order of spaces that seems "
                + "invalid: "
                + "SO={}",
            spaceOrderDescriptors);
      }
      else if (LOG.isDebugEnabled())
      {
        LOG.debug("Delegate space closure organized successfully to a valid "
            + "space order (SO): SO={}", spaceOrderDescriptors);
      }
    }

    return spaceOrderDescriptors;
  }

  /**
   * Check if a space order descriptor list is valid. The list is valid if for
   * all pairs in the list, a trailer space is never in a delegate space of a
   * leader space as defined in the following example: Fr(leaderSpace) !=
   * trailerSpace.
   * <p>
   * Given a list of N spaces S<sub>i</sub> where i in [1..N], the order is
   * valid if forall i, j: 1 &le; i &lt; j &le; N, Sj != forall S in
   * fDS(S<sub>i</sub>) with delegate spaces function fDS.
   * </p>
   *
   * @param spaces the spaces with their delegate space closures ordered.
   * @return {@code true} if the order of spaces is valid, {@code false}
   *         otherwise
   */
  public static boolean isValid(final List<SpaceOrderDescriptor> spaces)
  {
    // For every later space i, all earlier spaces j < i are checked; the order is invalid if an
    // earlier space has a later one in its delegate spaces. An empty list is valid.
    for (int i = spaces.size() - 1; i >= 0; i--)
    {
      final String currentSpaceKey = spaces.get(i).getSpaceKey();

      for (int j = 0; j < i; j++)
      {
        final SpaceOrderDescriptor spaceOrderDescriptor = spaces.get(j);

        if (spaceOrderDescriptor.isInDelegateSpace(currentSpaceKey))
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn("Space {} at position {} is in delegate space of {} at "
                + "position {}. This invalidates the space order (SO): SO={}",
                currentSpaceKey, i, spaceOrderDescriptor.getSpaceKey(), j,
                SpaceOrderDescriptor.toString(spaces));
          }
          // Stops at the first violation, so only one offending pair is logged.
          return false;
        }
      }
    }
    return true;
  }
}
