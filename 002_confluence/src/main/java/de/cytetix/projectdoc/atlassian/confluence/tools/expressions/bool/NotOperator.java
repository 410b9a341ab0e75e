package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.bool;

import net.objecthunter.exp4j.operator.Operator;

/**
 * An operator that calculates the <code>NOT</code> of a boolean numerical value.
 */
public class NotOperator extends Operator {
  public static final Operator NOT = new NotOperator();

  /**
   * A unary prefix operator, so it is not left associative.
   */
  public NotOperator() {
    super("!", 1, false, 190);
  }

  /**
   * Zero gives 1; any other value gives 0.
   */
  @Override
  public double apply(double... args) {
    final boolean b1 = (args[0] != 0d);

    return !b1 ? 1d : 0d;
  }
}
