package de.cytetix.projectdoc.atlassian.confluence.tools.page;

/**
 * Constants for the creation of pages.
 */
public interface PageCreationListener
{
  /**
   * The identifier of the doc type to create pages for.
   */
  public static final String VERSION_DOCTYPE_ID = "version";

  /**
   * Names the flag that requests page creation.
   */
  public static final String CREATE_PAGES_FLAG = "de.cytetix.projectdoc.create-pages";

  /**
   * Names the flag that vetoes page creation.
   */
  public static final String CREATE_PAGES_VETO_FLAG = "de.cytetix.projectdoc.create-pages-veto";

}
