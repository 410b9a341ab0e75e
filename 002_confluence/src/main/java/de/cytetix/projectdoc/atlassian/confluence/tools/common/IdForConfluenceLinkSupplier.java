/*
 * Marks links in rendered HTML with the ids of the pages they point to, in a data-projectdoc-id
 * attribute. provideIds reads the page references from the storage-format fragment and parses the
 * rendered fragment with Jsoup. It pairs a lone reference with a lone anchor directly, and
 * otherwise resolves each anchor still lacking an id by a page id in its href or by matching the
 * href against those references. When a ref set is supplied, an anchor resolved through a
 * reference whose text equals the target's display title adds that page to the set. Any failure
 * returns the rendered fragment unchanged.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyRef;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IdForConfluenceLinkSupplier
{
  private static final Logger LOG =
      LoggerFactory.getLogger(IdForConfluenceLinkSupplier.class);

  // --- members --------------------------------------------------------------

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final SpaceContentEntityObject self;

  @Nullable
  private final Set<DocumentPropertyRef> refs;

  /**
   * Localized property name recorded with each collected reference.
   */
  private final String titleName;

  // --- constructors ---------------------------------------------------------

  public IdForConfluenceLinkSupplier(final SpaceManager spaceManager,
      final PageManager pageManager, final SpaceContentEntityObject self,
      final I18NBean i18n, @Nullable final Set<DocumentPropertyRef> refs)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.self = self;
    this.refs = refs;
    this.titleName = i18n.getText("projectdoc.doctype.common.title");
  }

  // --- business -------------------------------------------------------------

  public String provideIds(final String originalFragment,
      final String renderedFragment)
  {
    if (isValidContent(originalFragment, renderedFragment))
    {
      try
      {
        final List<PageReferenceTitle> titles = PageReferenceTitle
            .parseConfluenceLinks(self, originalFragment);

        // Without references in the original markup there is nothing to resolve, so the rendered
        // HTML is returned untouched.
        if (titles.isEmpty())
        {
          return renderedFragment;
        }

        final Document document = Jsoup.parse(renderedFragment);
        final Elements anchors = document.getElementsByTag("a");

        if (anchors.isEmpty())
        {
          return renderedFragment;
        }

        // With exactly one reference and one anchor the two are paired directly; if that page
        // cannot be found, control drops to the end and the rendered fragment comes back
        // unchanged.
        if (titles.size() == 1 && anchors.size() == 1)
        {
          final PageReferenceTitle title = titles.get(0);
          final Page targetPage = title.getPage(spaceManager, pageManager);
          if (targetPage != null)
          {
            final Element elem = anchors.get(0);
            elem.attr("data-projectdoc-id", targetPage.getIdAsString());
            handleReferences(anchors, targetPage);
            return JSoupUtils.getRootElement(document).html();
          }
        }
        else
        {
          for (final Element anchor : anchors)
          {
            if (!anchor.hasAttr("data-projectdoc-id"))
            {
              final String href = anchor.attr("href");
              if (StringUtils.isNotBlank(href))
              {
                // A page id found in the href is used directly; this path records no reference,
                // unlike a match by title.
                final String pageId = LinkUtils.parsePageId(href);
                if (pageId != null)
                {
                  anchor.attr("data-projectdoc-id", pageId);
                }
                else
                {
                  final PageReferenceTitle parsedTitle =
                      LinkUtils.parsePage(href);
                  if (parsedTitle != null)
                  {
                    // The first title that matches and resolves to an existing page wins; break
                    // stops further matching for this anchor.
                    for (final PageReferenceTitle title : titles)
                    {
                      if (parsedTitle.matches(title))
                      {
                        final Page targetPage =
                            title.getPage(spaceManager, pageManager);
                        if (targetPage != null)
                        {
                          final String targetPageId =
                              targetPage.getIdAsString();
                          if (LOG.isDebugEnabled())
                          {
                            LOG.debug("Setting {}={} for href={}.",
                                "data-projectdoc-id", targetPageId, href);
                          }
                          anchor.attr("data-projectdoc-id", targetPageId);
                          handleReferences(new Elements(anchor), targetPage);
                          break;
                        }
                      }
                    }
                  }
                }
              }
            }
          }

          return JSoupUtils.getRootElement(document).html();
        }
      }
      catch (final Throwable t)
      {
        // Catching Throwable means any error in parsing or lookup, including unchecked ones,
        // leaves the output as rendered; only the message is logged.
        if (LOG.isWarnEnabled())
        {
          LOG.warn(
              "Cannot parse fragment '{}' and therefore returning fragment uninspected: {}",
              renderedFragment, t.getMessage());
        }
      }
    }

    return renderedFragment;
  }

  private void handleReferences(final Elements anchors, final Page targetPage)
  {
    if (refs != null)
    {
      final String pageTitle = targetPage.getDisplayTitle();
      // Compares against the first anchor's text; in the loop, only the current anchor is passed.
      final String label = anchors.get(0).text();
      // The reference is recorded only when the link text is exactly the page's display title, so
      // links with custom labels add nothing.
      if (pageTitle.equals(label))
      {
        refs.add(new DocumentPropertyRef(targetPage.getSpaceKey(), pageTitle,
            titleName));
      }
    }
  }

  private static boolean isValidContent(final String originalFragment,
      final String renderedFragment)
  {
    // Both fragments must hold non-whitespace text, and rendered output containing the
    // no-property-value marker is passed through without inspection.
    return StringUtils.isNotBlank(originalFragment)
        && StringUtils.isNotBlank(renderedFragment)
        && !renderedFragment
            .contains("data-projectdoc-no-property-value-but");
  }
}
