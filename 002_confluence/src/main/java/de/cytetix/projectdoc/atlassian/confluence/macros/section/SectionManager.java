package de.cytetix.projectdoc.atlassian.confluence.macros.section;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupHtmlToText;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * Performs the interaction between the content macro and the section macros.
 */
class SectionManager {
  // ********************************* Fields *********************************

  /**
   * The conversion context key under which a section manager is stored if
   * inside content macro.
   */
  private static final String CONTEXT_KEY_SECTION_MANAGER =
      "de.cytetix.projectdoc.sections.manager";

  // --------------------------------------------------------------------------

  /**
   * The sections of the content page.
   * 
   * @see #getRenderedSection(String)
   */
  private final Map<String, String> renderedSections = new HashMap<String, String>();

  /**
   * The content body without the included sections.
   * 
   * @see #getRenderedSection(String)
   * @see #getTrimmedBody()
   */
  private String trimmedBody = "";

  // --------------------------------------------------------------------------

  /**
   * A helper to parse the XHTML content structure.
   */
  private final XhtmlContentHandler xhtmlContent;

  // --------------------------------------------------------------------------

  /**
   * The ordered names of the sections included in the content page.
   * 
   * @see #handleSectionsUpTo(StringBuilder, String)
   */
  private List<String> names = new ArrayList<String>(0);

  // --------------------------------------------------------------------------

  /**
   * The names to be filtered out. To be provided before calling
   * {@link #handleSectionsUpTo(StringBuilder, String)}.
   * 
   * @see #isRejected(String)
   * @see #handleSectionsUpTo(StringBuilder, String)
   * @see #setFilteredNames(FilterMode, Set)
   */
  private Set<String> filteredNames = new HashSet<String>();

  /**
   * The filter mode if names are filtered. Null if no filter is to be applied.
   * 
   * @see #isRejected(String)
   * @see #handleSectionsUpTo(StringBuilder, String)
   * @see #setFilteredNames(FilterMode, Set)
   */
  private FilterMode filterMode;

  // --------------------------------------------------------------------------

  /**
   * The section context to manage include stacks of content including content
   * that itself contains a content macro.
   * 
   * @see #initSectionManager(ConversionContext, String, XhtmlContentHandler)
   */
  @Nullable
  private final SectionManager replacedSectionManager;

  // ****************************** Initializer *******************************

  /**
   * Creates a new manager
   * 
   * @param sectionManager the currently active section manager to override or
   *          {@code null} if no such context is operating.
   * @param xHtmlContent a helper to parse the XHTML content structure.
   */
  SectionManager(@Nullable final SectionManager sectionManager,
      final XhtmlContentHandler xHtmlContent) {
    this.replacedSectionManager = sectionManager;
    this.xhtmlContent = xHtmlContent;
  }

  // ********************************* Methods ********************************

  /**
   * Sets the ordered names of the sections included in the content page.
   * 
   * @param names the ordered sections of the content page or empty list if none
   *          are found.
   */
  void setNames(final List<String> names) {
    this.names = names;
  }

  boolean isRejected(final String name) {
    return filteredNames.contains(name);
  }

  /**
   * Provides the names of sections that were filtered. To be set before
   * starting to render the document.
   * 
   * @param filterMode the mode to filter out sections.
   * @param filteredNames the sections to filter out.
   */
  void setFilteredNames(final FilterMode filterMode, final Set<String> filteredNames) {
    this.filterMode = filterMode;
    this.filteredNames = filteredNames;
  }

