/*
 * Collects HTML fragments as list items and renders them as one string in a chosen list form. A
 * merger comes from create, is filled by repeated add or single calls that all append to the
 * shared items list, and is turned into text by render, which passes the items to a ListMode.
 * Fragments holding li elements contribute those elements, fragments without them become one
 * wrapped item or, when their text has a comma, several pieces. In NONE mode each added body is
 * kept whole as one item.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.jsoup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

/**
 * Merges HTML ul and ol list elements in an attempt to produce a simplified
 * list. Actually, elements are stitched together or marked as list elements.
 */
public final class JSoupListMerger
{
  // ********************************* Fields *********************************

  /**
   * The intended output mode for the merged list.
   */
  private final ListMode mode;

  /**
   * Set by the first add or single call that finds it null, to TEXT for a fragment without li
   * elements or to UL for one with them; later calls leave it unchanged.
   */
  private ListMode derivedMode;

  /**
   * The single items to output.
   */
  private final List<Element> items;

  // ****************************** Inner Classes *****************************

  public enum ListMode
  {
        /**
         * Writes the inner HTML of each item back to back, dropping the item tags and adding no
         * separator.
         */
        NONE("none") {
      @Override
      public String toString(List<Element> items)
      {
        final StringBuilder buffer = new StringBuilder(1024);
        for (final Element li : items)
        {
          li.html(buffer);
        }
        return buffer.toString();
      }
    },
    UL("bullet") {
      @Override
      public String toString(List<Element> items)
      {
        return createList("ul", items);
      }
    },
    OL("numbered") {
      @Override
      public String toString(List<Element> items)
      {
        return createList("ol", items);
      }
    },
    /**
     * The buffer length check skips the comma before the first item; an item with empty inner HTML
     * also leaves the buffer empty, so the next item gets no comma either.
     */
    TEXT("text") {
      @Override
      public String toString(List<Element> items)
      {
        final StringBuilder buffer = new StringBuilder(1024);
        for (final Element li : items)
        {
          if (buffer.length() > 0)
          {
            buffer.append(", ");
          }
          li.html(buffer);
        }
        return buffer.toString();
      }
    };

    // *************************** Initializer ******************************

    private final String id;

    // **************************** Constructors ****************************

    private ListMode(String id)
    {
      this.id = id;
    }

    // ***************************** Methods ********************************

    private static String createList(String tagName, List<Element> items)
    {
      // No items render as an empty string and one item as its inner HTML without a list wrapper;
      // only two or more items get a new ul or ol element.
      if (items.isEmpty())
      {
        return "";
      }
      if (items.size() == 1)
      {
        return items.get(0).html();
      }

      final Element element = new Element(Tag.valueOf(tagName), "");
      for (final Element li : items)
      {
        // appendChild moves each item under the new element, detaching it from the parent it had,
        // such as the body it was found in.
        element.appendChild(li);
      }

      return element.outerHtml();
    }

    /**
     * Matches the id, not the constant name, so "numbered" gives OL; null or an unknown id falls
     * back to NONE.
     */
    public static ListMode fromString(@Nullable String id)
    {
      for (final ListMode mode : values())
      {
        if (mode.id.equals(id))
        {
          return mode;
        }
      }
      return NONE;
    }

    public abstract String toString(List<Element> items);

  }

  // ****************************** Constructors ******************************

  private JSoupListMerger(ListMode mode)
  {
    this.mode = mode;
    this.items = new ArrayList<Element>();
  }

  // ****************************** Methods ***********************************

  public static JSoupListMerger create(ListMode mode)
  {
    return new JSoupListMerger(mode);
  }

  public boolean isEmpty()
  {
    return items.isEmpty();
  }

  public boolean add(@Nullable String htmlContent)
  {
    if (StringUtils.isNotBlank(htmlContent))
    {
      final Element body = JSoupUtils.parseForHtmlBody(htmlContent);
      if (null != body)
      {
        return add(body);
      }
    }
    return false;
  }

  public boolean add(@Nullable Element body)
  {
    if (body != null)
    {
      if (mode == ListMode.NONE)
      {
        items.add(body);
        return true;
      }

      // getElementsByTag searches the whole subtree, so li elements at any depth become items, and
      // the original elements are added, not copies.
      final Elements lis = body.getElementsByTag("li");
      if (lis.isEmpty())
      {
        if (null == derivedMode)
        {
          derivedMode = ListMode.TEXT;
        }

        // Without a comma the fragment becomes one item: its child nodes are cloned into a new li,
        // so the parsed body itself is left untouched.
        if (body.text().indexOf(',') == -1)
        {
          final Element wrapper = new Element(Tag.valueOf("li"), "");
          for (final Node child : body.childNodes())
          {
            wrapper.appendChild(child.clone());
          }
          items.add(wrapper);
        }
        else
        {
          // With a comma the body is first flattened, which may replace it by its single child,
          // and the result is then split into several items.
          final HtmlDisblocker disblocker = new HtmlDisblocker();
          body = disblocker.disblock(body);
          final List<Element> split = JSoupUtils.splitByComma(body);
          items.addAll(split);
        }
      }
      else
      {
        if (null == derivedMode)
        {
          derivedMode = ListMode.UL;
        }

        items.addAll(lis);
      }
      return true;
    }
    return false;
  }

  public boolean single(@Nullable Element body)
  {
    if (body != null)
    {
      if (null == derivedMode)
      {
        derivedMode = ListMode.TEXT;
      }

      // Unlike add, the body always becomes exactly one item, whatever its text, and the mode is
      // not checked.
      final Element wrapper = new Element(Tag.valueOf("li"), "");
      for (final Node child : body.childNodes())
      {
        wrapper.appendChild(child.clone());
      }
      items.add(wrapper);

      return true;
    }
    return false;
  }

  /**
   * Uses the mode passed here, not the one given to create; null renders as UL.
   */
  public String render(@Nullable ListMode mode)
  {
    if (null != mode)
    {
      return mode.toString(items);
    }

    return ListMode.UL.toString(items);
  }

  public String render()
  {
    return render(null);
  }
}
