/*
 * Base for the comparison operators of property expressions, each known by its symbol text. parse
 * builds a marker from a template and the position after the symbol, and evaluate later decides
 * the comparison for an owning and a referenced document.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;

import java.text.ParseException;

import javax.annotation.Nullable;

abstract class PropertyOperator
{
  protected final String symbol;

  protected PropertyOperator(final String symbol)
  {
    this.symbol = symbol;
  }

  public String getSymbol()
  {
    return symbol;
  }

  /**
   * Wraps the raw string in a new template, so that template's protocol starts with this string.
   */
  public PropertyOperationMarker parse(final String specification, final int symbolEndIndex) throws ParseException
  {
    return parse(SpecificationTemplate.create(specification), symbolEndIndex);
  }

  public abstract PropertyOperationMarker parse(SpecificationTemplate specification,
      int symbolEndIndex) throws ParseException;

  public abstract boolean evaluate(@Nullable DocumentWithProperties owningDocument,
      PropertyExpressionLeftSide leftSide, DocumentWithProperties referencedDocument,
      PropertyExpressionRightSide rightSide);

  @Override
  public String toString()
  {
    return symbol;
  }
}