  /**
   * Appends all sections up to the specified section. The section is included
   * in the appendix.
   * 
   * @param buffer the buffer to append the sections.
   * @param titleOfSent the title of the section up to which sections are
   *          included.
   * @return {@code true} if the given title was handled and the caller can stop
   *         searching for sections.
   */
  boolean handleSectionsUpTo(final StringBuilder buffer,
      final String titleOfSent) {
    // Consumes names from the front, so a later call resumes after the last section handled and
    // the same section is never appended twice.
    if (!names.isEmpty()) {
      for (final Iterator<String> itr = names.iterator(); itr.hasNext();) {
        final String title = itr.next();
        itr.remove();

        final boolean rejected = isRejected(title);
        // In REMOVE mode a filtered section is dropped entirely; in any other mode it is still
        // appended but wrapped in a hidden div.
        if (rejected && filterMode == FilterMode.REMOVE) {
          // Reaching the requested title still ends the search even though nothing was appended
          // for it.
          if (titleOfSent.equals(title)) {
            return true;
          }
        } else {
          final String section = getRenderedSection(title);
          final boolean section2Handle = StringUtils.isNotBlank(section);

          if (section2Handle) {
            appendSection(buffer, rejected, section);
          }

          if (titleOfSent.equals(title)) {
            // Returns false when the requested section has no rendered content, so the caller
            // keeps looking for it elsewhere.
            return section2Handle;
          }
        }
      }
    }
    // Also reached when the title is not among the remaining names; by then all of them have been
    // consumed.
    return false;
  }

  /**
   * Appends all remaining sections and clears the list of names.
   * 
   * @param buffer the buffer to append the sections.
   */
  void handleAllSections(final StringBuilder buffer) {
    // Same filtering rules as handleSectionsUpTo, applied to every name not yet consumed.
    for (final String title : names) {
      final boolean rejected = isRejected(title);
      if (rejected && filterMode == FilterMode.REMOVE) {
        continue;
      }

      final String section = getRenderedSection(title);
      final boolean section2Handle = StringUtils.isNotBlank(section);

      if (section2Handle) {
        appendSection(buffer, rejected, section);
      }
    }
    // Clears the list after the loop rather than during it, so the foreach iterator is not
    // invalidated.
    names.clear();
  }

  /**
   * Rejected sections that are not removed stay in the output but are wrapped in a div with the
   * hide class.
   */
  private void appendSection(final StringBuilder buffer, final boolean rejected,
      final String section) {
    final String hideClass = "projectdoc-hide";

    if (rejected) {
      buffer.append("<div class=\"").append(hideClass).append("\">");
    }

    buffer.append(section);

    if (rejected) {
      buffer.append("</div>");
    }
  }

  /**
   * Creates a manager for a content macro body and makes it the active one in the conversion
   * context, keeping the previously active manager so nested content macros can restore it.
   */
  static SectionManager initSectionManager(
      final ConversionContext conversionContext, final String body,
      final XhtmlContentHandler xhtmlContent) {
    final SectionManager replacedSectionManager =
        (SectionManager) conversionContext
            .getProperty(CONTEXT_KEY_SECTION_MANAGER);
    final SectionManager sectionManager =
        new SectionManager(replacedSectionManager, xhtmlContent);

    // Sections are parsed before the manager is published, so lookups through the context never
    // see an unpopulated manager.
    sectionManager.addSections(conversionContext, body);

    conversionContext.setProperty(CONTEXT_KEY_SECTION_MANAGER, sectionManager);

    return sectionManager;
  }

  /**
   * Removes the active manager and reinstates the one it replaced, unwinding one level of nesting;
   * returns null if none was active.
   */
  @Nullable
  static SectionManager finishSectionManager(
      final ConversionContext conversionContext) {
    final SectionManager sectionManager =
        (SectionManager) conversionContext
            .removeProperty(CONTEXT_KEY_SECTION_MANAGER);
    if (sectionManager != null) {
      final SectionManager replacedSectionManager =
          sectionManager.replacedSectionManager;
      // With no outer manager the key simply stays removed.
      if (replacedSectionManager != null) {
        conversionContext.setProperty(CONTEXT_KEY_SECTION_MANAGER,
            replacedSectionManager);
      }
    }

    return sectionManager;
  }

