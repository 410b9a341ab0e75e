/*
 * Works out the sort key for a new or moved child page by looking at the keys already used by its
 * siblings of the same doctype. setSortKey takes the page from the context, drops it from the
 * parent's children, and gathers sibling keys through calcSortKeys. It then either uses the
 * initial value or increments the largest key, and writes the result back into the context map.
 * replaceSortKeyValue is a separate static helper that rewrites the sort key cell in a page body.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralize the logic for calculating sort keys of child documents.
 */
public class SortKeyAdjuster
{
  // ********************************* Fields *********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(SortKeyAdjuster.class);

  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDocumentService documentService;

  private final I18NBean i18n;

  /**
   * This key is used when no comparable sibling key exists; the short constructor sets it to
   * "000100".
   */
  private final String initialValue;

  // ****************************** Initializers ******************************

  public SortKeyAdjuster(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final I18NBean i18n,
      final String initialValue)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.documentService = documentService;
    this.i18n = i18n;
    this.initialValue = initialValue;
  }

  public SortKeyAdjuster(final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService, final I18NBean i18n)
  {
    this(spaceAdminCenter, documentService, i18n, "000100");
  }

  // ********************************** Code **********************************

  public String setSortKey(final ProjectDocContext context,
      final Page parentPage)
  {
    final Page page = (Page) context.get("de.projectdoc.page");
    // The page itself is excluded so that recomputing a key for an existing page does not count
    // its own current key.
    final List<Page> children = removePage(page, parentPage.getChildren());
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculating sort key with " + children.size() + " children.");
    }

    final String sortKey;
    if (children.isEmpty())
    {
      sortKey = initialValue;
    }
    else
    {
      final String newPageDoctype = context.getTemplateLabel();

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Template Label of child: " + newPageDoctype);
      }

      if (StringUtils.isBlank(newPageDoctype))
      {
        // A blank template label stops the calculation with null, and nothing is written to the
        // context map.
        return (null);
      }

      final List<String> sortKeys = calcSortKeys(newPageDoctype, children);
      if (sortKeys.isEmpty())
      {
        sortKey = initialValue;
      }
      else
      {
        // Keys are compared as strings, so they only order numerically when zero-padded to the
        // same width; for example "000090" sorts below "000100", but "90" sorts above it.
        final String max = Collections.max(sortKeys);
        sortKey = increment(max);
      }
    }

    // A null comes from a non-numeric maximum key; in that case the context keeps whatever sort
    // key it already had.
    if (sortKey != null)
    {
      final Map<String, Object> map = context.getMap();
      map.put("projectdoc.doctype.common.sortKey", sortKey);
    }

    return sortKey;
  }

  private List<Page> removePage(final Page page, final List<Page> pages)
  {
    if (page == null)
    {
      // With no page to exclude, the parent's list is returned as is rather than copied.
      return pages;
    }

    final List<Page> filtered = new ArrayList<Page>(pages.size());

    final long pageId = page.getId();
    for (final Page current : pages)
    {
      if (current.getId() != pageId)
      {
        filtered.add(current);
      }
    }
    return filtered;
  }

  private List<String> calcSortKeys(final String newPageDoctype,
      final List<Page> children)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start calculating sort keys.");
    }

    // The property names are localized texts, so documents are matched by the names used in this
    // adjuster's i18n language.
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    final String sortKeyName =
        i18n.getText("projectdoc.doctype.common.sortKey");
    final List<String> sortKeys = new ArrayList<String>();
    for (final Page child : children)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("[sortkey] On child page: " + child.getDisplayTitle());
      }

      final ConfluenceDocument document = new PageConfluenceDocument(child);
      final ConversionContext conversionContext = document.createContext();
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);
      final ProjectdocDocument projectdocDocument = documentService
          .getDocumentFor(spaceAdminCenter, document, loadContext);
      if (projectdocDocument == null)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("[sortkey] Found no projectdoc document for : "
              + child.getDisplayTitle());
        }
        continue;
      }

      final DocumentProperty doctype =
          projectdocDocument.getProperty(doctypeName);
      // A child only counts if its normalized doctype equals the new page's template label
      // exactly.
      if ((doctype == null)
          || !newPageDoctype.equals(doctype.getNormalizedOriginalValue()))
      {
        if (LOG.isDebugEnabled())
        {
          LOG
              .debug("[sortkey] Cannot find doctype for : "
                  + child.getDisplayTitle());
        }
        continue;
      }

      final DocumentProperty sortKeyValue =
          projectdocDocument.getProperty(sortKeyName);
      if (DocumentProperty.isBlankOriginal(sortKeyValue))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("[sortkey] Cannot find sortkey value for : "
              + child.getDisplayTitle());
        }
        continue;
      }

      final String sortKey = sortKeyValue.getNormalizedOriginalValue();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("[sortkey] Adding sortkey '" + sortKey + " for : "
            + child.getDisplayTitle());
      }
      sortKeys.add(sortKey);
    }

    return sortKeys;
  }

  private String increment(final String value)
  {
    try
    {
      // Keys that are non-numeric, or too large for an int, throw NumberFormatException and end in
      // null.
      int number = Integer.parseInt(value);
      number += 10;

      // The step is 10 and the result is left-padded to the old width: "000100" becomes "000110".
      // leftPad never truncates, so "999995" grows to "1000005".
      final String increment = StringUtils.leftPad(String.valueOf(number),
          value.length(), '0');

      return increment;
    }
    catch (final NumberFormatException e)
    {
      // no numeric value
      return null;
    }
  }

  public static String replaceSortKeyValue(final CharSequence bodyContent,
      final String sortKeyName, final String sortKey)
  {
    // Group 1 matches the header cell and the opening td tag, group 2 matches the cell text, which
    // must not contain tags, and group 3 matches the closing td tag. For example, "<th>Sort
    // Key</th><td>000100</td>" with "000110" becomes "<th>Sort Key</th><td>000110</td>".
    final String regexp =
        "(<th[^>]*>\\s*" + sortKeyName + "\\s*</th>\\s*<td[^>]*>)([^<]*)(</td>)";
    final Pattern pattern = Pattern.compile(regexp);

    final Matcher matcher = pattern.matcher(bodyContent);
    if (matcher.find())
    {
      final String oldSortKey = matcher.group(2);
      if (!Objects.equals(sortKey, oldSortKey))
      {
        final String prefix = matcher.group(1);
        final String suffix = matcher.group(3);
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Replacing sort keys: " + oldSortKey + " => " + sortKey);
        }
        final String content = matcher.replaceFirst(prefix + sortKey + suffix);
        return content;
      }
    }

    // Null means the cell was not found or already held the requested key, so callers can skip
    // saving.
    return null;
  }
}
