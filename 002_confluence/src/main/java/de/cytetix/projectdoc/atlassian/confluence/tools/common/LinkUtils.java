/*
 * Resolves references to other pages out of a document property and out of link URLs.
 * calcPageReference and calcPageReferences try the property's rendered value first, reading page
 * ids from the data-projectdoc-id attributes of its links through PageReferenceId. They then try
 * the stored original value, reading space key and title from Confluence link markup through
 * PageReferenceTitle. parsePageId and parsePage read an id, or a space key and title, out of an
 * href with the two patterns.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.pages.AbstractPage;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some common helping methods for the link analysis.
 */
public class LinkUtils
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LinkUtils.class);

  /**
   * The pattern to parse the space key and the page title from href.
   */
  public static final Pattern HREF_PATTERN =
      Pattern.compile("\\/([^/]+)\\/([^/]+)$", Pattern.DOTALL);

  /**
   * The pattern to parse the page id from href.
   */
  public static final Pattern PAGE_ID_PATTERN =
      Pattern.compile("pageId=(\\d+)", Pattern.DOTALL);

  // ****************************** Initialization ****************************

  private LinkUtils()
  {
    // nothing to do.
  }

  // ********************************* Methods ********************************

  @Nullable
  public static PageReference calcPageReference(
      final AbstractPage page, final DocumentProperty property)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculating one reference for page {} in property: {}",
          page.getId(), property);
    }

    // An id read from the rendered HTML wins. The markup in the original value is consulted only
    // when no id could be read, and only its first ac:link counts.
    final String renderedValue = property.getRenderedValue();
    if (StringUtils.isNotBlank(renderedValue))
    {
      final PageReferenceId reference =
          PageReferenceId.fromString(renderedValue);
      if (reference != null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Calculated one reference for page {} in property {}: {}",
              page.getId(), property, reference);
        }
        return reference;
      }
    }

    final String originalValue = property.getOriginalValue();
    if (StringUtils.isNotBlank(originalValue))
    {
      final PageReferenceTitle reference =
          PageReferenceTitle.fromConfluenceLinkString(page, originalValue);
      if (reference != null)
      {
        return reference;
      }
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Canot find a reference for page {} in property {}",
          page.getId(), property);
    }
    return null;
  }

  public static List<PageReference> calcPageReferences(
      final AbstractPage page, final DocumentProperty property)
  {
    return calcPageReferences(page, property, true);
  }

  public static List<PageReference> calcPageReferences(
      final AbstractPage page, final DocumentProperty property,
      final boolean catchPhantomReferences)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculating references for page {} in property: {}",
          page.getId(), property);
    }

    // Ids from the rendered value come first in the list, then title references from the original
    // value; nothing is de-duplicated, so one target may appear in both forms.
    final List<PageReference> collection = new ArrayList<PageReference>(64);
    if (property == null)
    {
      return collection;
    }

    final String renderedValue = property.getRenderedValue();
    if (StringUtils.isNotBlank(renderedValue))
    {
      final List<PageReferenceId> references =
          PageReferenceId.fromStrings(renderedValue);
      if (!references.isEmpty())
      {
        collection.addAll(references);
      }
    }

    // With the flag off, only ids from the rendered value are returned; the three-argument-free
    // overload above turns it on.
    if (catchPhantomReferences)
    {
      final String originalValue = property.getOriginalValue();
      if (StringUtils.isNotBlank(originalValue))
      {
        // fromStringResults reads more than ac:link markup: a quoted or dotted key and title, or
        // the whole text as a title in the page's space, also yield a reference here.
        final List<PageReferenceTitle> references =
            PageReferenceTitle.fromStringResults(page, originalValue);
        if (!references.isEmpty())
        {
          collection.addAll(references);
        }
      }
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculated references for page {} in property {}: {}",
          page.getId(), property, collection);
    }
    return collection;
  }

  @Nullable
  public static String parsePageId(final String href)
  {
    // find() searches anywhere in the href and the first occurrence wins; no match gives null.
    final Matcher matcher = PAGE_ID_PATTERN.matcher(href);
    if (matcher.find())
    {
      final String pageIdString = matcher.group(1);
      return pageIdString;
    }

    return null;
  }

  @Nullable
  public static PageReferenceTitle parsePage(final String href)
  {
    final Matcher matcher = HREF_PATTERN.matcher(href);
    if (matcher.find())
    {
      try
      {
        final String spaceKey = matcher.group(1);
        // URL decoding turns "+" into a space and %XX sequences into UTF-8 characters, while the
        // space key is taken undecoded; UTF-8 is supported by every JVM, so the catch below is not
        // reached in practice.
        final String pageTitle = URLDecoder.decode(matcher.group(2), "UTF-8");

        final PageReferenceTitle page =
            PageReferenceTitle.create(spaceKey, pageTitle);
        return page;
      }
      catch (final UnsupportedEncodingException e)
      {
        // nothing to do
      }
    }

    return null;
  }
}
