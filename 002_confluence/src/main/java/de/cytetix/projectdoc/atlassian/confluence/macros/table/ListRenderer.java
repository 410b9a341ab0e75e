/*
 * Merges the children of several HTML lists of one tag type (ul, ol or dl) into a single list.
 * renderList first writes the opening tag with combined classes. It then feeds every child of
 * every source list through one LineHandler, which applies the discard flags, drops repeated rows
 * by their HTML, groups dl terms with their descriptions, and optionally sorts before writing the
 * rows; the closing tag comes last. All three steps append to one shared buffer, so each instance
 * renders once.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.table;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Renders list elements.
 *
 */
final class ListRenderer
{

  private final MacroParameterConfig parameterConfig;

  private final String listTagName;

  private final String listCss;

  private final Elements lists;

  private final StringBuilder buffer;

  // ****************************** Constructors ******************************

  ListRenderer(final MacroParameterConfig parameterConfig,
      final String listTagName, final Elements lists)
  {
    this.parameterConfig = parameterConfig;
    this.listTagName = listTagName;

    // Elements.attr returns the class of the first source list that has one, so only that list's
    // classes carry over to the merged list.
    this.listCss = lists.attr("class");
    this.lists = lists;

    // Starting capacity of 4096 characters per source list; the builder grows if the rows need
    // more.
    this.buffer = new StringBuilder(4096 * lists.size());
  }

  // ********************************* Inner Classes ***************************

  private final class LineHandler extends DiscardControl
  {
    // ********************************* Fields *******************************

    private final Set<String> encounteredRows = new HashSet<String>();

    /**
     * Accepted rows in arrival order. For dl lists, a dt and the dd rows that follow it are
     * collected into one ComparableRow before being added here.
     */
    private final List<ComparableRow> orderedRows =
        new ArrayList<ComparableRow>();

    /**
     * Active row of a {@code dl} definition list.
     */
    private ComparableRow currentDt;

    /**
     * Flag if the last dt was rejected.
     */
    private boolean rejectedDt;

    // ****************************** Constructors **************************

    LineHandler(final MacroParameterConfig parameterConfig)
    {
      super(parameterConfig);
    }

    // ****************************** Methods *******************************

    /**
     * Processes the current row according to the configuration. This can either
     * result in a dropped or in an accepted row, or even in neither. If a row
     * is accepted it is appended to the current collected state.
     *
     * @param list
     *          the list the element belongs to.
     * @param element
     *          the element representing a row.
     */
    private void handle(final Element list, final Element element)
    {
      // dd rows bypass every discard filter; only the duplicate check and the grouping below apply
      // to them.
      if (!"dd".equalsIgnoreCase(element.tagName()))
      {
        if (discardEmpty || discardFull)
        {
          // blank is computed before any sublist pruning, so a row whose text comes only from a
          // nested list counts as empty. With discardFull, only the blank rows are kept.
          final boolean blank = isBlank(element);
          if (discardEmpty && blank)
          {
            // ignore empty list items
            return;
          }

          if (discardFull && !blank)
          {
            return;
          }

          // Pruning changes the element itself, and the pruned outerHtml is what gets compared for
          // duplicates and written out.
          removeEmptyListItems(element);
        }

        if (discardNoLinks)
        {
          // ignore list items without links
          final Elements links = JSoupUtils.getChildElementsByTag(element, "a");
          // A row with no link elements is dropped. Rows that do have links still lose any nested
          // li without links.
          if (links.isEmpty())
          {
            return;
          }

          removeNoLinksListItems(element);
        }

        if (discardNoItems)
        {
          final Elements links = JSoupUtils.getChildElementsByTag(element, "a");
          // Links marked projectdoc-no-docs do not count, so a row whose links all carry that
          // class is dropped. A row with no links at all is not dropped here, but its nested li
          // are pruned.
          if (!links.isEmpty())
          {
            boolean hasLinks = false;
            for (final Element link : links)
            {
              if (!link.hasClass("projectdoc-no-docs"))
              {
                hasLinks = true;
                break;
              }
            }

            if (!hasLinks)
            {
              return;
            }
          }

          removeNoItemsListItems(element);
        }

        // is-checked takes precedence: when both tokens are given, only checked tasks are
        // discarded. Both tests apply only when the source list contains an inline-task-list
        // element.
        if (discardChecked)
        {
          if (hasCheckboxes(list) && element.hasClass("checked"))
          {
            return;
          }
        }
        else if (discardUnchecked)
        {
          if (hasCheckboxes(list) && !element.hasClass("checked"))
          {
            return;
          }
        }

        if (discardStrikethrough)
        {
          // Any s element that getChildElementsByTag finds in the row discards the whole row.
          final Elements strikeThrough = JSoupUtils.getChildElementsByTag(
              element, "s");
          if (!strikeThrough.isEmpty())
          {
            return;
          }
        }
      }

      final String row = element.outerHtml();

      final boolean isDl = "dl".equalsIgnoreCase(listTagName);
      final boolean allowToAdd;
      if (isDl)
      {
        final boolean lastRejected = rejectedDt;
        // For dl, rejectedDt records whether this row repeats one seen earlier in any source list.
        // A repeated row is still kept when the previous row was accepted and this row is or
        // contains a dd. For example, with dt A, dd X, dt B, dd X, both dd X rows are kept because
        // dt B was new.
        rejectedDt = !encounteredRows.add(row);

        allowToAdd = !rejectedDt
            || (!lastRejected && !element.getElementsByTag("dd").isEmpty());
      }
      else
      {
        // For ul and ol, HashSet.add returns false for a row whose HTML was already seen, so only
        // the first copy is kept.
        allowToAdd = encounteredRows.add(row);
      }
      if (allowToAdd)
      {
        final String text = element.text();

        if (isDl)
        {
          final Elements dts = element.getElementsByTag("dt");
          // A row containing exactly one dt starts a new group and flushes the previous one. Any
          // other row (a dd) joins the open group, or becomes a group of its own with a null key
          // when no dt came before it.
          if (dts.size() == 1)
          {
            if (currentDt != null)
            {
              orderedRows.add(currentDt);
            }
            currentDt = new ComparableRow(text, row);
          }
          else if (currentDt != null)
          {
            currentDt.add(row);
          }
          else
          {
            // List so we need to take this one.
            orderedRows.add(new ComparableRow(null, row));
          }
        }
        else
        {
          orderedRows.add(new ComparableRow(text, row));
        }
      }
    }

