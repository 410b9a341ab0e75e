/*
 * Formats pages and other content objects as short reference strings for messages, falling back to
 * a text chosen by the caller, by default "<null>", when the object is null.
 */
package de.cytetix.projectdoc.atlassian.confluence.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

import javax.annotation.Nullable;

public final class PageUtils
{

  private PageUtils()
  {
    // helper class
  }

  public static String toReferenceString(@Nullable final Page page)
  {
    return toReferenceString(page, "<null>");
  }

  public static String toReferenceString(@Nullable final Page page,
      final String defaultRepresentation)
  {
    if (page != null)
    {
      // Example: a page in space DOC titled Home with ID 42 gives "DOC.Home (42)".
      return page.getSpaceKey() + '.' + page.getDisplayTitle() + //
          " (" + page.getId() + ')';
    }
    return defaultRepresentation;
  }

  public static String toReferenceString(
      @Nullable final ContentEntityObject entity)
  {
    return toReferenceString(entity, "<null>");
  }

  public static String toReferenceString(
      @Nullable final ContentEntityObject entity,
      final String defaultRepresentation)
  {
    if (entity != null)
    {
      if (entity instanceof Page)
      {
        // Pages get the space-key form, while other content shows only its title and ID, such as
        // "Notes (7)".
        return toReferenceString((Page) entity);
      } else
      {
        return entity.getDisplayTitle() + //
            " (" + entity.getId() + ')';
      }
    }
    return defaultRepresentation;
  }

}
