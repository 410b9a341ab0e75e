package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.bool;

import net.objecthunter.exp4j.operator.Operator;

/**
 * An operator that calculates the <code>AND</code> of two boolean numerical
 * values.
 */
public class AndOperator extends Operator {
  public static final Operator AND = new AndOperator();

  public AndOperator() {
    super("&", 2, true, 200);
  }

  /**
   * Any non-zero value counts as true; the result is 1 or 0.
   */
  @Override
  public double apply(double... args) {
    final boolean b1 = (args[0] != 0d);
    final boolean b2 = (args[1] != 0d);

    return (b1 && b2) ? 1d : 0d;
  }
}
