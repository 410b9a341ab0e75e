/*
 * Splits a link string of the form page#anchor into a page name and a URL fragment. fromString
 * picks the parts, using a default title when the string starts with '#'. The constructor turns a
 * non-blank anchor into a fragment with HtmlIdContext, scoped to the page, so getAnchor returns
 * either that fragment or an empty string.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.design;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains the targets of a link with a page name and an optional anchor name.
 */
final class LinkSpec {
  // ********************************* Fields *********************************

  /**
   * The name of the page to link to.
   */
  private final String page;

  /**
   * The name of the anchor in the referenced page to link to.
   */
  private final String anchor;

  // ****************************** Initialization ****************************

  LinkSpec(final ConversionContext conversionContext, final String page,
      final String anchor) {
    this.page = page;
    // A blank anchor becomes "", so callers can append getAnchor to a URL without checking it.
    this.anchor = StringUtils.isNotBlank(anchor)
        ? HtmlIdContext.createUrlFragment(conversionContext, anchor, page) : "";
  }

  // ****************************** Business Methods **************************

  public static LinkSpec fromString(final ConversionContext conversionContext,
      final String defaultTitle, final String linkString) {
    final LinkSpec linkSpec;
    if (StringUtils.isNotBlank(linkString)) {
      final String page;
      final String anchor;

      // Only the first '#' splits the string: "A#b#c" gives page "A" and anchor "b#c".
      final int index = linkString.indexOf('#');
      if (index > -1) {
        if (index > 0) {
          page = linkString.substring(0, index);
          anchor = calcAnchor(linkString, index);
        } else {
          // A leading '#', as in "#Intro", points to the default title with the anchor "Intro".
          page = defaultTitle;
          anchor = calcAnchor(linkString, index);
        }
      } else {
        page = linkString;
        anchor = "";
      }

      linkSpec = new LinkSpec(conversionContext, page, anchor);
    } else {
      // A blank link string gives an empty page and an empty anchor.
      linkSpec = new LinkSpec(conversionContext, "", "");
    }

    return linkSpec;
  }

  private static String calcAnchor(final String linkString, final int index) {
    // A '#' at the very end, as in "Page#", yields an empty anchor.
    return index < linkString.length() - 1 ? linkString.substring(index + 1)
        : "";
  }

  public String getPage() {
    return page;
  }

  public String getAnchor() {
    return anchor;
  }

  @Override
  public String toString() {
    // Concatenates the page and the already built fragment, dropping any blank part.
    return (StringUtils.isBlank(page) ? "" : page)
        + (StringUtils.isBlank(anchor) ? "" : anchor);
  }
}