    private boolean hasCheckboxes(final Element cell)
    {
      // This looks at the whole source list, not the row, so checkbox filters apply to every row
      // of a task list.
      return !cell.getElementsByClass("inline-task-list").isEmpty();
    }

    public void appendTo(final StringBuilder buffer)
    {
      // The last dt group is still pending after the loop and must be flushed before sorting and
      // output.
      if (currentDt != null)
      {
        orderedRows.add(currentDt);
        currentDt = null;
      }

      final String sortColumnName = parameterConfig.getParameter(
          TableMergerMacro.PARAM_SORT_BY, null);
      // Only whether sort-by is set is tested here; the order itself comes from ComparableRow.
      if (StringUtils.isNotBlank(sortColumnName))
      {
        Collections.sort(orderedRows);
      }
      ComparableRow.toTable(buffer, orderedRows);
    }

  }

  /**
   * A row counts as blank when its text is blank, or when its text equals the text of its ul or ol
   * children, meaning all of its text comes from a sublist.
   */
  private boolean isBlank(final Element element)
  {
    final String text = element.text();
    {
      final boolean blank = StringUtils.isBlank(text);
      if (blank)
      {
        return true;
      }
    }

    {
      final String textUl = JSoupUtils.getChildElementsByTag(element, "ul")
          .text();
      if (text.equals(textUl))
      {
        return true;
      }
    }

    {
      final String textOl = JSoupUtils.getChildElementsByTag(element, "ol")
          .text();
      if (text.equals(textOl))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Removes every descendant li whose text is blank, at any depth below the row.
   */
  private void removeEmptyListItems(final Element element)
  {
    for (final Element listItem : element.getElementsByTag("li"))
    {
      final String text = listItem.text();
      final boolean blank = StringUtils.isBlank(text);
      if (blank)
      {
        listItem.remove();
      }
    }
  }

  /**
   * Removes every descendant li for which getChildElementsByTag finds no a element.
   */
  private void removeNoLinksListItems(final Element element)
  {
    for (final Element listItem : element.getElementsByTag("li"))
    {
      final Elements links = JSoupUtils.getChildElementsByTag(listItem, "a");
      if (links.isEmpty())
      {
        listItem.remove();
      }
    }
  }

  /**
   * Removes descendant li that have no links or whose links all carry projectdoc-no-docs, matching
   * the row-level no-items test.
   */
  private void removeNoItemsListItems(final Element element)
  {
    for (final Element listItem : element.getElementsByTag("li"))
    {
      final Elements links = JSoupUtils.getChildElementsByTag(listItem, "a");
      if (!links.isEmpty())
      {
        boolean hasLinks = false;
        for (final Element link : links)
        {
          if (!link.hasClass("projectdoc-no-docs"))
          {
            hasLinks = true;
            break;
          }
        }

        if (!hasLinks)
        {
          listItem.remove();
        }
      }
      else
      {
        listItem.remove();
      }
    }
  }

  public String renderList()
  {
    renderHead();
    renderBody();
    renderFoot();

    return buffer.toString();
  }

  private void renderHead()
  {
    final String encodedCssFromParameter = parameterConfig
        .getParameterAsEncodedCss(TableMergerMacro.PARAM_CSS_CLASS, "");

    buffer.append('<').append(listTagName);
    // The class attribute is written only when at least one part is non-blank, with the css
    // parameter first. For example, an encoded css of merged and a source class of tasks give
    // class="merged tasks".
    if (StringUtils.isNotBlank(encodedCssFromParameter)
        || StringUtils.isNotBlank(listCss))
    {
      buffer.append(" class=\"");
      if (StringUtils.isNotBlank(encodedCssFromParameter))
      {
        buffer.append(encodedCssFromParameter);
      }
      if (StringUtils.isNotBlank(listCss))
      {
        if (StringUtils.isNotBlank(encodedCssFromParameter))
        {
          buffer.append(' ');
        }
        buffer.append(listCss);
      }
      buffer.append('"');
    }

    buffer.append('>');
  }

  private void renderBody()
  {
    // One handler serves all source lists, so duplicates are detected across lists, and a dd at
    // the start of a later list joins the last dt of the previous one.
    final LineHandler handler = new LineHandler(parameterConfig);
    for (final Element list : lists)
    {
      final Elements items = list.children();
      for (final Iterator<Element> i = items.iterator(); i.hasNext();)
      {
        final Element element = i.next();
        handler.handle(list, element);
      }
    }
    handler.appendTo(buffer);
  }

  private void renderFoot()
  {
    buffer.append("</").append(listTagName).append('>');
  }
}
