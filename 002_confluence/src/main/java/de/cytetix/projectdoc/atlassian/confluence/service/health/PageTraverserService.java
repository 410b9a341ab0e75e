package de.cytetix.projectdoc.atlassian.confluence.service.health;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AoConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AoSpaced5InMemoryConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.AoSpacedUpgrade4To5InMemoryConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PageHierarchyBreadthFirstIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.PreprocessingConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.SpacePropertiesRootPagesIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AcceptedSpacePageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.AccessPrivilegePageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.CompoundPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.filter.ProjectdocDocumentPageFilter;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces.DelegateSpaceOrganizer;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.spaces.SpaceOrderDescriptor;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The service to traverse all pages connected to a set of spaces.
 *
 */
public class PageTraverserService
{
  // --- constants ------------------------------------------------------------

  /**
   * The modes to iterate over the pages.
   */
  public enum PageIteratorMode
  {
    /**
     * Uses the standard hierarchy iterator that checks each page for indexed
     * information.
     */
    HIERARCHY("hierarchy"),

    /**
     * Iterates over the elements in the Active Objects database.
     */
    AO_HIERARCHY("ao-hierarchy"),

    /**
     * Uses the in-memory iterator that iterates over the elements of spaces in
     * the Active Objects database.
     */
    AO_SPACED("ao-spaced"),

    /**
     * Iterates over the document elements in the Active Objects database of the
     * upgrade from projectdoc 4 to projectdoc 5.
     */
    UPGRADE_4_5("upgrade4-5");

    private final String id;

    private PageIteratorMode(final String id)
    {
      this.id = id;
    }

    /**
     * Builds a readable list of ids, e.g. "hierarchy, ao-hierarchy, ao-spaced, and upgrade4-5",
     * with "and " before the last one only.
     */
    public static String valuesAsList()
    {
      final StringBuilder buffer = new StringBuilder(32);

      final Iterator<PageIteratorMode> modes = Arrays.asList(values())
          .listIterator();
      boolean first = true;
      while (modes.hasNext())
      {
        final PageIteratorMode mode = modes.next();

        if (!first)
        {
          buffer.append(", ");
          // With exactly two modes this yields "a, and b"; with a single mode just its id.
          if (!modes.hasNext())
          {
            buffer.append("and ");
          }
        }
        else
        {
          first = false;
        }

        buffer.append(mode.getId());
      }

      return buffer.toString();
    }

    /**
     * Returns the unique globally used identifier for requests and
     * configuration.
     * 
     * @return the identifier of this mode.
     */
    public String getId()
    {
      return id;
    }

    /**
     * A null id selects HIERARCHY as the default; any other unknown id, including an empty string,
     * is rejected.
     */
    public static PageIteratorMode fromString(final String id)
        throws IllegalArgumentException
    {
      if (id == null)
      {
        return HIERARCHY;
      }

      for (final PageIteratorMode current : values())
      {
        // Matching is exact and case-sensitive against the id, not the enum constant name.
        if (current.id.equals(id))
        {
          return current;
        }
      }

      throw new IllegalArgumentException("Unknown mode '" + id + "'.");
    }
  }

  // --- members --------------------------------------------------------------

  private final TxManagedService txManager;
  private final ProjectdocDocumentManagementService documentManagementService;
  private final ProjectdocPageHelper projectdocPageHelper;
  private final TransactionalExecutorFactory transactionalExecutorFactory;
  private final I18nService i18nService;
  private final DelegateSpaceOrganizer delegateSpaceOrganizer;

  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param txManager
   *          the service used to load objects from a transaction.
   * @param documentManagementService
   *          used to access projectdoc data structures.
   * @param xhtmlContent
   *          used to parse the content for projectdoc macros.
   * @param projectdocMarkerSupport
   *          used to determine which projectdoc macros are relevant.
   * @param transactionalExecutorFactory
   *          to execute code transactional.
   * @param i18nService
   *          the service to get localized texts.
   * @param delegateSpaceOrganizer
   *          used to determine the spaces and their root pages.
   */
  public PageTraverserService(final TxManagedService txManager,
      final ProjectdocDocumentManagementService documentManagementService,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocMarkerSupport projectdocMarkerSupport,
      final TransactionalExecutorFactory transactionalExecutorFactory,
      final I18nService i18nService,
      final DelegateSpaceOrganizer delegateSpaceOrganizer)
  {
    this.txManager = txManager;
    this.documentManagementService = documentManagementService;
    this.transactionalExecutorFactory = transactionalExecutorFactory;
    this.i18nService = i18nService;
    this.delegateSpaceOrganizer = delegateSpaceOrganizer;

    projectdocPageHelper = ProjectdocPageHelper.readOnlyMode(xhtmlContent,
        projectdocMarkerSupport);
  }

  // --- interface ------------------------------------------------------------

  /**
   * The callback that gets called for each document on the collection of
   * spaces.
   *
   */
  public interface PageCallback
  {
    /**
     * Processes the next document in the page collection.
     * 
     * @param page
     *          the next page.
     */
    void process(Page page);

    /**
     * Returns the iterator mode.
     */
    default PageIteratorMode getMode()
    {
      // Callbacks that do not override the mode use the hierarchy walk with page checks.
      return PageIteratorMode.HIERARCHY;
    }

    /**
     * Returns a list of space keys to run through or {@code null} if all spaces
     * are to be inspected.
     * 
     * @return the list of spaces to consider.
     */
    @Nullable
    default Collection<String> getSpaceKeys()
    {
      // Null means no restriction, so all spaces are traversed.
      return null;
    }
  }