  /**
   * Returns the manager of the innermost content macro being rendered, or null outside any content
   * macro.
   */
  static SectionManager getSectionManager(
      final ConversionContext conversionContext) {
    final SectionManager sectionManager =
        (SectionManager) conversionContext
            .getProperty(CONTEXT_KEY_SECTION_MANAGER);
    return sectionManager;
  }

  void addSections(final ConversionContext conversionContext,
      final String body) {
    populate(body);
  }

  @SuppressWarnings("null")
  private void populate(final String body) {
    // Only direct children of the body that are divs with a non-blank title element are stored as
    // sections.
    final Element rootElement = JSoupUtils.parseForHtmlBody(body);

    for (final Element child : rootElement.children()) {
      if ("div".equals(child.tagName())) {
        final Element firstSpan = JSoupUtils.fetchSectionTitleElement(child);
        if (firstSpan != null) {
          final String sectionTitle = firstSpan.text();
          if (StringUtils.isNotBlank(sectionTitle)) {
            final String sectionBody = child.html();
            final String alternativeId =
                fetchAlternativeElementId(child, firstSpan);
            // A locator element id, if present, takes precedence over the title as the lookup key,
            // so sections with equal titles can still be told apart.
            if (StringUtils.isNotBlank(alternativeId)) {
              renderedSections.put(alternativeId, sectionBody);
            } else {
              // Duplicate keys overwrite earlier sections; the last one in document order wins.
              renderedSections.put(sectionTitle, sectionBody);
            }
          }
        }
      }
    }

    // The first content marker supplies the trimmed body: text from a pre element if there is one,
    // otherwise the outer HTML of a table; if neither is found, the body stays empty.
    final Element firstTop = rootElement
        .getElementsByAttributeValue("data-macro-name", "projectdoc-content-marker")
        .first();
    if (firstTop != null) {
      final Element pre = firstTop.getElementsByTag("pre").first();
      if (pre != null) {
        trimmedBody = JSoupHtmlToText.toText(pre);
      } else {
        final Element table = firstTop.getElementsByTag("table").first();
        if (table != null) {
          trimmedBody = table.outerHtml();
        }
      }
    }
  }

  /**
   * Walks up from the title element and returns the locator id of the first enclosing div; stops
   * with null at a section macro or at the section root.
   */
  private static String fetchAlternativeElementId(final Element rootElement, final Element titleElement) {
    Element current = titleElement;
    while (current != null) {
      current = current.parent();
      // The first enclosing div decides the result: it returns either its own locator id or null,
      // and divs further up are never checked.
      if ("div".equals(current.tagName())) {
        final String elementId = current.attr("data-projectdoc-locator-elementid");
        if (StringUtils.isNotBlank(elementId)) {
          return elementId;
        }

        return null;
      } else {
        final String macroName = current.attr("data-macro-name");
        if ("projectdoc-section".equals(macroName) || current == rootElement) {
          return null;
        }
      }
    }

    return null;
  }

  /**
   * Concatenates the inner HTML of all titled top-level sections in document order, without
   * storing or filtering them.
   */
  static String render(final String body) {
    final StringBuilder buffer = new StringBuilder(8192);

    final Element rootElement = JSoupUtils.parseForHtmlBody(body);

    for (final Element child : rootElement.children()) {
      if ("div".equals(child.tagName())) {
        final Element firstSpan = JSoupUtils.fetchSectionTitleElement(child);
        if (firstSpan != null) {
          final String sectionTitle = firstSpan.text();
          if (StringUtils.isNotBlank(sectionTitle)) {
            final String sectionBody = child.html();
            buffer.append(sectionBody);
          }
        }
      }
    }
    return buffer.toString();
  }

  @Nullable
  String getRenderedSection(final String title) {
    return renderedSections.get(title);
  }

  String getTrimmedBody() {
    return trimmedBody;
  }
}
