package de.cytetix.projectdoc.atlassian.confluence.macros.display.breadcrumbs;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

/**
 * Patterns to add some deviation in the breadcrumb display.
 */
class BreadcrumbQuirkMode
{
  // ******************************** Constants **********************************

  /**
   * Key of the space property that activates rendering an additional first node.
   */
  static final PropertyName ADD_FIRST_NODE =
      new PropertyName("projectdoc.quirk.breadcrumb.rootNodeFix", false);

  // **************************** Inner Classes **********************************

  /**
   * Deviates from the pattern of the node rendering.
   */
  static final class AddFirstNode
  {
    // ************************************ Fields *******************************

    private final boolean active;

    private final String firstNodeCssClass;

    // ********************************** Initializer ****************************

    /**
     * Default constructor to initialize final fields.
     * 
     * @param active
     *          the flag indicating if the quirk mode applies.
     * @param firstNodeCssClass
     *          the CSS class for the first nodes of the trail.
     * 
     * @see BreadcrumbQuirkMode#getAddFirstQuirkMode(SpaceAdminConsole)
     */
    private AddFirstNode(final boolean active, final String firstNodeCssClass)
    {
      this.active = active;
      this.firstNodeCssClass = firstNodeCssClass;
    }

    /**
     * The space property defaults to false, so spaces that never set it keep the standard class
     * "first" and get no extra node.
     */
    private static AddFirstNode create(final SpaceAdminConsole console)
    {
      final boolean active =
          console.getPropertyAsBoolean(ADD_FIRST_NODE.getParameterName(),
              false);
      // In quirk mode the real first crumbs get a different class, because the injected empty node
      // already carries "first".
      final String firstNodeCssClass = active ? "projectdoc-first" : "first";
      return new AddFirstNode(active, firstNodeCssClass);
    }

    // ******************************* Methods *********************************

    /**
     * Indicates if the quirk mode applies.
     * 
     * @return {@code true} in quirk mode, {@code false} if default mode / unpatched
     *         mode.
     */
    boolean isActive()
    {
      return active;
    }

    String getFirstNodeCssClass()
    {
      return firstNodeCssClass;
    }

    /**
     * Writes an empty list item with class "first" so styling aimed at the first item hits this
     * placeholder instead of a real crumb.
     */
    private void renderFirstNode(final StringBuilder buffer)
    {
      buffer.append("    <li class=\"first\">");
      buffer.append("<span class=\"\"");

      buffer.append('>').append("</span>");

      buffer.append("</li>");
    }

    /**
     * Renders an empty first node for the breadcrumb if the quirk mode applies.
     * 
     * @param buffer
     *          provides the storage for the rendering output.
     */
    void fixFirstNodeIssue(final StringBuilder buffer)
    {
      if (active)
      {
        renderFirstNode(buffer);
      }
    }
  }

  // ******************************* Methods *************************************

  /**
   * Evaluates the quirk setting that indicates if an additional first node is
   * rendered and which CSS class the first nodes get.
   * 
   * @param console
   *          the space console to read the setting from.
   * @return the indicator if the display is deviated from the default.
   */
  static AddFirstNode getAddFirstQuirkMode(final SpaceAdminConsole console)
  {
    return AddFirstNode.create(console);
  }
}
