package de.cytetix.projectdoc.atlassian.confluence.admin;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/**
 * Action for the index page.
 */
public class IndexAction extends ConfluenceActionSupport
{
  // ********************************* Fields *********************************

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 1L;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   */
  public IndexAction()
  {
  }
}
