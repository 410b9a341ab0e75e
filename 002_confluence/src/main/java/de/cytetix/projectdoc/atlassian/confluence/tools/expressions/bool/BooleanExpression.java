package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.bool;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

/**
 * Creates the expression builder for boolean expressions. Extends the default
 * operators.
 */
public class BooleanExpression {
  /**
   * Adds the boolean operators on top of the default ones. AND binds more tightly than OR and NOT.
   */
  public static ExpressionBuilder create(final String specification) {
    final ExpressionBuilder builder = new ExpressionBuilder(specification).operator(
        new Operator[] {NotOperator.NOT, AndOperator.AND, OrOperator.OR});

    return builder;
  }
}