  /**
   * The default implementation of a page callback.
   *
   */
  public abstract static class DefaultCallback implements PageCallback
  {
    /**
     * The iterator mode.
     */
    private final PageIteratorMode mode;

    /**
     * A list of space keys to run through or {@code null} if all spaces are to
     * be inspected.
     */
    private final Collection<String> spaceKeys;

    /**
     * Default constructor.
     * 
     * @param mode
     *          the iterator mode.
     * @param spaceKeys
     *          the optional list of space keys to traverse.
     */
    public DefaultCallback(final PageIteratorMode mode,
        final Collection<String> spaceKeys)
    {
      this.mode = mode;
      this.spaceKeys = spaceKeys;
    }

    @Override
    public PageIteratorMode getMode()
    {
      return mode;
    }

    @Nullable
    @Override
    public Collection<String> getSpaceKeys()
    {
      return spaceKeys;
    }
  }

  /**
   * Traverses the pages and invoked the callback for each document found.
   * 
   * @param callback
   *          the callback to notify for traversed pages.
   */
  public void traverse(final PageCallback callback)
  {
    // The space iterator is created first because every mode derives its space keys from it, and
    // its root pages are also fed into the final iterator.
    final SpacePropertiesRootPagesIterator spaceIterator = createSpaceIterator(
        callback.getSpaceKeys());

    final ConfluencePageIterator mainPages;
    final PageIteratorMode mode = callback.getMode();
    if (mode == PageIteratorMode.HIERARCHY)
    {
      // The hierarchy walk only yields pages readable with admin privileges that are projectdoc
      // documents.
      final PageFilter pageFilter = CompoundPageFilter.create(
          AccessPrivilegePageFilter.createAdmin(),
          ProjectdocDocumentPageFilter.create(projectdocPageHelper, true));
      mainPages = new PageHierarchyBreadthFirstIterator(spaceIterator,
          pageFilter);
    }
    else if (mode == PageIteratorMode.AO_SPACED)
    {
      final I18NBean i18n = i18nService.createI18n();
      // The localized name of the space key property is needed by the in-memory iterators to group
      // documents by space.
      final String nameSpaceKey = i18n
          .getText("projectdoc.doctype.common.spaceKey");
      final List<String> spaceKeys = spaceIterator.extractSpaceKeys();
      mainPages = new AoSpaced5InMemoryConfluencePageIterator(txManager,
          transactionalExecutorFactory, nameSpaceKey, spaceKeys);
    }
    else if (mode == PageIteratorMode.AO_HIERARCHY)
    {
      final List<String> spaceKeys = spaceIterator.extractSpaceKeys();
      mainPages = new AoConfluencePageIterator(txManager,
          transactionalExecutorFactory,
          AcceptedSpacePageFilter.create(spaceKeys));
    }
    else if (mode == PageIteratorMode.UPGRADE_4_5)
    {
      final I18NBean i18n = i18nService.createI18n();
      final String nameSpaceKey = i18n
          .getText("projectdoc.doctype.common.spaceKey");
      final List<String> spaceKeys = spaceIterator.extractSpaceKeys();
      mainPages = new AoSpacedUpgrade4To5InMemoryConfluencePageIterator(txManager,
          transactionalExecutorFactory, nameSpaceKey, spaceKeys);
    }
    else
    {
      // Only reachable for a null mode, since every enum constant is handled above.
      throw new IllegalArgumentException(
          "Unknown page iterator mode '" + mode + "'.");
    }

    // The space root pages are combined with the main pages, so the callback receives both.
    final ConfluencePageIterator pages = PreprocessingConfluencePageIterator
        .create(spaceIterator, mainPages);

    // Each page is handed to the callback as it is produced; an exception from the callback aborts
    // the traversal.
    for (final Page page : pages)
    {
      callback.process(page);
    }
  }

  /**
   * Returns the list of space keys whose documents are inspected - use in
   * conjunction with {@link #traverse(PageCallback)}.
   * 
   * @param selectedSpaceKeys
   *          the list of spaces to inspect (so in case the propagation mode of
   *          a space is considered).
   * @return the list of space keys.
   */
  public final List<String> fetchSpaceKeys(final List<String> selectedSpaceKeys)
  {
    // The space iterator may resolve more or different keys than selected, depending on how spaces
    // are organized.
    final SpacePropertiesRootPagesIterator spaceIterator = createSpaceIterator(
        selectedSpaceKeys);
    return spaceIterator.extractSpaceKeys();
  }

  /**
   * Returns the list of {@link SpaceOrderDescriptor}s that indicate the root
   * pages for each space key.
   * 
   * @param selectedSpaceKeys
   *          the list of spaces to inspect (so in case the propagation mode of
   *          a space is considered).
   * @return the list of space descriptors.
   */
  public final List<SpaceOrderDescriptor> fetchSpaceDescriptors(
      final List<String> selectedSpaceKeys)
  {
    final SpacePropertiesRootPagesIterator spaceIterator = createSpaceIterator(
        selectedSpaceKeys);
    return spaceIterator.getSpaceDescriptors();
  }

  private SpacePropertiesRootPagesIterator createSpaceIterator(
      final @Nullable Collection<String> spaceKeys)
  {
    return SpacePropertiesRootPagesIterator.create(txManager,
        delegateSpaceOrganizer, spaceKeys);
  }

}
