/*
 * Ties one parsed property comparison to the template it was found in, so it can later be
 * evaluated against two documents. The operator decides the truth value, and the span from the
 * left side's start index to the right side's end index is what gets overwritten in the shared
 * template.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;

final class PropertyOperationMarker
{
  private final SpecificationTemplate specification;
  private final PropertyOperator operator;
  private final PropertyExpressionLeftSide leftSide;
  private final PropertyExpressionRightSide rightSide;

  PropertyOperationMarker(final SpecificationTemplate specification,
      final PropertyOperator operator, final PropertyExpressionLeftSide leftSide,
      final PropertyExpressionRightSide rightSide)
  {
    this.specification = specification;
    this.operator = operator;
    this.leftSide = leftSide;
    this.rightSide = rightSide;
  }

  /**
   * Evaluates the operation and replaces the whole expression in the
   * specification with "1" (true) or "0" (false).
   */
  public SpecificationTemplate replace(final DocumentWithProperties owningDocument,
      final DocumentWithProperties referencedDocument)
  {
    final boolean result =
        operator.evaluate(owningDocument, leftSide, referencedDocument, rightSide);
    final String value = result ? "1" : "0";
    // The end passed is exclusive, hence the +1. For a left side starting at 4 and a right side
    // ending at 10, characters 4 through 10 become one digit and the template shrinks by six, so
    // indices found earlier for later text no longer match.
    specification.replace(leftSide.getStartIndex(), rightSide.getEndIndex() + 1, value);

    return specification;
  }

  /**
   * Returns the end index of the right side, or -1 if it lies beyond the
   * current specification.
   */
  public int lastIndex()
  {
    final int next = rightSide.getEndIndex();
    // Checked against the current length, which an earlier replace may have shortened.
    if (specification.length() > next)
    {
      return next;
    }
    else
    {
      return -1;
    }
  }

  @Override
  public String toString()
  {
    return specification + "\n  (" + leftSide + ") " + operator + " (" + rightSide + ')';
  }
}
