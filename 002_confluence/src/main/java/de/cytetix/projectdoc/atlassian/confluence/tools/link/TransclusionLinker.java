/*
 * Rewrites the links inside transcluded HTML so that they point into the combined document instead
 * of to the source pages. `relink` parses the content and calls `create`, which builds a
 * `LinkContext` index in three passes: fragments from elements carrying
 * `data-projectdoc-locator-pageid`, anchors from `a[name]`, and anchors from other `id`
 * attributes. `relink` then passes each `a` element to `adjustUrl`. That method turns resolvable
 * references into local `#id` links, points links that cannot be found locally at the page of an
 * enclosing located element, or renames unresolvable links to spans. The index must be complete
 * before any `adjustUrl` call, because every lookup reads the maps and the anchor set that
 * `buildIndex` fills.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.link;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.document.ConfluenceDocumentParserHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.url.RenderedUrlFactory;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransclusionLinker {
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory.getLogger(TransclusionLinker.class);

  /**
   * Prefixed to `page.getUrlPath()` in `calcHrefFromParents` to build a link to a page whose
   * content is not part of the current document.
   */
  private final String baseUrl;
  private final PageManager pageManager;
  private final RenderedUrlFactory renderedUrlFactory;

  // ****************************** Initializer *******************************

  public TransclusionLinker(final String baseUrl, final PageManager pageManager) {
    this.baseUrl = baseUrl;
    this.pageManager = pageManager;
    // Parses non-local hrefs into a page reference (page id, page title and optional anchor); it
    // shares the linker's page manager.
    this.renderedUrlFactory = new RenderedUrlFactory(pageManager);
  }

  // ****************************** Inner Classes ******************************

  public final class LinkContext {
    /**
     * Non-static inner class, so it reads the enclosing linker's `baseUrl`, `pageManager` and
     * `renderedUrlFactory`. Fragments that represent a whole document are keyed by page id; with
     * HashMap.put a later element with the same page id replaces an earlier one.
     */
    private final Map<String, Fragment> documentFragments;
    /**
     * Keyed by `createKey`, so page "42" with fragment "sec1" is stored under "42#sec1".
     */
    private final Map<String, Fragment> fragments;
    /**
     * Every name or id found in the content; a local `#name` link is kept as it is only when its
     * name is in this set.
     */
    private final Set<Anchor> anchors;

    /**
     * Private, so contexts are obtained only through `TransclusionLinker.create`, which always
     * runs `buildIndex` before returning.
     */
    private LinkContext() {
      this.documentFragments = new HashMap<String, Fragment>();
      this.fragments = new HashMap<String, Fragment>();
      this.anchors = new HashSet<Anchor>();
    }

    public Map<String, Fragment> getDocumentFragments() {
      return documentFragments;
    }

    public Map<String, Fragment> getFragments() {
      return fragments;
    }

    public Set<Anchor> getAnchors() {
      return anchors;
    }

    /**
     * A fragment whose HTML id is blank yields no anchor and is only recorded in one of the two
     * maps.
     */
    private void add(final Fragment fragment) {
      if (fragment.representsDocument) {
        documentFragments.put(fragment.getPageId(), fragment);
      } else {
        fragments.put(fragment.createKey(), fragment);
      }
      final Anchor anchor = fragment.createAnchor();
      if (anchor != null) {
        anchors.add(anchor);
      }
    }

    /**
     * `addIdAnchor` skips located elements because their ids are already added here through
     * `Fragment.createAnchor`; since `anchors` is a set, a name found by more than one pass is
     * stored once.
     */
    private void buildIndex(final Element html) {
      addElementsWithProjectdocLocation(html);
      addNameAnchor(html);
      addIdAnchor(html);
    }

    private void addElementsWithProjectdocLocation(final Element html) {
      final Elements elements = html.select("[data-projectdoc-locator-pageid]");
      for (final Element element : elements) {
        final String pageId = element.attr("data-projectdoc-locator-pageid");
        final String fragmentId = element.attr("data-projectdoc-locator-elementid");
        final String htmlId = element.id();
        // Only the exact string "true" marks a document; a missing attribute reads as an empty
        // string and therefore counts as false.
        final boolean representsDocument = "true".equals(element.attr("data-projectdoc-locator-representsdoc"));
        add(new Fragment(pageId, fragmentId, htmlId, representsDocument));
      }
    }

    private void addNameAnchor(final Element html) {
      final Elements elements = html.select("a[name]");
      for (final Element element : elements) {
        final String htmlId = element.attr("name");
        anchors.add(new Anchor(htmlId));
      }
    }

    private void addIdAnchor(final Element html) {
      final Elements elements = html.getElementsByAttribute("id");
      for (final Element element : elements) {
        // Located elements are skipped here because `add` already registered their id when it is
        // not blank.
        if (!element.hasAttr("data-projectdoc-locator-pageid")) {
          final String htmlId = element.attr("id");
          anchors.add(new Anchor(htmlId));
        }
      }
    }

    /**
     * Handles three cases in order: local `#name` links, links whose parsed URL carries an anchor,
     * and plain page links resolved by page id. Blank hrefs are left alone.
     */
    public void adjustUrl(final Element aHref) {
      final String href = aHref.attr("href");
      if (StringUtils.isBlank(href)) {
        return;
      }

      // A bare "#" fails the length check and stays unchanged; a name already present in `anchors`
      // also stays unchanged.
      if (href.startsWith("#")) {
        if (href.length() > 1) {
          final String name = href.substring(1);
          if (!anchors.contains(new Anchor(name))) {
            // Falls back to a section start marker: "#intro" with no "intro" anchor but an
            // existing "intro-start" becomes "#intro-start".
            final String divSectionStart = name + "-start";
            if (anchors.contains(new Anchor(divSectionStart))) {
              aHref.attr("href", "#" + divSectionStart);
            } else {
              // Neither form exists locally, so the link points to the page of the nearest located
              // ancestor, or becomes a span.
              adjustHrefFromParent(aHref, name);
            }
          }
        }
        return;
      }

      final RenderedUrlFactory.RenderedUrl reference = renderedUrlFactory.fromString(href);
      if (reference == null) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Cannot parse URL to find page: {}", href);
        }
        // An unparseable URL cannot be resolved at all, so the link text is kept but it is no
        // longer clickable.
        unlink(aHref);
        return;
      }

      final String anchor = reference.getAnchor();
      // When the anchor is found in neither form, the href is only logged and stays unchanged; the
      // early return means the page-id lookup below is skipped for any URL with an anchor.
      if (anchor != null) {
        if (anchors.contains(new Anchor(anchor))) {
          aHref.attr("href", "#" + anchor);
        } else {
          final String divSectionStart = anchor + "-start";
          if (anchors.contains(new Anchor(divSectionStart))) {
            aHref.attr("href", "#" + divSectionStart);
          } else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Cannot find anchor in page: {}", anchor);
            }
          }
        }
        return;
      }

      final String pageIdString = calcPageId(aHref, reference);
      adjustForPageId(aHref, href, reference, pageIdString);
    }

    /**
     * Package-private so that it can be called from outside `adjustUrl`; it unlinks when no
     * ancestor yields a page.
     */
    void adjustHrefFromParent(final Element aHref, final String name) {
      final String newHref = calcHrefFromParents(aHref, name);
      if (null == newHref) {
        unlink(aHref);
      } else {
        aHref.attr("href", newHref);
      }
    }

    /**
     * Walks up recursively from the link's parent; the nearest ancestor with a numeric page id
     * naming an existing page wins. Non-numeric ids and unknown pages continue the walk upward,
     * and reaching the root returns null. With anchor "x" the result is `baseUrl + urlPath +
     * "#x"`; with a blank anchor it is the bare page path.
     */
    private String calcHrefFromParents(final Element element, final String anchor) {
      final Element parent = element.parent();
      if (parent != null) {
        final String pageIdString = parent.attr("data-projectdoc-locator-pageid");
        if (StringUtils.isNotBlank(pageIdString)) {
          try {
            final long pageId = Long.parseLong(pageIdString);
            final Page page = pageManager.getPage(pageId);
            if (page != null) {
              final String path = baseUrl + page.getUrlPath();
              if (StringUtils.isBlank(anchor)) {
                return path;
              } else {
                return path + '#' + anchor;
              }
            }
          } catch (final NumberFormatException e) {
            // ignore
          }
        }
        // Recursion depth equals the nesting depth of the link element.
        return calcHrefFromParents(parent, anchor);
      }
      return null;
    }

    /**
     * An explicit `data-projectdoc-id` on the link wins over the page id parsed from its URL.
     */
    private String calcPageId(final Element aHref, final RenderedUrlFactory.RenderedUrl reference) {
      String pageIdAsString = aHref.attr("data-projectdoc-id");
      if (StringUtils.isBlank(pageIdAsString)) {
        pageIdAsString = String.valueOf(reference.getPageId());
      }
      return pageIdAsString;
    }

    /**
     * Looks up only `documentFragments`, so the key must be a page id, not a `pageId#fragmentId`
     * key.
     */
    void adjustForPageId(final Element aHref, final String href, final RenderedUrlFactory.RenderedUrl reference,
        final String key) {
      final Fragment fragment = documentFragments.get(key);
      if (fragment != null) {
        String htmlId = fragment.getHtmlId();
        // Without an HTML id, an id is derived from the title twice: a title that normalizes to
        // "t" gives "t-t".
        if (StringUtils.isBlank(htmlId)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Page representation has no HTML ID: {}", reference);
          }
          final String pageTitle = reference.getPageTitle();
          // The page title also serves as the section title.
          final String sectionTitle = pageTitle;
          htmlId = EncodingUtils.normalizeHtmlElementId(pageTitle) + '-' + EncodingUtils.normalizeHtmlElementId(sectionTitle);
        }
        // The id is URL-fragment encoded because it becomes part of an href.
        aHref.attr("href", "#" + EncodingUtils.encodeUrlFragment(htmlId));
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cannot find fragment, keeping URL unchanged: {}", href);
        }
      }
    }

    /**
     * Renaming the tag keeps its attributes and children, so the text remains but browsers no
     * longer treat it as a link.
     */
    private void unlink(final Element aHref) {
      aHref.tagName("span");
    }

  }

  /**
   * One located element: the page it comes from, its fragment id, its optional HTML id, and
   * whether it stands for the whole page.
   */
  public static final class Fragment {
    private final String pageId;
    private final String fragmentId;
    @Nullable
    private final String htmlId;
    private final boolean representsDocument;

    public Fragment(final String pageId, final String fragmentId, final @Nullable String htmlId, final boolean representsDocument) {
      this.pageId = pageId;
      this.fragmentId = fragmentId;
      this.htmlId = htmlId;
      this.representsDocument = representsDocument;
    }

    public String getPageId() {
      return pageId;
    }

    public String getFragmentId() {
      return fragmentId;
    }

    public @Nullable String getHtmlId() {
      return htmlId;
    }

    public boolean isRepresentsDocument() {
      return representsDocument;
    }

    public @Nullable Anchor createAnchor() {
      if (StringUtils.isNotBlank(htmlId)) {
        return new Anchor(htmlId);
      } else {
        return null;
      }
    }

    /**
     * Key for the `fragments` map: pageId + '#' + fragmentId.
     */
    private String createKey() {
      return pageId + '#' + fragmentId;
    }

    // **************************** Object ***********************************

    @Override
    public int hashCode() {
      // The hash uses only pageId and fragmentId while `equals` also compares htmlId and
      // representsDocument; equal objects therefore still hash equally.
      return Objects.hash(pageId, fragmentId);
    }

    @Override
    public boolean equals(final Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      final Fragment other = (Fragment) object;
      return Objects.equals(pageId, other.pageId) && Objects.equals(fragmentId, other.fragmentId)
          && Objects.equals(htmlId, other.htmlId) && representsDocument == other.representsDocument;
    }

    @Override
    public String toString() {
      return "pageId=" + pageId + ", fragmentId=" + fragmentId + ", htmlId=" + htmlId + ", representsDocument="
          + representsDocument;
    }

  }

  /**
   * Name wrapper whose equality depends only on the name, so a fresh `new Anchor(name)` finds an
   * entry in the anchor set.
   */
  public static final class Anchor {
    private final String name;

    public Anchor(final String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    // **************************** Object ***********************************

    @Override
    public int hashCode() {
      return Objects.hashCode(name);
    }

    @Override
    public boolean equals(final Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      final Anchor other = (Anchor) object;
      return Objects.equals(name, other.name);
    }

    @Override
    public String toString() {
      return "anchor=" + name;
    }

  }

  // ********************************* API ************************************

  public LinkContext create(final String html) {
    // Parses the string with the Confluence parser helper, then builds the index.
    final Document document = ConfluenceDocumentParserHelper.parse(html);
    return create(document);
  }

  public LinkContext create(final Element html) {
    final LinkContext linkContext = new LinkContext();
    linkContext.buildIndex(html);
    return linkContext;
  }

  /**
   * Indexes the whole document before changing any link, then rewrites every `a` element and
   * returns only the body content.
   */
  public String relink(final String content) {
    final Document document = ConfluenceDocumentParserHelper.parse(content);
    final LinkContext linkContext = create(document);

    // The list is collected once; links renamed to span during the loop are still visited, but the
    // following ones are unaffected.
    final Elements elements = document.getElementsByTag("a");
    for (final Element element : elements) {
      linkContext.adjustUrl(element);
    }

    return ConfluenceDocumentParserHelper.extractBody(document);
  }
}
