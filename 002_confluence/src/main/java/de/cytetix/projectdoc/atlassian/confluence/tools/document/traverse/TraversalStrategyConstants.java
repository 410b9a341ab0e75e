package de.cytetix.projectdoc.atlassian.confluence.tools.document.traverse;

/**
 * A list of constants for traversal strategies.
 */
public final class TraversalStrategyConstants {
  /**
   * The value of the property to not traverse.
   */
  public static final String TRAVERSAL_STRATEGY_NONE = "none";

  /**
   * The value of the property to traverse in the breadth first strategy.
   */
  public static final String TRAVERSAL_STRATEGY_BREADTH_FIRST =
      "breadth-first";

  /**
   * The value of the property to traverse in the depth first strategy.
   */
  public static final String TRAVERSAL_STRATEGY_DEPTH_FIRST = "depth-first";
}
