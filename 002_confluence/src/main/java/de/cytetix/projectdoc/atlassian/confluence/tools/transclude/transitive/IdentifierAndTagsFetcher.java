/*
 * Collects the identifiers and tags of the transclusion markers found in a page's stored body.
 * extract(long) loads the page through PageManager and hands it to extract(ContentEntityObject).
 * That method builds a conversion context copied from the page, a transclusion context and a pages
 * fetcher. It then lets the XHTML content handler walk every macro definition in the body, passing
 * each one to LocalExtractor. LocalExtractor adds ids and tags to one TransclusionInfo for the
 * macros that TransclusionHandler reports as transclusion markers. A parsing failure is logged,
 * and the info gathered up to that point is still returned.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.SingleTransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContextCopyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentifierAndTagsFetcher
{
  // --- members --------------------------------------------------------------

  /**
   * Logger for this file.
   */
  private static final Logger LOG = LoggerFactory.getLogger(IdentifierAndTagsFetcher.class);

  private final ProjectdocUser user;

  /**
   * Used both to walk the page body and as the content handler given to the nested extractors.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;
  private final ConfluenceDocumentService creator;
  private final TemplatePlaceholderReplacerCreatorService replacerCreator;
  private final SpaceAdminCenter spaceAdminCenter;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final ProjectdocDocumentService projectdocDocumentService;
  private final FragmentRenderer fragmentRenderer;

  // --- constructor ----------------------------------------------------------

  public IdentifierAndTagsFetcher(final ProjectdocUser user,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final ConfluenceDocumentService creator,
      final TemplatePlaceholderReplacerCreatorService replacerCreator,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final ProjectdocDocumentService projectdocDocumentService,
      final FragmentRendererService fragmentRenderer)
  {
    this.user = user;

    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.creator = creator;
    this.replacerCreator = replacerCreator;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.projectdocDocumentService = projectdocDocumentService;
    this.fragmentRenderer = fragmentRenderer;
  }

  // --- business -------------------------------------------------------------

  public static final class TransclusionInfo
  {
    private final Set<String> ids;
    private final Set<String> tags;

    private TransclusionInfo()
    {
      this.ids = new TreeSet<String>();
      this.tags = new TreeSet<String>();
    }

    public static TransclusionInfo create()
    {
      return new TransclusionInfo();
    }

    /**
     * Returns the live set rather than a copy, so a caller that changes it changes this info.
     */
    public Set<String> getIds()
    {
      return ids;
    }

    public Set<String> getTags()
    {
      return tags;
    }

    /**
     * Merges another result into this one, as a set union. For example, ids {"a","b"} merged with
     * {"b","c"} give {"a","b","c"}.
     */
    public void addAll(final TransclusionInfo other)
    {
      this.ids.addAll(other.ids);
      this.tags.addAll(other.tags);
    }

    @Override
    public String toString()
    {
      // Builds the string by reflection in JSON style, so it lists both sets.
      return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }
  }

  /**
   * Visitor called once per macro definition found in the body. It fills its own TransclusionInfo,
   * which extract returns after the walk.
   */
  private static final class LocalExtractor implements MacroDefinitionHandler
  {
    private final TransclusionInfo info = new TransclusionInfo();

    public LocalExtractor(
        final TranscludedMacroDefinitionExtractor transclusionExtractor,
        final I18NBean i18n, final ProjectdocUser user,
        final ConfluenceDocumentService creator,
        final XhtmlContentHandler xhtmlContent,
        final TranscludedPagesFetcher pagesFetcher,
        final TransclusionContext transclusionContext,
        final TemplatePlaceholderReplacerCreatorService replacerCreator)
    {
    }

    public TransclusionInfo getInfo()
    {
      return info;
    }

    @Override
    public void handle(final MacroDefinition macroDefinition)
    {
      // Macros that are not transclusion markers are ignored. Only markers add to the result.
      if (TransclusionHandler.isTransclusionMarker(macroDefinition))
      {
        // Writes straight into the private sets of info; this is possible because LocalExtractor
        // is nested in the same outer class.
        TransclusionHandler.addMarker(info.ids, macroDefinition);
        TransclusionHandler.addTags(info.tags, macroDefinition);
      }
    }
  }

  public TransclusionInfo extract(final long pageId)
  {
    // A page id that resolves to no page yields an empty TransclusionInfo instead of null, so
    // callers can always merge the result.
    final Page page = pageManager.getPage(pageId);
    if (page != null)
    {
      return extract(page);
    }

    return new TransclusionInfo();
  }

  public TransclusionInfo extract(final ContentEntityObject page)
  {
    // The conversion context is derived from the page itself, so macros are parsed against that
    // page's own context.
    final ConversionContext context =
        CopyConversionContextHelper.createFrom(page);

    final I18NBean i18n = user.createI18n();
    final TransclusionContext transclusionContext =
        new SingleTransclusionContext(context, true, true, false);
    final TranscludedPagesFetcher pagesFetcher =
        new TranscludedPagesFetcher(spaceAdminCenter, spaceManager, pageManager,
            projectdocDocumentService, fragmentRenderer, i18n);

    // TranscludedMacroDefinitionExtractor requires a stacked context, so the single context is
    // converted with ensureStacked first.
    final TranscludedMacroDefinitionExtractor transclusionExtractor =
        new TranscludedMacroDefinitionExtractor(i18n, user,
            TransclusionContextCopyHelper.ensureStacked(transclusionContext),
            creator, xhtmlContentNoMetrics, pagesFetcher, replacerCreator);
    final LocalExtractor extractor =
        new LocalExtractor(transclusionExtractor, i18n, user, creator,
            xhtmlContentNoMetrics, pagesFetcher, transclusionContext,
            replacerCreator);

    try
    {
      // Parses the stored body string and calls extractor.handle for each macro definition it
      // finds, in document order.
      xhtmlContentNoMetrics.handleMacroDefinitions(page.getBodyAsString(),
          context, extractor, MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
    }
    catch (final XhtmlException e)
    {
      // The failure is only logged, not rethrown. Ids and tags collected before the error are kept
      // in the returned info.
      LOG.error("Failed to extract transclusion content ids and tags: "
          + e.getMessage(), e);
    }

    return extractor.getInfo();
  }
}
