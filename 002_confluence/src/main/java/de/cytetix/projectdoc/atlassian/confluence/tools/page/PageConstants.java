package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;

/**
 * Constants related to page manipulation.
 */
public final class PageConstants
{
  // ********************************* Fields *********************************

  public static final SaveContext PROGRAMMATIC_SAVE = DefaultSaveContext.builder().suppressNotifications(true).updateLastModifier(true).suppressEvents(false).build();

  // ****************************** Constructors ******************************

  /**
   * Hidden constructor.
   */
  private PageConstants()
  {
    // use only constants.
  }
}
