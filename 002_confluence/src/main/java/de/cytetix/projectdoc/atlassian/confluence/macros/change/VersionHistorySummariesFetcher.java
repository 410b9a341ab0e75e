/*
 * Collects version history summaries for a root content entity and, if asked, for every page it
 * transcludes. Without transclusions, fetch adds only the root's own summaries to a new result.
 * With transclusions, a fresh inner Fetcher walks the pages recursively: it adds an entity's
 * summaries, scans its body for projectdoc-transclusion-macro definitions, resolves each one by
 * title in the transcluding entity's space, and descends into pages it has not yet visited.
 * Because the visited set lives in that Fetcher, no walk state is shared between calls to fetch.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.change;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TransclusionHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.MacroFinder;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.PageFetcher;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VersionHistorySummariesFetcher
{
  private static final Logger LOG = LoggerFactory
      .getLogger(VersionHistorySummariesFetcher.class);

  private final PageManager pageManager;
  private final PageFetcher pageFetcher;
  /**
   * Used only to scan page bodies for macro definitions.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  VersionHistorySummariesFetcher(final PageManager pageManager,
      final XhtmlContent xhtmlContent)
  {
    this.pageManager = pageManager;
    this.pageFetcher = new PageFetcher(pageManager);
    this.xhtmlContentNoMetrics = new MetricsWorkaround(xhtmlContent);
  }

  private final class Fetcher
  {
    private final VersionHistorySummaryResult versions;
    /**
     * Ids of transcluded pages already expanded in this walk. A page reached by several paths is
     * expanded once, and a cycle stops: if A transcludes B and B transcludes A, then A is expanded
     * once more and stops at B.
     */
    private final Set<Long> visitedPages = new HashSet<>();

    private Fetcher(final VersionHistorySummaryResult versions)
    {
      this.versions = versions;
    }

    private boolean addVersions(final ContentEntityObject entity)
    {
      versions.addAll(entity, pageManager.getVersionHistorySummaries(entity));

      // The size is taken after the entity's own summaries are added, so the return value reports
      // only what transcluded pages contributed. For example, a root with 3 versions that
      // transcludes one page with 2 versions gives 3 against 5, which returns true.
      final int initialSize = versions.size();

      // This context carries the entity's space key, which fetchRef uses, so transcluded titles
      // are looked up in the transcluding entity's space.
      final ConversionContext conversionContext =
          new DefaultConversionContext(entity.toPageContext());
      for (final MacroDefinition macro : fetchTransclusions(entity,
          conversionContext))
      {
        final ContentEntityObject referencedEntity =
            fetchRef(conversionContext, macro);
        if (referencedEntity != null)
        {
          final long id = referencedEntity.getId();
          if (!visitedPages.contains(id))
          {
            // The id is marked before recursing; marking it after would let a cycle recurse
            // without end.
            visitedPages.add(id);

            addVersions(referencedEntity);
          }
        }
      }
      return initialSize != versions.size();
    }

    /**
     * Returns null when the macro has no non-blank document title. Otherwise it returns whatever
     * pageFetcher yields for that title in the context's space, and addVersions skips a null
     * result.
     */
    private ContentEntityObject fetchRef(
        final ConversionContext conversionContext,
        final MacroDefinition macroDefinition)
    {
      final Map<String, String> parameters = macroDefinition.getParameters();
      final String documentTitle = TransclusionHelper.getDocumentTitle(parameters);
      if (StringUtils.isNotBlank(documentTitle))
      {
        final Page transcludedPage = pageFetcher
            .fetchPage(conversionContext.getSpaceKey(), documentTitle);
        return transcludedPage;
      }
      return null;
    }

    private List<MacroDefinition> fetchTransclusions(
        final ContentEntityObject page,
        final ConversionContext conversionContext)
    {
      final MacroFinder handler = new MacroFinder(
          "projectdoc-transclusion-macro");
      try
      {
        // A body that cannot be parsed is only logged at debug level. The walk then continues with
        // whatever definitions the finder holds instead of failing the fetch.
        xhtmlContentNoMetrics.handleMacroDefinitions(page.getBodyAsString(),
            conversionContext, handler,
            MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
      }
      catch (XhtmlException e)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cannot handle macro definitions for fragment '"
              + page.getBodyAsString() + "': " + e.getMessage());
        }
      }
      if (handler.hasMatches() && LOG.isDebugEnabled())
      {
        LOG.debug("Page '{}' contains transclusions.", page.getId());
      }
      return handler.getMacroDefinitions();
    }
  }

  /**
   * The result always contains the root's summaries first, in the order the page manager returns
   * them, followed by those of transcluded pages in walk order.
   */
  VersionHistorySummaryResult fetch(final ContentEntityObject rootEntity,
      final boolean includeTransclusions)
  {
    final VersionHistorySummaryResult result =
        new VersionHistorySummaryResult(rootEntity);

    if (!includeTransclusions)
    {
      result.addAll(rootEntity,
          pageManager.getVersionHistorySummaries(rootEntity));
    }
    else
    {
      final Fetcher fetcher = new Fetcher(result);
      // The flag is set only when transcluded pages added at least one summary. A transcluded page
      // with no history does not count.
      if (fetcher.addVersions(rootEntity))
      {
        result.setHasTransclusions(true);
      }
    }

    return result;
  }
}
