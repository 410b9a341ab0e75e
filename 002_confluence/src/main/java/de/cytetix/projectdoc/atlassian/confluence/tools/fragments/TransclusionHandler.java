/*
 * Collects the ids of the pages that a storage-format XHTML fragment transcludes, recorded against
 * the page being rendered. calcPageReferences builds one ReferenceHandler bound to the conversion
 * context, and the XHTML content handler then calls its handle method for each macro definition
 * found in the fragment. For each of the four transclusion macro names, the handler resolves
 * document titles through TransclusionHelper.getDocumentTitles, looks each title up in the
 * context's space with PageFetcher, and adds the ids of found pages to one shared
 * PageWithTargetingRefs. A parse failure is only logged, and the handler's references object is
 * still returned; it is null when the context has no entity.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.PageFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.refs.PageWithTargetingRefs;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A converter that handles macros in XHTML fragments for transclusion.
 * <p>
 * It calculates the references of the page to all pages that are transcluded.
 * </p>
 */
public class TransclusionHandler
{
  // ********************************* Constants *********************************

  private static final Logger LOG = LoggerFactory.getLogger(TransclusionHandler.class);

  // **************************** Business Methods ***************************

  public static boolean isTransclusionMacro(final String macroName)
  {
    // Exact, case-sensitive match against four fixed names; equals is called on the literals, so a
    // null name simply yields false.
    return "projectdoc-transclusion-macro".equals(macroName)
        || "projectdoc-transclusion-ref-macro".equals(macroName)
        || "projectdoc-section-compiler-by-reference-macro".equals(macroName)
        || "projectdoc-aspect-sections-macro".equals(macroName);
  }

  /**
   * Per-call callback: calcPageReferences creates one instance, lets the parser feed it macros,
   * then reads its ref field directly as the result.
   */
  private static class ReferenceHandler implements MacroDefinitionHandler
  {
    private final ConversionContext context;
    private final RenderingPropertiesDocument document;
    private final PageFetcher pageFetcher;
    private final PageWithTargetingRefs ref;

    private ReferenceHandler(final PageManager pageManager,
        final ConversionContext context,
        final RenderingPropertiesDocument document)
    {
      this.context = context;
      this.document = document;
      this.pageFetcher = new PageFetcher(pageManager);

      // Without an entity there is no referring page id, so ref stays null; handle then ignores
      // every macro and calcPageReferences returns null.
      final ContentEntityObject entity = context.getEntity();
      if (entity != null)
      {
        final long referringPageId = entity.getId();
        this.ref = new PageWithTargetingRefs(referringPageId);
      }
      else
      {
        this.ref = null;
      }
    }

    @Override
    public void handle(final MacroDefinition macroDefinition)
    {
      // Guards against the entity-less case set up in the constructor.
      if (ref == null)
      {
        return;
      }

      final String macroName = macroDefinition.getName();
      if (isTransclusionMacro(macroName))
      {
        final Map<String, String> parameters = macroDefinition.getParameters();
        // An explicit document parameter yields just that one title; otherwise titles come from
        // the pages linked by a referenced property, possibly an empty list.
        final List<String> documentTitles = TransclusionHelper.getDocumentTitles(
            document, macroName, parameters);
        if (!documentTitles.isEmpty())
        {
          for (final String documentTitle : documentTitles)
          {
            // Every title is resolved against the space key of the rendering context, not a space
            // stored with the title.
            final Page transcludedPage = pageFetcher.fetchPage(context.getSpaceKey(),
                documentTitle);
            // Titles that resolve to no page are dropped without notice.
            if (transcludedPage != null)
            {
              ref.addReferenceToPage(transcludedPage.getId());
            }
          }
        }
      }
    }
  }

  public static PageWithTargetingRefs calcPageReferences(
      final PageManager pageManager,
      final RenderingPropertiesDocument document,
      final XhtmlContentHandler xhtmlContent, final ConversionContext context,
      final String storageFragment)
  {
    final ReferenceHandler handler = new ReferenceHandler(pageManager, context,
        document);

    try
    {
      // Each macro in the fragment reaches handler.handle during this call, so ref is complete
      // once it returns normally.
      xhtmlContent.handleMacroDefinitions(storageFragment, context, handler,
          MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
    }
    catch (final XhtmlException e)
    {
      if (LOG.isWarnEnabled())
      {
        // The page reference string is built only when warnings are enabled, avoiding the lookup
        // otherwise.
        final ContentEntityObject entity = context.getEntity();
        final String pageString = PageUtils.toReferenceString(entity, "");
        LOG.warn(
            "Cannot calculate page references for fragment '{}' in page{}: {}",
            new Object[]
            { storageFragment, pageString, e.getMessage() });
        if (LOG.isDebugEnabled())
        {
          // The stack traces of both the exception and its cause are logged only at debug level.
          LOG.debug("Providing call stack for failed rendering of page{}: {}\n{}\n"
              + " with root cause:\n{}", new Object[]
              { pageString, e.getMessage(), LoggingUtils.getStackTrace(e),
                  LoggingUtils.getStackTrace(e.getCause())});
        }
      }
    }

    // References added before a failure stay in this object; null if the context had no entity.
    return handler.ref;
  }

}
