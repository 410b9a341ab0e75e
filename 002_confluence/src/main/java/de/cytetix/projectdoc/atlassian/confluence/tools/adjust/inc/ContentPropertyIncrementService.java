/*
 * Keeps a named integer counter as a string content property on one page. Each increment reads the
 * property, adds the step, writes the new value back and returns it as a string. For example, an
 * absent property incremented by 1 yields "1".
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;

import org.apache.commons.lang3.Validate;

public class ContentPropertyIncrementService extends AbstractIncrementService
{
  // ********************************* Fields *********************************

  private final ContentPropertyManager contentPropertyManager;

  private final Page page;

  // ****************************** Initializers ******************************

  public ContentPropertyIncrementService(
      final ContentPropertyManager contentPropertyManager, final Page page)
  {
    this.contentPropertyManager = contentPropertyManager;
    // A null page fails here at construction, with the NullPointerException thrown by Validate.
    this.page = Validate.notNull(page);
  }

  // ********************************** Code **********************************

  @Override
  public String increment(final String key, final int step)
  {
    final String valueString = contentPropertyManager.getStringProperty(page, key);
    final int currentValue = parse(valueString);
    final int nextValue = currentValue + step;
    final String nextValueString = String.valueOf(nextValue);
    contentPropertyManager.setStringProperty(page, key, nextValueString);
    return nextValueString;
  }

  private static int parse(final String stringValue)
  {
    try
    {
      // Integer.parseInt throws NumberFormatException for null, so a missing property counts as 0,
      // just like non-numeric text does.
      return Integer.parseInt(stringValue);
    }
    catch (final NumberFormatException e)
    {
      return 0;
    }
  }
}
