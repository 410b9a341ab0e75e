/*
 * Implements the "=" operator, which tests whether a property of the referenced document equals
 * either a literal value or a property of the owning document. parse finds both operands around
 * the symbol in the shared template. evaluate compares normalized rendered values and answers
 * false when a needed document or property is absent.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;

import java.text.ParseException;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

final class StringCompare extends PropertyOperator
{
  /**
   * The operator holds only its symbol, so one shared instance can serve every parse.
   */
  public static final PropertyOperator INSTANCE = new StringCompare();

  StringCompare()
  {
    super("=");
  }

  @Override
  public PropertyOperationMarker parse(final SpecificationTemplate specification,
      final int symbolEndIndex) throws ParseException
  {
    // The left side is read from symbolEndIndex minus the symbol's length, and the right side from
    // symbolEndIndex plus one. For symbolEndIndex 7 these are positions 6 and 8.
    final PropertyExpressionLeftSide leftSide =
        PropertyExpressionLeftSide.fromString(specification, symbolEndIndex
            - symbol.length());
    final PropertyExpressionRightSide rightSide =
        PropertyExpressionRightSide.fromString(specification,
            symbolEndIndex + 1);
    final PropertyOperationMarker marker =
        new PropertyOperationMarker(specification, this, leftSide, rightSide);
    return marker;
  }

  @Override
  public boolean evaluate(@Nullable final DocumentWithProperties owningDocument,
      final PropertyExpressionLeftSide leftSide,
      final DocumentWithProperties referencedDocument,
      final PropertyExpressionRightSide rightSide)
  {
    final String referencedPropertyName = leftSide.getPropertyName();
    final DocumentProperty referencedProperty =
        referencedDocument.getProperty(referencedPropertyName);
    // A missing property on the referenced document makes the result false rather than comparing
    // against null.
    if (referencedProperty == null)
    {
      return false;
    }
    final String referencedValue = referencedProperty.getNormalizedRenderedValue();

    String owningValue = rightSide.getPropertyValue();

    // Without a literal value, the right side names a property of the owning document.
    if (StringUtils.isBlank(owningValue))
    {
      // A null owning document works only with literal right sides. A property reference cannot be
      // resolved without it and yields false.
      if (owningDocument == null)
      {
        return false;
      }

      final String owningPropertyName = rightSide.getPropertyName();
      final DocumentProperty owningProperty =
          owningDocument.getProperty(owningPropertyName);
      if (owningProperty == null)
      {
        return false;
      }
      owningValue = owningProperty.getNormalizedRenderedValue();
    }

    // The match is exact and case-sensitive, so the values "Draft" and "draft" give false.
    return Objects.equals(referencedValue, owningValue);
  }
}
